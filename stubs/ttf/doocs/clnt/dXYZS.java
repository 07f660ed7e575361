/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** A point in space with status and location (data block member). */
public class dXYZS {
    public int status;
    public float x, y, z;
    public byte[] loc;
}
