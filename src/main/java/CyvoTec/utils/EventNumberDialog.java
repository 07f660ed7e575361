/*
 * Shows and steps the current event and time of one plot's selection, and switches DAQ reading on
 * and off for every open window. setPlot must run before the step buttons, the slider or the Read
 * toggle are used, since those dereference plot without a null check; updateData then refreshes
 * the fields, slider and memory bar while the dialog is visible. Pressing Read walks every layered
 * pane of the session and collects channel names per window title into daqPanels. It then builds
 * one DAQeqData per title in daqDataList and starts its receiver. Releasing Read, or closing the
 * window while Read is pressed, shuts each cache down and empties that map, so getDaqData returns
 * null again.
 */
package CyvoTec.utils;

import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;

import CyvoTec.CyvoTec;

import daq.DAQeqData;

import editor.DoocsFramesSession;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

/**
 * DAQ dialog to set the actual event/time
 *
 */
public class EventNumberDialog extends JDialog {

    /**
     * Null until setPlot; updateData guards against null but addEvt, sliderDraged, the toggle
     * handler and createDataCache do not.
     */
    CyvoTec plot;
    /**
     * True after setVisible(true) and false after setVisible(false).
     */
    private boolean isRunning = false;
    /**
     * Background captured once, so releasing Read can restore the colours that pressing it
     * replaced with orange.
     */
    private final Color bgColor;
    /**
     * Scratch list reused for one panel at a time by fillAllChannels; addChannel keeps it free of
     * duplicates.
     */
    private ArrayList<String> daqChannelNames = new ArrayList<>();
    /**
     * Window title mapped to that window's channel names; a second window with the same title
     * replaces the first entry.
     */
    private HashMap<String, ArrayList> daqPanels = new HashMap<>();
    /**
     * Window title mapped to its DAQ cache; filled by createDataCache and emptied when Read is
     * released.
     */
    private HashMap<String, DAQeqData> daqDataList = new HashMap<>();
    /**
     * Created lazily by getInstance, so channel and cache state outlive hiding and showing the
     * dialog.
     */
    private static EventNumberDialog instance = null;
    /**
     * True once every cache has had start_receiver called, false again after the caches are
     * stopped.
     */
    public boolean dataCacheIsFilled = false;

    private EventNumberDialog() {
        // close only this dialog, not the whole application!
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        initComponents();
        // Read after initComponents, so it holds the grey (218, 218, 218) set there.
        bgColor = this.getBackground();
        setTitle("DAQ: set actual event/time");
        // setSelected does not fire ActionListeners, so the handler is called directly to stop and
        // discard the running caches before the window closes.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (jToggleButton1.isSelected()) {
                    jToggleButton1.setSelected(false);
                    jToggleButton1ActionPerformed(new ActionEvent(jToggleButton1,
                            0, "pressed"));
                }
            }
        });
    }

    /**
     * Synchronized, so concurrent first calls cannot build two dialogs; every caller shares the
     * one instance.
     */
    public static synchronized EventNumberDialog getInstance() {
        if (instance == null) {
            instance = new EventNumberDialog();
        }
        return instance;
    }

    /**
     * Only fills the four text fields; the slider and memory bar wait for the next updateData.
     * newPlot must not be null.
     */
    public void setPlot(CyvoTec newPlot) {
        plot = newPlot;
        jTextTstart.setText(plot.cyvoTecSelection.getGlobalTimeRangeMinString());
        jTextTstop.setText(plot.cyvoTecSelection.getGlobalTimeRangeMaxString());
        jTextTact.setText(plot.cyvoTecSelection.getGlobalTimeActualString());
        jTextEvt.setText(plot.cyvoTecSelection.getEventActualString());
    }

    //--------------------------------------------------------------------------
    public void addChannel(String name) {
        // contains is a linear scan, so a repeated name is ignored and the list keeps
        // first-insertion order.
        if (!daqChannelNames.contains(name)) {
            daqChannelNames.add(name);
            System.out.println("EventNumberDialog add channel: " + name);
        }
    }

    //--------------------------------------------------------------------------
    private void clearAllChannels() {// clears the list of all open channels
        // Leaves daqDataList untouched, so running caches are not affected.
        daqChannelNames.clear();
        daqPanels.clear();
    }

    //--------------------------------------------------------------------------
    private void fillAllChannels() {
        // Per pane: empty the scratch list, walk the component tree, then store a copy under the
        // parent frame's title if anything was found. Of the shown methods, only addChannel
        // appends to daqChannelNames, so the walk is what refills it.
        DOOCSLayeredPane[] panels = DoocsFramesSession.getInstance().getLayeredPanes();
        for (DOOCSLayeredPane panel : panels) {
            daqChannelNames.clear();
            searchPlots(panel);
            if (daqChannelNames.size() > 0) {
                // A copy is needed because the scratch list is cleared for the next pane; storing
                // the list itself would leave every title pointing at the last pane's names.
                ArrayList<String> copy = new ArrayList(daqChannelNames);
                String panelName = DOOCSParameter.getParentFrame(panel).getTitle();
                daqPanels.put(panelName, copy);
            }
        }
    }

    //--------------------------------------------------------------------------
    public void searchPlots(java.awt.Container bg) {
        // Depth-first walk over the whole component tree. A CyvoTec is itself a Container, so
        // plots nested inside plots are visited as well.
        if (bg == null) {
            return;
        }
        for (int i = 0; i < bg.getComponentCount(); i++) {
            Component comp = bg.getComponent(i);
            // The plot is handled before the recursion into it, so an outer plot fills its
            // channels before any plot nested inside it.
            if (comp instanceof CyvoTec) {
                ((CyvoTec) comp).doocsAdrList.fillDaqChannels();
            }
            if ((comp instanceof java.awt.Container)) {
                searchPlots((java.awt.Container) comp);
            }
        }
    }

    //--------------------------------------------------------------------------
    public DAQeqData getDaqData(String panelName) {
        // Returns null before Read is pressed, after it is released, or when no window with that
        // title had DAQ channels.
        if (daqDataList.isEmpty() || (daqDataList.containsKey(panelName) == false)) {
            return null;
        }
        return daqDataList.get(panelName);
    }

    //--------------------------------------------------------------------------
    private void createDataCache() {
        // For each window, derives an experiment and a linac name from its channel names and
        // builds one DAQeqData over the selection's global time range. Starting values are "linac"
        // and null; the flag records mixed selections.
        boolean wrong_channel_selection = false;
        for (Map.Entry<String, ArrayList> entry : daqPanels.entrySet()) {
            String panelName = entry.getKey();
            ArrayList<String> daqPanel = entry.getValue();
            String experiment = "linac";
            String linacName = null;

            for (String daqName : daqPanel) {
                // Only RF channels other than the modulator DAQ affect the experiment. Example:
                // "XFEL.RF/MODULATOR.DAQ/X" falls to the else branch and only sets the linac name.
                if (daqName.startsWith("XFEL.RF") && !daqName.startsWith("XFEL.RF/MODULATOR.DAQ")) {
                    // The first RF channel sets "XFEL". If an earlier non-RF channel already set
                    // "FLASH", the name stays "FLASH" and the selection is marked wrong.
                    if (linacName == null) {
                        linacName = "XFEL";
                    } else {
                        if (!linacName.equals("XFEL")) {
                            wrong_channel_selection = true;
                        }
                    }
                    String experimenttmp = "llrf_gun";
                    // Patterns "A11" to "A25": any of them inside the name makes it "linac_test",
                    // otherwise "llrf_gun". Example: ".../A14.M1" gives "linac_test" and
                    // ".../A3.M1" gives "llrf_gun"; "A110" also matches through "A11".
                    for (int i = 11; i < 26; i++) {
                        String pattern = "A" + i;
                        if (daqName.contains(pattern)) {
                            experimenttmp = "linac_test";
                        }
                    }
                    // The first RF channel fixes the experiment; every later RF channel only
                    // compares its own value against it and marks a mismatch.
                    if (experiment.equals("linac")) {
                        experiment = experimenttmp;
                        continue;
                    } else if (experiment.equals("llrf_gun")) {
                        if (!experiment.equals(experimenttmp)) {
                            wrong_channel_selection = true;
                            continue;
                        }
                    } else if (experiment.equals("linac_test")) {
                        if (!experiment.equals(experimenttmp)) {
                            wrong_channel_selection = true;
                        }
                    }

                } else {
                    // Non-RF channels overwrite the linac name unconditionally, so the last one
                    // wins. Example: ["XFEL.RF/X", "FLASH.Y"] ends with "FLASH".
                    if (daqName.startsWith("XFEL")) {
                        linacName = "XFEL";
                    } else {
                        linacName = "FLASH";
                    }
                }
            }
            // Every window uses the same range, truncated from the selection's values by the int
            // cast.
            int startT = (int) plot.cyvoTecSelection.getGlobalTimeRangeMin();
            int stopT = (int) plot.cyvoTecSelection.getGlobalTimeRangeMax();
            // With no RF channel the experiment stays "linac", and with no channels at all
            // linacName stays null.
            System.out.println(experiment + " " + linacName);
            String[] chans = daqPanel.toArray(String[]::new);
            DAQeqData daqData = new DAQeqData(chans, startT, stopT, 0, experiment, null, linacName);
            // Every cache gets this same scan mode before it is stored.
            daqData.add_scan_mode(0x20000000);
            // Replaces any cache still stored under the same title.
            daqDataList.put(panelName, daqData);
        }
    }

    //--------------------------------------------------------------------------
    private void initComponents() {//GEN-BEGIN:initComponents

        jSliderAct = new JSlider();
        jTextTstart = new JTextField();
        jTextTstop = new JTextField();
        jLabel2 = new JLabel();
        jButton4 = new JButton();
        jButton1 = new JButton();
        jLabel3 = new JLabel();
        jTextTact = new JTextField();
        jLabel4 = new JLabel();
        jTextEvt = new JTextField();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jProgressMem = new JProgressBar();
        jLabel1 = new JLabel();
        jToggleButton1 = new JToggleButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setBackground(new java.awt.Color(218, 218, 218));
        jSliderAct.setForeground(new java.awt.Color(51, 51, 255));
        jSliderAct.setPaintLabels(true);
        jSliderAct.setPaintTicks(true);
        jSliderAct.setToolTipText("Event number");
        // Only mouse drags pass the slider value on; clicks in the track or keyboard changes do
        // not reach the selection.
        jSliderAct.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                sliderDraged(evt);
            }
        });

        // Read-only displays; setPlot and updateData overwrite the placeholder texts.
        jTextTstart.setEditable(false);
        jTextTstart.setForeground(new java.awt.Color(0, 0, 204));
        jTextTstart.setText("T start");

        jTextTstop.setEditable(false);
        jTextTstop.setForeground(new java.awt.Color(0, 0, 153));
        jTextTstop.setText("T stop");

        jLabel2.setForeground(new java.awt.Color(0, 0, 204));
        jLabel2.setText("Time range in cache:");

        jButton4.setText("-10");
        // Steps on mouse release rather than on the button action, so keyboard activation of the
        // buttons does not step.
        jButton4.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jButton4addToEventNo(evt);
            }
        });

        jButton1.setText("-1");
        jButton1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jButton1addToEventNo(evt);
            }
        });

        jLabel3.setText("Actual T:");

        jTextTact.setEditable(false);
        jTextTact.setText("T act");

        jLabel4.setText("Event No.:");

        jTextEvt.setEditable(false);
        jTextEvt.setText("evt");

        jButton2.setText("+1");
        jButton2.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jButton2addToEventNo(evt);
            }
        });

        jButton3.setText("+10");
        jButton3.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jButton3addToEventNo(evt);
            }
        });

        jProgressMem.setFont(new java.awt.Font("Arial", 0, 10));
        jProgressMem.setForeground(new java.awt.Color(153, 204, 255));
        jProgressMem.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0), 1, true));

        jLabel1.setForeground(new java.awt.Color(153, 153, 153));
        jLabel1.setText("Memory:");

        jToggleButton1.setText("Read");
        jToggleButton1.setToolTipText("start reading DAQ data");
        jToggleButton1.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // An ActionListener only fires on user input, which is why the window listener calls the
        // handler itself.
        jToggleButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton1ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSliderAct, GroupLayout.DEFAULT_SIZE, 461, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jTextTact, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
                        .addGap(40, 40, 40)
                        .addComponent(jLabel4)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextEvt, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jTextTstart, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel2))
                                .addGap(2, 2, 2)
                                .addComponent(jLabel1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(jProgressMem, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jTextTstop, GroupLayout.DEFAULT_SIZE, 195, Short.MAX_VALUE)))
                            .addComponent(jToggleButton1, GroupLayout.Alignment.TRAILING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(jButton4)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButton1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButton2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButton3)
                                .addGap(116, 116, 116)))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel1)
                    .addComponent(jProgressMem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextTstart, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextTstop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSliderAct, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jTextEvt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4)
                    .addComponent(jTextTact, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(jButton2)
                    .addComponent(jButton3)
                    .addComponent(jButton4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jToggleButton1)
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes of the layout above.
        pack();
    }//GEN-END:initComponents
    //--------------------------------------------------------------------------

    private void addEvt(int delta) {
        // No bounds check here: with the actual event at 5, -10 passes -5 on, and any clamping is
        // left to setEventActual.
        int i = plot.cyvoTecSelection.getEventActual() + delta;
        plot.cyvoTecSelection.setEventActual(i);
    }

    //--------------------------------------------------------------------------
    /**
     * updates the data for every element
     */
    public void updateData() {
        // Does nothing while hidden or before setPlot, so callers may invoke it at any time.
        if (!isVisible()) {
            return;
        }
        if (plot == null) {
            return;
        }
        jTextTstart.setText(plot.cyvoTecSelection.getGlobalTimeRangeMinString());
        jTextTstop.setText(plot.cyvoTecSelection.getGlobalTimeRangeMaxString());
        jTextTact.setText(plot.cyvoTecSelection.getGlobalTimeActualString());
        jTextEvt.setText(plot.cyvoTecSelection.getEventActualString());
        // JSlider keeps min ≤ value ≤ max after each setter, so the final setValue settles inside
        // [e1, e2] even if the new range does not overlap the old one.
        int e1 = plot.cyvoTecSelection.getEventFirst();
        int e2 = plot.cyvoTecSelection.getEventLast();
        int e = plot.cyvoTecSelection.getEventActual();
        jSliderAct.setMinimum(e1);
        jSliderAct.setMaximum(e2);
        jSliderAct.setValue(e);

        // Megabytes as 10^6 bytes; totalMemory is heap currently reserved by the JVM, not heap in
        // use. Example: a maxMemory of 4 000 000 000 bytes gives a maximum of 4000.
        long memMax = Runtime.getRuntime().maxMemory() / 1000000;
        long memAct = Runtime.getRuntime().totalMemory() / 1000000;
        jProgressMem.setMaximum((int) memMax);
        jProgressMem.setValue((int) memAct);
        jProgressMem.setStringPainted(true);
        jProgressMem.setString(String.format("%d MB", memAct));
    }
    //--------------------------------------------------------------------------

    private void jButton4addToEventNo(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jButton4addToEventNo
        // Each of the four step buttons moves the actual event by its label's amount through
        // addEvt.
        addEvt(-10);
    }//GEN-LAST:event_jButton4addToEventNo

    private void jButton1addToEventNo(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jButton1addToEventNo
        addEvt(-1);
    }//GEN-LAST:event_jButton1addToEventNo

    private void jButton2addToEventNo(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jButton2addToEventNo
        addEvt(1);
    }//GEN-LAST:event_jButton2addToEventNo

    private void jButton3addToEventNo(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jButton3addToEventNo
        addEvt(10);
    }//GEN-LAST:event_jButton3addToEventNo

    /**
     * Checked against the selection's current first and last events, because the slider's own
     * range only changes in updateData; an out-of-range value is ignored.
     */
    private void sliderDraged(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_sliderDraged
        Component comp = evt.getComponent();
        if (comp instanceof JSlider) {
            int evtNo = ((JSlider) comp).getValue();
            int e1 = plot.cyvoTecSelection.getEventFirst();
            int e2 = plot.cyvoTecSelection.getEventLast();
            if ((evtNo >= e1) && (evtNo <= e2)) {
                plot.cyvoTecSelection.setEventActual(evtNo);
            }
        }
    }//GEN-LAST:event_sliderDraged

    /**
     * Pressed: rebuild the channel map, colour the dialog orange, mark the global time range
     * defined, build the caches, then start a receiver on each. The caches are built only after
     * the channel map, since createDataCache iterates daqPanels.
     */
    private void jToggleButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jToggleButton1ActionPerformed
        boolean pressed = jToggleButton1.isSelected();
        if (pressed) {
            clearAllChannels();
            fillAllChannels();
            this.getContentPane().setBackground(Color.orange);
            jSliderAct.setBackground(Color.orange);
            jToggleButton1.setText("Stop");
            plot.cyvoTecSelection.setGlobalTimeRangeDefined(true);
            createDataCache();
            for (DAQeqData daqData : daqDataList.values()) {
                if (daqData.start_receiver()) {
                }
            }
            dataCacheIsFilled = true;
        } else {
            // Released: restore the colours, clear the global-range flag, and shut each cache down
            // by stopping its connection, then its receiver, then clearing its monitor.
            this.getContentPane().setBackground(bgColor);
            jSliderAct.setBackground(bgColor);
            jToggleButton1.setText("Read");
            plot.cyvoTecSelection.setGlobalTimeRangeDefined(false);
            for (DAQeqData daqData : daqDataList.values()) {
                if (daqData != null) {
                    daqData.stop_connect();
                    daqData.stop_receiver();
                    daqData.clear_monitor();
                    daqData = null;
                }
            }
            // Emptying the map makes getDaqData return null for every title until the next Read.
            daqDataList.clear();
            dataCacheIsFilled = false;
        }
    }//GEN-LAST:event_jToggleButton1ActionPerformed

    @Override
    public void setVisible(boolean vis) {
        // Visibility drives updateData, which returns early while the dialog is hidden.
        super.setVisible(vis);
        if (vis) {
            if (!isRunning) {
                isRunning = true;
            }
        } else {
            isRunning = false;
        }
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    /**
     * Range and value are set in megabytes by updateData.
     */
    private JProgressBar jProgressMem;
    /**
     * Range follows the selection's first and last event in updateData.
     */
    private JSlider jSliderAct;
    private JTextField jTextEvt;
    private JTextField jTextTact;
    private JTextField jTextTstart;
    private JTextField jTextTstop;
    private JToggleButton jToggleButton1;
    // End of variables declaration//GEN-END:variables
}
