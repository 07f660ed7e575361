/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.IBooleanScalar;
import fr.esrf.dorsavel.core.IBooleanScalarListener;
import fr.esrf.dorsavel.core.BooleanScalarEvent;

public class BooleanScalar extends AAttribute<IBooleanScalarListener, Boolean> implements IBooleanScalar {
    public BooleanScalar(AEntityList list, DeviceProxy dev, AttributeInfo info) {
        super(list, dev, info, Boolean.class);
    }

    @Override
    protected void changed(IBooleanScalarListener l) {
        l.booleanScalarChange(new BooleanScalarEvent(this, value));
    }

    @Override
    public void addBooleanScalarListener(IBooleanScalarListener l) {
        listeners.add(l);
    }

    @Override
    public void removeBooleanScalarListener(IBooleanScalarListener l) {
        listeners.remove(l);
    }

    @Override
    public boolean getValue() {
        return value != null && value;
    }

    @Override
    public void setValue(boolean v) {
        write(v, 1);
    }
}
