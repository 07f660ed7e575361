/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import java.util.EventObject;

/** An error of the source entity. */
public class ErrorEvent extends EventObject {
    private final ATKException error;

    public ErrorEvent(Object source, ATKException error) {
        super(source);
        this.error = error;
    }

    public ATKException getError() {
        return error;
    }
}
