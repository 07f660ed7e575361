/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** An int and three floats (data block member). */
public class dIFFF {
    public int i1_data;
    public float f1_data, f2_data, f3_data;
}
