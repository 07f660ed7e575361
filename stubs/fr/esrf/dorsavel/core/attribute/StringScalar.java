/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.IStringScalar;
import fr.esrf.dorsavel.core.IStringScalarListener;
import fr.esrf.dorsavel.core.StringScalarEvent;

public class StringScalar extends AAttribute<IStringScalarListener, String> implements IStringScalar {
    public StringScalar(AEntityList list, DeviceProxy dev, AttributeInfo info) {
        super(list, dev, info, String.class);
    }

    @Override
    protected void changed(IStringScalarListener l) {
        l.stringScalarChange(new StringScalarEvent(this, value));
    }

    @Override
    public void addStringScalarListener(IStringScalarListener l) {
        listeners.add(l);
    }

    @Override
    public void removeStringScalarListener(IStringScalarListener l) {
        listeners.remove(l);
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public void setValue(String v) {
        write(v, 1);
    }
}
