/*
 * Holds the selection state of a plot: the own and global sample ranges, a global time range with
 * the shown time, DAQ event numbers, and the data rectangle. set and clear keep the rectangle's
 * invariant xMin <= xMax and yMin <= yMax and count each change, so a reader can tell when to
 * recompute. The time getters turn seconds into formatted strings through one shared date format.
 */
package CyvoTec;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The part of the data a plot is restricted to: a range of spectrum samples of its own, or the
 * range shared by the plots that use the global range. Nothing is selected until a range is set.
 * The rectangle the user drags in a plot (data coordinates) limits what the reference plots (DFT,
 * histogram) take from it; while none is active it holds everything.
 */
public class CyvoTecSelection {

    /**
     * SimpleDateFormat keeps internal state while formatting, so timeToString, its only user, is
     * synchronized. The pattern uses the JVM's default time zone.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("dd.MM.yy HH:mm:ss.SSS");

    /** math applied to the samples of a channel */
    public enum MathType {None, LowPass}

    /**
     * No method here sets the spectrum ranges; they are package-private fields.
     */
    boolean spectRangeDefined = false;
    int spectRangeMin, spectRangeMax;
    boolean globalSpectRangeDefined = false;
    int globalSpectRangeMin, globalSpectRangeMax;
    boolean globalTimeRangeDefined = false;
    double globalTimeRangeMin, globalTimeRangeMax;   // [s]
    double globalTimeActual;                         // [s] the time shown by DAQ plots
    int eventActual, eventFirst, eventLast;          // DAQ events: the one shown, those in the cache
    private boolean active = false;
    private double xMin, xMax, yMin, yMax;
    /** counts the changes of the rectangle */
    int changes = 0;

    public CyvoTecSelection() {
        // clear starts the rectangle as infinite and inactive, with changes already at 1.
        clear();
    }

    /** Selects the rectangle between the corners (x0,y0) and (x1,y1). */
    public void set(double x0, double y0, double x1, double y1) {
        // The corners are put in order so that a drag in any direction works: (5,2) to (1,7) gives
        // x 1..5 and y 2..7.
        xMin = Math.min(x0, x1);
        xMax = Math.max(x0, x1);
        yMin = Math.min(y0, y1);
        yMax = Math.max(y0, y1);
        active = true;
        // A reader that saved the old count sees a new rectangle when the counts differ.
        changes++;
    }

    /** No rectangle: everything is selected. */
    public void clear() {
        // The infinite bounds make isIn true for every finite point; a NaN coordinate is never in.
        xMin = yMin = Double.NEGATIVE_INFINITY;
        xMax = yMax = Double.POSITIVE_INFINITY;
        active = false;
        changes++;
    }

    public boolean isActive() {
        return active;
    }

    public double getXMin() {
        return xMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMin() {
        return yMin;
    }

    public double getYMax() {
        return yMax;
    }

    /** True for a point inside the rectangle, its edges included. */
    public boolean isIn(double x, double y) {
        return x >= xMin && x <= xMax && y >= yMin && y <= yMax;
    }

    public boolean isSpectRangeDefined() {
        return spectRangeDefined;
    }

    public int getSpectRangeMin() {
        return spectRangeMin;
    }

    public int getSpectRangeMax() {
        return spectRangeMax;
    }

    public boolean isGlobalSpectRangeDefined() {
        return globalSpectRangeDefined;
    }

    public int getGlobalSpectRangeMin() {
        return globalSpectRangeMin;
    }

    public int getGlobalSpectRangeMax() {
        return globalSpectRangeMax;
    }

    /**
     * True when the samples from..to lie in the global range, or else in the plot's own range;
     * with no range defined every sample does.
     */
    public boolean isInSpectRange(int from, int to) {
        // A global range overrides the plot's own range. With a global range of 10..20, (12,18) is
        // in, but (5,18) is out even when the own range would hold it.
        if (globalSpectRangeDefined) {
            return from >= globalSpectRangeMin && to <= globalSpectRangeMax;
        }
        return !spectRangeDefined || (from >= spectRangeMin && to <= spectRangeMax);
    }

    public boolean isGlobalTimeRangeDefined() {
        return globalTimeRangeDefined;
    }

    public double getGlobalTimeRangeMin() {
        return globalTimeRangeMin;
    }

    public double getGlobalTimeRangeMax() {
        return globalTimeRangeMax;
    }

    /** Sets the global time range [s]; it counts as defined. */
    public void setGlobalTimeRange(double min, double max) {
        globalTimeRangeMin = min;
        globalTimeRangeMax = max;
        globalTimeRangeDefined = true;
    }

    public void setGlobalTimeRangeDefined(boolean b) {
        globalTimeRangeDefined = b;
    }

    public double getGlobalTimeActual() {
        return globalTimeActual;
    }

    public void setGlobalTimeActual(double t) {
        globalTimeActual = t;
    }

    public int getEventActual() {
        return eventActual;
    }

    public void setEventActual(int ev) {
        eventActual = ev;
    }

    public int getEventFirst() {
        return eventFirst;
    }

    /** The first event in the cache; the shown event starts there when none is chosen yet. */
    public void setEventFirst(int ev) {
        eventFirst = ev;
        // An eventActual of 0 counts as none chosen, so the first cached event becomes the shown
        // one.
        if (eventActual == 0) {
            eventActual = ev;
        }
    }

    public int getEventLast() {
        return eventLast;
    }

    public void setEventLast(int ev) {
        eventLast = ev;
    }

    public String getGlobalTimeRangeMinString() {
        // Seconds become milliseconds, truncated toward zero: 1.2345 s gives 1234 ms.
        return timeToString((long) (globalTimeRangeMin * 1000));
    }

    public String getGlobalTimeRangeMaxString() {
        return timeToString((long) (globalTimeRangeMax * 1000));
    }

    public String getGlobalTimeActualString() {
        return timeToString((long) (globalTimeActual * 1000));
    }

    public String getEventActualString() {
        return Integer.toString(eventActual);
    }

    /** A time [ms] as date and time of day with milliseconds. */
    public static synchronized String timeToString(long ms) {
        return TIME_FORMAT.format(new Date(ms));
    }
}
