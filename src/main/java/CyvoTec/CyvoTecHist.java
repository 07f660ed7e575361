package CyvoTec;

/**
 * History plot: its time axis (CyvoTecXAxisHist) reads how many of its channels have histories
 * and how many have data in the future; the history channels come with a later issue, so far it
 * has none.
 */
public class CyvoTecHist extends CyvoTec_2 {

    int countHistories = 0;
    int countFutures = 0;

    public CyvoTecHist() {
        plotType = PlotType.PLOTHIST;
    }
}
