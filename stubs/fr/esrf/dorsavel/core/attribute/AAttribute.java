/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.Tango.DevFailed;
import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceAttribute;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.IEntity;
import fr.soleil.tango.clientapi.InsertExtractUtils;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device attribute whose value is kept as V (the attribute's values converted by JTango). A
 * refresh reads it and tells each listener; a failure goes to the list's error listeners.
 */
public abstract class AAttribute<L, V> implements IEntity {
    protected final AEntityList list;
    protected final DeviceProxy dev;
    protected final AttributeInfo info;
    private final Class<V> type;
    protected final List<L> listeners = new CopyOnWriteArrayList<>();
    protected volatile V value;
    /** Size of the last value read and its time stamp (ms). */
    protected volatile int width, height;
    protected volatile long time;

    protected AAttribute(AEntityList list, DeviceProxy dev, AttributeInfo info, Class<V> type) {
        this.list = list;
        this.dev = dev;
        this.info = info;
        this.type = type;
    }

    @Override
    public void refresh() {
        try {
            DeviceAttribute da = dev.read_attribute(info.name);
            value = InsertExtractUtils.extractRead(da, info.data_format, type);
            width = da.getDimX();
            height = da.getDimY();
            time = da.getTimeValMillisSec();
        } catch (DevFailed e) {
            list.fireError(this, e);
            return;
        }
        for (L l : listeners) {
            changed(l);
        }
    }

    /** Tells one listener of the new value. */
    protected abstract void changed(L l);

    /** Writes v, converted to the attribute's type, then reads the attribute again. */
    protected void write(Object v, int dimX) {
        try {
            DeviceAttribute da = dev.read_attribute(info.name);
            InsertExtractUtils.insert(da, v, dimX, 0);
            dev.write_attribute(da);
        } catch (DevFailed e) {
            list.fireError(this, e);
            return;
        }
        refresh();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
