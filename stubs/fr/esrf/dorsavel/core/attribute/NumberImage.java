/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.IImageListener;
import fr.esrf.dorsavel.core.NumberImageEvent;

/** An image attribute; its value is [height][width]. */
public class NumberImage extends AAttribute<IImageListener, double[][]> {
    public NumberImage(AEntityList list, DeviceProxy dev, AttributeInfo info) {
        super(list, dev, info, double[][].class);
    }

    @Override
    protected void changed(IImageListener l) {
        l.imageChange(new NumberImageEvent(this));
    }

    public void addNumberImageListener(IImageListener l) {
        listeners.add(l);
    }

    public void removeNumberImageListener(IImageListener l) {
        listeners.remove(l);
    }

    public double[][] getValue() {
        return value == null ? new double[0][0] : value;
    }

    /** The Tango type's name with "Image", e.g. "ShortImage" for DevShort. */
    public String getType() {
        return fr.esrf.TangoDs.TangoConst.Tango_CmdArgTypeName[info.data_type].substring(3) + "Image";
    }
}
