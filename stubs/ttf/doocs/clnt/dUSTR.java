/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** One entry of an A_USTR list (type 103): two numbers, a number, a time and a text. */
public class dUSTR {
    public int i1_data;
    public float f1_data, f2_data;
    public time_t tm;
    public byte[] str_data;
}
