/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import java.util.EventObject;
import java.util.List;

/** The output of a command: its values as text, one per element (empty for no output). */
public class ResultEvent extends EventObject {
    private final List<String> result;

    public ResultEvent(Object source, List<String> result) {
        super(source);
        this.result = result;
    }

    public List<String> getResult() {
        return result;
    }
}
