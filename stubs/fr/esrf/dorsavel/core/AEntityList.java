/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import fr.esrf.Tango.DevFailed;
import fr.esrf.TangoApi.DeviceProxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of attributes or commands of Tango devices, with the error listeners of them all and a
 * refresher thread that reads every entity at the refresh interval.
 */
public abstract class AEntityList {
    private final List<IEntity> entities = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private volatile int refreshInterval = 1000;
    private volatile Thread refresher;

    /**
     * Connects to the attribute or command "DEVICE/NAME", DEVICE as JTango takes it
     * (tango://host:port/domain/family/member, or tango:domain/family/member with TANGO_HOST), and
     * keeps it in the list.
     */
    public IEntity add(String name) throws ConnectionException {
        int k = name.lastIndexOf('/');
        try {
            IEntity e = create(new DeviceProxy(name.substring(0, k)), name.substring(k + 1));
            entities.add(e);
            return e;
        } catch (DevFailed e) {
            throw new ConnectionException(e);
        }
    }

    /** The entity for the attribute or command name of the device. */
    protected abstract IEntity create(DeviceProxy dev, String name) throws DevFailed;

    /** Adds a listener of all errors; a listener already added is not added again. */
    public void addErrorListener(IErrorListener l) {
        errorListeners.addIfAbsent(l);
    }

    public void removeErrorListener(IErrorListener l) {
        errorListeners.remove(l);
    }

    /** Tells the error listeners of a Tango failure of the source entity. */
    public void fireError(Object source, DevFailed e) {
        ErrorEvent evt = new ErrorEvent(source, new ATKException(e));
        for (IErrorListener l : errorListeners) {
            l.errorChange(evt);
        }
    }

    public void setRefreshInterval(int ms) {
        refreshInterval = ms;
    }

    /** Starts the refresher (if not running): refresh every entity, wait the interval, again. */
    public synchronized void startRefresher() {
        if (refresher != null) {
            return;
        }
        refresher = new Thread(() -> {
            while (refresher == Thread.currentThread()) {
                for (IEntity e : entities) {
                    e.refresh();
                }
                try {
                    Thread.sleep(Math.max(1, refreshInterval));
                } catch (InterruptedException x) {
                    return;
                }
            }
        }, "dorsavel refresher");
        refresher.setDaemon(true);
        refresher.start();
    }

    public synchronized void stopRefresher() {
        Thread t = refresher;
        refresher = null;
        if (t != null) {
            t.interrupt();
        }
    }

    public void removeAllElements() {
        entities.clear();
    }
}
