package CyvoTec;

/**
 * Histogram plot of another plot's selected data; its channels come with a later issue.
 */
public class CyvoTecHISTOGRAM extends CyvoTec_2 {

    public CyvoTecHISTOGRAM() {
        plotType = PlotType.PLOTHISTOGRAM;
    }
}
