/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** A time-stamped spectrum. */
public class dTS_SPECTRUM {
    public int tsec;
    public short tmsec, tstatus;
    public dSPECTRUM sp;
}
