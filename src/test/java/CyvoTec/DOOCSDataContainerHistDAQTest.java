/*
 * Checks the DAQ windows opened from a panel component against recorded events. The history test
 * opens "DAQ history" from a register's context menu. It checks that the first event's value is
 * read, then steps through events with the event-number dialog and runs past both ends. It also
 * toggles the dialog's Read button and changes the time range so that events are fetched anew. The
 * spectrum test opens a DAQ spectrum for a trace and for a channel that only some events hold.
 * Both close every window they opened, and the history test also hides the shared dialog.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JalveZo.DOOCSStatusRegister;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import CyvoTec.utils.EventNumberDialog;
import daq.DAQeqData;
import runtime.jdddPanel;

/** A DAQ history window on the DAQ server stand-in's events, stepped with the event dialog. */
class DOOCSDataContainerHistDAQTest {

    static final String TEMP = "TEST.FAC/DEV1/LOC1/TEMP";

    /** The stand-in's recorded TEMP of event n (stubs/daq-events.txt). */
    static double temp(int n) {
        // The expected value is rounded to thousandths. For n=1001, sin(0)=0 gives 20.0. For
        // n=1006, 1500·sin(1)≈1262.2 rounds to 1262, giving 21.262.
        return 20 + Math.round(1500 * Math.sin((n - 1001) / 5.0)) / 1000.0;
    }

    /** The peak of the stand-in's recorded TORO1.TRACE of event n, its charge. */
    static double charge(int n) {
        // The value repeats with period 7: n=1001 gives 0.50, n=1007 gives 0.56 and n=1008 gives
        // 0.50 again. For n below 1001, Java's remainder is negative, so the value drops below
        // 0.5.
        return 0.5 + 0.01 * ((n - 1001) % 7);
    }

    /**
     * Searches the component tree depth first and returns the first button of the given class
     * whose text matches exactly. It returns null if no such button exists.
     */
    static AbstractButton button(Container c, String text, Class<? extends AbstractButton> cls) {
        for (Component child : c.getComponents()) {
            AbstractButton b = cls.isInstance(child) && ((AbstractButton) child).getText().equals(text) ? (AbstractButton) child
                    : child instanceof Container ? button((Container) child, text, cls) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    static void press(String text) throws Exception {
        AbstractButton b = button(EventNumberDialog.getInstance().getContentPane(), text, JButton.class);
        // Sends a left-button release at (2,2) straight to the button through the event queue,
        // rather than calling doClick.
        SwingUtilities.invokeAndWait(() -> b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    void daqHistoryShowsTheRecordedEventAndFollowsTheEventDialogToTheEnds() throws Exception {
        jdddPanel panel = CyvoTecSpectrumTest.run("<DOOCSStatusRegister name=\"r\" bounds=\"10,10,160,20\"><adr>" + TEMP
                + "</adr></DOOCSStatusRegister>");
        JFrame frame = new JFrame("panel");
        DOOCSStatusRegister r = (DOOCSStatusRegister) panel.getDoocsComponent("r");
        List<Frame> opened = new ArrayList<>();
        try {
            // The right-click opens the register's context menu. Its "DAQ history" item opens a
            // frame named after the address.
            CyvoTecWindowTest.showAndRightClick(frame, panel, r, 5);
            SwingUtilities.invokeAndWait(() -> CyvoTecWindowTest.item(frame, "DAQ history").doClick());
            opened.add(CyvoTecWindowTest.waitForFrame("DAQ Hist:" + TEMP));
            CyvoTecHist plot = CyvoTecWindowTest.plot(opened.get(0));
            CyvoTecSelection sel = plot.cyvoTecSelection;
            DOOCSDataContainerHistDAQ c = (DOOCSDataContainerHistDAQ) plot.channels().get(0).dataContainer;
            // the event range is set before the first event is read
            CyvoTecSpectrumTest.waitFor(plot, () -> sel.getEventLast() > 0 && c.hasData && c.actEventNo != 0);
            int first = sel.getEventFirst(), last = sel.getEventLast();
            assertEquals(first, c.actEventNo);
            assertEquals(temp(first), c.data.get_double(0), 1e-4);
            // Each sample is a row whose second column holds the value.
            assertEquals(temp(first), c.samples().get(0)[1], 1e-4);
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            c.print(new PrintStream(saved, true));
            // Saved output ends with the current value as a float, followed by the platform's line
            // separator.
            assertTrue(saved.toString().endsWith(" " + (float) c.data.get_double(0) + System.lineSeparator()), saved.toString());

            SwingUtilities.invokeAndWait(plot::showEventDialog);
            // The steps add up to zero, so the events read are first+1, first+11, first+1 and
            // first. The extra "-1" afterwards goes one before the first event.
            int[] steps = {1, 10, -10, -1};
            int ev = first;
            for (int step : steps) {
                press((step > 0 ? "+" : "") + step);
                // A fresh local holds the target, because the lambda cannot capture ev while the
                // loop keeps changing it.
                int want = ev += step;
                CyvoTecSpectrumTest.waitFor(plot, () -> c.actEventNo == want && c.hasData);
                assertEquals(temp(want), c.data.get_double(0), 1e-4);
                assertEquals(want, sel.getEventActual());
            }
            press("-1");
            // Stepping before the first event clears the data and sets the end-of-data message
            // instead of wrapping around.
            CyvoTecSpectrumTest.waitFor(plot, () -> !c.hasData && "End of DAQ data".equals(c.errorMsg));
            SwingUtilities.invokeAndWait(() -> sel.setEventActual(last));
            CyvoTecSpectrumTest.waitFor(plot, () -> c.actEventNo == last && c.hasData);
            press("+1");
            // Stepping past the last event also clears the samples, not just the data flag.
            CyvoTecSpectrumTest.waitFor(plot, () -> !c.hasData && c.samples().isEmpty());

            JToggleButton read = (JToggleButton) button(EventNumberDialog.getInstance().getContentPane(), "Read", JToggleButton.class);
            SwingUtilities.invokeAndWait(read::doClick);
            // The Read toggle registers DAQ data under the window's name. Once its status is 0,
            // its monitor holds the event the selection stands on, here the last.
            DAQeqData d = EventNumberDialog.getInstance().getDaqData("DAQ Hist:" + TEMP);
            CyvoTecSpectrumTest.waitFor(plot, () -> d.status() == 0);
            int[] ev1 = new int[1];
            d.get_monitor(ev1, 1);
            assertEquals(last, ev1[0]);
            SwingUtilities.invokeAndWait(read::doClick);
            // Toggling Read off removes the registration, so lookup by the same name gives null.
            assertNull(EventNumberDialog.getInstance().getDaqData("DAQ Hist:" + TEMP));

            SwingUtilities.invokeAndWait(() -> {
                sel.setEventActual(0);
                // With no event selected and a time an hour past the range, no event matches, and
                // the window shows end of data with empty samples.
                sel.setGlobalTimeActual(sel.getGlobalTimeRangeMax() + 3600);
            });
            CyvoTecSpectrumTest.waitFor(plot, () -> !c.hasData && "End of DAQ data".equals(c.errorMsg) && c.samples().isEmpty());

            // a new time range: its events are asked for and read anew
            DAQeqData old = c.daqData;
            // Widening the range by one at its start must trigger a new request. The wait then
            // needs its status to be 0 and its cache to be ready before an event in the new range
            // can be read.
            SwingUtilities.invokeAndWait(() -> sel.setGlobalTimeRange(sel.getGlobalTimeRangeMin() - 1, sel.getGlobalTimeRangeMax()));
            CyvoTecSpectrumTest.waitFor(plot, () -> c.daqData != old && c.daqData.status() == 0 && c.cacheReady);
            SwingUtilities.invokeAndWait(() -> sel.setEventActual(first + 1));
            CyvoTecSpectrumTest.waitFor(plot, () -> c.actEventNo == first + 1 && c.hasData);
        } finally {
            // The event dialog is a shared instance. Hiding it keeps it from carrying over into
            // other tests.
            SwingUtilities.invokeAndWait(() -> EventNumberDialog.getInstance().setVisible(false));
            CyvoTecWindowTest.close(panel, opened, frame);
        }
    }

    @Test
    void daqSpectrumShowsTheTraceOfTheSelectedEvent() throws Exception {
        jdddPanel panel = CyvoTecSpectrumTest.run("<DOOCSStatusRegister name=\"r\" bounds=\"10,10,160,20\"><adr>TORO1.TRACE</adr></DOOCSStatusRegister>");
        List<Frame> opened = new ArrayList<>();
        try {
            // showDaq opens a frame titled "DAQ:" followed by the address. Its only content is the
            // spectrum plot.
            SwingUtilities.invokeAndWait(() -> CyvoTecWindow.showDaq("TORO1.TRACE", (Component) panel.getDoocsComponent("r")));
            opened.add(CyvoTecWindowTest.waitForFrame("DAQ:TORO1.TRACE"));
            CyvoTecSpectrum plot = (CyvoTecSpectrum) ((JFrame) opened.get(0)).getContentPane().getComponent(0);
            DOOCSDataContainerSpectDAQ c = (DOOCSDataContainerSpectDAQ) plot.channels().get(0).dataContainer;
            CyvoTecSpectrumTest.waitFor(plot, () -> c.hasData);
            int first = plot.cyvoTecSelection.getEventFirst();
            assertEquals(first, c.shownEvent);
            // The trace has 10 samples. Its peak, the charge, sits at index 4.
            assertEquals(10, c.getDataLength());
            assertEquals(charge(first), c.getYData(4), 1e-5);
            SwingUtilities.invokeAndWait(() -> plot.cyvoTecSelection.setEventActual(first + 1));
            CyvoTecSpectrumTest.waitFor(plot, () -> c.hasData && Math.abs(c.getYData(4) - charge(first + 1)) < 1e-5);
            assertEquals(first + 1, c.shownEvent);
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            c.print(new PrintStream(saved, true));
            // Saved lines pair x with y. The peak appears as x 4.0 followed by the charge as a
            // float.
            assertTrue(saved.toString().contains("4.0 " + (float) charge(first + 1)), saved.toString());

            // a slow channel that only some events hold: its first event has no spectrum
            SwingUtilities.invokeAndWait(() -> CyvoTecWindow.showDaq("TEST.FAC/DEV1/LOC1/VALUE", (Component) panel.getDoocsComponent("r")));
            opened.add(CyvoTecWindowTest.waitForFrame("DAQ:TEST.FAC/DEV1/LOC1/VALUE"));
            CyvoTecSpectrum slow = (CyvoTecSpectrum) ((JFrame) opened.get(1)).getContentPane().getComponent(0);
            // The first event of this channel has no spectrum, so the container reports an error
            // message instead of data.
            CyvoTecSpectrumTest.waitFor(slow, () -> "No DAQ spectrum".equals(slow.channels().get(0).dataContainer.errorMsg));
        } finally {
            CyvoTecWindowTest.close(panel, opened);
        }
    }
}
