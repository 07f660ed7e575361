/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** Name service: answers from the store's facilities and the data file's tango lines. */
public class ENS_DB {
    private static ENS_DB instance;

    public ENS_DB() {
    }

    public static synchronized ENS_DB getInstance() {
        if (instance == null) {
            instance = new ENS_DB();
        }
        return instance;
    }

    public ENSinfo find(EqAdr adr) {
        // Answered from DoocsStore's data file, not by a network name server.
        return DoocsStore.getInstance().info(adr.facility());
    }
}
