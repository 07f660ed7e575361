/*
 * Builds spectrum plots from layout XML in a running pane and checks what they show from the stub
 * data store: samples, axis scales and units, the painted trace, saving and loading through the
 * file chooser, the overwrite question, live edits of the data file, error display, file:
 * addresses, and image and grouped-spectrum types. Its static helpers are shared with the other
 * plot tests: run parses and starts a pane, container reaches a channel's data container, waitFor
 * polls a condition on the event thread under the plot's lock, and paint renders into an image.
 * DoocsStore.use is a static setting, so tests that change it restore it in finally.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import CyvoTec.utils.FileLoadStore;
import CyvoTec.utils.SDSampleWeighted;
import CyvoTec.utils.StatisticData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;
import ttf.doocs.clnt.DoocsStore;
import xmlparser.DOOCSParser;

/** Spectrum plots built from layout XML and run with their pane. */
class CyvoTecSpectrumTest {

    /**
     * In the stub data this address holds 200 samples of a unit sine with a period of 50 samples.
     */
    static final String SINE = "TEST.FAC/DEV1/LOC1/SINE";

    /** A running pane holding the plots, parsed from their XML. */
    static jdddPanel run(String plots) {
        jdddPanel panel = new jdddPanel();
        // The plots are wrapped in a 440 by 320 layered pane inside a jddd root; a parse that
        // returns false fails the test at once.
        assertTrue(DOOCSParser.parseStringBuffer(panel,
                new StringBuffer("<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,440,320\">" + plots + "</DOOCSLayeredPane></jddd>"), false));
        // Run mode makes the channels start reading; every test switches it off again in finally.
        panel.setRunMode(true);
        return panel;
    }

    static DOOCSDataContainer container(CyvoTec plot, int i) {
        // Entry i of the address list, first channel only; entries with several channels are read
        // only at channel 0.
        return plot.doocsAdrList.list.get(i).channels.get(0).dataContainer;
    }

    /** Waits until done holds, read as the plot paints: on the event thread, under its SyncLock. */
    static void waitFor(CyvoTec plot, BooleanSupplier done) throws Exception {
        // A one-element array, so the event-thread lambda can hand its result back to this thread.
        boolean[] ok = new boolean[1];
        // Up to 500 tries 20 ms apart, about ten seconds of sleep plus the time spent on the event
        // thread.
        for (int i = 0; i < 500; i++) {
            SwingUtilities.invokeAndWait(() -> {
                synchronized (plot.SyncLock) {
                    ok[0] = done.getAsBoolean();
                }
            });
            if (ok[0]) {
                return;
            }
            Thread.sleep(20);
        }
        // The message is "no data" even when the awaited condition is about something else.
        fail("no data");
    }

    static BufferedImage paint(CyvoTec plot) {
        // The image has the plot's size, which comes from the bounds in the layout; a zero size
        // would make the BufferedImage constructor throw.
        BufferedImage img = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
        plot.paint(img.createGraphics());
        return img;
    }

    @Test
    void spectrumPlotShowsTheSineWithAScaledXAxisAndUnits() throws Exception {
        jdddPanel panel = run("<CyvoTecSpectrum name=\"s\" bounds=\"0,0,420,300\"><adr0>" + SINE + "</adr0></CyvoTecSpectrum>");
        try {
            CyvoTecSpectrum plot = (CyvoTecSpectrum) panel.getDoocsComponent("s");
            DOOCSDataContainerSpect c = (DOOCSDataContainerSpect) container(plot, 0);
            waitFor(plot, c::hasValidData);
            // Sample i is sin(2πi/50); with xStart 0 and xInc 0.1, sample 125 lies at x = 12.5.
            assertEquals(200, c.getDataLength());
            for (int i = 0; i < 200; i++) {
                assertEquals(Math.sin(2 * Math.PI * i / 50), c.getYData(i), 1e-6);
            }
            assertEquals(0f, c.xStart);
            assertEquals(0.1f, c.xInc);
            assertEquals(12.5, c.getXData(125), 1e-4);
            assertEquals("[V]", plot.cyvoTecAxisY.eguText);
            assertEquals("[ms]", plot.cyvoTecAxisX.eguText);
            assertEquals("sine test", c.comment);

            // the scales from the server: X 0..20, Y -1.5..1.5; the trace passes through its samples
            BufferedImage img = paint(plot);
            assertEquals(0, plot.cyvoTecAxisX.actMin);
            assertEquals(20, plot.cyvoTecAxisX.actMax);
            assertTrue(plot.cyvoTecAxisY.actMin <= -1.5 && plot.cyvoTecAxisY.actMax >= 1.5);
            // The pixel nearest sample 13 must be strongly blue and weakly red, so it belongs to
            // the trace and not to the background.
            Point2D p = plot.doocsAdrList.transformer.transform(new Point2D.Double(c.getXData(13), c.getYData(13)), null);
            int rgb = img.getRGB((int) Math.round(p.getX()), (int) Math.round(p.getY()));
            assertTrue((rgb & 0xFF) > 150 && (rgb >> 16 & 0xFF) < 120, Integer.toHexString(rgb));

            // A y window of -2 to 2 holds the whole sine; 200 samples are four full periods, so
            // the mean is 0.
            StatisticData s = c.getStatistics(0, -2, 20, 2, SDSampleWeighted.class);
            assertEquals(200, s.count);
            assertEquals(0, s.mean(), 1e-6);
        } finally {
            panel.setRunMode(false);
        }
    }

    static JFileChooser chooser(Container c) {
        // Depth-first search returning the first JFileChooser found in the tree, or null if there
        // is none.
        for (Component child : c.getComponents()) {
            JFileChooser fc = child instanceof JFileChooser ? (JFileChooser) child : child instanceof Container ? chooser((Container) child) : null;
            if (fc != null) {
                return fc;
            }
        }
        return null;
    }

    /** Waits for the file chooser dialog, picks the file and waits for what follows it. */
    static void choose(File f) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (Window w : Window.getWindows()) {
                // Only showing windows are searched, so a chooser left over from an earlier dialog
                // is not answered again.
                JFileChooser fc = w.isShowing() ? chooser(w) : null;
                if (fc != null) {
                    SwingUtilities.invokeAndWait(() -> {
                        fc.setSelectedFile(f);
                        fc.approveSelection();
                    });
                    // This empty task returns only after the work queued by the approval has run,
                    // so the save or load is done when choose returns.
                    SwingUtilities.invokeAndWait(() -> { });
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no file chooser");
    }

    @Test
    void savedChannelLoadsBackWithTheSameValues() throws Exception {
        File f = new File(Files.createTempDirectory("data").toFile(), "sine.txt");
        jdddPanel panel = run("<CyvoTecSpectrum name=\"s\" bounds=\"0,0,420,300\"><adr0>" + SINE + "</adr0></CyvoTecSpectrum>");
        try {
            CyvoTecSpectrum plot = (CyvoTecSpectrum) panel.getDoocsComponent("s");
            DOOCSDataContainerSpect c = (DOOCSDataContainerSpect) container(plot, 0);
            waitFor(plot, c::hasValidData);
            // invokeLater, since the chooser is modal and would block an invokeAndWait until
            // choose answers it from this thread.
            SwingUtilities.invokeLater(() -> FileLoadStore.getInstance().saveDataToFile(c, plot));
            choose(f);
            SwingUtilities.invokeLater(plot::loadData);
            choose(f);
            // Loading adds a second address entry to the plot, and the file's data appear there.
            DOOCSDataContainerSpect loaded = (DOOCSDataContainerSpect) container(plot, 1);
            assertTrue(loaded.channel.doocsAdr.startsWith(SINE), loaded.channel.doocsAdr);
            assertEquals(200, loaded.getDataLength());
            for (int i = 0; i < 200; i++) {
                assertEquals(c.getYData(i), loaded.getYData(i));
            }
            assertEquals(c.xStart, loaded.xStart);
            // xInc is compared with a tolerance, while xStart and every y value must match
            // exactly.
            assertEquals(c.xInc, loaded.xInc, 1e-6);
        } finally {
            panel.setRunMode(false);
            f.delete();
        }
    }

    /** Waits for the overwrite question and closes its window without an answer. */
    static void closeQuestion() throws Exception {
        for (int i = 0; i < 500; i++) {
            for (Window w : Window.getWindows()) {
                // A showing dialog whose content starts with a JOptionPane is taken to be the
                // question.
                Container pane = w.isShowing() && w instanceof JDialog ? ((JDialog) w).getContentPane() : null;
                if (pane != null && pane.getComponentCount() > 0 && pane.getComponent(0) instanceof JOptionPane) {
                    // A closing event, the same as the window's close button, so the dialog gets
                    // no yes or no.
                    SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
                    SwingUtilities.invokeAndWait(() -> { });
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no question");
    }

    @Test
    void closingTheOverwriteQuestionKeepsTheFile() throws Exception {
        File f = File.createTempFile("kept", ".txt");
        // An existing file, so saving to it raises the overwrite question.
        Files.writeString(f.toPath(), "keep");
        jdddPanel panel = run("<CyvoTecSpectrum name=\"s\" bounds=\"0,0,420,300\"><adr0>" + SINE + "</adr0></CyvoTecSpectrum>");
        try {
            CyvoTecSpectrum plot = (CyvoTecSpectrum) panel.getDoocsComponent("s");
            DOOCSDataContainer c = container(plot, 0);
            waitFor(plot, c::hasValidData);
            SwingUtilities.invokeLater(() -> FileLoadStore.getInstance().saveDataToFile(c, plot));
            choose(f);
            closeQuestion();
            assertEquals("keep", Files.readString(f.toPath()));
            // The save of all channels goes through the same question and must keep the file too.
            SwingUtilities.invokeLater(() -> FileLoadStore.getInstance().saveToStream(plot.doocsAdrList, plot));   // Save all
            choose(f);
            closeQuestion();
            assertEquals("keep", Files.readString(f.toPath()));
        } finally {
            panel.setRunMode(false);
            f.delete();
        }
    }

    @Test
    void editingTheDataFileChangesTheTrace() throws Exception {
        Path copy = Files.createTempFile("doocs-data", ".txt");
        Files.copy(Path.of("stubs/doocs-data.txt"), copy, StandardCopyOption.REPLACE_EXISTING);
        DoocsStore.use(copy.toString());
        jdddPanel panel = run("<CyvoTecSpectrum name=\"s\" bounds=\"0,0,420,300\"><adr0>" + SINE + "</adr0></CyvoTecSpectrum>");
        try {
            CyvoTecSpectrum plot = (CyvoTecSpectrum) panel.getDoocsComponent("s");
            DOOCSDataContainer c = container(plot, 0);
            waitFor(plot, c::hasValidData);
            // The entry becomes 100 samples with a period of 25 and an amplitude of 2.5; the plot
            // must follow without a restart.
            Files.writeString(copy, Files.readString(copy).replace("sine(n=200,period=50,amp=1)", "sine(n=100,period=25,amp=2.5)"));
            // Sample 6 of the new sine is 2.5·sin(2π·6/25).
            waitFor(plot, () -> c.getDataLength() == 100 && Math.abs(c.getYData(6) - 2.5 * Math.sin(2 * Math.PI * 6 / 25)) < 1e-5);
        } finally {
            panel.setRunMode(false);
            DoocsStore.use(System.getProperty("doocs.data"));
            Files.delete(copy);
        }
    }

    @Test
    void unknownAddressShowsItsErrorInThePlot() throws Exception {
        jdddPanel panel = run("<CyvoTecSpectrum name=\"s\" bounds=\"0,0,420,300\"><adr0>TEST.FAC/NO/SUCH/PROP</adr0></CyvoTecSpectrum>");
        try {
            CyvoTecSpectrum plot = (CyvoTecSpectrum) panel.getDoocsComponent("s");
            waitFor(plot, () -> plot.getErrorMessage() != null && plot.getErrorMessage().contains("ill. address"));
            // The whole message is checked, with the address after the "ill. address in" text.
            assertEquals("ill. address in TEST.FAC/NO/SUCH/PROP", plot.getErrorMessage());
            assertFalse(container(plot, 0).hasValidData());
            BufferedImage img = paint(plot);
            boolean red = false;
            for (int x = 0; x < img.getWidth() && !red; x++) {
                for (int y = 0; y < img.getHeight() && !red; y++) {
                    // At least one pure red pixel must appear in the painted plot.
                    red = (img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
                }
            }
            assertTrue(red, "error text in red");
        } finally {
            panel.setRunMode(false);
        }
    }

    @Test
    void spectrumFromAFileShowsItsSamplesAtStartAndIncrement() throws Exception {
        File f = File.createTempFile("spectrum", ".txt");
        // A comment line, then x y pairs: four samples from x 5.0 in steps of 0.5.
        Files.writeString(f.toPath(), "# from a file\n5.0 1.0\n5.5 -2.0\n6.0 3.0\n6.5 4.0\n");
        // The file's time is set two minutes back before the plot first reads it.
        assertTrue(f.setLastModified(System.currentTimeMillis() - 120000));
        jdddPanel panel = run("<CyvoTecSpectrum name=\"s\" bounds=\"0,0,420,300\"><adr0>file:" + f + "</adr0></CyvoTecSpectrum>");
        try {
            CyvoTecSpectrum plot = (CyvoTecSpectrum) panel.getDoocsComponent("s");
            DOOCSDataContainer c = container(plot, 0);
            waitFor(plot, c::hasValidData);
            assertEquals(4, c.getDataLength());
            assertEquals(5.5, c.getXData(1), 1e-6);
            assertEquals(-2.0, c.getYData(1), 1e-6);
            // The # line becomes the container's status message, without the # and its space.
            assertEquals("from a file", c.getStatusMsg(0));
            paint(plot);
            CyvoTecAxis x = plot.cyvoTecAxisX, y = plot.cyvoTecAxisY;
            // The axis range contains the data 5 to 6.5 with a margin that stays inside (4, 7].
            assertTrue(x.actMin <= 5 && x.actMin > 4 && x.actMax >= 7 && x.actMax < 8, x.actMin + ".." + x.actMax);
            assertTrue(y.actMin <= -2 && y.actMax >= 4, y.actMin + ".." + y.actMax);

            // written on a share whose clock lags behind this one
            Files.writeString(f.toPath(), "# from a file\n5.0 1.0\n5.5 7.0\n");
            // The new stamp is one minute in the past: later than the previous stamp but earlier
            // than this clock, and the change must still be picked up.
            assertTrue(f.setLastModified(System.currentTimeMillis() - 60000));
            waitFor(plot, () -> c.getDataLength() == 2 && c.getYData(1) == 7);
        } finally {
            panel.setRunMode(false);
            f.delete();
        }
    }

    @Test
    void imageRowAndGroupSpectrumAreShownAsWaveforms() throws Exception {
        Path copy = Files.createTempFile("doocs-data", ".txt");
        // A store of just two entries: a four-value image row starting at 2 with step 0.5, and six
        // values in two groups with a gap of 3.
        Files.writeString(copy, "TEST.FAC/DEV1/LOC1/ROW IMAGE start=2 inc=0.5 comment=\"row\" 0 10 300 -5\n"
                + "TEST.FAC/DEV1/LOC1/GROUPS GSPECTRUM groups=2 gap=3 1 2 3 4 5 6\n");
        DoocsStore.use(copy.toString());
        // adr0 and adr1 give only short names, which the plot must resolve to the full addresses
        // written above.
        jdddPanel panel = run("<CyvoTecSpectrum name=\"s\" bounds=\"0,0,420,300\"><adr>TEST.FAC/DEV1/LOC1/ROW</adr>"
                + "<adr0>ROW</adr0><adr1>GROUPS</adr1></CyvoTecSpectrum>");
        try {
            CyvoTecSpectrum plot = (CyvoTecSpectrum) panel.getDoocsComponent("s");
            DOOCSDataContainer row = container(plot, 0), groups = container(plot, 1);
            waitFor(plot, () -> row.hasValidData() && groups.hasValidData());
            assertEquals(4, row.getDataLength());
            assertEquals(300, row.getYData(2));
            assertEquals(-5, row.getYData(3));
            // Sample 1 lies at start 2 plus one step of 0.5.
            assertEquals(2.5, row.getXData(1), 1e-6);
            assertEquals(6, groups.getDataLength());
            assertEquals(5, groups.getXData(3), 1e-6);   // second group: after 2 samples and the gap
            // The statistics text covers all six values: (1 + … + 6) / 6 = 3.5.
            assertTrue(groups.getStatistics().contains("Mean: 3.5"), groups.getStatistics());
            paint(plot);
        } finally {
            panel.setRunMode(false);
            DoocsStore.use(System.getProperty("doocs.data"));
            Files.delete(copy);
        }
    }
}
