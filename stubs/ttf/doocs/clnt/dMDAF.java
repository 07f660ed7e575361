/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** A multi-dimensional float array (data block member). */
public class dMDAF {
    public byte[] comment;
    public int dimn;
    public int[] dims;
    public float[] d_farray;
}
