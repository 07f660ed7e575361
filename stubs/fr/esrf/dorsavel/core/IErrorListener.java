/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import java.util.EventListener;

/** Receives the read, write and command errors of the entities of a list. */
public interface IErrorListener extends EventListener {
    void errorChange(ErrorEvent evt);
}
