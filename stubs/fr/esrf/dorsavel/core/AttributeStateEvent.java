/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import java.util.EventObject;

/** An attribute quality change (not sent by this stand-in). */
public class AttributeStateEvent extends EventObject {
    public AttributeStateEvent(Object source) {
        super(source);
    }
}
