package CyvoTec;

import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;

import java.io.File;

/**
 * Spectrum plot: each channel shows a waveform with its X axis from the server's start and
 * increment; a channel address file:PATH shows the spectrum of that file (a relative path is
 * taken from the layout file's folder) and follows its changes.
 */
public class CyvoTecSpectrum extends CyvoTec_2 {

    public CyvoTecSpectrum() {
        plotType = PlotType.PLOTSPECTRUM;
    }

    @Override
    DOOCSDataContainer createDataContainer(DOOCSChannel ch) {
        DOOCSLayeredPane daq = (DOOCSLayeredPane) javax.swing.SwingUtilities.getAncestorOfClass(DOOCSLayeredPane.class, this);
        if (daq != null && String.valueOf(daq.getDoocsAddress()).startsWith("DAQ:")) {
            return new DOOCSDataContainerSpectDAQ(ch);   // a DAQ spectrum window
        }
        if (!ch.doocsAdr.startsWith("file:")) {
            return new DOOCSDataContainerSpect(ch);
        }
        File f = new File(ch.doocsAdr.substring(5));
        DOOCSLayeredPane pane = DOOCSParameter.getLastLayeredPane(this);
        if (!f.isAbsolute() && pane != null && pane.getDoocsXmlFilePath() != null) {
            f = new File(new File(pane.getDoocsXmlFilePath()).getAbsoluteFile().getParentFile(), f.getPath());
        }
        return new DOOCSDataContainerSpectFile(ch, f);
    }
}
