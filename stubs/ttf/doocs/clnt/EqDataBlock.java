/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** The data of an EqData as one block (EqData.get_Block). */
public class EqDataBlock {
    final EqData data;

    EqDataBlock(EqData data) {
        this.data = data;
    }
}
