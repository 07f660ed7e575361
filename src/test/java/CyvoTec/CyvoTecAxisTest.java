/*
 * Checks CyvoTecAxis rounding: linear ranges widen to whole 1-2-5 steps chosen from the room in
 * pixelLength, and a master scale sets the range and clears autoscale. Log axes snap to decades
 * spaced evenly in pixels.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CyvoTecAxisTest {

    @Test
    void linearAxisRoundsToOneTwoFiveSteps() {
        CyvoTecAxis y = new CyvoTecSpectrum().cyvoTecAxisY;
        y.pixelLength = 10 * y.getMinTickDistance();   // room for 10 labelled ticks
        y.roundUp(0, 37);
        assertEquals(0, y.actMin);
        // Step 5 gives 40 / 5 = 8 intervals, within what fits, and 37 rounds up to 40.
        assertEquals(40, y.actMax);
        assertEquals(5, y.delMajor);
        assertEquals(8, y.nMajorTicks);
        y.roundUp(-0.013, 0.27);
        // -0.013 and 0.27 round outward to multiples of 0.05.
        assertEquals(-0.05, y.actMin, 1e-12);
        assertEquals(0.3, y.actMax, 1e-12);
        assertEquals(0.05, y.delMajor, 1e-12);
    }

    @Test
    void masterScaleTakesMinAndMaxAlone() {
        CyvoTecAxis x = new CyvoTecSpectrum().cyvoTecAxisX;
        x.pixelLength = 400;
        x.setDOOCSParameter("masterScaleMinMax", "0 37");
        assertEquals(0, x.actMin);
        assertEquals(40, x.actMax);
        assertFalse(x.getAutoScale());
    }

    @Test
    void logAxisRoundsToDecadesAndSpacesThemEvenly() {
        CyvoTecSpectrum plot = new CyvoTecSpectrum();
        CyvoTecAxis y = plot.cyvoTecAxisY;
        plot.setDOOCSParameter("yIsLog", "true");
        y.pixelLength = 6 * y.getMinTickDistance();
        y.roundUp(3, 40);
        assertEquals(1, y.actMin, 1e-12);
        assertEquals(100, y.actMax, 1e-12);
        assertEquals(10, y.delMajor, 1e-12);
        assertEquals(2, y.nMajorTicks);
        assertEquals(10, y.nMinorTicks);

        CyvoTecSpectrumTest.paint(plot);   // places the axes on the plot
        assertEquals(y.p1Y, y.convertToInt(1));
        assertEquals(y.p0Y, y.convertToInt(100));
        // On a log axis, 10 lies halfway between 1 and 100 in pixels, with one pixel allowed for
        // rounding.
        assertEquals((y.p0Y + y.p1Y) / 2.0, y.convertToInt(10), 1);
    }
}
