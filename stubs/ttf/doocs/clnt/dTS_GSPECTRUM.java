/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** A time-stamped group spectrum. */
public class dTS_GSPECTRUM {
    public dTSH hdr;
    public dGSPECTRUM val;
}
