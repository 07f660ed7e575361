/*
 * Tests plots that are computed from another plot's data: a DFT and a histogram of a selection
 * dragged in a spectrum, the window statistics of a spectrum container, and a low-pass channel
 * declared in layout XML. The helper source builds a spectrum container straight from float values
 * without any data store, and mouse and rightClick drive a plot with synthetic events. The
 * integration tests reuse the pane, waiting and window helpers of CyvoTecSpectrumTest and
 * CyvoTecWindowTest. Every window a test opens goes into a list that is closed in finally, because
 * waitForFrame demands exactly one frame per title and a leftover frame would break a later test.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import CyvoTec.utils.SDSampleWeighted;
import CyvoTec.utils.SDXWeighted;
import CyvoTec.utils.StatisticData;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;
import ttf.doocs.clnt.DoocsStore;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.time_t;

/** Plots of another plot's selected data (DFT, histogram), the selection, and the low pass. */
class CyvoTecReferenceTest {

    /**
     * The same address the spectrum tests read, so both classes use the same stub entry; its text
     * in the data file is the sine(n=200,period=50,amp=1) that the low-pass test rewrites.
     */
    static final String SINE = CyvoTecSpectrumTest.SINE;

    /** A spectrum channel of the plot with the values at x = 0, 1, 2... */
    static DOOCSDataContainerSpect source(CyvoTec plot, float... v) {
        // The channel has the name SRC and index 0 on the given plot; the reference tests below
        // pass this same container to the DFT and histogram containers as their source.
        DOOCSChannel ch = new DOOCSChannel(plot, "SRC", 0);
        DOOCSDataContainerSpect c = new DOOCSDataContainerSpect(ch);
        // The container took the channel in its constructor, and here the channel is pointed back
        // at it, so the link runs both ways.
        ch.dataContainer = c;
        EqData d = new EqData();
        // The whole array is given as the samples, with v.length as the count.
        d.set("", new time_t(0), 0, 1, 0, v, v.length);
        // Delivers the data the way a monitor callback would, so the container already holds the
        // values when source returns.
        c.dataCallback(d, 1);
        return c;
    }

    /**
     * The point is cast to int pixels, so callers pass positions already mapped by the plot's
     * transformer; the button mask and button both name the left button.
     */
    static void mouse(CyvoTec plot, int id, Point2D p) {
        plot.dispatchEvent(new MouseEvent(plot, id, 0, InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
    }

    /**
     * A right press at (5, 5) with the popup-trigger flag set; the tests send it to bring up the
     * plot's menu again before they click an entry in it.
     */
    static void rightClick(CyvoTec plot) {
        plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
    }

    @Test
    void selectionDraggedInASpectrumGivesTheDFTAndHistogramOfThatPart() throws Exception {
        jdddPanel panel = CyvoTecSpectrumTest.run("<CyvoTecSpectrum name=\"s\" bounds=\"0,0,420,300\"><adr0>" + SINE + "</adr0></CyvoTecSpectrum>");
        CyvoTecSpectrum plot = (CyvoTecSpectrum) panel.getDoocsComponent("s");
        DOOCSDataContainer c = CyvoTecSpectrumTest.container(plot, 0);
        JFrame frame = new JFrame("panel");
        List<Frame> opened = new ArrayList<>();
        try {
            CyvoTecSpectrumTest.waitFor(plot, c::hasValidData);
            // Painted once after the data arrive, so the axes and the transformer used next map
            // data to the pixels actually shown.
            CyvoTecSpectrumTest.paint(plot);
            // Corners at x 10.08 and 15.08 and y 1.2 and -1.2: the y range covers the unit sine,
            // and after truncation to whole pixels the x edges still land within 0.1 of 10 and 15,
            // i.e. samples 100 to 149 at 0.1 ms spacing, 50 samples and one period.
            Point2D a = plot.doocsAdrList.transformer.transform(new Point2D.Double(10.08, 1.2), null);
            Point2D b = plot.doocsAdrList.transformer.transform(new Point2D.Double(15.08, -1.2), null);
            // The frame must be showing, with the panel laid out, before the popup and its entries
            // can be found in it.
            CyvoTecWindowTest.showAndRightClick(frame, panel, plot, 5);
            // All four events go in one event-thread task, so the plot receives press, drag,
            // release and menu request in that order with no paint in between.
            SwingUtilities.invokeAndWait(() -> {
                mouse(plot, MouseEvent.MOUSE_PRESSED, a);
                mouse(plot, MouseEvent.MOUSE_DRAGGED, b);
                mouse(plot, MouseEvent.MOUSE_RELEASED, b);
                rightClick(plot);
            });
            CyvoTecSelection sel = plot.cyvoTecSelection;
            assertTrue(sel.isActive());
            assertEquals(10, sel.getXMin(), 0.1);
            assertEquals(15, sel.getXMax(), 0.1);

            // 50 samples, one period of 5 ms: the spectrum has its peak at 0.2 kHz
            SwingUtilities.invokeAndWait(() -> CyvoTecWindowTest.item(frame, "DFT of " + SINE).doClick());
            // A DFT window is titled "DFT:" followed by the source address.
            Frame f = CyvoTecWindowTest.waitForFrame("DFT:" + SINE);
            opened.add(f);
            CyvoTecRefDFT dftPlot = (CyvoTecRefDFT) ((JFrame) f).getContentPane().getComponent(0);
            DOOCSDataContainer dft = CyvoTecSpectrumTest.container(dftPlot, 0);
            CyvoTecSpectrumTest.waitFor(dftPlot, dft::hasValidData);
            assertEquals(50, dft.getDataLength());
            // Only bins 1 to 24 are searched: bin 0 holds the mean, and for 50 real samples the
            // upper half mirrors the lower one.
            int peak = 1;
            for (int i = 1; i < 25; i++) {
                peak = dft.getYData(i) > dft.getYData(peak) ? i : peak;
            }
            assertEquals(0.2, dft.getXData(peak), 1e-6);
            // Bin 0 holding the mean, as the next test shows, means the bins are scaled by 1/N, so
            // a unit sine gives 0.5 at bin 1 and 0.5 at its mirror.
            assertEquals(0.5, dft.getYData(peak), 1e-3);
            assertEquals("f[kHz]", dftPlot.cyvoTecAxisX.eguText);

            // the histogram's statistics are those of the selected samples
            int n = 0;
            double sum = 0, sum2 = 0;
            for (int i = 0; i < c.getDataLength(); i++) {
                if (sel.isIn(c.getXData(i), c.getYData(i))) {
                    n++;
                    sum += c.getYData(i);
                    sum2 += c.getYData(i) * c.getYData(i);
                }
            }
            double mean = sum / n, rms = Math.sqrt(sum2 / n), sd = Math.sqrt(sum2 / n - mean * mean);
            SwingUtilities.invokeAndWait(() -> {
                // The earlier menu closed with its click, so a new right press is needed to reach
                // the histogram entry.
                rightClick(plot);
                CyvoTecWindowTest.item(frame, "Histogram of " + SINE).doClick();
            });
            f = CyvoTecWindowTest.waitForFrame("Histogram:" + SINE);
            opened.add(f);
            CyvoTecHISTOGRAM histPlot = (CyvoTecHISTOGRAM) ((JFrame) f).getContentPane().getComponent(0);
            DOOCSDataContainerRefHISTOGRAM h = (DOOCSDataContainerRefHISTOGRAM) CyvoTecSpectrumTest.container(histPlot, 0);
            // A final copy of n for the lambda below.
            final int count = n;
            // Waiting for the N=50 ending makes sure the result shown comes from the whole
            // selection and not from an earlier, partial update.
            CyvoTecSpectrumTest.waitFor(histPlot, () -> h.mathResult != null && h.mathResult.endsWith("N=" + count));
            assertEquals(50, n);
            assertEquals(mean, h.resMean, 1e-6);
            assertEquals(sd, h.resSigma, 1e-6);
            // The RMS is formatted with four significant digits and the English locale, so the
            // decimal point matches the text the container writes.
            assertTrue(h.mathResult.contains(String.format(java.util.Locale.ENGLISH, "RMS=%.4g", rms)), h.mathResult);
            assertEquals("[counts]", histPlot.cyvoTecAxisY.eguText);
            assertEquals("[V]", histPlot.cyvoTecAxisX.eguText);

            // a click ends the selection
            SwingUtilities.invokeAndWait(() -> {
                // A press and release at the same point, with no drag in between.
                mouse(plot, MouseEvent.MOUSE_PRESSED, a);
                mouse(plot, MouseEvent.MOUSE_RELEASED, a);
            });
            assertFalse(sel.isActive());
            // A cleared selection takes in even extreme points; this is how the unselected DFT
            // below gets all 1000 samples.
            assertTrue(sel.isIn(-1e300, 1e300));
        } finally {
            CyvoTecWindowTest.close(panel, opened, frame);
        }
    }

    @Test
    void referenceDFTTransformsTheSelectedSamplesOnly() {
        CyvoTecSpectrum src = new CyvoTecSpectrum();
        // Samples 0 to 599 are 0 and samples 600 to 999 are 2.
        float[] v = new float[1000];
        for (int i = 600; i < 1000; i++) {
            v[i] = 2;
        }
        DOOCSDataContainerSpect c = source(src, v);
        CyvoTecRefDFT plot = new CyvoTecRefDFT();
        DOOCSDataContainerRefDFT dft = new DOOCSDataContainerRefDFT(new DOOCSChannel(plot, "SRC", 0), c);
        // selection from, to; length and DC bin (the mean) of the transformed samples
        double[][] cases = {{600, 900, 300, 2}, {100, 2000, 900, 800.0 / 900}, {0, 256, 256, 0}, {500, 756, 256, 312.0 / 256}};
        for (double[] k : cases) {
            // The arguments are x from, y from, x to, y to; y from -10 to 10 covers both values,
            // so only the x range selects. For 100..2000 the range is cut to the 900 samples
            // 100..999, 400 of them 2, giving a mean of 800/900. For 500..756 it is samples
            // 500..755, 156 of them 2, giving 312/256.
            src.cyvoTecSelection.set(k[0], -10, k[1], 10);
            // Marks the plot for recalculation, so update treats the new selection as a change.
            plot.recalcFlag = true;
            assertTrue(dft.update());
            // The DFT has as many bins as there are selected samples, 300 and 900 included.
            assertEquals((int) k[2], dft.getDataLength(), k[0] + ".." + k[1]);
            assertEquals(k[3], dft.getYData(0), 1e-9, k[0] + ".." + k[1]);
        }
        src.cyvoTecSelection.clear();
        assertTrue(dft.update());
        assertEquals(1000, dft.getDataLength());
        // With the selection cleared: 400 samples of 2 over 1000 give a mean of 0.8.
        assertEquals(0.8, dft.getYData(0), 1e-9);
        // With one sample per x unit, bin k sits at k/N, so bin 500 of 1000 is at 0.5.
        assertEquals(0.5, dft.getXData(dft.getDataLength() / 2), 1e-9);   // half the sample rate
        plot.recalcFlag = false;
        assertFalse(dft.update(), "no new data, no new selection");
    }

    @Test
    void histogramBinsTheSelectedValuesBetweenItsEdges() {
        CyvoTecSpectrum src = new CyvoTecSpectrum();
        // Values 0.05, 0.1, 9.95, 12 and 5.05 at x = 0 to 4.
        DOOCSDataContainerSpect c = source(src, 0.05f, 0.1f, 9.95f, 12f, 5.05f);
        CyvoTecHISTOGRAM plot = new CyvoTecHISTOGRAM();
        DOOCSDataContainerRefHISTOGRAM h = new DOOCSDataContainerRefHISTOGRAM(new DOOCSChannel(plot, "SRC", 0), c);
        // An axis from 0 to 10 with 100 bins of 0.1: 0.05 goes to bin 0, 0.1 to bin 1, 5.05 to bin
        // 50 and 9.95 to bin 99.
        plot.cyvoTecAxisX.actMin = 0;
        plot.cyvoTecAxisX.actMax = 10;
        assertTrue(h.update());
        // A bin's x is its lower edge: 0 + 50 × 0.1.
        assertEquals(5, h.getXData(50), 1e-9);
        assertEquals(1, h.getYData(0));
        assertEquals(1, h.getYData(1));    // 0.1 is the lower edge of bin 1
        assertEquals(1, h.getYData(50));
        assertEquals(1, h.getYData(99));
        assertTrue(h.mathResult.endsWith("N=4"), h.mathResult);   // 12 lies beyond the axis

        src.cyvoTecSelection.set(-1, 1, 10, 20);   // only the values from 1 on
        plot.recalcFlag = true;
        h.update();
        assertEquals(0, h.getYData(0));
        // 12 still lies beyond the axis, so of the three values from 1 on, only 9.95 and 5.05 are
        // counted.
        assertTrue(h.mathResult.endsWith("N=2"), h.mathResult);

        plot.cyvoTecAxisX.isLog = true;   // 1..100: bins of a 50th decade
        plot.cyvoTecAxisX.actMin = 1;
        plot.cyvoTecAxisX.actMax = 100;
        h.update();
        // Two decades in 100 bins make 0.02 decade per bin, so bin 50 starts at 10^(50 × 0.02) =
        // 10.
        assertEquals(10, h.getXData(50), 1e-9);
        assertEquals(1, h.getYData(49));   // 9.95 below 10
        assertEquals(1, h.getYData(53));   // 12: 10^1.06 <= 12 < 10^1.08
        assertEquals(1, h.getYData(35));   // 5.05: 10^0.70 <= 5.05 < 10^0.72
    }

    @Test
    void statisticsOfTheValuesInAWindow() {
        DOOCSDataContainerSpect c = source(new CyvoTecSpectrum(), 1, 2, 3, 4);
        // The window takes x and y from 0 to 10, so it holds all four samples 1, 2, 3 and 4. The
        // mean of the squares is 30/4 = 7.5, which gives RMS sqrt(7.5), and 7.5 − 2.5² = 1.25
        // gives sd sqrt(1.25).
        StatisticData s = c.getStatistics(0, 0, 10, 10, SDSampleWeighted.class);
        assertEquals(4, s.count);
        assertEquals(2.5, s.mean(), 1e-12);
        assertEquals(Math.sqrt(1.25), s.sd(), 1e-12);
        assertEquals(Math.sqrt(7.5), s.RMS(), 1e-12);
        // the window is open at the top: y = 4 and x = 3 fall out
        assertEquals(2, c.getStatistics(0, 0, 10, 4, SDSampleWeighted.class).mean(), 1e-12);
        assertEquals(3, c.getStatistics(0, 0, 3, 10, SDSampleWeighted.class).count);
        // by x length: the line from 1 to 4 over x 0..3, evenly spread
        s = c.getStatistics(0, 0, 10, 10, SDXWeighted.class);
        assertEquals(3, s.weight(), 1e-12);
        assertEquals(2.5, s.mean(), 1e-12);
        // A line spread evenly from 1 to 4 has variance 3²/12 = 0.75.
        assertEquals(Math.sqrt(0.75), s.sd(), 1e-12);
        // cut at x = 1.5: the part from 1 to 2.5
        s = c.getStatistics(0, 0, 1.5, 10, SDXWeighted.class);
        assertEquals(1.5, s.weight(), 1e-12);
        assertEquals(1.75, s.mean(), 1e-12);
    }

    @Test
    void lowPassChannelOfALayoutFollowsANewValueInSteps() throws Exception {
        // The stub data file is copied, so the test can edit values without touching the shared
        // stub.
        Path copy = Files.createTempFile("doocs-data", ".txt");
        Files.copy(Path.of("stubs/doocs-data.txt"), copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        DoocsStore.use(copy.toString());
        // The same address twice: adr0 plain and adr1 with the LowPass math, so the two traces can
        // be compared.
        jdddPanel panel = CyvoTecSpectrumTest.run("<CyvoTecSpectrum name=\"s\" bounds=\"0,0,420,300\"><adr0>" + SINE + "</adr0><adr1>"
                + SINE + "</adr1><Math>LowPass</Math></CyvoTecSpectrum>");
        JFrame frame = new JFrame("panel");
        List<Frame> opened = new ArrayList<>();
        try {
            CyvoTecSpectrum plot = (CyvoTecSpectrum) panel.getDoocsComponent("s");
            DOOCSDataContainer plain = CyvoTecSpectrumTest.container(plot, 0), low = CyvoTecSpectrumTest.container(plot, 1);
            assertEquals(CyvoTecSelection.MathType.None, plain.channel.getMathType());
            assertEquals(CyvoTecSelection.MathType.LowPass, low.channel.getMathType());
            // The layout written back from the plot keeps the Math tag right after the address it
            // belongs to.
            assertTrue(plot.getDOOCSXmlStructure().toString().contains("<adr1>" + SINE + "</adr1><Math>LowPass</Math>"));
            CyvoTecSpectrumTest.waitFor(plot, () -> low.hasValidData() && plain.hasValidData());
            // the monitors restart for the range of the X axis (clearing the plot and the filter), then data come
            CyvoTecSpectrumTest.waitFor(plot, () -> low.ed.type() == 105 && plain.ed.type() == 105 && !Float.isNaN(low.filter_chain[12][3]));
            // sin(2π·12/50) is the raw sine at sample 12; before any change the low-pass trace
            // holds this same value.
            double peak = Math.sin(2 * Math.PI * 12 / 50);
            assertEquals(peak, low.getYData(12), 1e-6);
            // Halves the amplitude in the data file the store now reads.
            Files.writeString(copy, Files.readString(copy).replace("sine(n=200,period=50,amp=1)", "sine(n=200,period=50,amp=0.5)"));
            CyvoTecSpectrumTest.waitFor(plot, () -> low.getYData(12) < peak - 1e-3);
            // The filtered value has moved down but is still more than 0.1 above the new value, so
            // it has moved only part of the way.
            assertTrue(low.getYData(12) > 0.5 * peak + 0.1, "a step of the way: " + low.getYData(12));
            // The plain channel, in contrast, shows the new value exactly.
            CyvoTecSpectrumTest.waitFor(plot, () -> Math.abs(plain.getYData(12) - 0.5 * peak) < 1e-6);

            // the menu's entry of the low-pass trace opens the DFT of that channel
            CyvoTecWindowTest.showAndRightClick(frame, panel, plot, 5);
            // The low-pass channel's menu entry and window title carry the math type after the
            // address.
            SwingUtilities.invokeAndWait(() -> CyvoTecWindowTest.item(frame, "DFT of " + SINE + " (LowPass)").doClick());
            opened.add(CyvoTecWindowTest.waitForFrame("DFT:" + SINE + " (LowPass)"));
            // The only window this test opens, so index 0.
            CyvoTec dftPlot = (CyvoTec) ((JFrame) opened.get(0)).getContentPane().getComponent(0);
            DOOCSDataContainer dft = CyvoTecSpectrumTest.container(dftPlot, 0);
            CyvoTecSpectrumTest.waitFor(dftPlot, dft::hasValidData);
            assertEquals(CyvoTecSelection.MathType.LowPass, dft.channel.getMathType());
            assertEquals("f[kHz]", dftPlot.cyvoTecAxisX.eguText);
        } finally {
            CyvoTecWindowTest.close(panel, opened, frame);
            // Restores the store named by the doocs.data property, so later tests read the shared
            // stub again.
            DoocsStore.use(System.getProperty("doocs.data"));
            Files.delete(copy);
        }
    }
}
