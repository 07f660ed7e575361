/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** A byte array with its dimensions (data block member). */
public class dA_BYTE {
    public int x_dim, y_dim, x_offset, y_offset, option;
    public byte[] d_byte_array;
}
