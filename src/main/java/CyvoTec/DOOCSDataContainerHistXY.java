package CyvoTec;

import JalveZo.DOOCSParameter;

import CyvoTec.utils.PointInt2D;
import CyvoTec.utils.PointXYT;
import CyvoTec.utils.msTime;
import CyvoTec.utils.msTimeRange;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.PrintStream;
import java.util.Locale;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.time_t;

/**
 * History-based XY data: X values come from a reference channel, Y values from this channel, and
 * point 0 is reserved for the latest single-value pair.
 */
public class DOOCSDataContainerHistXY extends DOOCSDataContainerHist {

    private double  tMinSelection, tMaxSelection;   // selected time interval
    private double  tMinSelectionOld, tMaxSelectionOld;   // old selected time interval
    /**
     * The list is taken from the plot once, while the reference container itself is chosen again
     * on every update.
     */
    private final DOOCSChannelList refContainers;


    public DOOCSDataContainerHistXY (final DOOCSChannel ch) {
        super(ch);
        noXY = false;
        refContainers = ch.plot.doocsRefChannels;
    }


    /**
     * Update routine is called by the update process.
     *
     * @return true if paint is needed.
     */
    @Override
    public boolean update() { // called if new XY-Plot data arrived

        // if not enough memory, or time span not set, we have to do clear() before.

        autoTimeScale(); // set time range

        // Only the first reference channel supplies X values. A container that is not a history
        // container sets refContainer to null, and without a reference list the previous
        // refContainer stays.
        if(refContainers != null) {
            if (refContainers.channels.get(0) != null && refContainers.channels.get(0).dataContainer instanceof DOOCSDataContainerHist)
                refContainer = (DOOCSDataContainerHist) refContainers.channels.get(0).dataContainer;
            else refContainer = null;
        }

        final boolean modFlag = super.update(); // update all data and set this.hasData
        // This stores the range used by this update; plotWasCleared compares against it.
        tMinSelectionOld = tMinSelection;
        tMaxSelectionOld = tMaxSelection;
        return modFlag;

    }


    /**
     * This function is called after reference channels have been updated.
     * A reference channel counts two data channels (for x, and y) to one
     * data point in the final plot (x,y).
     *
     * @param amount true if histogram data, false if single data
     */
    @Override
    public void refWasUpdated(final boolean amount, final msTimeRange timeRange) {

        // Without a reference container no XY pair can be formed.
        if(refContainer == null) return;

        if(amount) {

            freshHistRef = true;  // we got a fresh histogram!

            // Points are rebuilt only when this channel's own histogram is fresh as well.
            if(freshHist) {

                fillDataPoints();       // updates all data to be shown during next paint
                channel.plot.scheduleClearPlot(); // clear the new interval entering

                double tMin = channel.plot.getTimeRangeFrom();
                // If the plot start is not strictly between this channel's oldest available and
                // oldest read time, freshHistRef is dropped; the next check does the same for the
                // reference channel with freshHist.
                if(!(tMin > oldestDataAvailable.sec() && tMin < oldestDataRead.sec()))
                    freshHistRef = false; // tell reference channels to re-read data
                if(!(tMin > refContainer.oldestDataAvailable.sec() && tMin < refContainer.oldestDataRead.sec()))
                    freshHist = false; // we want to re-read data for reference channels
            }
        } else {

            freshSingleRef = true;
            // Single values are paired into point 0: X and time come from the reference, Y from
            // this channel. Both flags are reset, so the next pair again needs a new value from
            // each side.
            if(freshSingle && !isDataTypeXY) {
                dataPoints2D[0].setXCenter(refContainer.actSaveRef);
                dataPoints2D[0].setYCenter(actYsave);
                dataPoints2D[0].setT(refContainer.actTsave);
                drawThis(false,channel.lineColor,timeRange);
                freshSingle = false;
                freshSingleRef = false;
            }
        }
    }


    /**
     * Call channel.plot.scheduleClearPlot() before!
     */
    @Override
    public void clear() {
        super.clear();
        // A data channel also clears its reference and keeps only point 0, the slot for the latest
        // single pair.
        if(refContainer != null && !channel.isRefChannel) {
            refContainer.clear();
            for(int j=0; j<dataPoints2D.length; j++)
                dataPoints2D[j] = null;
            dataPoints2D = new PointXYT[1];
            dataPoints2D[0] = new PointXYT();
        }
    }


    /**
     * Data from this container are checked to be up-to-date.
     * This function is called by the acquisition thread.
     *
     * @param tSec system time in seconds
     */
    protected void checkUnused(final long tSec) {

        // cannot do anything as long as no start subscription was returned from Doocs

        if (pendingCall || channel.plot.cyvoTecAxisX.getDuration() <= 0) {
            return;
        }

        // With Tine, the selection is re-read only when its start or the axis maximum moved.
        if (isTine) {
            if(tMinSelection != actMinOld || channel.plot.cyvoTecAxisX.actMax != actMaxOld) {
                // request again all data, because time range is new
                actMinOld = tMinSelection;
                actMaxOld = tMaxSelection;
                readHistBlock((int) tMinSelection,(int) tMaxSelection,1, refreshData);
            }

        } else { // no Tine update events, get data every second

            // Only block 0 exists, so no history has been read yet.
            if (dataBlock.size() == 1) { // check if xy data again needed
                readHistBlock((int) tMinSelection,(int) tMaxSelection,0, firstData);

            } else if(!dataBlock.isEmpty()) {  // check if history again needed

                // The selection starts before the oldest data read while older data is still
                // available, so the gap up to oldestDataRead is read.
                if(tMinSelection < oldestDataRead.sec() && oldestDataRead.sec() > oldestDataAvailable.sec()) {
                    // plot was resized, range is > than data read
                    readHistBlock((int) tMinSelection, oldestDataRead.sec(),lastBlock, oldData);

                } else {
                    final DOOCSHistBlock block = dataBlock.get(1);
                    // New history is requested only when the selection reaches past the block's
                    // end and more than deltaToRefreshHist has passed since that end.
                    if (tMaxSelection > block.tTo.sec() && block.tTo.sec() + deltaToRefreshHist.sec() < tSec) { // new history data needed
                        // Large blocks are only extended from their end, while smaller ones are
                        // re-read from the selection start. For example, a doocsUpdateTime of 5
                        // gives a threshold of 2000 - 50 = 1950 samples.
                        if(block.data.array_length() > 2000-channel.plot.doocsUpdateTime*10) {
                            // The end lies 100 s past now, so the upper bound cuts off no recent
                            // sample.
                            readHistBlock(block.tTo.sec(), (int) tSec+100, 1, freshData);
                        } else {
                            readHistBlock((int) tMinSelection, (int) tSec+100, 1, refreshData);
                        }
                    }
                }
            }
        }

    }



    /**
     * sets DataPoints2D for candle stick data points
     */
    protected void fillDataPointsCandle() {

        // Reference channels supply X values only and hold no points of their own.
        if(channel.isRefChannel) return;

        if(refContainer == null || Ysample == null) return;
        // The reference is resampled to this channel's sample count over the selection, so index n
        // of both Ysample arrays is paired.
        refContainer.convertToCandleSticksAll(Ysample.length, tMinSelection, tMaxSelection);
        // This is the bin width in seconds. A 600 s selection with 100 samples gives 6 s, and bin
        // 3 is stamped at start + 18 s.
        final double dT = (tMaxSelection - tMinSelection) / Ysample.length;

        final int maxN = Math.min(Ysample.length,refContainer.Ysample.length);
        // Slot 0 is kept for the single pair, so bin n goes to n+1; the array only grows here.
        if(dataPoints2D.length < maxN + 1) {
            dataPoints2D = new PointXYT[maxN + 1];
            for(int j=0; j<dataPoints2D.length; j++) dataPoints2D[j] = new PointXYT();
        }

        // The time is cut to a whole second before it becomes milliseconds, and a point is valid
        // only when both bins are.
        for(int n=0; n<maxN; n++)
            dataPoints2D[n+1].setXYT(refContainer.Ysample[n].Y, refContainer.Ysample[n].Ymin, refContainer.Ysample[n].Ymax, refContainer.Ysample[n].sigma,
                    Ysample[n].Y, Ysample[n].Ymin, Ysample[n].Ymax, Ysample[n].sigma,
                    (long) (dT * n + tMinSelection)*1000L, refContainer.Ysample[n].valid & Ysample[n].valid);

    }


    /**
     * sets DataPoints2D coordinates (DOOCS image)
     */
    @Override
    protected void fillDataPoints() {

        if(channel.isRefChannel) return;

        // XY-type data carry X in column 0 and Y in column 1 of each sample; other data are paired
        // from two channels as candle sticks.
        if(isDataTypeXY) {

            int block = 0;
            final msTimeRange range = new msTimeRange((int) tMinSelection, (int)tMaxSelection);
            final int blocks = dataBlock.size();

            // get the number of data points
            int nPoints = 0;
            // The first pass counts the points inside the selection so that the array is sized
            // once. Both passes stop at the first block without data.
            for (; block < blocks; block++) {
                final EqData dat = dataBlock.get(block).data;
                if (!dataBlock.get(block).hasData) {
                    break;
                }
                for (int i = 0; i < dat.length(); i++)
                    if (range.inRange(dat.get_time(i))) nPoints++;
            }

            if (dataPoints2D.length < nPoints) {
                dataPoints2D = new PointXYT[nPoints];
                for (int j = 0; j < dataPoints2D.length; j++) {
                    dataPoints2D[j] = new PointXYT();
                }
            }

            block = 0;
            int idx = 0;

            for (; block < blocks; block++) {    // put all other block data between time range
                final EqData dat = dataBlock.get(block).data;
                if (!dataBlock.get(block).hasData) {
                    break;
                }

                for (int i = 0; i < dat.length(); i++) {

                    final long t1;
                    final double tmpY;
                    final double tmpYref;
                    // Block 0 is read through its single timestamp and row 0, so every index of it
                    // yields the same values.
                    if (block == 0) {
                        t1 = dat.get_time();
                        tmpY = dat.get_float_2D(0, 1);  // Y is second array element
                        tmpYref = dat.get_float_2D(0, 0); // X is first array element
                    } else {
                        t1 = dat.get_time(i);
                        tmpY = dat.get_float_2D(i, 1);  // Y is second array element
                        tmpYref = dat.get_float_2D(i, 0); // X is first array element
                    }

                    if (range.inRange(dat.get_time(i))) {
                        // Min and max equal the centre and sigma is 0, because XY samples carry no
                        // spread.
                        dataPoints2D[idx].setXYT(tmpYref, tmpYref, tmpYref, 0.0, tmpY, tmpY, tmpY, 0.0, t1, true);
                        idx++;
                    }
                }
            }

            // Slots left over from a larger earlier fill are invalidated, not removed.
            for(int i=idx; i<dataPoints2D.length; i++) dataPoints2D[i].setInvalid();
        } else {

            fillDataPointsCandle();  // create candle stick data points

        }
    }


    /**
     * finds the Y value fitting at x to ref-object data
     * @param x x value to check for corresponding Y value = f(x)
     * @return Y value fit at x
     */
    public double getLocalYofX(double x) {

        // TODO: This code is more complicated than necessary. combine x calculation with index calculation.
        double tmpY = 1e-21, xd, t1, t2, xFirst=0, x1=x, x2=0.0;

        // 1e-21 is returned whenever no reference value fits x.
        if(refContainer == null) return tmpY;
        int l;
        int block =0;
        final int blocks = refContainer.dataBlock.size();

        // Block 0 holds the current single value with one timestamp, and history starts at block
        // 1. A history block is chosen when x lies between its first and last sample time; on
        // overlap the later block wins.
        if(blocks > 1) {
            EqData dat = refContainer.dataBlock.get(block).data;
            // Times arrive in milliseconds, while x is compared in seconds.
            xd = dat.get_time()/1000.0;
            xFirst = xd;
            x1 = xd;
            if (!refContainer.dataBlock.get(block).hasData) tmpY = 1e-21;
            else tmpY = dat.get_float();
            for (int j = 1; j < blocks; j++) {    // put all other block data between time range
                if (!refContainer.dataBlock.get(j).hasData) break;
                dat = refContainer.dataBlock.get(j).data;
                l = dat.array_length() - 1;
                t1 = dat.get_time(0) / 1000.0;
                if (t1 <= x1) x1 = t1;
                t2 = dat.get_time(l) / 1000.0;
                if (t2 > x2) x2 = t2;
                if (x >= t1 && x <= t2) block = j;
            }
            if (block == 0) { // x is not inside any history block
                // Outside every history block, the current value is used only within 1 s of its
                // timestamp.
                if (x <= xd + 1 && x >= xd - 1) {
                    return tmpY;
                }
                return 1e-21;
            }
        }

        // With fewer than two blocks, x1 is x and x2 is 0, so any positive x returns 1e-21 here.
        if(x < x1 || x > x2) return 1e-21;


        if (!refContainer.dataBlock.get(block).hasData) return 1e-21;

        final EqData dat = refContainer.dataBlock.get(block).data;
        l = dat.array_length() - 1;
        // An array_length() of 0 marks scalar data, which is returned as it is.
        if(l == -1) { // scalar numerator data
            tmpY = dat.get_float();
            return tmpY;
        }
        // Scans from the newest sample backward and keeps the earlier value. With samples at 10 s
        // (value 3) and 20 s (value 5), x = 15 gives 3 and x = 20 gives 5. xFirst starts at the
        // current-value time, so an x after the last history sample gets that sample's value.
        for (int i = 0; i <= l; i++) {  // scan backward
            xd = dat.get_time(l - i) / 1000.0;
            final double tmpY2 = dat.get_float(l - i);
            if (xFirst != 0.0 && x <= xFirst && x >= xd) {
                if (x == xFirst) {
                    return tmpY;
                } else {
                    return tmpY2;
                }
            }
            tmpY = tmpY2;
            xFirst = xd;
        }
        return tmpY;
    }


    /**
     * automatic axis scaling for x axis
     * called in an iterative process for all channels (data containers)
     * @param xaxis x axis as set by earlier data containers
     */
    @Override
    public void autoScaleX(final CyvoTecAxis xaxis, final CyvoTecAxis yaxis) { // auto range variables for x axis

        // This only widens the range left by earlier containers and ignores invalid slots.
        for (int i = 0; i < dataPoints2D.length; i++) {
            if (dataPoints2D[i].isValid()) {
                final double x = dataPoints2D[i].getXCenter();
                if (x > xaxis.autoMax) xaxis.autoMax = x;
                if (x < xaxis.autoMin) xaxis.autoMin = x;
            }
        }
    }


    /**
     * automatic axis scaling for y axis
     * called in an iterative process for all channels (data containers)
     * @param yaxis y axis as set by earlier data contatiners
     */
    @Override
    public void autoScaleY(final CyvoTecAxis xaxis, final CyvoTecAxis yaxis) { // auto range variables

        for (int i = 0; i < dataPoints2D.length; i++) {
            if (dataPoints2D[i].isValid()) {
                final double y = dataPoints2D[i].getYCenter();
                // Non-positive values are skipped on a log axis, where they cannot be shown.
                if(y <= 0 && yaxis.isLog) continue;
                if (y > yaxis.autoMax) yaxis.autoMax = y;
                if (y < yaxis.autoMin) yaxis.autoMin = y;
            }
        }
    }


    /**
     *get the time interval selected in the history plot on the x-axis.
     */
    @Override
    public void autoTimeScale() {   // set time range

        // The previous selection is kept to detect a backward jump below.
        double t1 = tMinSelection;
        double t2 = tMaxSelection;

        // The global range replaces the plot's own range only when both are enabled and defined.
        if (channel.plot.useGlobalTimeRange && channel.plot.cyvoTecSelection.isGlobalTimeRangeDefined()) { // use global time range for all plots
            tMinSelection = channel.plot.cyvoTecSelection.getGlobalTimeRangeMin();
            tMaxSelection = channel.plot.cyvoTecSelection.getGlobalTimeRangeMax();
        } else {
            tMinSelection = channel.plot.getTimeRangeFrom();
            tMaxSelection = channel.plot.getTimeRangeTo();
        }

        final long tSec;
        tSec = System.currentTimeMillis() / 1000L;
        // Only a start or end that moves earlier by more than 5 s clears the data. An old start of
        // 1000 and a new one of 990 clears; a move to 1010 does not.
        if (t1 - tMinSelection > 5.0 || t2 - tMaxSelection > 5.0) {
            clear(); // range changed, so data must be requested again
            channel.plot.scheduleClearPlot();
        } else {
            // The plot must be a CyvoTecXY here, because the computed range is written back to
            // it.
            if(channel.plot.autoScaleXYtimeRange && channel.isRefChannel) { // do automatic time range calculation
                final double d = channel.plot.cyvoTecAxisX.getDuration();
                // For a reference channel with automatic range, the end runs 5 % of the duration
                // ahead of now, so 600 s gives now + 30 s. The start follows only when the x-axis
                // maximum is not auto-scaled.
                tMaxSelection = tSec + 0.05*d;
                if(!channel.plot.cyvoTecAxisX.getAutoScaleXmax()) {
                    tMinSelection = tMaxSelection - d;
                }
                ((CyvoTecXY)channel.plot).setTimeRangeFrom(tMinSelection);
                ((CyvoTecXY)channel.plot).setTimeRangeTo(tMaxSelection);
            }
        }
    }


    /**
     * finds the Y value fitting at x to ref-object data
     * @param x x value
     * @return y value
     */
    @Override
    public double getYofX(final double x) {

        // 0.0 is returned when there is no reference.
        double tmpY = 0.0, xFirst = 0, xd;

        if(refContainer == null) return tmpY;
        EqData dat;
        final int blocks = refContainer.dataBlock.size();
        for(int block=0; block<blocks; block++) {
            dat = refContainer.dataBlock.get(block).data;
            for (int i = 0; i < dat.length(); i++) {
                if (block == 0) {
                    tmpY = dat.get_float();
                } else {
                    xd = dat.get_time(i) / 1000.0;
                    final double tmpY2 = dat.get_float(i);
                    // The forward scan keeps the earlier value: an x between two samples gets the
                    // earlier one, and an x equal to a sample gets that sample. Block 0 only seeds
                    // the value, and an x outside the history gets the last value seen.
                    if (xFirst != 0.0 && x >= xFirst && x <= xd) {
                        if (x == xd) {//noinspection IfMayBeConditional
                            return tmpY2;
                        } else {//noinspection IfMayBeConditional
                            return tmpY;
                        }
                    }
                    tmpY = tmpY2;
                    xFirst = xd;
                }
            }
        }
        return tmpY;
    }


    /**
     * finds the x value at data index idx
     * @param idx index
     * @return x value
     */
    @Override
    public double getXData(final int idx) {

        // An index past the array gives 0.0 (or false for validity) instead of failing.
        if(idx < dataPoints2D.length) return dataPoints2D[idx].getXCenter();
        else return 0.0;

    }


    /**
     * finds the y value at data index idx
     * @param idx index
     * @return y value
     */
    @Override
    public double getYData(final int idx) {

        if(idx < dataPoints2D.length) return dataPoints2D[idx].getYCenter();
        else return 0.0;

    }


    /**
     * checks if the data point at index idx is valid for drawing
     * @param idx index
     * @return true if the data point is valid
     */
    @Override
    public boolean getIsValid(final int idx) {

        if(idx < dataPoints2D.length) return dataPoints2D[idx].isValid();
        else return false;

    }




    /**
     * All plots are cleared!
     * called before the clear paint event
     */
    @Override
    public void plotWasCleared() {

        wasCleared = true;

        // The plot's own range is read here, not the global one.
        tMinSelection = channel.plot.getTimeRangeFrom();
        tMaxSelection = channel.plot.getTimeRangeTo();

        // The same 5 s rule as in autoTimeScale applies, against the range of the last update.
        // Data are requested at once, and the stored range is updated so the reload is not
        // repeated.
        if (tMinSelectionOld - tMinSelection > 5.0 || tMaxSelectionOld - tMaxSelection > 5.0) {
            clear(); // range changed, so data must be requested again
            final msTime tSec = new msTime();
            tSec.setActual();
            check(tSec,tMinSelection,tMaxSelection);
            tMinSelectionOld = tMinSelection;
            tMaxSelectionOld = tMaxSelection;
        }

        connectLineStatus = ConnectLineStatus.DrawIt; // set flag for next draw process
        fullRedrawFlag = true;  // full redraw

    }




    /**
     * get tool tip text to show at mouse broadcast event position.
     *
     * @return tool tip string in format (HTML): "<html><div %s>...<br/>...<br/>...</div></html>"
     */
    @Override
    public String getToolTipText(double dataX, double dataY, final double sigmaY, final String adrString,
                                 final String yExtra, final Color fg) {

        final double x, y;
        String xEgu = "";

        // Log axes pass in log10 coordinates, which are converted back for display.
        if(channel.plot.cyvoTecAxisX.isLog) x = Math.pow(10,dataX);
        else x = dataX;
        if(channel.plot.cyvoTecAxisY.isLog) y = Math.pow(10,dataY);
        else y = dataY;
        if(refContainer != null) xEgu = refContainer.eguText;

        // Alpha is masked off so the colour fits six hex digits.
        final String tfg = String.format("style='color:#%06X;'", fg.getRGB()&0xffffff);
        final String tcol = String.format("<span style='color:#%06X;'>&#9679;&nbsp;</span>", channel.lineColor.getRGB()&0xffffff);


        if(eguText.startsWith("[dBm]")) {
            // To convert dBm to watts, 10^(dBm/10) gives mW and dividing by 1000 gives W, so 30
            // dBm shows 1 W.
            final String eng = DOOCSParameter.convertToEngineering(Math.pow(10, y / 10) / 1000, 2);
            // Locale.ENGLISH keeps the decimal point independent of the system locale.
            return String.format(Locale.ENGLISH,
                    "<html><div %s>%s X=%g %s &nbsp;<br/>%s Y=%g %s = %sW &nbsp;<br/>%s &nbsp;</div></html>",
                    tfg, tcol, x, xEgu, tcol, y, eguText, eng, yExtra, adrString);
        } else {
            return String.format(Locale.ENGLISH,
                    "<html><div %s>%s X=%g %s &nbsp;<br/>%s Y=%g %s &nbsp;<br/>%s &nbsp;</div></html>",
                    tfg, tcol, x, xEgu, tcol, y, eguText, yExtra, adrString);
        }
    }




    /**
     * All visible data points are passed to dp, which selects the closest one.
     * @param dp DOOCSDataPoint class to return the found information
     */
    @Override
    public void findClosestDataPoint(final DOOCSFindDataPoint dp, final CyvoTecAxis xaxis, final CyvoTecAxis yaxis) {

        setTransform(true);

        if(hasData) {

            for (int i = 0; i < dataPoints2D.length; i++) {
                double x = dataPoints2D[i].getXCenter();
                double y = dataPoints2D[i].getYCenter();

                final long t = dataPoints2D[i].getT();
                if(!isInTimeRange(t)) continue;
                if(!isInVisibleRange(x,y)) continue;
                // Point 0 is passed on even when it is not valid.
                if(i > 0 && !dataPoints2D[i].isValid()) continue;

                // On log axes, non-positive values are set to -20 so the transform stays finite.
                if (xaxis.isLog) {
                    if(x <= 0) x = -20;
                    else x = Math.log10(x);
                }

                if (yaxis.isLog) {
                    if(y <= 0) y = -20;
                    else y = Math.log10(y);
                }

                pt_s.setLocation(x, y);
                tr.transform(pt_s, pt);

                final int x2 = (int) pt.getX();
                final int y2 = (int) pt.getY();

                final String strT = CyvoTecSelection.timeToString(t);

                dp.find(x2, y2, x, y, 0.0, getLocationAdr(0), getStatusMsg(i), channel, strT);
            }
        }
    }


    /**
     * the latest data in paint info are shown, update thread will be updated
     * New Java2D paint function
     *
     * @param g java.awt.Graphics
     */
    @Override
    void paintComponent(Graphics g, final CyvoTecAxis xaxis, final CyvoTecAxis yaxis) {

        final Graphics offScreenGraphics;
        // In persistence mode drawing goes to the plot's offscreen buffer, which keeps earlier
        // frames.
        if(channel.plot.getPersistanceMode() && (offScreenGraphics = channel.plot.getOffscreenGraphics()) != null)
            g = offScreenGraphics;

        // Draws one full XY diagram of history data

        setTransform(false);

        // The full history is redrawn only after a clear or when nothing persists between paints,
        // while holding SyncLock, which print also takes.
        if (wasCleared || !channel.plot.getPersistanceMode() || channel.plot.getOffscreenGraphics() == null) {
            synchronized (channel.plot.SyncLock) {

                paintComponentHist(g, xaxis, yaxis, true, channel.lineColor, new msTimeRange());
                wasCleared = false;
            }
        }

        if (hasData)
            lastRedraw = System.currentTimeMillis();

        fullRedrawFlag = false;
        if (hasData)
            lastRedraw = System.currentTimeMillis();

    }


    /**
     * draws all candle stick data points using Java2D
     * @param g2d Graphics to draw at
     * @param col color of line to draw
     */
    @Override
    void drawAllCandleSticks(final Graphics2D g2d, final CyvoTecAxis xaxis, final CyvoTecAxis yaxis, final Color col, final msTimeRange range) {

        final PointInt2D pt_out = new PointInt2D();
        final PointInt2D pt_del = new PointInt2D();

        g2d.setColor(col);
        if(hasData && (isDataTypeXY || (refContainer != null && refContainer.hasData))) {

            // A channel without marks is switched to crosses so isolated points show; this changes
            // the channel setting itself.
            if(channel.marks == DOOCSChannel.Marks.None) channel.marks = DOOCSChannel.Marks.Cross45;
            for(int n=0; n<dataPoints2D.length; n++) {
                if(!dataPoints2D[n].isValid() || !range.inRange(dataPoints2D[n].getT())) continue;
                convertPoint(dataPoints2D[n].getXCenter(), dataPoints2D[n].getYCenter(), pt_out, xaxis, yaxis);

                drawDataPoint(g2d,pt_out.getX(),pt_out.getY(), pt_out.getX(),pt_out.getY(),pt_out.getY(),true,false, false);

                if(channel.lineStyle == DOOCSChannel.LineStyle.CandleStickFull) {
                    convertPoint(dataPoints2D[n].getXCenter()-dataPoints2D[n].getXSigma(), dataPoints2D[n].getYCenter()-dataPoints2D[n].getYSigma(), pt_del, xaxis, yaxis);
                int dx = Math.abs(pt_out.getX() - pt_del.getX());
                int dy = Math.abs(pt_del.getY() - pt_out.getY());
                // The filled box spans one sigma on each side of the centre.
                g2d.fillRect(pt_out.getX()-dx, pt_out.getY()-dy, 2*dx, 2*dy);

                // Lines from the centre to max and to min show the range on both axes.
                convertPoint(dataPoints2D[n].getXMax(), dataPoints2D[n].getYMax(), pt_del, xaxis, yaxis);

                g2d.setStroke(stroke1);
                g2d.drawLine(pt_out.getX(), pt_out.getY(), pt_del.getX(), pt_out.getY());
                g2d.drawLine(pt_out.getX(), pt_out.getY(), pt_out.getX(), pt_del.getY());

                convertPoint(dataPoints2D[n].getXMin(), dataPoints2D[n].getYMin(), pt_del, xaxis, yaxis);
                g2d.drawLine(pt_out.getX(), pt_out.getY(), pt_del.getX(), pt_out.getY());
                g2d.drawLine(pt_out.getX(), pt_out.getY(), pt_out.getX(), pt_del.getY());
                g2d.setStroke(channel.strokeSize);
                }

                // TODO: use deltaXsigma, deltaYsigma
            }
        }
    }



    /**
     * draws the candle sticks curve, the previous curve is not removed, because it is done by update()
     */
    @Override
    void paintComponentHist(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, final boolean doAll, final Color col, msTimeRange range) {

        // A reference channel draws nothing, since its values appear as X of other channels.
        if( channel.isRefChannel) return;

        final PointInt2D pt_out = new PointInt2D();
        final Point2D po = new Point2D.Double();
        final double x;
        double y;

        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(col);
        g2d.setStroke(channel.strokeSize);

        x = xaxis.actMin;
        y = yaxis.actMin;
        if (yaxis.isLog) y = Math.log10(y);

        po.setLocation(x, y);
        tr.transform(po, pt);

        if (doAll) {
            // An alpha of 30 out of 255 gives a faint background colour.
            colTransp = new Color(channel.lineColor.getRed(),channel.lineColor.getGreen(),channel.lineColor.getBlue(),30);
            // The transparent fill is used only when drawing in the channel's own colour with
            // CandleStickFull.
            if(col == channel.lineColor && channel.lineStyle == DOOCSChannel.LineStyle.CandleStickFull) {
                drawAllCandleSticks(g2d, xaxis, yaxis, colTransp, range); // draw all in transparent back color
                g2d.setColor(col);
            } else {
                drawAllCandleSticks(g2d, xaxis, yaxis, col, range);
            }

        } else if(dataPoints2D.length > 0) {

            // Otherwise only point 0, the latest single pair, is drawn.
            convertPoint(dataPoints2D[0].getXCenter(), dataPoints2D[0].getYCenter(), pt_out, xaxis, yaxis);

            drawDataPoint(g2d,pt_out.getX(), pt_out.getY(), pt_out.getX(), pt_out.getY(),pt_out.getY(),true,false, true);
        }

    }


    /**
     * prints all data in XY file format to stream
     * @param stream PrintStream to write data to
     */
    @Override
    public void print(final PrintStream stream) {

        if(stream == null) return;


        synchronized (channel.plot.SyncLock) {

            // use time of first block
            final EqData xyData = new EqData();
            xyData.set_type(102);
            // The header uses block 0's time split into whole seconds and the millisecond
            // remainder, so 1234567 ms gives 1234 and 567.
            final time_t ts = new time_t((int)(dataBlock.get(0).data.get_time() / 1000L));
            final time_t tu = new time_t((int)(dataBlock.get(0).data.get_time() % 1000L));
            xyData.set_timestamp(ts, tu, dataBlock.get(0).data.error());

            String timeStr = xyData.getHeaderString(channel.doocsAdr);

            stream.println(timeStr); // print header

            for(int i=0; i < dataPoints2D.length; i++) {
                final double x = dataPoints2D[i].getXCenter();
                final double y = dataPoints2D[i].getYCenter();

                final long t = dataPoints2D[i].getT();
                // The same filters as in findClosestDataPoint apply, so only shown points are
                // written.
                if(!dataPoints2D[i].isValid()) continue;
                if(!isInTimeRange(t)) continue;
                if(!isInVisibleRange(x,y)) continue;

                stream.println(x + " " + y + " " + CyvoTecSelection.timeToString(t));

            }

            xyData.free();
        }
    }


    /**
     * prints all data in XY file format to file
     * @param fileName filename to store data
     */
    @Override
    public void print(final String fileName) {

        // A null or empty name writes to standard output instead of a file.
        if(fileName == null || fileName.length() < 1) {

            System.out.println("Data of " + channel.doocsAdr + "; Description=" + getStatusMsg(0));
            if(mathResult != null && mathResult.length() > 2) {
                System.out.println("Math result = " + mathResult);
            }

            synchronized (channel.plot.SyncLock) {

            for(int i=0; i < dataPoints2D.length; i++) {
                final double x = dataPoints2D[i].getXCenter();
                final double y = dataPoints2D[i].getYCenter();
                final long t = dataPoints2D[i].getT();
                if(!dataPoints2D[i].isValid()) continue;
                if(!isInTimeRange(t)) continue;
                if(!isInVisibleRange(x,y)) continue;
                System.out.println("" + x + " " + y + " " + CyvoTecSelection.timeToString(t));

            }

            }

            return;
        }

        // The try block closes the file, and errors are reported on stderr rather than thrown.
        try (final PrintStream ps = new PrintStream(fileName)) {       // file

            print(ps);

        } catch (Exception ex) {
            System.err.println("DOOCSDataContainerHistXY: " + ex);
        }

    }

}
