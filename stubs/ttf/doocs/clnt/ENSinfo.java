/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** What the name service knows of a facility. */
public class ENSinfo {
    /** 1 = served by the store, DoocsStore.PROTOCOL_TANGO = Tango, 0 = unknown. */
    public int protocol;
    /** For Tango: the TANGO_HOST (host:port, empty = from the environment) and the Tango domain. */
    public byte[] hostname = new byte[0];
    public byte[] server_name = new byte[0];
}
