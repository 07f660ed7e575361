/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

/** A number attribute of one value (any Tango number type). */
public interface INumberScalar extends IEntity {
    void addNumberScalarListener(INumberScalarListener l);

    void removeNumberScalarListener(INumberScalarListener l);

    double getNumberScalarValue();

    void setValue(double v);

    /** The values the device server keeps of the attribute (it must be polled there). */
    INumberScalarHistory[] getNumberScalarHistory();
}
