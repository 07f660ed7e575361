/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** Time stamp header of a time-stamped spectrum: seconds, milliseconds, status. */
public class dTSH {
    public int tsec;
    public short tmsec, status;
}
