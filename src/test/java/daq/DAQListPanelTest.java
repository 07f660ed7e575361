/*
 * Exercises the DAQ channel window's list panel through its real Swing components. Channels enter
 * by a simulated drop and are edited through the tree's popup menu and the dialogs it opens. Each
 * step is checked in the panel's property_list text and chan_params. Helpers keep all Swing work
 * on the event thread: waitFor polls a callable there, find walks a component tree, and menu and
 * answer click a popup item and then its dialog. Because a menu click and its dialog finish later,
 * tests wait for the entry text to change instead of reading it at once.
 */
package daq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The DAQ channel window on the DAQ server stand-in: dropping channels into its list and editing them. */
class DAQListPanelTest {

    /**
     * Polls c on the event thread every 20 ms, up to 300 times (about 6 s). It returns the first
     * result that is neither null nor Boolean.FALSE, so one helper waits both for objects and for
     * conditions. A call that throws counts as not ready, so a lookup on a window still being
     * built is retried rather than failing.
     */
    static <T> T waitFor(Callable<T> c) throws Exception {
        for (int i = 0; i < 300; i++) {
            // The array carries the result out of the lambda, which can only capture effectively
            // final locals.
            Object[] r = new Object[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    r[0] = c.call();
                } catch (Exception e) {
                    r[0] = null;
                }
            });
            if (r[0] != null && !Boolean.FALSE.equals(r[0])) {
                @SuppressWarnings("unchecked")
                T t = (T) r[0];
                return t;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Depth-first search for the first component of cls. With a text, only a component whose
     * getText equals it matches. The cast to AbstractButton holds because every call here that
     * passes a text also asks for AbstractButton.
     */
    static <T extends Component> T find(Container c, Class<T> cls, String text) {
        for (Component child : c.getComponents()) {
            if (cls.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
                return cls.cast(child);
            T t = child instanceof Container ? find((Container) child, cls, text) : null;
            if (t != null)
                return t;
        }
        return null;
    }

    /**
     * Returns the first showing dialog or frame with exactly this title, or null, which waitFor
     * reads as not yet open. Other window kinds compare as an empty title.
     */
    static Window window(String title) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && (w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : "").equals(title))
                return w;
        return null;
    }

    /** Right-clicks the tree's row and picks the menu item. */
    static void menu(DAQChannelWindow w, int row, String item) throws Exception {
        // The row is selected before the synthetic right-button press, marked as a popup trigger,
        // so the context menu opens over that row.
        SwingUtilities.invokeAndWait(() -> {
            w.listPanel.tree.setSelectionRow(row);
            w.listPanel.tree.dispatchEvent(new MouseEvent(w.listPanel.tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
        });
        // invokeLater, not invokeAndWait: the item may open a modal dialog, and the event thread
        // would not return until that dialog closed. The popup is searched in the window's layered
        // pane, where a lightweight popup menu is placed.
        SwingUtilities.invokeLater(() -> find(w.getLayeredPane(), AbstractButton.class, item).doClick());
    }

    /** Types text into the dialog (null keeps its prefilled text) and clicks OK. */
    static void answer(String title, String text) throws Exception {
        // The dialog may appear only after the click is handled, so its title is polled first.
        Window d = waitFor(() -> window(title));
        SwingUtilities.invokeAndWait(() -> {
            if (text != null)
                find(d, JTextField.class, null).setText(text);
            find(d, AbstractButton.class, "OK").doClick();
        });
    }

    static String entry(DAQChannelWindow w, int i) {
        return w.listPanel.property_list.get(i);
    }

    /**
     * The window is built and shown on the event thread. The second wait returns only once
     * listPanel is non-null.
     */
    static DAQChannelWindow open() throws Exception {
        DAQChannelWindow w = waitFor(() -> {
            DAQChannelWindow x = new DAQChannelWindow("FLASH");
            x.setVisible(true);
            return x;
        });
        waitFor(() -> w.listPanel);
        return w;
    }

    /** Drops the text into the channel list. */
    static void drop(DAQChannelWindow w, String text) throws Exception {
        // Calls the panel's drop handler directly, with an event whose transferable is the given
        // text. acceptDrop and dropComplete do nothing, because no real drag session stands behind
        // the event.
        SwingUtilities.invokeAndWait(() -> w.listPanel.drop(new DropTargetDropEvent(new DropTarget().getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            final Transferable t = new StringSelection(text);

            @Override
            public Transferable getTransferable() {
                return t;
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor f) {
                return t.isDataFlavorSupported(f);
            }

            @Override
            public void acceptDrop(int a) {
            }

            @Override
            public void dropComplete(boolean b) {
            }
        }));
    }

    @Test
    void droppedChannelsShowTheirTypeAndEditsChangeTheEntry() throws Exception {
        DAQChannelWindow w = open();
        try {
            // The opened window holds four channels, the same count the channel-list request
            // reports.
            assertEquals(4, w.channels.size());
            // Two entries, each with its data type after the colon, become two list entries.
            drop(w, "TORO1.TRACE:41;TEST.FAC/DEV1/LOC1/TEMP:33");
            assertEquals(2, w.listPanel.property_list.size());
            // the renderer is shared with the tree's painting: read it on the event thread
            Object[] tip = new Object[2];
            SwingUtilities.invokeAndWait(() -> {
                JLabel r = (JLabel) w.listPanel.tree.getCellRenderer().getTreeCellRendererComponent(w.listPanel.tree,
                        w.listPanel.tree.getPathForRow(0).getLastPathComponent(), false, false, true, 0, false);
                tip[0] = r.getIcon();
                tip[1] = r.getToolTipText();
            });
            assertNotNull(tip[0]);
            assertEquals("Number of subchannels: 1 (Y ) []", tip[1]);

            // After this edit the TORO1.TRACE entry is read at index 1, and later menus aim at row
            // 1 for it. The three other parameters stay at -1.
            menu(w, 0, "Edit spectrum start");
            answer("Spectrum start: TORO1.TRACE", "5");
            waitFor(() -> entry(w, 1).equals("TORO1.TRACE@5@-1@-1@-1"));
            menu(w, 1, "Add/Edit selected nick-name");
            answer("Assign a nick-name", "beam");
            waitFor(() -> entry(w, 1).equals("TORO1.TRACE;beam@5@-1@-1@-1"));
            menu(w, 1, "Edit spectrum length");
            // A length given as T2.5 is kept as text in the entry and stored as tlength 2.5 in the
            // parameters, while start stays 5.
            answer("Spectrum length: TORO1.TRACE", "T2.5");
            // The wait returns the entry text itself once it holds T2.5, so the full text is
            // compared only after the edit landed.
            assertEquals("TORO1.TRACE;beam@5@T2.5@-1@-1", waitFor(() -> entry(w, 1).contains("T2.5") ? entry(w, 1) : null));
            DAQChannelParams p = w.listPanel.chan_params.get(1);
            assertEquals("beam", p.nname);
            assertEquals(5, p.start);
            assertEquals(2.5f, p.tlength);
            // An entry with no parameters only gets ';' and the nick-name appended.
            menu(w, 0, "Add/Edit selected nick-name");
            answer("Assign a nick-name", "t");
            waitFor(() -> entry(w, 1).equals("TEST.FAC/DEV1/LOC1/TEMP;t"));
        } finally {
            SwingUtilities.invokeAndWait(w::dispose);
        }
    }

    @Test
    void droppedEntryWithParametersIsEditedAndRemoved() throws Exception {
        DAQChannelWindow w = open();
        try {
            drop(w, "TORO1.TRACE@1@2@3@4:41;TEST.FAC/DEV1/LOC1/TEMP:33");
            assertEquals("TORO1.TRACE@1@2@3@4", entry(w, 0));
            // the function mask dialog offers the entry's mask; OK keeps it
            menu(w, 0, "Edit function mask");
            // Passing null keeps the mask the dialog offers, so after OK the entry text must come
            // back unchanged.
            answer("Channel parameters configuration", null);
            waitFor(() -> entry(w, 1).equals("TORO1.TRACE@1@2@3@4"));
            menu(w, 1, "Remove Selected");
            // The row count is awaited first, since the removal happens on the event thread after
            // the click.
            waitFor(() -> w.listPanel.tree.getRowCount() == 1);
            assertEquals(List.of("TEST.FAC/DEV1/LOC1/TEMP"), w.listPanel.property_list);
        } finally {
            SwingUtilities.invokeAndWait(w::dispose);
        }
    }

    @Test
    void entryTextRoundTripsThroughItsParameters() throws Exception {
        // No window and empty descriptions are enough for add_item and update_property as this
        // test runs them.
        DAQListPanel p = new DAQListPanel(null, null, new chan_descriptions(""));
        // Each text must survive parsing by add_item and printing by update_property unchanged.
        // The cases are all parameters with a time start, a bare name, a subchannel only, and a
        // nick-name with four numbers.
        for (String s : new String[] {"CH:2;nick@T0.5@10@-1@3", "CH", "CH:1", "CH;n@1@2@3@4"}) {
            // Both calls run on the event thread, like every other change to the panel.
            SwingUtilities.invokeAndWait(() -> {
                p.add_item(s, 41);
                p.update_property(p.chan_params.get(p.chan_params.size() - 1));
            });
            assertEquals(s, p.property_list.get(p.property_list.size() - 1));
        }
        // The first entry shows the mapping: ':2' goes to subchan, ';nick' to nname, 'T0.5' to
        // tstart rather than start, then length 10, an unset -1 and func 3.
        DAQChannelParams c = p.chan_params.get(0);
        assertEquals("CH", c.name);
        assertEquals(2, c.subchan);
        assertEquals("nick", c.nname);
        assertEquals(0.5f, c.tstart);
        assertEquals(10, c.length);
        assertEquals(3, c.func);
    }
}
