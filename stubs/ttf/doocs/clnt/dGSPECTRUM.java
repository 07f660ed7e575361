/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** A group spectrum: a spectrum in groups, with statistics and timing. */
public class dGSPECTRUM {
    public byte[] comment;
    public int id;
    public time_t tm;
    public float s_start, s_inc;
    public int status, groups, group_size;
    public float group_inc;
    public int stat_mask;
    public float[] statistics;
    public int[] timing_params;
    public float[] d_gspect_array;
}
