/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

/** An attribute or command of a list. */
public interface IEntity {
    /** Reads the value now; listeners hear of it (and errors go to the list's error listeners). */
    void refresh();
}
