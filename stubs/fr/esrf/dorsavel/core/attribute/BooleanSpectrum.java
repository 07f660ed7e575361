/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.IBooleanSpectrum;
import fr.esrf.dorsavel.core.IBooleanSpectrumListener;
import fr.esrf.dorsavel.core.BooleanSpectrumEvent;

public class BooleanSpectrum extends AAttribute<IBooleanSpectrumListener, boolean[]> implements IBooleanSpectrum {
    public BooleanSpectrum(AEntityList list, DeviceProxy dev, AttributeInfo info) {
        super(list, dev, info, boolean[].class);
    }

    @Override
    protected void changed(IBooleanSpectrumListener l) {
        l.booleanSpectrumChange(new BooleanSpectrumEvent(this));
    }

    @Override
    public void addBooleanSpectrumListener(IBooleanSpectrumListener l) {
        listeners.add(l);
    }

    @Override
    public void removeBooleanSpectrumListener(IBooleanSpectrumListener l) {
        listeners.remove(l);
    }

    @Override
    public boolean[] getValue() {
        return value == null ? new boolean[0] : value;
    }
}
