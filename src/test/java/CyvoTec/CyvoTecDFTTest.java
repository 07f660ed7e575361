/*
 * Checks the DFT plot end to end on a running panel, and checks the FFT and DFT transforms against
 * a spectrum worked out by hand; run, container, waitFor, paint and SINE come from
 * CyvoTecSpectrumTest.
 */
package CyvoTec;

import static CyvoTec.CyvoTecSpectrumTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;

class CyvoTecDFTTest {

    @Test
    void dftPlotPeaksAtTheSineFrequency() throws Exception {
        jdddPanel panel = run("<CyvoTecDFT name=\"d\" bounds=\"0,0,420,300\"><adr0>" + SINE + "</adr0></CyvoTecDFT>");
        try {
            CyvoTecDFT plot = (CyvoTecDFT) panel.getDoocsComponent("d");
            DOOCSDataContainerDFT c = (DOOCSDataContainerDFT) container(plot, 0);
            waitFor(plot, () -> c.magnitude != null);
            int peak = 0;
            // Only the first half is searched, because the upper half mirrors it; the strict >
            // keeps the lower index on ties.
            for (int i = 0; i < c.getDataLength() / 2; i++) {
                peak = c.getYData(i) > c.getYData(peak) ? i : peak;
            }
            // 4 periods of 5 ms in 200 samples of 0.1 ms: 0.2 kHz, half the amplitude
            assertEquals(4, peak);
            assertEquals(0.2, c.getXData(peak), 1e-6);
            assertEquals(0.5, c.getYData(peak), 1e-6);
            assertEquals("f[kHz]", plot.cyvoTecAxisX.eguText);
            paint(plot);
            // Samples 0.1 ms apart give frequencies up to 1 / (2 x 0.1 ms) = 5 kHz, which the X
            // axis must cover.
            assertTrue(plot.cyvoTecAxisX.actMin <= 0 && plot.cyvoTecAxisX.actMax >= 5);
        } finally {
            panel.setRunMode(false);
        }
    }

    @Test
    void transformsGiveAKnownSpectrum() {
        // 1 + cos(2 pi 3 t / 16): 1 at frequency 0, one half at 3 and at its mirror 13, else 0
        float[] x = new float[16];
        for (int t = 0; t < 16; t++) {
            x[t] = (float) (1 + Math.cos(2 * Math.PI * 3 * t / 16));
        }
        double[] fftMag = new double[16], dftMag = new double[16], angle = new double[16];
        new DOOCSDataContainerDFT(new DOOCSChannel(new CyvoTecDFT(), SINE, 0)).FFTtransform(x, 16, 0, angle, fftMag);
        DOOCSDataContainerDFT.DFTtransform(x, 16, angle, dftMag);
        for (int k = 0; k < 16; k++) {
            // The mean of 1 shows as 1 at k 0, and the cosine's amplitude of 1 splits into 0.5 at
            // k 3 and 0.5 at 16 - 3 = 13.
            double expected = k == 0 ? 1 : k == 3 || k == 13 ? 0.5 : 0;
            assertEquals(expected, fftMag[k], 1e-6, "FFT " + k);
            assertEquals(expected, dftMag[k], 1e-6, "DFT " + k);
        }
    }
}
