/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** Four ints (data block member). */
public class dIIII {
    public int i1_data, i2_data, i3_data, i4_data;
}
