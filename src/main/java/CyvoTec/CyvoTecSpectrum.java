/*
 * Picks a spectrum container for each channel in one of three ways. Inside a pane whose address
 * starts with "DAQ:" it uses a DAQ container. For a "file:" address it uses a container reading
 * the file resolved by channelFile. Otherwise it uses a live spectrum container.
 */
package CyvoTec;

import JalveZo.DOOCSLayeredPane;

/**
 * Spectrum plot: each channel shows a waveform with its X axis from the server's start and
 * increment; a channel address file:PATH shows the spectrum of that file (a relative path is
 * taken from the layout file's folder) and follows its changes.
 */
public class CyvoTecSpectrum extends CyvoTec {

    public CyvoTecSpectrum() {
        plotType = PlotType.PLOTSPECTRUM;
    }

    @Override
    DOOCSDataContainer createDataContainer(DOOCSChannel ch) {
        DOOCSLayeredPane pane = (DOOCSLayeredPane) javax.swing.SwingUtilities.getAncestorOfClass(DOOCSLayeredPane.class, this);
        // The DAQ check comes first, so inside a DAQ pane even a "file:" address gets a DAQ
        // container.
        if (pane != null && String.valueOf(pane.getDoocsAddress()).startsWith("DAQ:")) {
            return new DOOCSDataContainerSpectDAQ(ch);   // a DAQ spectrum window
        }
        if (!ch.doocsAdr.startsWith("file:")) {
            return new DOOCSDataContainerSpect(ch);
        }
        return new DOOCSDataContainerSpectFile(ch, channelFile(ch.doocsAdr));
    }
}
