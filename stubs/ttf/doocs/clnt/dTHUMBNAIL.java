/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** Summary of a stretch of history (data holder only). */
public class dTHUMBNAIL {
    public double average, deviation;
    public int count, time_sec_0, time_sec_min, time_sec_max;
    public double data_min, data_max;
}
