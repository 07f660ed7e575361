/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

/** A device state attribute; its value is the state's name, e.g. "ON". */
public interface IDevStateScalar extends IEntity {
    void addDevStateScalarListener(IDevStateScalarListener l);

    void removeDevStateScalarListener(IDevStateScalarListener l);

    String getValue();
}
