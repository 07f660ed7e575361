/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** A spectrum: comment, time, start, increment, status and values. */
public class dSPECTRUM {
    public byte[] comment;
    public time_t tm;
    public float s_start, s_inc;
    public int status;
    public float[] d_spect_array;
}
