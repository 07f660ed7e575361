/*
 * Switches a plot to the histogram type and gives each channel a histogram container. That
 * container bins the matching channel's data from the reference plot. The axis units are taken
 * from that reference container and from the new histogram container.
 */
package CyvoTec;

/**
 * Histogram plot: each channel shows how the values of the channel with the same address and math
 * in another plot (refPlot) inside that plot's selection are distributed over 100 bins of its X
 * axis, with their mean, SD, RMS and number.
 */
public class CyvoTecHISTOGRAM extends CyvoTec {

    public CyvoTecHISTOGRAM() {
        plotType = PlotType.PLOTHISTOGRAM;
    }

    @Override
    DOOCSDataContainer createDataContainer(DOOCSChannel ch) {
        // refContainer may return null, and the X axis unit is then left empty. The style set next
        // overrides any style the channel had.
        DOOCSDataContainer ref = refContainer(ch);
        ch.lineStyle = DOOCSChannel.LineStyle.BarFilled;   // a bar per bin
        DOOCSDataContainer c = new DOOCSDataContainerRefHISTOGRAM(ch, ref);
        cyvoTecAxisX.eguText = ref == null ? "" : ref.getEguText();
        cyvoTecAxisY.eguText = c.getEguText();
        return c;
    }
}
