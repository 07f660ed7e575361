/*
 * Keeps the DFT plot's type and Hanning check box, and only swaps in a container that takes its
 * samples from the matching container found by refContainer.
 */
package CyvoTec;

/**
 * Reference DFT plot: each channel shows the magnitude spectrum of the samples of the channel with
 * the same address and math in another plot (refPlot), limited to that plot's selection; the check
 * box applies a Hann window to them first.
 */
public class CyvoTecRefDFT extends CyvoTecDFT {

    @Override
    DOOCSDataContainer createDataContainer(DOOCSChannel ch) {
        return new DOOCSDataContainerRefDFT(ch, refContainer(ch));
    }
}
