/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import fr.esrf.Tango.AttrDataFormat;
import fr.esrf.Tango.DevFailed;
import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.TangoDs.TangoConst;
import fr.esrf.dorsavel.core.attribute.BooleanImage;
import fr.esrf.dorsavel.core.attribute.BooleanScalar;
import fr.esrf.dorsavel.core.attribute.BooleanSpectrum;
import fr.esrf.dorsavel.core.attribute.DevStateScalar;
import fr.esrf.dorsavel.core.attribute.NumberImage;
import fr.esrf.dorsavel.core.attribute.NumberScalar;
import fr.esrf.dorsavel.core.attribute.NumberSpectrum;
import fr.esrf.dorsavel.core.attribute.StringImage;
import fr.esrf.dorsavel.core.attribute.StringScalar;
import fr.esrf.dorsavel.core.attribute.StringSpectrum;

/**
 * A list of device attributes; each is made after its format (scalar, spectrum, image) and type:
 * string, boolean, state (scalars only) or number (every other type).
 */
public class AttributeList extends AEntityList implements TangoConst {
    @Override
    protected IEntity create(DeviceProxy dev, String name) throws DevFailed {
        AttributeInfo ai = dev.get_attribute_info(name);
        boolean str = ai.data_type == Tango_DEV_STRING, bool = ai.data_type == Tango_DEV_BOOLEAN;
        switch (ai.data_format.value()) {
            case AttrDataFormat._SCALAR:
                if (ai.data_type == Tango_DEV_STATE) {
                    return new DevStateScalar(this, dev, ai);
                }
                return str ? new StringScalar(this, dev, ai) : bool ? new BooleanScalar(this, dev, ai) : new NumberScalar(this, dev, ai);
            case AttrDataFormat._SPECTRUM:
                return str ? new StringSpectrum(this, dev, ai) : bool ? new BooleanSpectrum(this, dev, ai) : new NumberSpectrum(this, dev, ai);
            default:
                return str ? new StringImage(this, dev, ai) : bool ? new BooleanImage(this, dev, ai) : new NumberImage(this, dev, ai);
        }
    }
}
