/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.IStringImageListener;
import fr.esrf.dorsavel.core.StringImageEvent;

/** An image attribute; its value is [height][width]. */
public class StringImage extends AAttribute<IStringImageListener, String[][]> {
    public StringImage(AEntityList list, DeviceProxy dev, AttributeInfo info) {
        super(list, dev, info, String[][].class);
    }

    @Override
    protected void changed(IStringImageListener l) {
        l.stringImageChange(new StringImageEvent(this));
    }

    public void addStringImageListener(IStringImageListener l) {
        listeners.add(l);
    }

    public void removeStringImageListener(IStringImageListener l) {
        listeners.remove(l);
    }

    public String[][] getValue() {
        return value == null ? new String[0][0] : value;
    }
}
