/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import fr.esrf.Tango.DevFailed;

/** A Tango failure; the description is that of its first error. */
public class ATKException extends Exception {
    public ATKException(DevFailed e) {
        super(e.errors.length > 0 ? e.errors[0].desc : e.toString(), e);
    }

    public String getDescription() {
        return getMessage();
    }
}
