/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** Answers name queries of a Tango-served facility (dorsavel.jdoocs.TangoToEns, made by EqCall). */
public interface ITangoToEns {
    EqDataBlock name_connect(EqAdr ea, ENSinfo info, EqData ed);
}
