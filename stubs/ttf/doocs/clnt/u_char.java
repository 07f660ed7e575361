/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** An unsigned byte, e.g. the status of a history entry. */
public class u_char {
    public byte value;

    public u_char() {
    }

    public u_char(byte value) {
        this.value = value;
    }
}
