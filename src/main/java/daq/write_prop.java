/*
 * Sends values to one control-system address, which is parsed once in the constructor and reused
 * for every call.
 */
package daq;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/** Writes a control-system property. */
public class write_prop {

    private final EqAdr adr;

    public write_prop(String address) {
        adr = new EqAdr(address);
    }

    /** Sends in; true when that failed, else out holds the answer. */
    public boolean set_data(EqData in, EqData out) {
        // A zero result from set means success; otherwise out's text is printed before returning
        // true.
        if (new EqCall().set(adr, in, out, null) == 0)
            return false;
        System.out.println("write_prop: " + adr + ": " + out.get_string());
        return true;
    }
}
