/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core.attribute;

import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.INumberScalar;
import fr.esrf.dorsavel.core.INumberScalarHistory;
import fr.esrf.dorsavel.core.INumberScalarListener;
import fr.esrf.dorsavel.core.NumberScalarEvent;
import java.util.ArrayDeque;

/** A number scalar; it keeps the last HISTORY_MAX values read (one per time stamp) as its history. */
public class NumberScalar extends AAttribute<INumberScalarListener, Double> implements INumberScalar {
    static final int HISTORY_MAX = 2000;
    private final ArrayDeque<INumberScalarHistory> history = new ArrayDeque<>();

    public NumberScalar(AEntityList list, DeviceProxy dev, AttributeInfo info) {
        super(list, dev, info, Double.class);
    }

    @Override
    public void refresh() {
        long before = time;
        super.refresh();
        synchronized (history) {
            if (time != before) {
                long t = time;
                double v = getNumberScalarValue();
                history.addLast(new INumberScalarHistory() {
                    public long getTimestamp() {
                        return t;
                    }

                    public double getValue() {
                        return v;
                    }
                });
                if (history.size() > HISTORY_MAX) {
                    history.removeFirst();
                }
            }
        }
    }

    @Override
    protected void changed(INumberScalarListener l) {
        l.numberScalarChange(new NumberScalarEvent(this, getNumberScalarValue()));
    }

    @Override
    public void addNumberScalarListener(INumberScalarListener l) {
        listeners.add(l);
    }

    @Override
    public void removeNumberScalarListener(INumberScalarListener l) {
        listeners.remove(l);
    }

    @Override
    public double getNumberScalarValue() {
        return value == null ? 0.0 : value;
    }

    @Override
    public void setValue(double v) {
        write(v, 1);
    }

    @Override
    public INumberScalarHistory[] getNumberScalarHistory() {
        synchronized (history) {
            return history.toArray(new INumberScalarHistory[0]);
        }
    }
}
