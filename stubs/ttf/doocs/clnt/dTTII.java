/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** Two times and two ints (data block member). */
public class dTTII {
    public time_t tm1, tm2;
    public int i1_data, i2_data;
}
