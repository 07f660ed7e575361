/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.Tango.DevFailed;

/** A list of device commands. */
public class CommandList extends AEntityList {
    @Override
    protected IEntity create(DeviceProxy dev, String name) throws DevFailed {
        return new Command(this, dev, dev.command_query(name));
    }
}
