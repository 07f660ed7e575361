/*
 * Gives access to a device's error listener; the interface adds no behaviour of its own.
 */
package dorsavel.jdoocs;

import fr.esrf.dorsavel.core.IErrorListener;

/**
 * A keeper of the Tango errors of a device (loaded by TangoToDoocs by class name when present);
 * its listener is added to the errors of each attribute or command list.
 */
public interface ITangoErrorListener {
    IErrorListener getErrorListener();
}
