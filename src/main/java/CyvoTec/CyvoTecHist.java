/*
 * Sets up a history plot with a time X axis of 3600 s duration and a drag listener that scrolls
 * that axis. It also gives each channel a history container, a DAQ one inside a "DAQ Hist:" pane.
 * setIsLogicPlot swaps in a Y axis that labels integer positions with bitNames. setRunMode reads
 * those names at each run start unless callFromStatusRegister says they were given. The popup menu
 * hands the address list to CyvoTecWindow for an XY plot.
 */
package CyvoTec;

import CyvoTec.utils.ReadBitNames;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

import javax.swing.event.MouseInputAdapter;

/**
 * History plot: each channel shows the history of its address over the time axis
 * (CyvoTecXAxisHist, epoch seconds), read for the axis' range, and the current value. With X
 * autoscale on the window of the axis' duration (xDuration, 1 h) follows now; dragging the time
 * axis moves the window and stops that. A logic plot shows each bit of an integer value as a
 * trace of its own, named on the Y axis by bitNames: those of the status register it comes from
 * (callFromStatusRegister), else those read for its address. The right-click menu adds an XY
 * plot of the channels, the first one giving X.
 */
public class CyvoTecHist extends CyvoTec {

    int countHistories = 0;    // channels with a history
    int countFutures = 0;      // channels with data in the future
    public String[] bitNames;
    public boolean callFromStatusRegister = false;
    private int dragX = -1;    // where a drag of the time axis started
    private double dragMin, dragMax;

    public CyvoTecHist() {
        plotType = PlotType.PLOTHIST;
        // The time axis replaces the default X axis before anything uses it, and its duration of
        // 3600 s is set without going through the public setter.
        cyvoTecAxisX = new CyvoTecXAxisHist(this);
        cyvoTecAxisX.setDurationInternal(3600);
        MouseInputAdapter drag = new MouseInputAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A drag only starts in run mode and below p1Y, that is, on the time axis.
                // Otherwise -1 turns dragging off. The range at the press is saved, so every move
                // is measured from the start and does not add up.
                dragX = doocsRunMode && e.getY() > cyvoTecAxisX.p1Y ? e.getX() : -1;
                dragMin = cyvoTecAxisX.actMin;
                dragMax = cyvoTecAxisX.actMax;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragX >= 0) {
                    // Seconds per pixel times the pixel offset, traced: a 3600 s range over 600
                    // pixels dragged 60 pixels right gives d = 360, so the window moves 360 s
                    // earlier and the data follows the mouse. Autoscale is switched off so the
                    // window stays where it was dragged.
                    double d = (e.getX() - dragX) * (dragMax - dragMin) / cyvoTecAxisX.pixelLength;
                    cyvoTecAxisX.setAutoScale(false);
                    cyvoTecAxisX.setActMinMax(dragMin - d, dragMax - d);
                }
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    /** A logic plot: its Y axis counts bits, labelled with their names. */
    public void setIsLogicPlot(boolean logic) {
        // Passing false leaves the current Y axis as it is.
        if (!logic) {
            return;
        }
        cyvoTecAxisY = new CyvoTecYAxis(this) {
            /** one line of text per bit */
            @Override
            public int getMinTickDistance() {
                return getFontMetrics(getFont()).getHeight();
            }

            /** The name of bit d, padded to the longest name; the number when it has none. */
            @Override
            public String numberToString(double d) {
                // w starts at 1 so that the format string always has a valid width. With names
                // "ON" and "READY", w is 5 and bit 0 shows as "   ON", right-aligned. Null names
                // count as 0 long.
                int k = (int) Math.round(d), w = 1;
                if (bitNames == null || k < 0 || k >= bitNames.length || bitNames[k] == null) {
                    return super.numberToString(d);
                }
                for (String s : bitNames) {
                    w = Math.max(w, s == null ? 0 : s.length());
                }
                return String.format("%" + w + "s", bitNames[k]);
            }
        };
        cyvoTecAxisY.setIsLogic(true);
    }

    @Override
    DOOCSDataContainer createDataContainer(DOOCSChannel ch) {
        // Forced on every channel, whatever style was set for it.
        ch.lineStyle = DOOCSChannel.LineStyle.StepLine;   // a value holds until it changes
        JalveZo.DOOCSLayeredPane pane = (JalveZo.DOOCSLayeredPane) javax.swing.SwingUtilities.getAncestorOfClass(JalveZo.DOOCSLayeredPane.class, this);
        // String.valueOf turns a null pane address into "null", so startsWith never throws here.
        if (pane != null && String.valueOf(pane.getDoocsAddress()).startsWith("DAQ Hist:")) {
            return new DOOCSDataContainerHistDAQ(ch, ch.doocsAdr);   // a DAQ history window
        }
        return new DOOCSDataContainerHist(ch);
    }

    @Override
    void addMenuItems(JPopupMenu menu) {
        // The lambda reads doocsAdrList when the item is chosen, so it uses the channels the plot
        // has at that moment.
        menu.add("XY plot").addActionListener(a -> CyvoTecWindow.showXYfromHist(doocsAdrList, this));
    }

    @Override
    public void setRunMode(boolean bRun) {
        // The names are read again at each run start, from the plot's full address or from its
        // first channel's address.
        if (bRun && cyvoTecAxisY.getIsLogic() && !callFromStatusRegister) {
            bitNames = ReadBitNames.readBitNames(doocsAdrList.getFullDoocsAddress(), this);
        }
        super.setRunMode(bRun);
        // Counted after super.setRunMode, so it uses the channel list as it stands once run mode
        // is set.
        countHistories = channels().size();
    }
}
