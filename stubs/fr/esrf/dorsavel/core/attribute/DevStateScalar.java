/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.IDevStateScalar;
import fr.esrf.dorsavel.core.IDevStateScalarListener;
import fr.esrf.dorsavel.core.DevStateScalarEvent;

public class DevStateScalar extends AAttribute<IDevStateScalarListener, String> implements IDevStateScalar {
    public DevStateScalar(AEntityList list, DeviceProxy dev, AttributeInfo info) {
        super(list, dev, info, String.class);
    }

    @Override
    protected void changed(IDevStateScalarListener l) {
        l.devStateScalarChange(new DevStateScalarEvent(this, value));
    }

    @Override
    public void addDevStateScalarListener(IDevStateScalarListener l) {
        listeners.add(l);
    }

    @Override
    public void removeDevStateScalarListener(IDevStateScalarListener l) {
        listeners.remove(l);
    }

    @Override
    public String getValue() {
        return value;
    }
}
