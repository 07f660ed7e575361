/*
 * Checks CyvoTecHist in three ways. It tests how the X axis rounds time ranges to calendar steps,
 * how a range that starts too early is moved, and how a running plot reads histories from a stub
 * store. The running plot must also pick up a written value and refetch after its axis is dragged.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;
import ttf.doocs.clnt.DoocsStore;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/** History plots: their time axis, and the histories they read for it. */
class CyvoTecHistTest {

    static final String TEMP = "TEST.FAC/DEV1/LOC1/TEMP";

    /** The values of the history blocks, oldest first; null while one lies outside the plot's time range. */
    static List<Double> history(DOOCSDataContainerHist c) {
        List<Double> l = new ArrayList<>();
        // Walks the blocks from the last index down to 1 and compares times in ms against the
        // range in seconds times 1000, with 1000 ms of slack. It returns null at the first point
        // outside, so a wait keeps retrying until data for the current range has arrived.
        for (int b = c.dataBlock.size() - 1; b > 0; b--) {
            EqData d = c.dataBlock.get(b).data;
            for (int i = 0; i < d.length(); i++) {
                if (d.get_time(i) < c.channel.plot.getTimeRangeFrom() * 1000 - 1000 || d.get_time(i) > c.channel.plot.getTimeRangeTo() * 1000 + 1000) {
                    return null;
                }
                // Rounded to one decimal, so 21.149 becomes 21.1 and equals a literal.
                l.add(Math.round(d.get_double(i) * 10) / 10.0);
            }
        }
        return l;
    }

    static void set(String adr, float value) {
        EqData in = new EqData();
        in.set(value);
        new EqCall().set(new EqAdr(adr), in, new EqData(), "test");
    }

    @Test
    void timeAxisRoundsToCalendarSteps() {
        CyvoTecHist plot = new CyvoTecHist();
        CyvoTecXAxisHist x = (CyvoTecXAxisHist) plot.cyvoTecAxisX;
        x.pixelLength = 400;
        long now = System.currentTimeMillis() / 1000;
        x.linRoundUp(0, 1000);    // the first rounding puts the window's end at now
        // The window is 1000 s wide and may grow through rounding, but to no more than 1200 s, and
        // it ends within the last minute.
        assertTrue(x.actMin <= now - 1000 && x.actMax >= now - 60 && x.actMax - x.actMin <= 1200, x.actMin + " " + x.actMax);

        Calendar cal = Calendar.getInstance();
        cal.set(2024, Calendar.MARCH, 5, 14, 23, 17);
        long t = cal.getTimeInMillis() / 1000;
        x.linRoundUp(t, t + 3000);    // 5 min steps from the whole minute
        cal.set(2024, Calendar.MARCH, 5, 14, 23, 0);
        // 14:23:17 gives a start of 14:23:00, and 3000 s is exactly ten 300 s steps, so the end is
        // the start plus 3000.
        assertEquals(cal.getTimeInMillis() / 1000, x.actMin);
        assertEquals(300, x.delMajor);
        assertEquals(x.actMin + 3000, x.actMax);
        assertEquals(x.actMin, plot.getTimeRangeFrom());
        assertEquals(x.actMax, plot.getTimeRangeTo());

        x.linRoundUp(t, t + 200000);    // 6 h steps from 12:00
        cal.set(2024, Calendar.MARCH, 5, 12, 0, 0);
        assertEquals(cal.getTimeInMillis() / 1000, x.actMin);
        // 200000 s is about 55.6 h, which calls for the 21600 s step.
        assertEquals(21600, x.delMajor);
        // The end is a whole number of steps from the start and at most a tenth of a step short of
        // the requested end.
        assertTrue(x.actMax >= t + 200000 - 2160 && (x.actMax - x.actMin) % 21600 == 0);
    }

    @Test
    void aRangeBeforeTheEarliestStartMovesThereWithItsWidth() {
        CyvoTecHist plot = new CyvoTecHist();
        double earliest = System.currentTimeMillis() / 1000.0 - 100000;   // a plot without channels
        // 1000000000 s lies long before the earliest start, so the range must move forward while
        // keeping its 3600 s width.
        plot.setDOOCSParameter("xMinMax", "1000000000 1000003600");
        assertTrue(plot.getTimeRangeFrom() >= earliest, "" + plot.getTimeRangeFrom());
        assertEquals(3600, plot.getTimeRangeTo() - plot.getTimeRangeFrom(), 1e-6);
        assertEquals(plot.getTimeRangeFrom(), plot.cyvoTecAxisX.getMin());
    }

    @Test
    void historyPlotReadsItsTimeRangeFollowsChangesAndMovesWithTheAxis() throws Exception {
        Path copy = Files.createTempFile("doocs-data", ".txt");
        // Points the store at a temporary copy of the stub data; finally restores the path from
        // the doocs.data property and deletes the copy.
        Files.copy(Path.of("stubs/doocs-data.txt"), copy, StandardCopyOption.REPLACE_EXISTING);
        DoocsStore.use(copy.toString());
        jdddPanel panel = CyvoTecSpectrumTest.run("<CyvoTecHist name=\"h\" bounds=\"0,0,420,300\"><adr0>" + TEMP
                + "</adr0><xDuration>1800</xDuration></CyvoTecHist>");
        try {
            CyvoTecHist plot = (CyvoTecHist) panel.getDoocsComponent("h");
            DOOCSDataContainerHist c = (DOOCSDataContainerHist) CyvoTecSpectrumTest.container(plot, 0);
            SwingUtilities.invokeAndWait(() -> CyvoTecSpectrumTest.paint(plot));
            // the last half hour of the file's history (-1200 s, -600 s), the value since, the unit
            CyvoTecSpectrumTest.waitFor(plot, () -> List.of(20.7, 21.2, 21.5).equals(history(c)));
            assertEquals("[degC]", plot.cyvoTecAxisY.eguText);
            double now = System.currentTimeMillis() / 1000.0;
            // With xDuration 1800, the range reaches back past both history points and ends after
            // now.
            assertTrue(plot.getTimeRangeFrom() < now - 1200 && plot.getTimeRangeTo() > now);

            set(TEMP, 23f);
            CyvoTecSpectrumTest.waitFor(plot, () -> List.of(20.7, 21.2, 21.5, 23.0).equals(history(c)));

            // dragging the time axis 100 px to the right shows older values, and no longer the latest
            double from = plot.getTimeRangeFrom();
            // Press and drag happen 10 px below p1Y, where the drag acts on the time axis.
            int y = plot.cyvoTecAxisX.p1Y + 10;
            SwingUtilities.invokeAndWait(() -> {
                plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_PRESSED, 0, 0, 200, y, 1, false, MouseEvent.BUTTON1));
                plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_DRAGGED, 0, 0, 300, y, 1, false, MouseEvent.BUTTON1));
            });
            // Dragging turns autoscale off.
            assertFalse(plot.cyvoTecAxisX.getAutoScale());
            assertTrue(plot.getTimeRangeFrom() < from - 300, from + " " + plot.getTimeRangeFrom());
            // 21.1 appears only in the older range, and 23.0, the newest value, drops out of it.
            CyvoTecSpectrumTest.waitFor(plot, () -> history(c) != null && history(c).contains(21.1) && !history(c).contains(23.0));
        } finally {
            panel.setRunMode(false);
            DoocsStore.use(System.getProperty("doocs.data"));
            Files.delete(copy);
        }
    }
}
