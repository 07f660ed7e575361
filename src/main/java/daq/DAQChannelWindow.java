/*
 * Opens a window and asks the DAQ server for its channel descriptions on a SwingWorker thread. On
 * the event thread it then fills the left list and adds a DAQListPanel tab built from the same
 * descriptions. Rows of the list drag out as text the panel accepts as drops. Until the answer
 * arrives, or when it fails, the list stays empty and the status line says why.
 */
package daq;

import java.awt.BorderLayout;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;

/**
 * The DAQ channel window: the channels of the DAQ server (asked for with a channel-list request)
 * on the left, to be dragged into the channel list (DAQListPanel) in the tab on the right.
 */
public class DAQChannelWindow extends JFrame {

    public final JTabbedPane tabs = new JTabbedPane();
    /**
     * Row i shows description i of the server's answer, and the drag handler depends on that
     * order.
     */
    public final DefaultListModel<String> channels = new DefaultListModel<>();
    /**
     * Null until the answer arrives.
     */
    public DAQListPanel listPanel;
    final JLabel status = new JLabel("asking the DAQ server for its channels ...");

    public DAQChannelWindow(String linac) {
        super("DAQ channels");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JList<String> list = new JList<>(channels);
        list.setDragEnabled(true);
        // a drag carries NAME:DTYPE;NAME:DTYPE..., as DAQListPanel takes drops
        list.setTransferHandler(new TransferHandler() {
            @Override
            public int getSourceActions(JComponent c) {
                return COPY;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                StringBuilder b = new StringBuilder();
                // Rows map by index to listPanel.chdes.chans, so both must keep the same order.
                // Two selected rows give e.g. "A:3;B:5"; no selection gives an empty string.
                for (int i : list.getSelectedIndices()) {
                    chan_descr d = listPanel.chdes.chans.get(i);
                    b.append(b.length() > 0 ? ";" : "").append(d.name).append(':').append(d.dtype);
                }
                return new StringSelection(b.toString());
            }
        });
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), tabs);
        split.setDividerLocation(300);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        setSize(700, 400);
        // Connecting and polling run off the event thread so the window stays responsive; done()
        // then runs on the event thread, where Swing may be touched.
        new SwingWorker<DAQConnect, Object>() {
            @Override
            protected DAQConnect doInBackground() throws InterruptedException {
                DAQConnect c = new DAQConnect(linac);
                c.set_request_type(2);
                c.connect(null);
                // Polls every 20 ms until the request leaves the ready and in-progress states,
                // whatever the outcome.
                while (c.status() == DAQConnect.CON_STS_READY || c.status() == DAQConnect.CON_STS_PROGR)
                    Thread.sleep(20);
                return c;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure of the background work, such as an interrupt, which
                    // is then shown in the status line.
                    show(get());
                } catch (Exception e) {
                    status.setText("DAQ: " + e);
                }
            }
        }.execute();
    }

    /** Lists the channels of the answer and opens the channel list tab. */
    void show(DAQConnect c) {
        chan_descriptions descr = c.get_chan_descriptions();
        // Any status other than OK, or no descriptions, keeps the list empty and shows the status
        // and the server reply.
        if (c.status() != DAQConnect.CON_STS_OK || descr == null) {
            status.setText("DAQ: " + c.status_string() + " " + c.get_reply());
            return;
        }
        for (chan_descr d : descr.chans)
            channels.addElement(d.name + "   " + DaqEvent.sblock_types_a[d.dtype][0] + "   " + d.descr);
        listPanel = new DAQListPanel(this, tabs, descr);
        // The panel's tree shows tooltips only once it is registered with the manager.
        ToolTipManager.sharedInstance().registerComponent(listPanel.tree);
        tabs.addTab("DoocsListPanel", listPanel);
        status.setText(descr.chans.size() + " channels; drag them into the list, right click to edit");
    }

    public static void main(String[] args) {
        // The first argument picks the linac, else DaqEvent.DESY_LINAC_SELECT.
        javax.swing.SwingUtilities.invokeLater(() -> new DAQChannelWindow(args.length > 0 ? args[0] : DaqEvent.DESY_LINAC_SELECT).setVisible(true));
    }
}
