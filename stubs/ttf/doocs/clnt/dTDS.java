/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** Time, value and status (data block member). */
public class dTDS {
    public time_t tm;
    public float data;
    public u_char status;
}
