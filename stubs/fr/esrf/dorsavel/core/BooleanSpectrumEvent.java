/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import java.util.EventObject;

/** Tells that the source entity has a new value; it is read from the source. */
public class BooleanSpectrumEvent extends EventObject {
    public BooleanSpectrumEvent(Object source) {
        super(source);
    }
}
