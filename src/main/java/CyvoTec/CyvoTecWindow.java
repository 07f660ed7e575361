/*
 * Opens and reuses frames that each hold one plot (XY, histogram, DFT, spectrum or history) for an
 * address. Each static show method sets the shared prefix strType and looks up prefix plus address
 * in DoocsFrameCache. If a pane is found, its frame is brought to the front; otherwise a new
 * window is built later on the event queue. The constructor calls initComponents to create and
 * configure the plot, positions and packs the frame, and registers its pane in the cache and
 * session under that key; closing the window removes it again. strType and adrList are static and
 * are read when the queued constructor runs, so a window uses whatever the most recent show call
 * left there.
 */
package CyvoTec;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;
import JalveZo.DOOCSStatusRegister;

import editor.DoocsFrameCache;
import editor.DoocsFramesSession;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import layoutmanager.ScaleConstraints;
import layoutmanager.ScaleLayout;

/**
 * A frame whose content pane is EditorPanel, with a single plot inside it that fills the pane.
 */
public class CyvoTecWindow extends JFrame {

    /**
     * Holds the plot and is used as the content pane; the same object is registered in the cache
     * and session and is released when the window closes.
     */
    public DOOCSLayeredPane EditorPanel = new DOOCSLayeredPane();

    /**
     * Prefix such as "Hist:" or "XY:", set by each show method and joined to the address to form
     * the title, the cache and session key, and the pane address; it stays empty until the first
     * show call.
     */
    private static String strType = "";
    /**
     * Assigned by showXYfromHist and cleared by showXY. While it is non-null, PLOTXY windows take
     * their channels from it instead of from a single address.
     */
    private static DOOCSAdrList adrList = null;

    /**
     * vcomp must not be null, because isShowing is called on it; for the cast a few lines below it
     * must also be a DOOCSComponent.
     */
    public CyvoTecWindow(Component vcomp, CyvoTec.PlotType plotType, boolean isLogicPlot, String doocsAdr) {
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        initComponents(EditorPanel, plotType, isLogicPlot, vcomp, doocsAdr);

        // When the caller is on screen, the frame is first centred on it, and then half of the
        // frame's current width and height is added to that position.
        if (vcomp.isShowing()) {
            setLocationRelativeTo(vcomp);
            int newx = this.getX() + this.getWidth() / 2;
            int newy = this.getY() + this.getHeight() / 2;
            setLocation(newx, newy);
        } else {  // get location from calling component
            // getLocation is relative to the caller's parent container, so this position is in
            // parent coordinates, not screen coordinates.
            Point pos = vcomp.getLocation();
            setLocation(pos.x, pos.y);
        }

        // The caller's layered pane passes on its XML file directory, but only when both the pane
        // and the path are non-null.
        DOOCSLayeredPane lpane = DOOCSParameter.getLastLayeredPane((DOOCSComponent) vcomp);
        if (lpane != null) {
            String dirPath = lpane.getDoocsXmlFilePath();
            if (dirPath != null) {
                EditorPanel.setDoocsXmlFilePath(dirPath);
            }
        }

        // For example, the prefix "Hist:" and address "X" give the title "Hist:X"; a logic plot
        // replaces this title completely.
        setTitle(strType + doocsAdr);
        if (isLogicPlot)
            setTitle("ShowStatusRegisterHist " + doocsAdr);

        setContentPane(EditorPanel);

        if (plotType == CyvoTec.PlotType.PLOTXY) {
        }

        EditorPanel.setRunMode(true);
        // Packs to the preferred size set in initComponents: 420x300, or 630x450 for a logic plot.
        pack();

        // The prefix is captured now because the static field can be changed by later show calls
        // while this window is still open; the close handler must remove exactly the key the
        // window was added under.
        final String strTypeCopy = strType;
        addWindowListener(new WindowAdapter() {
            // Runs after the frame is disposed. The pane is removed from the cache so that the
            // next show call for this key builds a new window instead of trying to bring this one
            // forward.
            public void windowClosed(WindowEvent evt) {
                EditorPanel.setRunMode(false);

                DoocsFrameCache.getInstance().removeDOOCSLayeredPane(strTypeCopy + doocsAdr);
                DoocsFramesSession.getInstance().removeDOOCSLayeredPane(strTypeCopy + doocsAdr, strTypeCopy + doocsAdr, "");
                DOOCSParameter.disposeFrame(EditorPanel);
                // Emptying the pane is queued, so it happens only after the current close event
                // has finished.
                SwingUtilities.invokeLater(() -> {
                    EditorPanel.removeAll();
                });
            }
        });

        // The show methods look the pane up under this key to decide whether to reuse an open
        // window.
        DoocsFrameCache.getInstance().addDOOCSLayeredPane(strType + doocsAdr, EditorPanel);
        DoocsFramesSession.getInstance().addDOOCSLayeredPane(EditorPanel, strType + doocsAdr, strType + doocsAdr, "");
    }

    /**
     * Creates one plot of the requested type, sets its parameters as name/value strings, places it
     * in pane at the default size, and sets the pane address. vcomp may be null, as it is when
     * getHistPlot calls this method.
     */
    private static void initComponents(DOOCSLayeredPane pane, CyvoTec.PlotType plotType, boolean isLogicPlot, Component vcomp, String doocsAdr) {
        CyvoTec plot;
        int defWidth = 420,
                defHeight = 300;

        switch (plotType) {
            case PLOTXY:
                plot = new CyvoTecXY();
                // List mode: the channels come from the stored address list rather than from
                // doocsAdr.
                if (adrList != null) {
                    plot.setDOOCSParameter("doubleClickPanel", "DOOCSValueDialog");
                    // i counts the visible lists. The first one becomes the reference address and
                    // each later one is added as channel i-1. For example, visible lists A, B and
                    // C give refAdr A, channel 0 = B, channel 1 = C, and i = 3.
                    int i = 0;
                    if (adrList.list != null) {
                        for (DOOCSChannelList li : adrList.list) {
                            // Only the first channel of each list is used, so every list must
                            // contain at least one channel.
                            if (li.channels.get(0).isVisible) {
                                if (i == 0) {
                                    plot.setDOOCSParameter("refAdr", li.channels.get(0).doocsAdr);
                                } else {
                                    plot.doocsAdrList.addFullAdr(li.channels.get(0).doocsAdr, "");
                                    // copy the color from the time plot to the XY plot channel
                                    plot.doocsAdrList.getChannel(i - 1).lineColor = li.channels.get(0).lineColor;
                                    plot.doocsAdrList.setChannelParameter("Style", "NoLine");
                                    plot.doocsAdrList.setChannelParameter("Marks", "Cross");
                                    plot.doocsAdrList.setChannelParameter("Style", "CandleStickAvr");
                                }
                                i++;
                            }
                        }
                    }
                    // With fewer than two visible lists there is no reference and value pair; the
                    // plot is still created, but it shows this error title.
                    if (i < 2) {
                        plot.setTitle("!!!Error: XY plot requires 2 or more channels!!!");
                    }
                    // When called from a plot, the caller's time limits become the XY time range,
                    // and the caller's y limits are used for both XY axes, because both axes show
                    // channel values.
                    if (vcomp != null && (vcomp instanceof CyvoTec)) {
                        // copy plot limits for time axis
                        CyvoTec refPlot = (CyvoTec) vcomp;

                        double minValue = refPlot.cyvoTecAxisX.getMin();
                        double maxValue = refPlot.cyvoTecAxisX.getMax();

                        plot.setTimeRangeFrom(minValue);
                        plot.setTimeRangeTo(maxValue);
                        double dt = maxValue - minValue;
                        // follow the time range only if it reaches up to (almost) now
                        plot.autoScaleXYtimeRange = maxValue > System.currentTimeMillis() / 1000.0 - 10.0;
                        plot.cyvoTecAxisX.setDurationInternal(dt);

                        minValue = refPlot.cyvoTecAxisY.getMin();
                        maxValue = refPlot.cyvoTecAxisY.getMax();
                        plot.cyvoTecAxisX.setActMinMax(minValue, maxValue);
                        plot.cyvoTecAxisY.setActMinMax(minValue, maxValue);
                        boolean flag = refPlot.cyvoTecAxisY.getIsLog();
                        plot.cyvoTecAxisX.setIsLog(flag);
                        plot.cyvoTecAxisY.setIsLog(flag);
                        // On a log scale the grid is switched on for both axes.
                        if (flag == true) {
                            plot.setDOOCSParameter("xHasGrid", "true");
                            plot.setDOOCSParameter("yHasGrid", "true");
                        }
                    }
                    // Server scaling and autoscaling are turned off in list mode, so the limits
                    // set above are not overwritten.
                    plot.setDOOCSParameter("xScaleFromServer", "false");
                    plot.setDOOCSParameter("yScaleFromServer", "false");
                    plot.setDOOCSParameter("xAutoScale", "false");
                    plot.setDOOCSParameter("yAutoScale", "false");
                } else if (vcomp != null && (!(vcomp instanceof CyvoTec))) {
                    plot.setDOOCSParameter("adr0", doocsAdr);
                    plot.setFullDoocsAddress(doocsAdr);
                } else {
                    // Reached when vcomp is null, or when it is a plot but no address list is
                    // stored.
                    plot.setTitle("!!!Error: XY plot not initialized correctly!!!");
                }
                break;
            case PLOTHISTOGRAM:
                plot = new CyvoTecHISTOGRAM();
                // the histogram of the calling plot's channel
                plot.refPlot = vcomp instanceof CyvoTec ? (CyvoTec) vcomp : null;
                plot.setDOOCSParameter("doubleClickPanel", "TD_properties.xml");
                plot.setDOOCSParameter("overwriteMode", "true");
                plot.setDOOCSParameter("xAutoScale", "true");
                plot.setDOOCSParameter("yIsLog", "false");
                plot.setDOOCSParameter("adr0", doocsAdr);
                plot.setFullDoocsAddress(doocsAdr);
                plot.setDOOCSParameter("yAutoScale", "true");

                break;
            case PLOTDFT:
                // from a plot: the DFT of its channel's selected part
                plot = vcomp instanceof CyvoTec ? new CyvoTecRefDFT() : new CyvoTecDFT();
                plot.refPlot = vcomp instanceof CyvoTec ? (CyvoTec) vcomp : null;
                plot.setDOOCSParameter("doubleClickPanel", "TD_properties.xml");
                plot.setDOOCSParameter("overwriteMode", "true");
                plot.setDOOCSParameter("xAutoScale", "true");
                plot.setDOOCSParameter("yIsLog", "true");
                plot.setDOOCSParameter("adr0", doocsAdr);
                plot.setFullDoocsAddress(doocsAdr);
                plot.setDOOCSParameter("yAutoScale", "true");
                break;
            case PLOTSPECTRUM:
                plot = new CyvoTecSpectrum();
                plot.setDOOCSParameter("doubleClickPanel", "TD_properties.xml");
                plot.setDOOCSParameter("overwriteMode", "true");
                plot.setDOOCSParameter("adr0", doocsAdr);
                plot.setFullDoocsAddress(doocsAdr);
                plot.setDOOCSParameter("yAutoScale", "true");
                break;
            // Handles PLOTHIST and any other type not listed above.
            default: // case PLOTHIST:
                plot = new CyvoTecHist();
                plot.setDOOCSParameter("doubleClickPanel", "DOOCSValueDialog");
                ((CyvoTecHist) plot).setIsLogicPlot(isLogicPlot);
                plot.setDOOCSParameter("adr", doocsAdr);
                plot.setDOOCSParameter("adr0", doocsAdr);
                plot.setFullDoocsAddress(doocsAdr);
                plot.setDOOCSParameter("yAutoScale", "true");
                if (isLogicPlot) {
                    plot.setDOOCSParameter("yTextFont", "courier,1,10");
                    if (vcomp instanceof DOOCSStatusRegister) {
                        String[] bitNames = ((DOOCSStatusRegister) vcomp).bitNames;
                        // Bit names are passed on only when the register has at least one.
                        if (bitNames != null && bitNames.length > 0) {
                            ((CyvoTecHist) plot).bitNames = bitNames;
                            ((CyvoTecHist) plot).callFromStatusRegister = true;
                        }
                    }
                }
                break;
        }
        // change size for hist logic
        if (isLogicPlot) {
            // 420x300 becomes 630x450.
            defWidth = defWidth * 3 / 2;
            defHeight = defHeight * 3 / 2;
        }
        pane.setPreferredSize(new Dimension(defWidth, defHeight));
        pane.setMinimumSize(new Dimension(160, 100));
        pane.setLayout(new ScaleLayout(new Dimension(defWidth, defHeight)));
        // The plot is placed at 0,0 with the full default size, which is also the reference size
        // given to the layout.
        pane.add(plot, new ScaleConstraints(0, 0, defWidth, defHeight));
        pane.setBackground(plot.bgColorDefault);

        // Only "DAQ:" matches here, not "DAQ Hist:". Address X gives the pane address "DAQ:daq:X";
        // the plot addresses were already set without the extra part.
        if (strType.startsWith("DAQ:")) {
            doocsAdr = "daq:" + doocsAdr;
        }
        pane.setDoocsAddress(strType + doocsAdr);

        // Logic plots default to y limits 0..48 with a view of 0..16; a status register caller
        // overrides the limits.
        if (isLogicPlot) {
            plot.setDOOCSParameter("yLimitMax", "48");
            plot.setDOOCSParameter("yLimitMin", "0");
            plot.setDOOCSParameter("yMax", "16");
            plot.setDOOCSParameter("yMin", "0");

            if (vcomp instanceof DOOCSStatusRegister) {
                DOOCSStatusRegister register = (DOOCSStatusRegister) vcomp;
                int regmin = register.getDoocsOffset();
                // For example, offset 4 and length 8 give limits 4..12.
                int regmax = regmin + register.getDoocsLength();

                if (register.getDoocsActiveBits() != null && register.getDoocsActiveBits().length() > 0) {
                    // The active bits must be a comma list of plain integers; any other entry
                    // makes parseInt throw. After sorting, "7,1,3" gives limits 1..7.
                    int[] activeBits = Arrays.stream(register.getDoocsActiveBits().split(","))
                            .mapToInt(Integer::parseInt).toArray();
                    java.util.Arrays.sort(activeBits);
                    regmin = activeBits[0];
                    regmax = activeBits[activeBits.length - 1];
                }
                plot.setDOOCSParameter("yLimitMax", "" + regmax);
                plot.setDOOCSParameter("yLimitMin", "" + regmin);
            }
        }
        // XY plot has legend on
        if (plotType == CyvoTec.PlotType.PLOTXY) {
            plot.setDOOCSParameter("showLegend", "true");
        } else
            plot.setDOOCSParameter("showLegend", "false");

    }

    /**
     * DAQ view as a spectrum plot under the prefix "DAQ:". Like every show method, it sets the
     * prefix before the lookup and reuses an open window when one is found.
     */
    public static void showDaq(String adr, Component vcomp) {
        strType = "DAQ:";
        DOOCSLayeredPane panel = DoocsFrameCache.getInstance().getDOOCSLayeredPane(strType + adr);
        if (panel != null) {
            JFrame frameComp = DOOCSParameter.getParentFrame(panel);
            frameComp.toFront();
            frameComp.requestFocus();
            return;
        }
        // The window is built later on the event queue, and the constructor reads strType only at
        // that point.
        EventQueue.invokeLater(() -> {
            new CyvoTecWindow(vcomp, CyvoTec.PlotType.PLOTSPECTRUM, false, adr).setVisible(true);
        });
    }

    /**
     * Same plot type as showHist, but a different key, so both windows can be open for the same
     * address.
     */
    public static void showDaqHist(String adr, Component vcomp) {
        strType = "DAQ Hist:";
        DOOCSLayeredPane panel = DoocsFrameCache.getInstance().getDOOCSLayeredPane(strType + adr);
        if (panel != null) {
            JFrame frameComp = DOOCSParameter.getParentFrame(panel);
            frameComp.toFront();
            frameComp.requestFocus();
            return;
        }
        EventQueue.invokeLater(() -> {
            new CyvoTecWindow(vcomp, CyvoTec.PlotType.PLOTHIST, false, adr).setVisible(true);
        });
    }

    /**
     * History plot under the prefix "Hist:".
     */
    public static void showHist(String adr, Component vcomp) {
        strType = "Hist:";
        DOOCSLayeredPane panel = DoocsFrameCache.getInstance().getDOOCSLayeredPane(strType + adr);
        if (panel != null) {
            JFrame frameComp = DOOCSParameter.getParentFrame(panel);
            frameComp.toFront();
            frameComp.requestFocus();
            return;
        }
        EventQueue.invokeLater(() -> {
            new CyvoTecWindow(vcomp, CyvoTec.PlotType.PLOTHIST, false, adr).setVisible(true);
        });
    }

    // generate a plot without window
    public static DOOCSLayeredPane getHistPlot(DOOCSLayeredPane histPane, String adr) {
        // Fills the given pane without a frame. Because vcomp is null, nothing is registered in
        // the cache, and the size is set directly since pack is never called.
        strType = "Hist:";
        initComponents(histPane, CyvoTec.PlotType.PLOTHIST, false, null, adr);
        histPane.setSize(histPane.getPreferredSize().width, histPane.getPreferredSize().height);
        histPane.setRunMode(true);
        return histPane;
    }

    /**
     * The window key uses the list's own address. The list stays stored for later PLOTXY windows
     * until showXY asks for one of a single address.
     */
    public static void showXYfromHist(DOOCSAdrList adrl, Component vcomp) {
        // The list is stored before the lookup, so it stays set even when an existing window is
        // brought forward.
        adrList = adrl;
        strType = "XY:";
        DOOCSLayeredPane panel = DoocsFrameCache.getInstance().getDOOCSLayeredPane(strType + adrl.doocsAddress);
        if (panel != null) {
            JFrame frameComp = DOOCSParameter.getParentFrame(panel);
            frameComp.toFront();
            frameComp.requestFocus();
            return;
        }
        EventQueue.invokeLater(() -> {
            new CyvoTecWindow(vcomp, CyvoTec.PlotType.PLOTXY, false, adrl.doocsAddress).setVisible(true);
        });
    }

    /**
     * Same spectrum plot as showDaq, but under "TD:", so the address gets no extra daq part and
     * the window has its own key.
     */
    public static void showSpectum(String adr, Component vcomp) {
        strType = "TD:";
        DOOCSLayeredPane panel = DoocsFrameCache.getInstance().getDOOCSLayeredPane(strType + adr);
        if (panel != null) {
            JFrame frameComp = DOOCSParameter.getParentFrame(panel);
            frameComp.toFront();
            frameComp.requestFocus();
            return;
        }
        EventQueue.invokeLater(() -> {
            new CyvoTecWindow(vcomp, CyvoTec.PlotType.PLOTSPECTRUM, false, adr).setVisible(true);
        });
    }

    public static void showXY(String adr, Component vcomp) {
        // Clearing the list makes initComponents use the single-address XY branch.
        adrList = null;
        strType = "XY:";
        DOOCSLayeredPane panel = DoocsFrameCache.getInstance().getDOOCSLayeredPane(strType + adr);
        if (panel != null) {
            JFrame frameComp = DOOCSParameter.getParentFrame(panel);
            frameComp.toFront();
            frameComp.requestFocus();
            return;
        }
        EventQueue.invokeLater(() -> {
            new CyvoTecWindow(vcomp, CyvoTec.PlotType.PLOTXY, false, adr).setVisible(true);
        });
    }

    /**
     * DFT plot under the prefix "DFT:".
     */
    public static void showDFT(String adr, Component vcomp) {
        strType = "DFT:";
        DOOCSLayeredPane panel = DoocsFrameCache.getInstance().getDOOCSLayeredPane(strType + adr);
        if (panel != null) {
            JFrame frameComp = DOOCSParameter.getParentFrame(panel);
            frameComp.toFront();
            frameComp.requestFocus();
            return;
        }
        EventQueue.invokeLater(() -> {
            new CyvoTecWindow(vcomp, CyvoTec.PlotType.PLOTDFT, false, adr).setVisible(true);
        });
    }

    /**
     * Histogram plot under the prefix "Histogram:".
     */
    public static void showHISTOGRAM(String adr, Component vcomp) {
        strType = "Histogram:";
        DOOCSLayeredPane panel = DoocsFrameCache.getInstance().getDOOCSLayeredPane(strType + adr);
        if (panel != null) {
            JFrame frameComp = DOOCSParameter.getParentFrame(panel);
            frameComp.toFront();
            frameComp.requestFocus();
            return;
        }
        EventQueue.invokeLater(() -> {
            new CyvoTecWindow(vcomp, CyvoTec.PlotType.PLOTHISTOGRAM, false, adr).setVisible(true);
        });
    }

    // Window with plot for the Status Register

    public static void showStatusRegisterHist(String adr, Component vcomp) {
        // Logic history plot under "Logic Hist:"; the constructor replaces its title with
        // "ShowStatusRegisterHist" followed by the address.
        strType = "Logic Hist:";
        DOOCSLayeredPane panel = DoocsFrameCache.getInstance().getDOOCSLayeredPane(strType + adr);
        if (panel != null) {
            JFrame frameComp = DOOCSParameter.getParentFrame(panel);
            frameComp.toFront();
            frameComp.requestFocus();
            return;
        }
        EventQueue.invokeLater(() -> {
            new CyvoTecWindow(vcomp, CyvoTec.PlotType.PLOTHIST, true, adr).setVisible(true);
        });
    }


}
