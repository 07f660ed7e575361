/*
 * Checks CyvoTecLocation on running panels fed from temporary files. Names per index come from a
 * names file, a location property or the data file itself. The tests also cover reloading when the
 * file's time changes, a zoomed trace, and the thinning of X labels that don't fit. labels
 * measures the drawn labels by scanning pixels.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;

/** Location plots: values per location from a file, named on the X axis. */
class CyvoTecLocationTest {

    /**
     * Uses Files.writeString, so the text is written as UTF-8 and replaces any existing file.
     */
    static File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** A running location plot of the data file with the further parameters. */
    static jdddPanel run(File data, String params) {
        // params go before adr0, so in document order they are applied before the address.
        return CyvoTecSpectrumTest.run("<CyvoTecLocation name=\"l\" bounds=\"0,0,420,300\">" + params + "<adr0>file:" + data
                + "</adr0></CyvoTecLocation>");
    }

    /** The [from, to) columns of the X axis labels drawn in the plot. */
    static List<int[]> labels(CyvoTec plot) {
        BufferedImage img = CyvoTecSpectrumTest.paint(plot);
        CyvoTecAxis x = plot.cyvoTecAxisX;
        int h = plot.getFontMetrics(x.getFont()).getHeight(), a = plot.getFontMetrics(x.getFont()).getAscent();
        List<int[]> runs = new ArrayList<>();
        int gap = 99;
        for (int col = 0; col < img.getWidth(); col++) {
            boolean ink = false;
            // Scans the a - 1 rows that end one row above p1Y + tickLength + h.
            for (int y = x.p1Y + x.tickLength + h - a + 1; y < x.p1Y + x.tickLength + h; y++) {
                int rgb = img.getRGB(col, y);
                // A pixel counts as ink when R + G + B is below 450 out of 765.
                ink |= (rgb & 0xFF) + (rgb >> 8 & 0xFF) + (rgb >> 16 & 0xFF) < 450;
            }
            // gap starts at 99, so the first ink column opens a run. After that, ink following
            // more than 4 blank columns opens a new run and nearer ink extends the last one, so
            // the letters of one label merge: blanks from 21 to 25 split a run, and blanks from 21
            // to 24 do not.
            if (ink && gap > 4) {
                runs.add(new int[] {col, col + 1});
            } else if (ink) {
                runs.get(runs.size() - 1)[1] = col + 1;
            }
            gap = ink ? 0 : gap + 1;
        }
        return runs;
    }

    @Test
    void locationPlotNamesEachIndexAndFollowsItsFile() throws Exception {
        File dir = Files.createTempDirectory("loc").toFile();
        File names = file(dir, "names.txt", "# names\nA.1\nB.2\nC.3\n");
        File data = file(dir, "values.txt", "1\n3\n2\n");
        // The file starts two minutes old, so each rewrite below can be given a newer time.
        assertTrue(data.setLastModified(System.currentTimeMillis() - 120000));
        jdddPanel panel = run(data, "<refAdr>file:" + names + "</refAdr>");
        try {
            CyvoTecLocation plot = (CyvoTecLocation) panel.getDoocsComponent("l");
            DOOCSDataContainer c = CyvoTecSpectrumTest.container(plot, 0);
            CyvoTecSpectrumTest.waitFor(plot, c::hasValidData);
            assertEquals(3, c.getDataLength());
            // The first line, starting with #, gives no name, so index 0 is A.1.
            assertEquals(3, c.getYData(1));
            assertEquals("A.1", c.getXString(0));
            assertEquals("C.3", c.getXString(2));
            // An index past the names gives an empty string.
            assertEquals("", c.getXString(3));
            assertEquals(3, labels(plot).size(), "a name at each index");

            // written on a share whose clock lags behind this one
            Files.writeString(data.toPath(), "4\n9\n");
            // 60 s ago is still later than the earlier 120 s, so the file counts as changed even
            // though its time lies in the past.
            assertTrue(data.setLastModified(System.currentTimeMillis() - 60000));
            CyvoTecSpectrumTest.waitFor(plot, () -> c.getDataLength() == 2 && c.getYData(1) == 9);

            Files.writeString(data.toPath(), "5\n6\n7\n8\n");
            // A time 5 s ahead of this clock must also be picked up.
            assertTrue(data.setLastModified(System.currentTimeMillis() + 5000));
            CyvoTecSpectrumTest.waitFor(plot, () -> c.getDataLength() == 4 && c.getYData(3) == 8);
            CyvoTecSpectrumTest.paint(plot);
            // The Y axis follows the new values up to 8, within one unit.
            assertEquals(8, plot.cyvoTecAxisY.actMax, 1);
        } finally {
            panel.setRunMode(false);
        }
    }

    @Test
    void zoomedPlotStartsItsTraceAtTheFirstVisibleValue() throws Exception {
        File dir = Files.createTempDirectory("loc").toFile();
        // Y is fixed to 0 to 10, so pixel positions depend only on the X zoom.
        jdddPanel panel = run(file(dir, "values.txt", "A 6\nB 0\nC 0\nD 8\nE 8\nF 8\n"),
                "<locationInM>true</locationInM><yAutoScale>false</yAutoScale><yMin>0</yMin><yMax>10</yMax>");
        try {
            CyvoTecLocation plot = (CyvoTecLocation) panel.getDoocsComponent("l");
            CyvoTecSpectrumTest.waitFor(plot, CyvoTecSpectrumTest.container(plot, 0)::hasValidData);
            CyvoTecSpectrumTest.paint(plot);   // lays out the axes
            plot.setDOOCSParameter("xMinMax", "1.5 4");
            BufferedImage img = CyvoTecSpectrumTest.paint(plot);
            for (double y : new double[] {2, 3, 4}) {   // nothing above the trace at 0 where it starts
                // Data points are mapped to image pixels by the plot's transformer, and none of
                // the three may be pure blue 0x0000FF.
                Point2D p = plot.doocsAdrList.transformer.transform(new Point2D.Double(2, y), null);
                assertNotEquals(0x0000FF, img.getRGB((int) Math.round(p.getX()), (int) Math.round(p.getY())) & 0xFFFFFF, "y " + y);
            }
        } finally {
            panel.setRunMode(false);
        }
    }

    @Test
    void namesComeFromALocationPropertyOrFromTheDataFile() throws Exception {
        File dir = Files.createTempDirectory("loc").toFile();
        jdddPanel panel = run(file(dir, "values.txt", "1\n2\n"), "<refAdr>TEST.FAC/ORBIT/ALL/LOCATION</refAdr>");
        jdddPanel named = run(file(dir, "named.txt", "QF.1 0.5\nQD.2 -1.5\n"), "");
        try {
            DOOCSDataContainer c = CyvoTecSpectrumTest.container((CyvoTec) panel.getDoocsComponent("l"), 0);
            DOOCSDataContainer n = CyvoTecSpectrumTest.container((CyvoTec) named.getDoocsComponent("l"), 0);
            CyvoTecSpectrumTest.waitFor((CyvoTec) panel.getDoocsComponent("l"), () -> c.hasValidData() && n.hasValidData());
            // With a property as refAdr, the names come from that property, here OR.BPM2 at index
            // 1.
            assertEquals("OR.BPM2", c.getXString(1));
            assertEquals(2, c.getYData(1));
            // Without refAdr, a data line of name and value gives both: QD.2 and -1.5.
            assertEquals("QD.2", n.getXString(1));
            assertEquals(-1.5, n.getYData(1));
        } finally {
            panel.setRunMode(false);
            named.setRunMode(false);
        }
    }

    @Test
    void namesThatDoNotFitAreLeftOutAndMetresShowNumbers() throws Exception {
        File dir = Files.createTempDirectory("loc").toFile();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Four names of 16 characters each, too long for all of them to fit side by side on a
            // 420 px plot.
            names.append("LOCATION.NAME.0").append(i).append('\n');
        }
        File data = file(dir, "values.txt", "1\n2\n3\n4\n");
        jdddPanel panel = run(data, "<refAdr>file:" + file(dir, "names.txt", names.toString()) + "</refAdr>");
        jdddPanel metres = run(data, "<locationInM>true</locationInM>");
        try {
            CyvoTecLocation plot = (CyvoTecLocation) panel.getDoocsComponent("l");
            CyvoTecSpectrumTest.waitFor(plot, CyvoTecSpectrumTest.container(plot, 0)::hasValidData);
            CyvoTecSpectrumTest.paint(plot);
            assertEquals(1, plot.cyvoTecAxisX.delMajor, "a tick per location");
            List<int[]> runs = labels(plot);
            // There is one tick per location but only two or three labels, at least 8 px apart and
            // ending within pLimit.
            assertTrue(runs.size() >= 2 && runs.size() < 4, runs.size() + " labels");
            for (int i = 1; i < runs.size(); i++) {
                assertTrue(runs.get(i)[0] - runs.get(i - 1)[1] >= 8, "labels apart");
            }
            assertTrue(runs.get(runs.size() - 1)[1] <= plot.cyvoTecAxisX.pLimit);

            CyvoTecLocation m = (CyvoTecLocation) metres.getDoocsComponent("l");
            CyvoTecSpectrumTest.waitFor(m, CyvoTecSpectrumTest.container(m, 0)::hasValidData);
            CyvoTecSpectrumTest.paint(m);
            // In metres the axis is not integer, and it shows more than four number labels for
            // four values.
            assertFalse(m.cyvoTecAxisX.getIsInt());
            assertTrue(labels(m).size() > 4, labels(m).size() + " numbers");
        } finally {
            panel.setRunMode(false);
            metres.setRunMode(false);
        }
    }
}
