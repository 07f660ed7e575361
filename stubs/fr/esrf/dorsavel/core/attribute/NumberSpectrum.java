/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.INumberSpectrum;
import fr.esrf.dorsavel.core.ISpectrumListener;
import fr.esrf.dorsavel.core.NumberSpectrumEvent;

public class NumberSpectrum extends AAttribute<ISpectrumListener, double[]> implements INumberSpectrum {
    public NumberSpectrum(AEntityList list, DeviceProxy dev, AttributeInfo info) {
        super(list, dev, info, double[].class);
    }

    @Override
    protected void changed(ISpectrumListener l) {
        l.spectrumChange(new NumberSpectrumEvent(this));
    }

    @Override
    public void addSpectrumListener(ISpectrumListener l) {
        listeners.add(l);
    }

    @Override
    public void removeSpectrumListener(ISpectrumListener l) {
        listeners.remove(l);
    }

    @Override
    public double[] getSpectrumValue() {
        return value == null ? new double[0] : value;
    }

    @Override
    public void setValue(double[] v) {
        write(v, v.length);
    }
}
