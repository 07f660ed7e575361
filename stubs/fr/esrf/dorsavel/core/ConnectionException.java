/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import fr.esrf.Tango.DevFailed;

/** The device, attribute or command of a name could not be reached. */
public class ConnectionException extends ATKException {
    public ConnectionException(DevFailed e) {
        super(e);
    }
}
