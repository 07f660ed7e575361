/*
 * Opens plot windows from components of a running panel, by popup-menu entries and by clicks, and
 * checks which frame appears and which addresses it plots. The helpers are shared with the other
 * plot tests. frames and waitForFrame find showing frames by their exact title, item searches a
 * container tree for a menu entry by its text, showAndRightClick puts the panel in a visible frame
 * and sends a right press, and close shuts down everything a test opened. waitForFrame requires
 * exactly one frame per title, so a window opened a second time must be the same frame.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import JalveZo.DOOCSStatusRegister;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;

/** Plot windows opened from a running panel. */
class CyvoTecWindowTest {

    static final String WORD = "TEST.FAC/DEV1/LOC1/STATUS.WORD";

    static List<Frame> frames(String title) {
        List<Frame> l = new ArrayList<>();
        for (Frame f : Frame.getFrames()) {
            // Frame.getFrames also lists frames that are hidden or disposed; isShowing keeps only
            // the visible ones.
            if (f.isShowing() && f.getTitle().equals(title)) {
                l.add(f);
            }
        }
        return l;
    }

    static Frame waitForFrame(String title) throws Exception {
        // Waits up to 250 × 20 ms for a first match.
        for (int i = 0; i < 250 && frames(title).isEmpty(); i++) {
            Thread.sleep(20);
        }
        // This lets queued event-thread work finish before the frames are counted, so a second
        // frame that is still being opened is counted too.
        SwingUtilities.invokeAndWait(() -> { });
        // Exactly one frame may carry the title; a duplicate fails here.
        assertEquals(1, frames(title).size(), title);
        return frames(title).get(0);
    }

    static JMenuItem item(Container c, String text) {
        for (Component child : c.getComponents()) {
            // Depth-first and exact text; the frame is searched, so the entries are found only
            // while the popup lies inside the frame's component tree.
            JMenuItem found = child instanceof JMenuItem && ((JMenuItem) child).getText().equals(text) ? (JMenuItem) child
                    : child instanceof Container ? item((Container) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static CyvoTecHist plot(Frame f) {
        // The first component of the frame's content must be a CyvoTecHist, or the cast throws.
        return (CyvoTecHist) ((JFrame) f).getContentPane().getComponent(0);
    }

    /** Closes the windows a test opened, as their user would, and the panel's frame, and stops the panel. */
    static void close(jdddPanel panel, List<Frame> opened, Window... more) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : opened) {
                // Opened windows get a closing event, as if their user closed them; the frames in
                // more are disposed directly.
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            }
            for (Window w : more) {
                w.dispose();
            }
        });
        // Run mode goes off after all windows are gone, outside the event thread.
        panel.setRunMode(false);
    }

    /** shows the panel in the frame and right-clicks the component at (xy, xy) */
    static void showAndRightClick(JFrame frame, jdddPanel panel, Component c, int xy) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(panel);
            // Packing gives the components their sizes, so the press at (xy, xy) falls inside the
            // component.
            frame.pack();
            frame.setVisible(true);
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, xy, xy, 1, true, MouseEvent.BUTTON3));
        });
    }

    @Test
    void rightClickOpensAHistoryWindowOnceAndAClickTheRegistersLogicHistory() throws Exception {
        jdddPanel panel = CyvoTecSpectrumTest.run("<DOOCSStatusRegister name=\"r\" bounds=\"10,10,160,20\"><adr>" + WORD
                + "</adr><bitNames>b0;b1;b2;b3</bitNames></DOOCSStatusRegister>");
        JFrame frame = new JFrame("panel");
        DOOCSStatusRegister r = (DOOCSStatusRegister) panel.getDoocsComponent("r");
        List<Frame> opened = new ArrayList<>();
        try {
            showAndRightClick(frame, panel, r, 5);
            SwingUtilities.invokeAndWait(() -> item(frame, "History").doClick());
            Frame hist = waitForFrame("Hist:" + WORD);
            opened.add(hist);
            assertEquals(WORD, plot(hist).doocsAdrList.list.get(0).channels.get(0).doocsAdr);

            // Asking for the same history again must bring back the frame already open, not a new
            // one.
            SwingUtilities.invokeAndWait(() -> CyvoTecWindow.showHist(WORD, r));
            assertSame(hist, waitForFrame("Hist:" + WORD));

            // A left click, not the menu, opens the register's history drawn as logic with its bit
            // names.
            SwingUtilities.invokeAndWait(() -> r.dispatchEvent(new MouseEvent(r, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
            Frame logic = waitForFrame("ShowStatusRegisterHist " + WORD);
            opened.add(logic);
            CyvoTecHist p = plot(logic);
            assertTrue(p.callFromStatusRegister && p.cyvoTecAxisY.getIsLogic());
            assertEquals("b2", p.cyvoTecAxisY.numberToString(2).trim());
            assertEquals(16, p.cyvoTecAxisY.limitMax);
        } finally {
            close(panel, opened, frame);
        }
    }

    @Test
    void historyPlotMenuOpensAnXYPlotOfItsChannelsAndAComponentsMenuOneOfItsAddress() throws Exception {
        jdddPanel panel = CyvoTecSpectrumTest.run("<CyvoTecHist name=\"h\" bounds=\"0,0,260,300\"><adr0>TEST.FAC/DEV1/LOC1/TEMP</adr0>"
                + "<adr1>TEST.FAC/DEV1/LOC2/TEMP</adr1></CyvoTecHist><DOOCSStatusRegister name=\"r\" bounds=\"270,10,160,20\"><adr>"
                + WORD + "</adr></DOOCSStatusRegister>");
        JFrame frame = new JFrame("panel");
        CyvoTecHist h = (CyvoTecHist) panel.getDoocsComponent("h");
        Component r = (Component) panel.getDoocsComponent("r");
        List<Frame> opened = new ArrayList<>();
        try {
            showAndRightClick(frame, panel, h, 100);
            SwingUtilities.invokeAndWait(() -> item(frame, "XY plot").doClick());
            // The XY window from the history plot's menu is titled with null after the XY prefix.
            Frame f = waitForFrame("XY:null");
            opened.add(f);
            CyvoTecXY xy = (CyvoTecXY) ((JFrame) f).getContentPane().getComponent(0);
            // The history's first channel becomes the XY plot's x reference, and its second
            // channel is the plotted one with the same line colour.
            assertEquals("TEST.FAC/DEV1/LOC1/TEMP", xy.getDOOCSParameter("refAdr"));
            DOOCSChannel ch = xy.doocsAdrList.getChannel(0);
            assertEquals("TEST.FAC/DEV1/LOC2/TEMP", ch.doocsAdr);
            assertEquals(h.doocsAdrList.getChannel(1).lineColor, ch.lineColor);
            CyvoTecSpectrumTest.waitFor(xy, () -> CyvoTecXYTest.points((DOOCSDataContainerHist) ch.dataContainer).contains("22,19"));

            SwingUtilities.invokeAndWait(() -> r.dispatchEvent(new MouseEvent(r, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
            // The register's own menu offers a plain "XY" entry for its single address.
            SwingUtilities.invokeAndWait(() -> item(frame, "XY").doClick());
            Frame one = waitForFrame("XY:" + WORD);
            opened.add(one);
            assertEquals(WORD, ((CyvoTecXY) ((JFrame) one).getContentPane().getComponent(0)).doocsAdrList.getChannel(0).doocsAdr);
        } finally {
            close(panel, opened, frame);
        }
    }
}
