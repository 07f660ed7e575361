/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

/** A number attribute of one dimension (any Tango number type). */
public interface INumberSpectrum extends IEntity {
    void addSpectrumListener(ISpectrumListener l);

    void removeSpectrumListener(ISpectrumListener l);

    double[] getSpectrumValue();

    void setValue(double[] v);
}
