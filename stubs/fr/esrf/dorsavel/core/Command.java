/*
 * Stand-in for the Tango attribute toolkit fr.esrf.dorsavel.core (no registry serves it), written
 * for this project from the calls of dorsavel.jdoocs.TangoToDoocs; the work is done through JTango.
 */
package fr.esrf.dorsavel.core;

import fr.esrf.Tango.DevFailed;
import fr.esrf.TangoApi.CommandInfo;
import fr.esrf.TangoApi.DeviceData;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.TangoDs.TangoConst;
import fr.soleil.tango.clientapi.InsertExtractUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A device command; input and output are converted from and to text by JTango. */
public class Command implements ICommand {
    private final AEntityList list;
    private final DeviceProxy dev;
    private final CommandInfo info;
    private final List<IResultListener> listeners = new CopyOnWriteArrayList<>();

    public Command(AEntityList list, DeviceProxy dev, CommandInfo info) {
        this.list = list;
        this.dev = dev;
        this.info = info;
    }

    /** The Tango array types (DevVar...Array). */
    private static boolean isArray(int type) {
        return type >= TangoConst.Tango_DEVVAR_CHARARRAY && type <= TangoConst.Tango_DEVVAR_DOUBLESTRINGARRAY
                || type == TangoConst.Tango_DEVVAR_LONG64ARRAY || type == TangoConst.Tango_DEVVAR_ULONG64ARRAY;
    }

    /** A command is run by execute, not by refresh. */
    @Override
    public void refresh() {
    }

    @Override
    public void addResultListener(IResultListener l) {
        listeners.add(l);
    }

    @Override
    public void removeResultListener(IResultListener l) {
        listeners.remove(l);
    }

    @Override
    public boolean takesInput() {
        return info.in_type != TangoConst.Tango_DEV_VOID;
    }

    @Override
    public boolean takesArrayInput() {
        return isArray(info.in_type);
    }

    @Override
    public boolean doesOutput() {
        return info.out_type != TangoConst.Tango_DEV_VOID;
    }

    @Override
    public boolean doesArrayOutput() {
        return isArray(info.out_type);
    }

    @Override
    public void execute() {
        execute(Collections.emptyList());
    }

    @Override
    public void execute(List<String> input) {
        List<String> result = new ArrayList<>();
        try {
            DeviceData out;
            if (takesInput()) {
                DeviceData in = new DeviceData();
                InsertExtractUtils.insert(in, info.in_type, takesArrayInput() ? input.toArray(new String[0]) : input.get(0));
                out = dev.command_inout(info.cmd_name, in);
            } else {
                out = dev.command_inout(info.cmd_name);
            }
            if (doesArrayOutput()) {
                result.addAll(Arrays.asList(InsertExtractUtils.extract(out, String[].class)));
            } else if (doesOutput()) {
                result.add(InsertExtractUtils.extract(out, String.class));
            }
        } catch (DevFailed e) {
            list.fireError(this, e);
            return;
        }
        ResultEvent evt = new ResultEvent(this, result);
        for (IResultListener l : listeners) {
            l.resultChange(evt);
        }
    }
}
