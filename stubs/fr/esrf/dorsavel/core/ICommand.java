/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import java.util.List;

/**
 * A device command. Each execute ends in exactly one resultChange of the result listeners or one
 * errorChange of the list's error listeners, before it returns.
 */
public interface ICommand extends IEntity {
    void addResultListener(IResultListener l);

    void removeResultListener(IResultListener l);

    boolean takesInput();

    boolean takesArrayInput();

    boolean doesOutput();

    boolean doesArrayOutput();

    void execute();

    /** Runs the command with its input as text: one element, or one per array element. */
    void execute(List<String> input);
}
