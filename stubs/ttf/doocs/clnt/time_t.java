/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** A time in seconds since the epoch. */
public class time_t {
    public int value;

    public time_t() {
    }

    public time_t(int sec) {
        value = sec;
    }
}
