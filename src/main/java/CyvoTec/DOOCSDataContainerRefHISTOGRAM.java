/*
 * Builds a 100-bin histogram of the y values of a reference container's points inside that
 * container's plot selection, with bins laid over this plot's current x-axis range on a linear or
 * log10 scale. update derives the bin edges from the axis, asks the reference for weighted
 * statistics in each bin band, and stores each bin's weight in counts while summing mean, SD and
 * RMS over all bins. paintComponent draws the bins and, when the legend is shown, a Gaussian built
 * from those totals. autoScaleX and autoScaleY fit the axis ranges to the selected reference
 * values and the counts, and print writes the counts to a stream.
 */
package CyvoTec;

import CyvoTec.utils.SDSampleWeighted;
import CyvoTec.utils.StatisticData;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.PrintStream;
import java.util.Locale;

import ttf.doocs.clnt.time_t;

/**
 * DOOCSDataContainerRefHISTOGRAM
 */
public class DOOCSDataContainerRefHISTOGRAM extends DOOCSDataContainer {
    
    /**
     * Stays 0 until the first recomputation in update and then equals bins; hasValidData,
     * autoScaleY and paintComponent use it as the gate.
     */
    private int resultLength = 0;
    
    // The source data container to caclulate histogram from
    final private DOOCSDataContainer refContainer; 
    
    double[] counts;
    int bins;
    /**
     * deltaX is the bin width in x units, or in log10 decades on a log axis; minX is the left edge
     * of the first bin as of the last update.
     */
    double deltaX, area, minX, resSigma, resMean;
    
    /**
     * 
     * @param ch
     * @param ref
     */
    public DOOCSDataContainerRefHISTOGRAM(DOOCSChannel ch, DOOCSDataContainer ref) {
        super(ch);
        
        refContainer = ref;
        pt = new Point();
        
        bins = 100;
        resultLength = 0;
        counts = new double[bins];
        
        // Raising the reference's flag makes the first update compute the histogram without
        // waiting for new reference data.
        if(refContainer != null)
            refContainer.hasNewData = true;
    }
    
    /**
     * getDataLength
     * @return
     */
    @Override
    public int getDataLength() {
        return bins;
    }
    
    /**
     * getdataInc
     * @return
     */
    @Override
    public double getDataInc() {
        return deltaX;
    }
    
    /**
     * getYData
     * @param idx
     * @return
     */
    @Override
    public double getYData(int idx) {
        return counts[idx];
    }

    /**
     * getXData
     * @param idx
     * @return
     */
    @Override
    public double getXData(int idx){
        // On a log axis bin idx starts at minX·10^(deltaX·idx); for example minX=1, deltaX=0.02
        // and idx=50 give 10.
        if(channel.plot.cyvoTecAxisX.isLog)
            return minX * Math.pow(10, deltaX*idx);
        else
            return minX + deltaX*idx;
    }

    /**
     * hasValidData
     * @return
     */
    @Override
    public boolean hasValidData() {
        return (resultLength > 0);
    }

    /**
     * getEguText
     * @return
     */
    @Override
    public String getEguText(){
        return "[counts]";
    }
    
    /**
     * update
     * @return
     */
    @Override
    public boolean update(){
        minX = channel.plot.cyvoTecAxisX.actMin;
        double xMax = channel.plot.cyvoTecAxisX.actMax;
        boolean isLog = channel.plot.cyvoTecAxisX.isLog;
        
        // A linear axis 0..50 gives deltaX=0.5, and a log axis 1..100 gives log10(100)/100=0.02
        // decades; an empty or inverted range, or a non-positive minimum on a log axis, gives 0
        // and collapses every bin onto one edge.
        if (xMax > minX) {
            if (isLog){
                if (minX > 0)
                    deltaX = Math.log10( xMax / minX ) / bins;
                else
                    deltaX = 0;
            } else
                deltaX = ( xMax - minX ) / bins;
        } else
            deltaX = 0;

        // The bin geometry above is still refreshed when there is no reference; only the data
        // state is cleared.
        if (refContainer == null){
            hasData = false;
            return false;
        }
            
        // ymin and ymax walk the bin edges along this plot's x axis, and they bound the
        // reference's y values.
        double ymin = minX, ymax;
        double sXMin = refContainer.channel.plot.selectionXMin();
        double sXMax = refContainer.channel.plot.selectionXMax();
        double sYMin = refContainer.channel.plot.selectionYMin();
        double sYMax = refContainer.channel.plot.selectionYMax();
        // See see if there new data or the selection has changed
        if (refContainer.hasNewData || channel.plot.recalcFlag) {
            // Clearing the flag here consumes the reference's new-data signal, so the next call
            // recomputes only on newer data or a recalcFlag.
            refContainer.hasNewData = false;

            descriptionMsg = "Histogram of " + refContainer.descriptionMsg;
            // update the Array data
            StatisticData statSum = new StatisticData();
            for (int i = 0; i < bins; i++) {
                if (isLog)
                    ymax = ymin * Math.pow(10.0, deltaX);
                else
                    ymax = ymin + deltaX;
                
                // Get stats (count, rms, avg...) for this histogram bin
                StatisticData stat = refContainer.getStatistics(sXMin, Math.max(ymin, sYMin), sXMax, Math.min(ymax, sYMax), SDSampleWeighted.class);
                counts[i] = stat.weight();
                // Summed over all bins, so mean, SD and RMS cover only values that fall inside the
                // histogram's range.
                statSum.add(stat);
                ymin = ymax;
            }
            
            // calculate statistic
            if (statSum.count > 1){
                resSigma = statSum.sd();
                resMean = statSum.mean();
            
                // Bin width times sample count, used in paintComponent to scale the Gaussian to
                // the histogram's counts.
                area = deltaX * statSum.count;
                mathResult = String.format(Locale.ENGLISH,"Mean=%.4g, SD=%.4g, RMS=%.4g, N=%d",resMean, resSigma,statSum.RMS(),statSum.count);
            }else{
                mathResult = "";
            }
            resultLength = bins;
            errorMsg = "";
            // Marks this container as changed for whatever reads it next.
            hasNewData = true;
            hasData = true;
        }
        
        return hasData;
    }
    
    /**
     * autoScaleX - determine if this plot needs the axis range adjusted
     * @param xaxis
     * @param yaxis
     */
    @Override
    public void autoScaleX( CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        double xMin = xaxis.autoMin;
        double xMax = xaxis.autoMax;
        
        if (refContainer == null) return;
        
        int len = refContainer.getDataLength();
        if (len >= 2) {
            // the y values of the selected reference points span the histogram's x range
            for (int i = 0; i < len; i++) {
                double x = refContainer.getXData(i);
                double y = refContainer.getYData(i);
                
                // Only valid reference points inside the reference plot's selection widen the
                // range.
                if( refContainer.channel.plot.cyvoTecSelection.isIn(x,y) && refContainer.getIsValid(i)){
                    if (y < xMin)
                        xMin = y;
                    if (y > xMax)
                        xMax = y;
                }
            }
            // xMin and xMax start from the current auto limits, so this step only widens the auto
            // range and never shrinks it.
            if (xaxis.autoMin > xMin) {
                xaxis.autoMin = xMin;
            }
            if (xaxis.autoMax < xMax) {
                xaxis.autoMax = xMax;
            }
        }
    }
    
    @Override
    public void autoScaleY( CyvoTecAxis xaxis, CyvoTecAxis yaxis){
        double xMin = xaxis.actMin;
        double xMax = xaxis.actMax;
        
        double x = minX;
        if( resultLength > 0 )
            for( int i = 0; i < resultLength; i++) {
                // x is the bin's left edge here and its right edge after the step, so a bin counts
                // when its left edge is at most xMax and its right edge at least xMin.
                if (x > xMax)
                    break;
                if (xaxis.isLog)
                    x = x * Math.pow(10.0 ,deltaX);
                else
                    x = x + deltaX;
                
                if (x < xMin)
                    continue;

                // y - ignore values and negative or 0 if Log scale
                if (yaxis.isLog && (float)counts[i] <= 0.)
                    continue;

                // see if this point will enlarge the y-axis range
                if ((float) counts[i] > yaxis.autoMax) {
                    yaxis.autoMax = (float) counts[i];
                }
                if ((float) counts[i] < yaxis.autoMin) {
                    yaxis.autoMin = (float) counts[i];
                }
            }
    }

    /**
     * paintComponent
     */
    @Override
    void paintComponent(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis){
        Graphics2D g2d = (Graphics2D)g;
        if (refContainer == null) return;
        
        g2d.setStroke(channel.strokeSize);
        BasicStroke thin = new BasicStroke();
        
        setTransform(false);
        
        int len = resultLength;
        
        // configure the transformers for the draw calls
        CyvoTecDataPoint dataPoint =  new CyvoTecDataPoint(g, xaxis, yaxis, channel, channel.lineColor, tr, len);

        if (len < 1)
            return;

        double y = 0;
        double x, xPrev, yPrev, yPrev2; 
        if(xaxis.isLog){
            // Bins are drawn at their centres, half a step past minX (multiplicative on a log
            // axis); xPrev sits one step earlier so the first segment has a start point.
            x = minX * Math.pow(10.0, deltaX * 0.5);
            xPrev = x / Math.pow(10.0,deltaX);
        } else {
            x = minX + deltaX * 0.5;
            xPrev = x - deltaX;
        }
        yPrev = yPrev2 = y;
        // Bars rise from zero counts.
        dataPoint.setBarBase(y);

        for (int i = 0; i < len; i++){
            y = counts[i];
            
            dataPoint.draw(xPrev, yPrev, x, y, 0, 0, 0, (i==0), channel.lineStyle, channel.marks );

            if (channel.plot.getShowLegend() && resSigma != 0.) {
                double rS = resSigma;
                double rM = resMean;
                // On a log x axis mean and sigma are taken as log10; non-positive values become
                // -20 so the logarithm stays defined.
                if (xaxis.isLog) {
                    if (rS > 0) 
                        rS = Math.log10(rS);
                    else
                        rS = -20.0;
                    if (rM > 0) 
                        rM = Math.log10(rM);
                    else
                        rM = -20.0;
                }
                // overlay a gaussian fit scaled to the histogram area
                double z = (x - rM) / rS;
                // 0.39890 is about 1/√(2π), the peak of the unit normal density; with rS=2, z=0
                // and area=100 this gives about 19.9.
                double yg = .39890 / rS * Math.exp(-z * z * 0.5) * area;
                // The fit curve uses a thin default stroke, and the channel stroke is restored
                // afterwards for the next bar.
                g2d.setStroke(thin);
                dataPoint.draw(xPrev, yPrev2, x, yg, 0, 0, 0, (i==0), 
                    DOOCSChannel.LineStyle.LineFit, DOOCSChannel.Marks.None );
                
                yPrev2 = yg;
                g2d.setStroke(channel.strokeSize);
            }
            xPrev = x;
            yPrev = y;
            if (xaxis.isLog)
                x *= Math.pow(10.0, deltaX);
            else
                x += deltaX;
            
        } // for
    } // paintComponent
    
    @Override
    public void print(java.io.PrintStream stream){
        float[] fp = new float[getDataLength()];

        for( int i=0; i<getDataLength(); i++)
            fp[i] = (float)counts[i];
       
        // The reference's time is divided by 1000, turning milliseconds into seconds, and the
        // counts are saved with minX as start and deltaX as increment.
        data.set("Histogram", new time_t((int)(refContainer.data.get_time()/1000)), (float)minX, (float)deltaX, 0, fp, getDataLength());
        data.saveToStream(stream, channel.doocsAdr);
    }
} // class
// eof
