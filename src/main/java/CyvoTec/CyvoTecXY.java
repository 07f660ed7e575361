/*
 * Builds an XY plot whose channels all get XY history containers and whose reference channel comes
 * from refAdr. setRunMode makes that reference channel before the parent starts the run, and
 * channels() puts it last. The tooltip searches every visible channel for the point closest to the
 * mouse. refAdr is added to the inherited parameter list and clears the plot when changed.
 */
package CyvoTec;

import JalveZo.DOOCSParameter;

import editor.jddd;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ToolTipManager;

import xmlparser.DOOCSParser;

/**
 * XY plot: the histories of the channels adr0, adr1... paired over time with that of the
 * reference channel refAdr, which gives X (DOOCSDataContainerHistXY): a point per time bin of
 * the time range, and one for the latest values. The time range follows now with the X axis'
 * duration (autoScaleXYtimeRange), unless taken from a history plot. Hovering over a point shows
 * its values and time.
 */
public class CyvoTecXY extends CyvoTec {

    public CyvoTecXY() {
        plotType = PlotType.PLOTXY;
        // Registering with the ToolTipManager makes Swing call getToolTipText below on hover.
        autoScaleXYtimeRange = true;
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    DOOCSDataContainer createDataContainer(DOOCSChannel ch) {
        return new DOOCSDataContainerHistXY(ch);
    }

    /** The channels and, last, the reference channel, so it updates after those it pairs with. */
    @Override
    List<DOOCSChannel> channels() {
        List<DOOCSChannel> l = super.channels();
        if (doocsRefChannels != null) {
            // The reference channel is appended after the normal channels, which fixes the update
            // order the javadoc needs.
            l.addAll(doocsRefChannels.channels);
        }
        return l;
    }

    /** Makes the reference channel before the others, as their containers take it. */
    @Override
    public void setRunMode(boolean bRun) {
        if (bRun) {
            // The reference list is rebuilt at each run start so that a changed refAdr takes
            // effect. An empty refAdr leaves the plot without one.
            doocsRefChannels = null;
            if (doocsRefAdr.length() > 0) {
                DOOCSChannelList li = new DOOCSChannelList(doocsRefAdr);
                // The address is merged with the plot's base address, and the channel takes the
                // last colour index.
                DOOCSChannel ch = new DOOCSChannel(this, DOOCSParser.merge(doocsRefAdr, baseAddress()), DOOCSChannel.COLORS.length - 1);
                ch.isRefChannel = true;
                // The container is made here, before super.setRunMode, so it exists when the other
                // channels' containers look for it.
                ch.dataContainer = new DOOCSDataContainerHistXY(ch);
                li.channels.add(ch);
                doocsRefChannels = li;
            }
        }
        super.setRunMode(bRun);
    }

    /** The values of the point under the mouse. */
    @Override
    public String getToolTipText(MouseEvent e) {
        DOOCSFindDataPoint dp = new DOOCSFindDataPoint(e.getX(), e.getY());
        // The search runs under SyncLock, the lock the plot uses around its channel data.
        synchronized (SyncLock) {
            for (DOOCSChannel ch : channels()) {
                if (ch.isVisible) {
                    ch.dataContainer.findClosestDataPoint(dp, cyvoTecAxisX, cyvoTecAxisY);
                }
            }
        }
        String text = dp.getToolTipText(Color.BLACK);
        // With no point found, the plot's own tooltip is shown instead.
        return text != null ? text : getDoocsToolTipText();
    }

    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        List<DOOCSParameter> parameters = new ArrayList<>(Arrays.asList(super.getDOOCSParameterList()));
        // Inserted at index 2, right after the first two inherited parameters, as in the location
        // plot.
        parameters.add(2, new DOOCSParameter("refAdr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL,
                "<html>Address of the reference channel, X of the points</html>"));
        return parameters.toArray(new DOOCSParameter[0]);
    }

    @Override
    public void setDOOCSParameter(String parameter, String value) {
        if (parameter.equalsIgnoreCase("refAdr")) {
            // Trimmed, and the clear rebuilds the plot so the new reference is used at the next
            // run.
            doocsRefAdr = value.trim();
            scheduleClearPlot();
        } else {
            super.setDOOCSParameter(parameter, value);
        }
    }

    @Override
    public Object getDOOCSParameter(String parameter) {
        return parameter.equalsIgnoreCase("refAdr") ? doocsRefAdr : super.getDOOCSParameter(parameter);
    }
}
