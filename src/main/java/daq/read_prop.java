/*
 * Reads one control-system address as text. The address is built once, and each get_data_string
 * call makes a fresh get through the shared EqCall.
 */
package daq;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/** Reads a control-system property as text. */
public class read_prop {

    private final EqAdr adr;
    private final EqCall call = new EqCall();
    private boolean print_errors = true;

    public read_prop(String address) {
        adr = new EqAdr(address);
    }

    /** false: errors are not printed. */
    public void err_off_on(boolean on) {
        print_errors = on;
    }

    /** The value as text, null when the read failed. */
    public String get_data_string() {
        EqData out = new EqData();
        // A status of 0 counts as success. Otherwise, when printing is on, the output's text is
        // printed with the address, and null is returned.
        if (call.get(adr, new EqData(), out) == 0)
            return out.get_string();
        if (print_errors)
            System.out.println("read_prop: " + adr + ": " + out.get_string());
        return null;
    }
}
