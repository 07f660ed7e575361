/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** A key-value entry (data block member). */
public class dKEYVAL {
    public byte[] val;
}
