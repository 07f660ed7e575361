/*
 * Draws and scales a time axis whose values are seconds since the epoch, for history plots. A
 * requested range is snapped to calendar-aligned tick boundaries by picking the first row of a
 * fixed step table whose span covers it. The resulting actMin and actMax are then pushed to the
 * owning plot through setTimeRangeFrom and setTimeRangeTo. Ranges arrive through automatic
 * rounding, explicit limits, master-scale sync and mouse dragging; the explicit and drag paths
 * clamp against a lower time floor. paintComponent lays out two-line date/time labels at major
 * ticks, skipping any label that would overlap the previous one or the end label.
 */
package CyvoTec;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * X-Axis class for CyvoTec Hist
 */
public class CyvoTecXAxisHist extends CyvoTecAxis {
    /**
     * Number of rows in tab; the row search stops at the last row, so this must equal the table's
     * row count.
     */
    private static final int TAB_LENGTH = 34; // length of tab table of scales

    // tab contains tnum, ttyp, deltaMajor, deltaMinor
    private static final int DEL_SEC = 0;
    /**
     * Column indexes into tab: DEL_SEC is the largest span in seconds a row covers, T_SEL the
     * calendar unit the range start is snapped to, DEL_MAJ and DEL_MIN the major and minor tick
     * steps in seconds.
     */
    private static final int T_SEL = 1;
    private static final int DEL_MAJ = 2;
    private static final int DEL_MIN = 3;

    /**
     * Calendar units stored in the T_SEL column; T_MIN rows fall to the default case of the
     * snapping switch, which truncates to the minute.
     */
    private static final int T_SEC = 0;
    private static final int T_MIN = 1;
    private static final int T_HOUR = 2;
    private static final int T_DAY = 3;
    private static final int T_MONTH = 4;
    private static final int T_YEAR = 5;

    public boolean scalePast=false;         //scale into the past/future (dragging)
    public boolean scaleFuture=false;

    public CyvoTecXAxisHist() {
        super(AxisType.XAxis);
    }

    public CyvoTecXAxisHist(CyvoTec plot) {
        super(AxisType.XAxis);
        this.plot = plot;
        // Only this constructor binds the plot and marks the axis as a time scale; setScale and
        // the range setters call plot, so it must be set before they run.
        isTimeScale=true;
    }

    /**
     * Minimum pixel gap between major ticks: the width of a date-shaped sample plus two spaces in
     * the current font, so one date label fits per tick.
     */
    public int getMinTickDistance() {
        FontMetrics fm = getFontMetrics(getFont());
        return fm.stringWidth("00.00.0000  ");
    }

    /**
     * Rows are sorted by ascending span: a visible span of up to column 0 seconds uses column 1's
     * unit, majors every column 2 seconds and minors every column 3 seconds. Example: a one-hour
     * span (3600) picks the row with 5 minute majors and 1 minute minors.
     */
    private final int tab[][] = {
            {10, T_SEC, 2, 1},              // delta 2 sec 1 sec
            {20, T_SEC, 2, 1},
            {40, T_SEC, 2, 1},
            {60, T_SEC, 5, 1},              // 5 sec 1 sec
            {90, T_SEC, 5, 1},
            {120, T_SEC, 10, 10},           // 10 sec 10 sec
            {180, T_SEC, 10, 10},
            {240, T_SEC, 20, 10},
            {360, T_SEC, 20, 10},
            {480, T_SEC, 20, 10},
            {600, T_MIN, 60, 60},           // 1 min
            {900, T_MIN, 60, 60},
            {1200, T_MIN, 120, 60},
            {1800, T_MIN, 120, 60},
            {2600, T_MIN, 300, 60},         // 5min 1 min
            {3600, T_MIN, 300, 60},
            {5400, T_MIN, 300, 60},
            {7200, T_MIN, 600, 60},         // 10 min
            {14400, T_MIN, 600, 60},        // 10 min
            {21600, T_HOUR, 3600, 600},     // 1h  10 min
            {36000, T_HOUR, 3600, 600},     // 1h  10 min
            {61000, T_HOUR, 3600, 600},     // 1h  10 min
            {86400, T_HOUR, 3600, 600},     // 1h  10 min

            {172800, T_HOUR, 3600, 600},
            {345600, T_HOUR, 21600, 3600},  // 6h  1h
            {604800, T_HOUR, 21600, 3600},
            {1209600, T_DAY, 86400, 21600},
            {2635200, T_DAY, 86400, 21600},
            {5182000, T_DAY, 86400, 21600},
            {10364000, T_DAY, 86400, 21600},

            {15552000, T_MONTH, 604800, 86400},  // 1 week 1 day
            {31536000, T_MONTH, 604800, 86400},
            {62208000, T_MONTH, 604800, 86400},
            {311040000, T_YEAR, 31536000, 5182000}       // 1 y
    };

    /**
     * Log scaling is not used for time, so this falls back to linear rounding.
     */
    public void logRoundUp(double rmin, double rmax) {
        linRoundUp(rmin, rmax);
    }

    /**
     * Snaps the requested range to tick boundaries, sets actMin, actMax and nMajorTicks, and
     * returns the tab row used so callers can read its tick steps.
     */
    protected int roundActMinMax(double rmin, double rmax) {
        long cTime = System.currentTimeMillis() / 1000L;
        Calendar cal = Calendar.getInstance();
        int min, hour, day, month, year;
        double del, min1, max1, tmp;
        int i, mh, h;
        long t1;

        if (rmin <= rmax) {
            min1 = rmin;
            max1 = rmax;
        } else {
            max1 = rmin;
            min1 = rmax;
        }
        // small values are taken relative to the current time
        if (min1 < 100000.0D) min1 = cTime - min1;
        // Below 100000 the start counts as seconds before now and the end as seconds after now,
        // e.g. (3600, 7200) becomes now-3600 to now+7200; a start still below 500000000 is then
        // raised to that floor.
        if (max1 < 100000.0D) max1 += cTime;
        if (min1 < 500000000.0D) min1 = 500000000.0D;
        // Raising the start to the floor can push it past the end, so the pair is ordered again.
        if (min1 > max1) {
            tmp = min1;
            min1 = max1;
            max1 = tmp;
        }

        del = max1 - min1;
        // On the first call only, the span is kept but moved so that it ends at the current time.
        if (!initDone) {
            initDone = true;
            max1 = cTime;
            min1 = max1 - del;
        }
        i = 0;
        // The start is truncated to whole seconds; since t1 * 1000 carries no milliseconds, the
        // cal.set calls below yield exact second boundaries.
        t1 = (long) min1;
        cal.setTimeInMillis(t1 * 1000L);
        min = cal.get(Calendar.MINUTE);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        // Each pass picks the first row whose span covers del, snaps actMin and counts whole major
        // steps up to max1. Snapping moves the start earlier and rounding up the count can widen
        // the span past the row's limit; then del grows and the search resumes from the same row.
        // It ends at a row that fits or at the last row.
        while (true) {
            while ((i < (TAB_LENGTH - 1)) && (del > tab[i][DEL_SEC])) i++;
            switch (tab[i][T_SEL]) {
                case T_SEC: {
                    actMin = t1;
                    break;
                }
                case T_HOUR: {
                    // Hours per major step; e.g. 6 h steps (21600) snap 14:xx down to 12:00, while
                    // 1 h steps snap to the start of the current hour.
                    mh = tab[i][DEL_MAJ] / 3600;  //Hours
                    if (mh < 1) mh = 1;
                    h = hour / mh;
                    h = h * mh;

                    cal.set(year, month, day, h, 0, 0);
                    actMin = cal.getTimeInMillis() / 1000L;
                    break;
                }
                case T_DAY: {
                    cal.set(year, month, day, 0, 0, 0);
                    actMin = cal.getTimeInMillis() / 1000L;
                    break;
                }
                case T_MONTH: {
                    cal.set(year, month, 1, 0, 0, 0);
                    actMin = cal.getTimeInMillis() / 1000L;
                    break;
                }
                case T_YEAR: {
                    cal.set(year, 0, 1, 0, 0, 0);
                    actMin = cal.getTimeInMillis() / 1000L;
                    break;
                }
                default: {
                    cal.set(year, month, day, hour, min, 0);
                    actMin = cal.getTimeInMillis() / 1000L;
                }
            }
            // Adding 0.9 before truncation rounds the count up unless the remainder is under a
            // tenth of a step. Example: start 12:00:30, end 12:49:00 gives del 2910, so the 3600
            // row with 300 s majors; actMin 12:00:00, 2940 / 300 + 0.9 = 10.7, so 10 ticks, actMax
            // 12:50:00, span 3000 fits.
            nMajorTicks = (int) ((max1 - actMin) / tab[i][DEL_MAJ] + 0.9);
            if (nMajorTicks < 1) nMajorTicks = 1;
            actMax = actMin + nMajorTicks * tab[i][DEL_MAJ];
            // The widened span is stored in del so the inner while can advance to a wider row.
            if ((i < (TAB_LENGTH - 1)) && ((del = (actMax - actMin)) > tab[i][DEL_SEC])) continue;
            break;
        }
        return i;
    }

    public void linRoundUp(double rmin, double rmax) {
        int i = roundActMinMax(rmin, rmax);
        // Minor intervals per major step, e.g. 3600 / 600 gives 6 minor intervals per hourly tick.
        nMinorTicks = tab[i][DEL_MAJ] / tab[i][DEL_MIN];
        delMajor = tab[i][DEL_MAJ];
        delMinor = tab[i][DEL_MIN];
        setScale(actMin, actMax);
    }

    public void setAutoScale(boolean val) {
        autoScale = val;
    }


    /**
     * Stores the range as given, recomputes pixels per second from pixelLength, and forwards the
     * range to the plot's histories.
     */
    public void setScale(double rmin, double rmax) {
        double lmax;

        actMin = rmin;
        actMax = rmax;

        if (isLog) {
            // On a log scale the exponent of the span after actTimeOffset sets the scale, with -20
            // used when that span is not positive.
            rmax = rmax - rmin - actTimeOffset;
            if (rmax <= 0) lmax = -20;
            else lmax = Math.log10(rmax);
            transformScale = pixelLength / lmax;
        } else {
            transformScale = pixelLength / (actMax - actMin);
        }
        tickStringLength = 10;

        //scale Histories to current X-scale
        plot.setTimeRangeFrom(actMin);
        plot.setTimeRangeTo(actMax);
    }

    /**
     * Sets an explicit range clamped to a lower time floor, then syncs the plot and master scale;
     * it repaints only when the range actually changed.
     */
    public void setActMinMax(double f1, double f2) {

        double old1 = actMin, old2 = actMax;

        CyvoTecHist plotHist = (CyvoTecHist) plot;
        double tLower;
        if (f2 < f1) {
            double t = f1;
            f1 = f2;
            f2 = t;
        }

        // A negative limitMin is replaced by a fixed default floor.
        if (limitMin < 0) {
            limitMin = 946681200;
        }
        // The floor is 100000 s before now, unless histories exist or limitMin is later, in which
        // case limitMin is the floor.
        tLower = System.currentTimeMillis() / 1000.0D - 100000.0D;
        if ((plotHist.countHistories > 0) || (limitMin > tLower)) {
            tLower = limitMin;
        }
        // A range wholly before the floor keeps its width from the floor on.
        if (f2 < tLower) f2 = tLower + (f2 - f1);
        if (f1 < tLower) f1 = tLower;

        // An empty range is widened: to 0 .. 0.1 at zero, otherwise the end becomes 110% of the
        // start.
        if (f1 == f2) {
            if (f1 == 0) {
                f2 = 0.1D;
            } else {
                f2 = f1 * 1.1D;
            }
        }
        actMin = f1;
        actMax = f2;
        setDuration(actMax - actMin);
        plot.setTimeRangeFrom(actMin);
        plot.setTimeRangeTo(actMax);
        if (axisType == AxisType.XAxis) {
            plot.scaleToMasterXScale();
        }
        //redraw everything if needed
        if ((old1 != actMin) || (old2 != actMax)) {
            super.update(true);
        }
    }


    /**
     * Takes a range driven from outside, turns auto scaling off and re-rounds to tick boundaries
     * only when the range differs from the current one.
     */
    public void setMasterScaleMinMax(double f1, double f2, double auto) {

        double old1, old2, t;
        long cTime;

        old1 = actMin;
        old2 = actMax;

        if (f2 < f1) {
            t = f1;
            f1 = f2;
            f2 = t;
        }

        // An empty range becomes a one-hour window: for 0 it is now-3500 to now+100, otherwise one
        // hour from f1.
        if (f1 == f2) {
            cTime = System.currentTimeMillis() / 1000L;
            if (f1 == 0) {
                f1 = cTime - 3500L;
                f2 = cTime + 100L;
            } else {
                f2 = f1 + 3600.0D;
            }
        }

        actMin = f1;
        actMax = f2;

        setAutoScale(false);
        if (old1 != actMin || old2 != actMax) {
            // linRoundUp replaces actMin and actMax with the snapped bounds, so the duration set
            // below is the rounded span rather than f2 - f1.
            linRoundUp(actMin, actMax);
            plot.scheduleClearPlot();    //minMax has been changed,plot should be cleared
        }
        setDurationInternal(actMax - actMin);
    }


    /**
     * min and max are drag positions as fractions of the current span (0 at actMin, 1 at actMax);
     * a value outside 0..1 means the drag went past that edge. Only the plot's time range is
     * updated here.
     */
    public void rescaleDrag(double min, double max) {
        CyvoTecHist plotHist = (CyvoTecHist) plot;
        double delta, lmin, lmax, ldmin, ldmax, llmin, llmax, tUpper;
        // Same floor rule as setActMinMax; the ceiling is 100000 s after now unless limitMax is
        // later.
        double tLower = System.currentTimeMillis() / 1000.0D - 100000.0D;
        if ((plotHist.countHistories > 0) || (limitMin > tLower)) {
            tLower = limitMin;
        }
        tUpper = System.currentTimeMillis() / 1000.0D + 100000.0D;
        if (limitMax > tUpper) {
            tUpper = limitMax;
        }

        // The log branch applies the same edge rules in log10 units, first trying defaultMin or
        // defaultMax and otherwise jumping by a factor of 100.
        if (isLog) {
            delta = Math.log10(actMax) - Math.log10(actMin);
            lmin = Math.log10(actMin);
            lmax = Math.log10(actMax);
            ldmin = (defaultMin > 0.0D) ? Math.log10(defaultMin) : lmin;
            ldmax = (defaultMax > 0.0D) ? Math.log10(defaultMax) : lmax;
            llmin = (tLower > 0.0D) ? Math.log10(tLower) : lmin;
            llmax = (tUpper > 0.0D) ? Math.log10(tUpper) : lmax;
            min = min * delta + lmin;
            max = max * delta + lmin;
            if (min < lmin) {
                if (min > ldmin) {
                    actMin = defaultMin;
                } else {
                    actMin = actMin / 100.0D;
                }
                if (lmin < llmin) {
                    actMin = limitMin;
                }
            } else {
                actMin = Math.pow(10.0D, min);
            }

            if (max > lmax) {
                if (max < ldmax) {
                    actMax = defaultMax;
                } else {
                    actMax = actMax * 100.0D;
                }
                if ((plotHist.countFutures == 0) && (lmax > llmax)) {
                    actMax = tUpper;
                }
            } else {
                actMax = Math.pow(10.0D, max);
            }
        } else {
            // Past the left edge the start moves back by three spans, or to a fixed value if that
            // would go below zero, then no lower than the floor; past the right edge the end moves
            // out by three spans, capped at the ceiling unless future values exist. Example: a
            // one-hour view dragged to min = -0.2 moves actMin 10800 s earlier.
            delta = actMax - actMin;
            min = min * delta + actMin;
            max = max * delta + actMin;  // drag direction
            if (min < actMin) {
                if (3.0D * delta > actMin) {
                    actMin = 5.04838601E8D;
                } else {
                    actMin = actMin - 3.0D * delta;
                }
                if (actMin < tLower) actMin = tLower;
            } else {
                actMin = min;
            }
            if (max > actMax) {
                actMax = actMax + 3.0D * delta;
                if (plotHist.countFutures == 0) {
                    if (actMax > tUpper) actMax = tUpper;
                }
            } else {
                actMax = max;
            }
        }

        plot.setTimeRangeFrom(actMin);
        plot.setTimeRangeTo(actMax);
        plot.scheduleUpdate();

    }

    public void setIsLog(boolean val) {
        // Any request is ignored; the time axis stays linear.
        isLog = false;  // log scale not supported for time axis
    }

    /**
     * History plots get day.month.two-digit-year hour:minute in the default locale; other plot
     * types use %g with a dot as decimal separator.
     */
    public String numberToString(double d) {
        String tmp;
        if (plot.plotType == CyvoTec.PlotType.PLOTHIST) {
            Calendar cal1 = new GregorianCalendar();
            cal1.setTimeInMillis((long) d * 1000L);

            tmp = String.format("%te.%tm.%ty %tR", cal1, cal1, cal1, cal1);

        } else tmp = String.format(Locale.ENGLISH, "%g", d);
        return tmp;
    }

    //-------------------------------------- paint stuff
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        float x, space, delx, delx2, x2;
        int cw, cwMax, cw2, ch, chAscent, cwE, cwMaxE, cw2E, spaceE, pos, pos2, l, ix, ix2;
        String[] str, strE;
        int i, j, istep, markTick = 0;
        long t;

        g2d.setFont(this.getFont());
        Stroke myStroke = new BasicStroke(strokeSize);
        g2d.setStroke(myStroke);

        // Pixel width of one major and one minor interval between p0X and p1X.
        space = p1X - p0X;
        delx = space / nMajorTicks;
        delx2 = delx / nMinorTicks;

        Color saveColor = g2d.getColor();
        g2d.setColor(this.scaleColor);
        // From here space holds the x just past the last drawn label plus 10 px; a new label is
        // drawn only to its right, which keeps labels from overlapping.
        space = 0.0F;

        chAscent = g2d.getFontMetrics().getAscent();
        ch = g2d.getFontMetrics().getHeight();

        // The end label is built first so its width can reserve room at the right edge;
        // time_to_str takes milliseconds and returns a first line and an optional second line.
        if (isLog) {
            long t1 = (long) Math.pow(10.0D, nMajorTicks) * (long) delMajor;
            strE = time_to_str(t1 * 1000L);
        } else {
            t = (long) actMax;
            strE = time_to_str(t * 1000L);
        }

        cwE = g2d.getFontMetrics().stringWidth(strE[0]);
        cw2E = cwE;
        if (strE[1] != null) cw2E = g2d.getFontMetrics().stringWidth(strE[1]);
        cwMaxE = Math.max(cwE, cw2E);
        // Inner labels must end 20 px left of spaceE, i.e. clear of the end label centred on p1X,
        // with 10 px slack.
        spaceE = p1X - cwMaxE / 2 + 10;

        for (i = 0; i < nMajorTicks; i++) {
            x = p0X + delx * i;
            ix = (int) (x + 0.5);

            if (isLog) {
                t = (long) (Math.pow(10.0D, i)) * (long) delMajor;
            } else {
                t = (long) actMin + (long) delMajor * i;
            }

            str = time_to_str(t * 1000L);

            cw = g2d.getFontMetrics().stringWidth(str[0]);
            cw2 = cw;
            if (str[1] != null) cw2 = g2d.getFontMetrics().stringWidth(str[1]);
            cwMax = Math.max(cw, cw2);
            pos = ix - cw / 2;
            pos2 = ix - cw2 / 2;
            // Only the first line is clamped to the left margin.
            if (pos < 2) pos = 2;

            // paint the text only if there is enough space
            if ((pos > space) && (pos2 > space) && ((pos + cw + 20) < spaceE) && ((pos2 + cw2 + 20) < spaceE)
                    && showText && spaceForText && (!showMinMaxOnly || i == 0)) {
                space = pos + cwMax + 10;
                // A labelled tick is drawn 2 px longer; with showMinMaxOnly only the first tick
                // can be labelled.
                markTick = 2;
                g2d.drawString(str[0], pos, p1Y + ch + tickLength);  //paints date
                // When the maximum is auto-scaled, the first label is underlined.
                if (this.getAutoScaleXmax() && i == 0) {
                    g2d.drawLine(pos, p1Y + tickLength + 2, pos + cw, p1Y + tickLength + 2);
                }
                if (str[1] != null) {
                    g2d.drawString(str[1], pos2, p1Y + ch + chAscent + tickLength);  //paints time
                }
            } else {
                markTick = 0;
            }
            if (hasGrid) {
                g2d.drawLine(ix, p1Y + tickLength + markTick, ix, p2XY);
            } else {
                g2d.drawLine(ix, p1Y, ix, p1Y + tickLength + markTick);
            }

            // Before the end label, the overlap limit is eased by half a major interval.
            if ((i + 1) == nMajorTicks) space -= delx / 2.0F;

            // Minor Ticks for Log scale
            if (isLog) {
                istep = 1;
                // Log minor ticks sit at log10(2..9) inside each decade, every other one when
                // minor intervals are narrower than 10 px.
                if (delx2 < 10.0F) istep = 2;
                for (j = 1; j < 10; j += istep) {
                    ix2 = (int) (Math.log10(j) * delx + x + 0.5);
                    g2d.drawLine(ix2, p1Y, ix2, p1Y + tickLength / 2);
                }
            } else {
                for (j = 1; j < nMinorTicks; j++) {
                    x2 = x + delx2 * j;
                    ix2 = (int) (x2 + 0.5);
                    g2d.drawLine(ix2, p1Y, ix2, p1Y + tickLength / 2);
                }
            }
        }

        //       final end value
        x = p0X + delx * nMajorTicks;
        ix = (int) (x + 0.5);
        if (showText && spaceForText) {
            pos = ix - cwE / 2;
            pos2 = ix - cw2E / 2;
            // The end label is drawn only if it clears the last label and fits within the plot's
            // width.
            if (((pos > space) && (pos2 > space)) && ((pos + cwE <= plot.getWidth()) && (pos2 + cw2E <= plot.getWidth()))) {
                g2d.drawString(strE[0], pos, p1Y + ch + tickLength);
                markTick = 2;
                if (strE[1] != null) {
                    g2d.drawString(strE[1], pos2, p1Y + ch + chAscent + tickLength);
                }
            } else markTick = 0;

            // Unit text is right-aligned 10 px from the plot edge on the second text row.
            if (eguText != null && eguText.length() > 0) {
                l = g2d.getFontMetrics().stringWidth(eguText);
                pos = plot.getWidth() - 10 - l;
                g2d.drawString(eguText, pos, p1Y + ch + chAscent + tickLength);
            }
        }

        // Lengthened by 2 px only when the end label was drawn.
        g2d.drawLine(ix, p1Y, ix, p1Y + tickLength + markTick);     //Final Tick

        // Axis baseline and the top frame edge at p2XY, both ending at the final tick.
        g2d.drawLine(p0X, p1Y, ix, p1Y);    //plot frame
        g2d.drawLine(p0X, p2XY, ix, p2XY);
        g2d.setColor(saveColor);

    }

}
