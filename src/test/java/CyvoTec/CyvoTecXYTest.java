/*
 * Checks that an XY plot pairs the history of its reference channel with that of its own channel
 * by time. The test writes a data file with two channels, points the data store at it, and runs a
 * panel holding one CyvoTecXY. It waits until the plot's history container holds the expected
 * pairs, then paints the plot and checks the tooltip near one point. The finally block stops the
 * panel before it restores the store and deletes the file, so no monitor is left reading a file
 * that is gone.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import CyvoTec.utils.PointXYT;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;
import ttf.doocs.clnt.DoocsStore;

/** XY plots pair the histories of two channels. */
class CyvoTecXYTest {

    /**
     * Turns the container's valid points into rounded "x,y" strings in a sorted set, so the
     * comparison ignores order and skips invalid entries. For example, a point at (2.0, 20.0)
     * becomes "2,20".
     */
    static Set<String> points(DOOCSDataContainerHist c) {
        Set<String> s = new TreeSet<>();
        for (PointXYT p : c.dataPoints2D) {
            if (p.isValid()) {
                s.add(Math.round(p.getXCenter()) + "," + Math.round(p.getYCenter()));
            }
        }
        return s;
    }

    @Test
    void xyPlotPairsTheValuesOfItsChannelWithThoseOfTheReference() throws Exception {
        Path data = Files.createTempFile("doocs-data", ".txt");
        // Both channels have two history entries at the same times plus a current value, so
        // pairing them by time gives (1,10), (2,20) and (3,30).
        Files.writeString(data, "XY.FAC/DEV/LOC/X FLOAT 3\nXY.FAC/DEV/LOC/X HIST -400 1 -200 2\n"
                + "XY.FAC/DEV/LOC/Y FLOAT 30\nXY.FAC/DEV/LOC/Y HIST -400 10 -200 20\n");
        DoocsStore.use(data.toString());
        jdddPanel panel = CyvoTecSpectrumTest.run("<CyvoTecXY name=\"xy\" bounds=\"0,0,420,300\"><refAdr>XY.FAC/DEV/LOC/X</refAdr>"
                + "<adr0>XY.FAC/DEV/LOC/Y</adr0><xDuration>1000</xDuration></CyvoTecXY>");
        try {
            CyvoTecXY plot = (CyvoTecXY) panel.getDoocsComponent("xy");
            DOOCSDataContainerHist c = (DOOCSDataContainerHist) CyvoTecSpectrumTest.container(plot, 0);
            // The histories arrive asynchronously, so the test polls until the pairs are complete
            // rather than checking once.
            CyvoTecSpectrumTest.waitFor(plot, () -> points(c).equals(Set.of("1,10", "2,20", "3,30")));
            assertEquals(1, plot.doocsRefChannels.channels.size());

            // hovering over a point shows its values
            SwingUtilities.invokeAndWait(() -> CyvoTecSpectrumTest.paint(plot));
            // Maps the data point (2,20) to pixel coordinates. The plot must be painted first, so
            // that the transformer reflects its current size.
            Point2D p = plot.doocsAdrList.transformer.transform(new Point2D.Double(2, 20), null);
            // The mouse lands 2 px right of and 1 px above the point, so the tooltip must find the
            // nearest point rather than need an exact hit.
            String tip = plot.getToolTipText(new MouseEvent(plot, MouseEvent.MOUSE_MOVED, 0, 0, (int) p.getX() + 2, (int) p.getY() - 1, 0, false));
            assertTrue(tip.contains("X=2.00000") && tip.contains("Y=20.0000"), tip);
        } finally {
            panel.setRunMode(false);
            DoocsStore.use(System.getProperty("doocs.data"));
            Files.delete(data);
        }
    }
}
