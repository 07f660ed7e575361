/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.IStringSpectrum;
import fr.esrf.dorsavel.core.IStringSpectrumListener;
import fr.esrf.dorsavel.core.StringSpectrumEvent;

public class StringSpectrum extends AAttribute<IStringSpectrumListener, String[]> implements IStringSpectrum {
    public StringSpectrum(AEntityList list, DeviceProxy dev, AttributeInfo info) {
        super(list, dev, info, String[].class);
    }

    @Override
    protected void changed(IStringSpectrumListener l) {
        l.stringSpectrumChange(new StringSpectrumEvent(this));
    }

    @Override
    public void addListener(IStringSpectrumListener l) {
        listeners.add(l);
    }

    @Override
    public void removeListener(IStringSpectrumListener l) {
        listeners.remove(l);
    }

    @Override
    public String[] getStringSpectrumValue() {
        return value == null ? new String[0] : value;
    }
}
