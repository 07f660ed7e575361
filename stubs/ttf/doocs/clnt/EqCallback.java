/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** Receives monitor updates; called on a library thread. */
public interface EqCallback {
    void dataCallback(EqData dataOut, Object userData);
}
