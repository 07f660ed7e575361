/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.IBooleanImageListener;
import fr.esrf.dorsavel.core.BooleanImageEvent;

/** An image attribute; its value is [height][width]. */
public class BooleanImage extends AAttribute<IBooleanImageListener, boolean[][]> {
    public BooleanImage(AEntityList list, DeviceProxy dev, AttributeInfo info) {
        super(list, dev, info, boolean[][].class);
    }

    @Override
    protected void changed(IBooleanImageListener l) {
        l.booleanImageChange(new BooleanImageEvent(this));
    }

    public void addBooleanImageListener(IBooleanImageListener l) {
        listeners.add(l);
    }

    public void removeBooleanImageListener(IBooleanImageListener l) {
        listeners.remove(l);
    }

    public boolean[][] getValue() {
        return value == null ? new boolean[0][0] : value;
    }
}
