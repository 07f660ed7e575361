/*
 * Holds the scale state of one plot axis and turns requested ranges into rounded tick grids, label
 * formats and pixel positions. Setters store a value and call update, which on a full update in
 * run mode re-rounds the current range through roundUp and has the owning plot schedule a clear.
 * roundUp picks logRoundUp or linRoundUp; both choose a major-tick step with rasterizeUp under a
 * pixel budget from getMinTickDistance and end in setScale, which derives tick counts, label
 * precision, label width and transformScale. The plot reference is shared state read by update,
 * roundUp, convertToInt and the parameter methods, so those paths need it assigned.
 * getDOOCSParameter and setDOOCSParameter map case-insensitive "x..." names onto these getters and
 * setters, reading dates as epoch seconds on history plots.
 */
package CyvoTec;

import JalveZo.DOOCSParameter;

import CyvoTec.CyvoTec.PlotType;

import editor.jddd.Levels;
import editor.jddd.ParameterTypes;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IllegalFormatException;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.text.DateFormatter;

import xmlparser.IntegerParser;

/**
 * Abstract Swing component that keeps the scale of one axis; a subclass supplies the minimum pixel
 * spacing between major ticks, and this class draws nothing itself.
 */
public abstract class CyvoTecAxis  extends JComponent { // {{{

    public enum AxisType {XAxis, YAxis} ;
    /**
     * Selects which coordinate convertToInt reads from the plot transform and whether setActMinMax
     * also asks the plot to align to the master x scale.
     */
    protected AxisType axisType = AxisType.YAxis ;
    public double defaultMin = 0 ;         // default min, used when autoscale is off
    public double defaultMax = 1.e3 ;      // default max, used when autoscale is off
    public double limitMin  = -1.e6 ;      // plot min limit
    public double limitMax  =  1.e10 ;     // plot max limit
    public double  actTimeOffset = 0.;
    public double  actMin = 0 ;         // actual min
    public double  actMax = 1.e3 ;      // actual max
    public double  autoMin = 0 ;         // autoscale min
    public double  autoMax = 1.e3 ;      // autoscale max
    public double  saveMin = 0 ;         // saved actual min
    public double  saveMax = 0 ;         // saved actual max
    /**
     * setDuration keeps actMax and derives actMin = actMax - actDuration from this value.
     */
    public double  actDuration = 36000. ;      // actual duration, meaningful only for x time axis
    /**
     * In linear mode this is the tick step in data units; logRoundUp stores it as a factor, 10
     * raised to the number of decades per major tick.
     */
    public double  delMajor= 2.  ;      // step size for major ticks
    public double  delMinor  = 0.2 ;    // step size for minor ticks
    public boolean isScaleFromServer= true ;         // scale comes from server
    public boolean isLog = false ;           // use log axis
    /**
     * Turning this on through setIsLogic also forces isInt, and setIsInt is ignored while it stays
     * on.
     */
    protected boolean isLogic = false ;  // special axis, only 2 values
    protected boolean isInt = false ;        // only integer values plotted
    public boolean hasGrid = false ;         // plot grid
    protected boolean autoScale = true ;       // use autoscale
    public boolean autoScaleXmax = false ;   // use autoscale for Xmax
    public boolean showText = true;           // show the text
    public boolean showMinMaxOnly = false; // show only min and max
    public boolean sparklineMode = false;     // in sparkline mode (no axis)
    public boolean isTimeScale = false;       // Use a Time scale
    protected boolean initDone = false ;     // init call done
    public String eguText = "";                // engineering unit
    public boolean spaceForText = true;       // leave space for text
    /**
     * Recomputed by setScale in linear mode and by logRoundUp in log mode, so values set directly
     * are overwritten on the next rounding.
     */
    public int nMajorTicks = 5 ;           // number of major ticks
    public int nMinorTicks = 5 ;           // number of minor ticks per major tick
    public int strokeSize = 1;                // width in pixel of scale
    public int tickLength = 5;                // length of the ticks
    /**
     * setScale keeps this between 2 and 10 in linear mode and sets it to 2 in log mode.
     */
    public int precision = 1;                 // display precision
    /**
     * Set by setScale from the longer of the formatted actMin and actMax labels, with 5 as the
     * fallback when formatting throws.
     */
    public int tickStringLength = 6 ;       // charcter count to print longest valid tick string
    protected int xSpaceLeft = 0;
    public Font font ;  // font of scale text

  // local copy of the scaling info from CyvoTec :
    protected int p0X = 20 ;   // pixel, top left
    protected int p0Y = 20 ;
    protected int p1X = 80 ;   // pixel, bottom right
    protected int p1Y = 80 ;
    protected int p2XY ;       // the y, x position of the axis opposite to this one
    protected int pLimit ;     // right/top limit of the axis
    /**
     * Axis length in pixels; while it is 0 both logRoundUp and linRoundUp return at once and leave
     * the scale untouched.
     */
    public int pixelLength = 0;
    /**
     * Pixels per data unit in linear mode and pixels per decade in log mode, as computed at the
     * end of setScale.
     */
    protected double transformScale ;

    /**
     * Reported and replaced through the xTextColor parameter; setColor changes it without calling
     * update.
     */
    protected Color scaleColor = new Color(50,0,150) ;
    protected CyvoTec plot = null ;
    static final double GFORMATLIMIT = 0.001;

    /**
     * Leaves plot null, so update with a full refresh, roundUp and convertToInt need plot assigned
     * before they run.
     */
    public CyvoTecAxis(AxisType type) { //  {{{
      this.font = new Font("Arial",Font.BOLD,12) ;
      axisType = type ;
    } // }}}

    /**
     * Leaves font null; getFont creates the default bold 12-point font on first use.
     */
    public CyvoTecAxis(CyvoTec plot, AxisType type) { //{{{
      this.plot = plot ;
      axisType = type ;
    } // }}}

    /**
     * Only a full update does work here: in run mode the current range is re-rounded first, so the
     * scheduled clear redraws with the new tick grid, while a partial update changes nothing at
     * this level.
     */
    protected void update(boolean fullUpdate ) { //  {{{
      if(fullUpdate) {
        if(plot.isRunMode() ) {
          roundUp(actMin, actMax);
        }
        plot.scheduleClearPlot();
      }
    } // }}}

    public Font getFont() { //  {{{
      if(font == null) {
        font = new Font("Arial",Font.BOLD,12) ;
      }
      return font ;
    } // }}}

    public void setFont(Font f) {  //{{{
      font = f;
      update(false);
    } // }}}

    public double getMin() {  // get X minimum
      return actMin;
    } // }}}

    /**
     * Stores the value without clamping to the limits and requests a full update only when it
     * actually differs from the old minimum.
     */
    public void setMin(double val) { // {{{
      boolean flag = actMin != val;
      actMin = val;
      update(flag );
    } // }}}

    public double getMax() {  // get X maximum
      return actMax;
    } // }}}

    public double getDuration() {
      return actDuration;
    }

    public void setMax(double val) { // {{{
      boolean flag = actMax != val;
      actMax = val;
      update(flag );
    } // }}}

    /**
     * Moves the minimum, not the maximum: with actMax = 1000 and val = 3600, actMin becomes -2600,
     * and a full update follows only when actMin changed.
     */
    public void setDuration(double val) { // {{{
      double old1 = actMin;
      actDuration = val;
      actMin = actMax - actDuration;
      if(old1 != actMin) {
      update(true );
      }
    } // }}}

    /**
     * Stores the duration alone, leaving actMin untouched and triggering no update or redraw.
     */
    public void setDurationInternal(double val) { // {{{
      actDuration = val;
    } // }}}

    /**
     * Normalises the request before storing it: swaps a reversed pair, clamps to limitMin/limitMax
     * and widens a zero-width range so the scaling has a span to divide.
     */
    public void setActMinMax(double minVal, double maxVal) { //  {{{
      double old1 = actMin;
      double old2 = actMax;

      if(maxVal < minVal) { // swap values
          double t = minVal;
          minVal = maxVal;
          maxVal = t;
      }
      if(minVal < limitMin) {
          minVal = limitMin;
      }
      if(maxVal > limitMax) {
          maxVal = limitMax;
      }
      // A zero-width range is widened by 10 percent of its value, for example 5..5 becomes 5..5.5,
      // while 0..0 becomes 0..0.1 because 10 percent of 0 would still be zero.
      if(minVal == maxVal) {
        if(minVal == 0.)  {    // fix maxVal == minVal
            maxVal = 0.1;      // this is because the scaling does not work if min=max
        } else {
            maxVal = minVal*1.1;
        }
      }

      actMin = minVal ;
      actMax = maxVal ;

      // The rounding runs before scaleToMasterXScale so the plot aligns to the already rounded x
      // range, and update(true) then re-rounds in run mode and schedules the clear.
      if(old1 != actMin || old2 != actMax) {
        roundUp( actMin ,actMax ) ;
        if(axisType == AxisType.XAxis) {
          plot.scaleToMasterXScale();
        }
        update(true) ;
      }
    } // }}}

    /**
     * Applies the same swap, clamp and zero-width widening as setActMinMax, then always uses
     * linear rounding whatever isLog says.
     */
    public void setMasterScaleMinMax( double minVal, double maxVal, double auto ) { // {{{ set fixed scale of the master axis
      double old1 = actMin;
      double old2 = actMax;

      if(maxVal < minVal) { // swap values
          double  t= minVal;
          minVal = maxVal;
          maxVal = t;
      }
      if(minVal < limitMin) {
          minVal = limitMin;
      }
      if(maxVal > limitMax) {
          maxVal = limitMax;
      }
      if(minVal == maxVal) {
        if(minVal == 0.)  {    // fix maxVal == minVal
            maxVal = 0.1;      // this is because the scaling does not work if min=max
        } else {
            maxVal = minVal*1.1;
        }
      }

      actMin = minVal ;
      actMax = maxVal ;
      // When autoscale was on, this call itself runs a full update with the new actMin/actMax
      // before the explicit linear rounding below.
      setAutoScale( false); // turn off autoscale

      if(old1 != actMin || old2 != actMax) {
        linRoundUp( actMin ,actMax ) ;
        plot.scheduleClearPlot();
      }
    } // }}}

    public double getDefaultMin() { // {{{
      return defaultMin;
    } // }}}

    public void setDefaultMin(double val) { // {{{
      defaultMin = val;
    } // }}}

    public double getDefaultMax() { // {{{
      return defaultMax;
    } // }}}

    public void setDefaultMax(double val) { // {{{
      defaultMax = val;
    } // }}}

    public double getLimitMin() { // {{{
      return limitMin;
    } // }}}

    public void setLimitMin(double val) { // {{{
      limitMin = val;
    } // }}}

    public double getLimitMax() { // {{{
      return limitMax;
    } // }}}

    public void setLimitMax(double val) { // {{{
      limitMax = val;
    } // }}}

    public boolean getScaleFromServer() { // {{{
      return isScaleFromServer;
    } // }}}

    /**
     * Requests a full update only on the switch from off to on; switching it off stores the flag
     * with no rounding or clear.
     */
    public void setScaleFromServer(boolean val) { // {{{
      boolean flag = isScaleFromServer != val;
      isScaleFromServer = val;
      update(flag && val ) ; // follow segment from server
    } // }}}

    public boolean getIsLog() { // {{{
      return isLog;
    } // }}}

    public void setIsLog(boolean val) { // {{{
      boolean flag = isLog != val;
      isLog = val;
      update(flag);
    } // }}}

    public boolean getIsLogic() { // {{{
      return isLogic;
    } // }}}

    /**
     * Switching off leaves isInt as it was, so an axis that once was logic stays integer until
     * setIsInt is called.
     */
    public void setIsLogic(boolean val) { // {{{
      boolean flag = isLogic != val;
      isLogic = val;
      if(val == true) {
        isInt = true;
      }

      update(flag);
    } // }}}

    public boolean getIsInt() { // {{{
      return isInt;
    } // }}}

    /**
     * While isLogic is on, requests are dropped so the integer mode forced by setIsLogic stays in
     * place.
     */
    public void setIsInt(boolean val) { // {{{
      if( ! isLogic) {
        boolean flag = isInt != val;
        isInt = val;
        update(flag );
      }
    } // }}}

    public boolean getHasGrid() { // {{{
      return hasGrid;
    } // }}}

    /**
     * Redraw flags only need a partial update, and only when the value changed.
     */
    public void setHasGrid(boolean val) { // {{{
      boolean flag = hasGrid != val;
      hasGrid = val;
      if(flag) {
        update(false);
      }
    } // }}}

    public boolean getAutoScale() { // {{{
      return autoScale;
    } // }}}

    public void setAutoScale(boolean val) { // {{{
      boolean flag = autoScale != val;
      autoScale = val;
        update(flag );
    } // }}}

    public boolean getAutoScaleXmax() { // {{{
      return autoScaleXmax;
    } // }}}

    /**
     * Only the change from off to on asks for a full update; switching it off stores the flag
     * quietly.
     */
    public void setAutoScaleXmax(boolean val) { // {{{
      boolean flag =  (autoScaleXmax == false) && val;
      autoScaleXmax = val;
      update(flag ) ;
    } // }}}

    /**
     * Pairs with restoreAct; the saved pair starts as 0..0, which restoreAct treats as nothing
     * saved.
     */
    public void saveAct() {
        saveMin = actMin;
        saveMax = actMax;
    }

    /**
     * Skipped when both saved values are 0, so a restore before any save leaves the range alone,
     * as does a saved range of exactly 0..0; it does not re-round or schedule a redraw.
     */
    public void restoreAct() {
        if(saveMin != 0. || saveMax != 0.) {
            actMin = saveMin;
            actMax = saveMax;
        }
    }

    public boolean getShowText() { // {{{
      return showText;
    } // }}}

    public void setShowText(boolean val) { // {{{
      showText = val;
      update(false);
    } // }}}

    public boolean getShowMinMaxOnly() { // {{{
      return showMinMaxOnly;
    } // }}}

    public void setShowMinMaxOnly(boolean val) { // {{{
      showMinMaxOnly = val;
      update(false);
    } // }}}

    public String getEguText() { // {{{
      return eguText;
    } // }}}

    public void setEguText(String val) { // {{{
      eguText = val;
      update(false);
    } // }}}

    public int getXSpaceLeft() {
      return xSpaceLeft;
    }
    public void setXSpaceLeft(int space) { // {{{
      xSpaceLeft =  space;
      update(false);
    } // }}}

    public int getStrokeSize() { // {{{
      return strokeSize;
    } // }}}

    public void setStrokeSize(int val) { // {{{
      boolean flag = strokeSize != val;
      strokeSize = val;
      update(flag);
    } // }}}

    public int getTickLength() { // {{{
      return tickLength;
    } // }}}

    public void setTickLength(int val) { // {{{
      boolean flag = tickLength != val;
      tickLength = val;
      update(flag);
    } // }}}

    public int getPixelLength() { // {{{
      return pixelLength;
    } // }}}

    /**
     * Minimum pixel distance between major ticks; the rounding methods divide pixelLength by it,
     * for example 400 px / 50 px allows at most 8 major ticks, and values below 1 are treated as
     * 1.
     */
    public abstract int getMinTickDistance();
    /**
     * Runs the rounding only once so delMajor, tick counts and transformScale exist before the
     * first drawing; later calls do nothing.
     */
    public void init() { // {{{
      if(!initDone) {
        initDone = true;
        roundUp(actMin ,actMax ) ;  // necessary to set first scale
      }
    } // }}}

    /**
     * Returns true only when rounding moved actMin or actMax, and only then schedules a clear, so
     * callers can tell whether the grid changed.
     */
    public boolean roundUp( double rmin, double rmax) { // {{{
      double old1 = actMin;
      double old2 = actMax;

      if(isLog) {
        logRoundUp(rmin,rmax) ;
      } else {
        linRoundUp(rmin,rmax) ;
      }
      if(old1 != actMin || old2 != actMax) {
        plot.scheduleClearPlot();
        return true;
      } else {
        return false;
      }

    } // }}}

    /**
     * Converts the millisecond clock to seconds because time_to_single_string expects seconds and
     * multiplies back.
     */
    public static String actualTimeAsString() { // {{{
      long tl = System.currentTimeMillis();
      return time_to_single_string(tl/1000.);
    } // }}}

    /**
     * Joins the two parts of time_to_str with the date part first and the time part second.
     */
    public static String time_to_single_string(double t) { // {{{

    long tl = (long) (t*1000.) ;
    String [] tmp =   time_to_str(tl);
    return (tmp[1] + " " + tmp[0]) ;
  } // }}}

  /**
   * Returns the time part in index 0 and the date part in index 1, using the default time zone;
   * the time part is shortened when the instant falls on a whole minute, hour or day so tick
   * labels stay narrow.
   */
  public static  String [] time_to_str(long tMilli) { //  {{{
    Calendar cal =  Calendar.getInstance();
    cal.setTimeInMillis(tMilli);
    int  tm_sec =  cal.get(Calendar.SECOND);
    int  tm_min =  cal.get(Calendar.MINUTE);
    int  tm_hour = cal.get(Calendar.HOUR_OF_DAY);
    int  tm_day  = cal.get(Calendar.DAY_OF_MONTH);
    int  tm_month  = cal.get(Calendar.MONTH)+1;
    int  tm_year = cal.get(Calendar.YEAR);

    String [] timerString = {"",""} ;
    timerString[1] = String.format("%d.%d.%d" , tm_day, tm_month, tm_year) ;
// optimize length specially for second ticks:
    if(tm_sec == 0) {
      if(tm_min == 0) {
        if(tm_hour == 0) {
          timerString[0] = String.format("%2d.%2d.", tm_day, tm_month) ;
          timerString[1] = String.format("%d", tm_year) ;
        } else {
        timerString[0] = String.format("%2d h", tm_hour) ;
        }
      } else {
        timerString[0] = String.format("%2d:%02d", tm_hour, tm_min) ;
      }
    } else {
      timerString[0] = String.format("%2d:%02d.%02d", tm_hour, tm_min, tm_sec) ;
    }

    return timerString ;
  }// }}}

  /**
   * Full timestamp with milliseconds, built from the same default-time-zone calendar fields as
   * time_to_str.
   */
  public static String msToString(long tMilli) { //  {{{
    Calendar cal =  Calendar.getInstance();
    cal.setTimeInMillis(tMilli);
    int  tm_ms =  cal.get(Calendar.MILLISECOND);
    int  tm_sec =  cal.get(Calendar.SECOND);
    int  tm_min =  cal.get(Calendar.MINUTE);
    int  tm_hour = cal.get(Calendar.HOUR_OF_DAY);
    int  tm_day  = cal.get(Calendar.DAY_OF_MONTH);
    int  tm_month  = cal.get(Calendar.MONTH)+1;
    int  tm_year = cal.get(Calendar.YEAR);

    return String.format("%d.%d.%d %2d:%02d.%02d.%03d", tm_day, tm_month, tm_year,tm_hour, tm_min, tm_sec, tm_ms) ;
  }// }}}

  /**
   * Formats the absolute gap between two millisecond times, prefixing "-" when the second is
   * earlier; only index 0 is filled and index 1 stays empty.
   */
  public static String[] delta_time_to_str(long tMilli, long tMilli2) { //  {{{
    String strMinus = "";
    long delta;
    if(tMilli2 >= tMilli) {
      delta = tMilli2 - tMilli;
    } else {
      delta = tMilli - tMilli2;
      strMinus = "-";
    }

    // Sub-second parts are dropped here; for example 90061000 ms becomes 90061 s, which splits
    // into 1 day and 3661 s, printed as " 1 days 01:01:01".
    delta /= 1000;
    long aday = 24*3600 ;
    long days =  delta/aday;
    long hours = (delta-days*aday)/3600;
    long min  = (delta-days*aday-hours*3600)/60;
    long sec  = (delta-days*aday-hours*3600-min*60);

    String [] timerString = {"",""} ;
    if(days > 0) {
      timerString[0] = String.format(" %s%2d days %02d:%02d:%02d", strMinus, days, hours, min, sec) ;
    } else {
      timerString[0] = String.format(" %s%02d:%02d:%02d", strMinus, hours, min, sec) ;
    }

    return timerString ;
  }// }}}

    /**
     * Chooses between fixed and scientific notation by estimating the printed length of each, with
     * the number of decimals taken from the major-tick step so neighbouring labels differ in their
     * last digit.
     */
    public String numberToString(double number) { // {{{
        if( ! Double.isFinite(number)) {
            System.err.println("Error: numberToString(" + number + ") <= should never happen!") ;
            if(Double.isNaN(number)) {
                return("NaN") ;
            } else if(number < 0) {
                return("-Inf") ;
            } else {
                return("Inf") ;
            }
        }
        // Decimal exponent of the value, for example -4 for 0.00012; a zero input gives the
        // smallest int here, and setScale passes "0.0" instead of a zero minimum in linear mode.
        int numberExp = (int)Math.floor(Math.log10(Math.abs(number))) ;

        // number of decimal digits to display one major tick width
        int delExp = isLog ? (numberExp + Math.min((int)Math.floor(Math.log10(delMajor-1)),0)) :  (int)Math.floor(Math.log10(delMajor)) ;

        // upper limits for the number of printed decimal digits
        int mantissaDecimalDigitsMax = 10 ;
        int decimalDigitsMax = 11 ;

        // calculate the width of printing a floating point number (f format)
        int integerLength = Math.max(numberExp, 0) + 1 ;
        int decimalDigits = Math.max( -delExp, 0) ;
        int decimalLength = decimalDigits > 0 ? decimalDigits + 1 : 0;
        // Example: 250 with delMajor 50 gives integerLength 3 and no decimals, so fLength 3
        // against eLength 6, and fixed "%.0f" prints "250".
        int fLength = integerLength + decimalLength ;

        // compare to the length of printing it with scientific format (e format)
        int mantissaIntegerLength = 1 ;
        int mantissaDecimalDigits = numberExp > delExp ? numberExp - delExp : 1 ;
        int mantissaDecimalLength = mantissaDecimalDigits + 1 ;
        int mantissaLength = mantissaIntegerLength + mantissaDecimalLength ;
        int exponentLength = (int)Math.floor(Math.log10(Math.max(Math.abs(numberExp),1))) + 1 ;
        // The 2 counts the "e" and the exponent sign; for 0.00012 with delMajor 0.00002 fLength is
        // 7 and eLength is 6, so scientific notation wins.
        int eLength = mantissaLength + 2 + exponentLength ;
        if(fLength < eLength) {  // cheaper to use double format
            // Clamps the decimal count into 0..11 so the format pattern stays usable, reporting
            // the odd value on standard error.
            if(decimalDigits < 0 || decimalDigits > 11) {
                System.err.println("Error: numberToString(" + number + ") leads to strange number of digits: " + decimalDigits) ;
                if(decimalDigits < 0) {
                    decimalDigits = 0;
                } else {
                    decimalDigits = 11 ;
                }
            }
            return String.format(Locale.ENGLISH,"%." + decimalDigits + "f", number) ;
        }

        // use scientific format (e format)
        if(mantissaDecimalDigits < 0 || mantissaDecimalDigits > 10) {
            System.err.println("Error: numberToString(" + number + ") leads to strange number of mantissa digits: " + mantissaDecimalDigits) ;
            if(mantissaDecimalDigits < 0) {
                mantissaDecimalDigits = 0;
            } else {
                mantissaDecimalDigits = 10 ;
            }
        }
        String formatted = String.format(Locale.ENGLISH, "%." + mantissaDecimalDigits + "e", number) ;
        // Drops the leading zero of the exponent, so "1.2e-04" becomes "1.2e-4".
        return formatted.replace("e-0", "e-").replace("e+0", "e+") ;
    } // }}}

    /**
     * The cast binds to date before the multiplication, so fractional seconds are dropped; the
     * result is day, two-digit month, two-digit year and 24-hour HH:MM.
     */
    public static String dateToString(double date) { // {{{
      Calendar cal1  = new GregorianCalendar();
      cal1.setTimeInMillis((long) date*1000l);
      return String.format("%te.%tm.%ty %tR", cal1, cal1, cal1, cal1);
    } // }}}

    /**
     * Maps a data value to a pixel coordinate through the plot's affine transform; in log mode the
     * value goes through log10 first, with values at or below zero placed at -20.
     */
    public int convertToInt(double v) { // {{{
        AffineTransform tr = plot.doocsAdrList.transformer;
      if(isLog) {
        if(v <= 0) {
          v = -20 ;
        } else {
          v = Math.log10(v) ;
        }
      }
      Point2D pt_s = new Point2D.Double();
      // The destination is a java.awt.Point, so the transformed coordinate is held as whole pixels
      // before being returned.
      Point2D pt = new Point();
      if(axisType == AxisType.YAxis) {
         pt_s.setLocation(0., v);
         tr.transform(pt_s,pt);
         return( (int) pt.getY());
       } else {
         pt_s.setLocation(v,0.);
         tr.transform(pt_s,pt);
         return( (int) pt.getX());
      }
    } // }}}

    /**
     * Rounds the range to whole decades and picks how many decades one major tick spans, then
     * stores powers of ten in actMin, actMax and delMajor.
     */
    public void logRoundUp( double rmin, double rmax) { // {{{

    double r1,r2,del10;
    if(pixelLength == 0) {
      return;
    }

    if(rmin > rmax) {
      del10 = rmax;
      rmax = rmin;
      rmin = del10;
    }

    // Both limits are raised to at least Double.MIN_NORMAL so log10 below stays finite; a range
    // lying wholly outside the limits collapses onto the nearer limit.
    double localLimitMin = Math.max(limitMin, Double.MIN_NORMAL);
    double localLimitMax = Math.max(limitMax, Double.MIN_NORMAL);
    if(rmin > localLimitMax) {
        rmin = rmax = localLimitMax;
    } else if (rmax < localLimitMin) {
        rmin = rmax = localLimitMin;
    } else {
        if (rmin < localLimitMin)
            rmin = localLimitMin;
        if (rmax > localLimitMax)
            rmax = localLimitMax;
    }

    rmin = Math.log10(rmin) ;
    rmax = Math.log10(rmax) ;
    // Centres the range on its midpoint and stretches it to one decade, for example 2..5
    // (0.301..0.699 in log) becomes about 0.0..1.0.
    if( (rmax - rmin) < 1.) { // span at least one decade
      double offset = (1. - (rmax - rmin)) * 0.5;
      rmin -= offset;
      rmax += offset;
    }

    r1 = Math.floor(rmin) ;  // nicer values = rounded
    r2 = Math.ceil(rmax) ;

    int nMajorTicksMax = Math.max(pixelLength /Math.max(getMinTickDistance(),1),1) ;  // limit the number of ticks
    del10 = 1. ;
    double raster;
    // Grows the step in decades while the span divided by the allowed tick count needs more;
    // example: 1e-3..1e6 gives -3..6, with 4 ticks allowed 9/4 rounds up to 5 decades, the range
    // snaps to -5..10, and 15/4 again needs 5, so the loop stops.
    while(del10 < (raster = rasterizeUp((r2-r1)/nMajorTicksMax))) {
      del10 = raster ;
      r1 = Math.floor(rmin/del10 + 0.001)*del10 ; // push the next grid point a bit out, to get scale boundary inside of data.
      r2 = Math.ceil(rmax/del10 - 0.001)*del10 ;
    }
    // Continuing the example, delMajor becomes 1e5, actMin 1e-5 and actMax 1e10, with 3 major
    // ticks and 5 minor ticks.
    delMajor = Math.pow(10,del10) ;
    actMin = Math.pow(10,r1) ;
    actMax = Math.pow(10,r2) ;

    // Math.pow underflows to 0 for exponents far below the double range, so the minimum is moved
    // in by one major step.
    if(actMin == 0) { // not allowed
      r1+=del10;
      actMin = Math.pow(10,r1) ;
    }
    // Likewise an exponent past the double range gives infinity, so the maximum is moved in by one
    // step.
    if(Double.isInfinite(actMax)) {
      r2-=del10;
      actMax = Math.pow(10,r2) ;
    }

    nMajorTicks = (int) ((r2-r1)/del10+0.5) ;
    // A one-decade step gets 10 minor ticks; a multi-decade step gets one minor tick per decade,
    // rounded.
    nMinorTicks = del10 > 1. ? (int) (del10+0.5) : 10; // 10 in log, except when a major tick spans several decades

    setScale(actMin,actMax); // this one sets the string len + precision

   } // }}}

    /**
     * Returns the rounded range as a point with x as the minimum and y as the maximum, without
     * changing actMin, actMax or the delMajor field, because the step is held in a local variable
     * of the same name.
     */
    public Point2D.Double linRoundNormalized(double rmin, double rmax) { // {{{
        Point2D.Double result = new Point2D.Double();
        if (plot == null)
            return result;

        // These clamped values are returned only if the del == 0 branch is skipped otherwise; the
        // normal path overwrites both at the end with the unclamped, rounded range.
        if (rmin < limitMin) {
            result.x = limitMin;
        } else {
            result.x = rmin;
        }
        if (rmax > limitMax) {
            result.y = limitMax;
        } else {
            result.y = rmax;
        }

        if (rmin > rmax) {
            double f = rmax;
            rmax = rmin;
            rmin = f;
        }
        double del = rmax - rmin;
        // A zero-width range is widened by 1 percent of its value on each side, or by 1 when the
        // value is 0, for example 200..200 becomes 198..202.
        if (del == 0.) {
            double offset = rmin * 0.01;
            if (offset == 0.) {
                offset = 1;
            }
            rmin -= offset;
            rmax += offset;
            del = rmax - rmin;
        }

        if (del == 0.) {
            result.x = rmin;
            result.y = rmin + 1;
        } else {
            if (del < 0) {
                double gr = rmin;
                rmin = rmax;
                rmax = gr;
                del = Math.abs(del);
            }

            // Stops the step from becoming too small relative to the magnitude: 1e12..1e12+1 has
            // ratio 1e12, so rmax is reset to rmin + 2e12/1e10, a span of 200.
            if (Math.abs(rmax) / del > 1.e10) {
                rmax = rmin + Math.abs(rmax + rmin) / 1.e10;
                del = rmax - rmin;
            }
            // dl is the decade of the span and gr the decade of the larger magnitude; for a range
            // that crosses zero the magnitude decade is used instead of the span decade.
            double dl = Math.log10(del);
            double gr;
            if (Math.abs(rmin) > Math.abs(rmax)) {
                gr = Math.log10(Math.abs(rmin));
            } else {
                gr = Math.log10(Math.abs(rmax));
            }
            if ((rmin < 0) && (rmax > 0)) {
                dl = gr;
            }

            // The int casts truncate toward zero, so fdl is the integer decade of the span and f
            // the distance to it, the value that selects the 1, 2, 2.5, 5 or 10 subdivision below.
            int i = (int) gr;
            double dlm = i;
            i = (int) dl;
            double fdl = i;
            double f = Math.abs(dl - fdl);

            // Caps the step decade at one above the magnitude decade and discards the fraction
            // when the span decade is far from the magnitude decade.
            if (fdl >= 0) {
                if (fdl > (dlm + 2.)) {
                    fdl = dlm + 1.;
                    f = 0.;
                }
            } else {
                if (fdl < (dlm - 2.)) {
                    f = 0.;
                }
            }
            double delMajor;
            double k = 1.;
            // Axes of at least 500 pixels halve the step through k, giving about twice as many
            // ticks.
            if (pixelLength >= 500) {
                k = 2.;
            }

            // The thresholds 0.301, 0.477 and 0.6021 are log10 of 2, 3 and 4; example: span 250
            // gives fdl 2 and f 0.398, so on a short axis the step is 100/4 = 25 and 0..250 is
            // covered by 10 ticks.
            if (del > 1.) {
                if (f == 0.) {
                    delMajor = Math.round(Math.pow(10, fdl)) / 10. / k;
                } else if (f <= 0.301) {
                    delMajor = Math.round(Math.pow(10, fdl)) / 5. / k;
                } else if (f <= 0.477) {
                    if (pixelLength >= 500) {
                        delMajor = Math.round(Math.pow(10, fdl)) / 10.;
                    } else {
                        delMajor = Math.round(Math.pow(10, fdl)) / 4.;
                    }
                } else if (f <= 0.6021) {
                    delMajor = Math.round(Math.pow(10, fdl)) / 2. / k;
                } else {
                    delMajor = Math.round(Math.pow(10, fdl)) / k;
                }
            } else {
                // For spans up to 1 the step starts one decade lower; span 0.5 on 0..0.5 gives fdl
                // -1 and f 0.301, hence a step of 0.1/2 = 0.05.
                fdl = fdl - 1;
                if (f > 0.69) {
                    delMajor = Math.pow(10, fdl) / 5. / k;
                } else if (f > 0.29) {
                    delMajor = Math.pow(10, fdl) / 2. / k;
                } else {
                    delMajor = Math.pow(10, fdl) / k;
                }
            }
            if (isInt) {
                if (delMajor < 1.) {
                    delMajor = 1.;    // don't allow fractional ints
                }
            }
            // The 0.001 nudges keep a bound that already sits on a grid line from moving out by a
            // whole step.
            result.x = Math.floor(rmin / delMajor + 0.001) * delMajor;   // push the next grid point a bit out, to get scale boundary inside of data.
            result.y = Math.ceil(rmax / delMajor - 0.001) * delMajor;
        }
        return result;
    } // }}}

    /**
     * Returns the smallest value of the form 1, 2 or 5 times a power of ten that is at least the
     * input, for example 1.5 gives 2, 2.25 gives 5, 0.3 gives 0.5 and 10 stays 10.
     */
    public double rasterizeUp( double value ) { // {{{

        double log10v = Math.log10(value);
        double ceil10exp = Math.ceil(log10v);
        double ceil10 = Math.pow(10., ceil10exp);        // next bigger power of 10
        double exp10v = log10v - ceil10exp;   // exp10v <= 0 by construction

        // exp10v places the value within its decade counted down from the next power of ten, so at
        // most log10(0.2) means the value is at most 0.2 of that power.
        if (exp10v <= Math.log10(0.2)) {
            ceil10 *= 0.2;
        } else if (exp10v <= Math.log10(0.5)) {
            ceil10 *= 0.5;
        }

        return ceil10;
    } // }}}

    /**
     * Linear counterpart of logRoundUp: clamps, guarantees a minimum width, then widens the range
     * to multiples of a 1-2-5 step that respects the tick pixel budget, storing actMin, actMax and
     * delMajor.
     */
    public void linRoundUp(double rmin_arg, double rmax_arg) {
        if(pixelLength == 0)
            return;

        // swap if needed to ensure rmin <= rmax
        double rmin, rmax;
        if (rmin_arg > rmax_arg) {
            rmin = rmax_arg;
            rmax = rmin_arg;
        } else {
            rmin = rmin_arg;
            rmax = rmax_arg;
        }

        // A range lying wholly beyond one limit collapses onto that limit; the zero-width handling
        // below then gives it width again.
        if (rmin > limitMax) {
            rmin = rmax = limitMax;
        } else if (rmax < limitMin) {
            rmin = rmax = limitMin;
        } else {
            if (rmin < limitMin)
                rmin = limitMin;
            if (rmax > limitMax)
                rmax = limitMax;
        }

        double offset; // half of the missing distance between rmin and rmax
        // A zero-width range gets 1 on each side, for example 5..5 becomes 4..6.
        if (Double.compare(rmin, rmax) == 0) {
            offset = 1;
        } else {
            // Otherwise the width must reach 1e-8 of the larger magnitude, or 1e-50 near zero;
            // 100..100.0000001 needs about 1e-6, so each side moves out by about 4.5e-7.
            double lower_absolute_limit = 1e-50; // minimum distance between rmin and rmax
            double lower_relative_limit = 1e-8;
            double ref = Math.max(-rmin, rmax);
            double allowed_diff = Math.max(ref * lower_relative_limit, lower_absolute_limit);
            offset = (allowed_diff - (rmax - rmin)) * 0.5;
        }

        if(offset > 0.) {
            rmin -= offset;
            rmax += offset;
        }

        if(isInt) {
            actMin = Math.floor(rmin);
            actMax = Math.ceil(rmax);
        } else {
            actMin = rmin;
            actMax = rmax;
        }
        int nMajorTicksMax = Math.max((pixelLength /Math.max(getMinTickDistance(),1)),1) ;
        // Integer axes start at a step of 1 so the loop never picks a fractional step; other axes
        // start at 0, so any raster is accepted on the first pass.
        double del10 = isInt ? 1. : 0.;  // 0: no minimum size raster
        double raster;
        // Example: 3..97 with at most 8 ticks needs 94/8 = 11.75, rounded up to 20, which snaps
        // the range to 0..100; 100/8 = 12.5 still needs 20, so the loop ends with delMajor 20.
        while(del10 < (raster = rasterizeUp((actMax-actMin)/nMajorTicksMax))) {
            del10 = raster;
            actMin = Math.floor(rmin/del10 + 0.001)*del10;  // push the next grid point a bit out, to get scale boundary inside of data.
            actMax = Math.ceil(rmax/del10 - 0.001)*del10 ;
        }
        delMajor = del10;

        setScale(actMin,actMax); // this one sets the string len + precision
    }

    /**
     * Reapplies the tick and label calculations to the current range, for example after the pixel
     * length changed.
     */
    public void setScale() { // {{{
      setScale(actMin,actMax) ;
    } // }}}

    /**
     * The arguments are read only in log mode; the linear branch works from the actMin, actMax and
     * delMajor fields set by the rounding.
     */
    public void setScale(double rmin, double rmax) { // {{{

    double logr1, logr2;
    if(isLog) {
      if(rmin <= 0.) {
        logr1 = -20 ;
      } else {
        logr1=Math.log10(rmin);
      }
      if(rmax <= 0.) {
        logr2 = -20 ;
      } else {
        logr2=Math.log10(rmax);
      }
      // Log labels use a fixed precision of 2, and the label width comes from formatting both
      // ends.
      precision = 2;
      try {
          String t1  = numberToString(actMin);
          String t2  = numberToString(actMax);
          tickStringLength = Math.max(t1.length(), t2.length()) ;
      } catch (IllegalFormatException e) {
          tickStringLength = 5;
      }

      // Pixels per decade, for example a 200 px axis spanning 1e-5..1e10 gets about 13.3 px per
      // decade.
      transformScale = pixelLength /(logr2-logr1) ;
    } else {
      // With 0..100 and delMajor 20 this gives 5 major ticks; at least 1 is kept.
      nMajorTicks = (int) Math.round((actMax-actMin)/delMajor ) ;  // number of major ticks
      if(nMajorTicks < 1) {
        nMajorTicks = 1;
      }
      // Keeps major ticks at least 4 pixels apart by lowering the tick count and stretching
      // delMajor to match.
      if(pixelLength > 0) {        // avoid too small min tick distance
        if(nMajorTicks > pixelLength /4) {
          nMajorTicks =  pixelLength /4;
          delMajor = (actMax-actMin)/nMajorTicks;
        }
      }
      double d = Math.log10( Math.abs(delMajor) );
      int ideca = (int) d;
      // The int cast truncates toward zero, so negative logs are pushed down one decade to make
      // ideca the floor, for example delMajor 0.5 gives -1.
      if(d < 0) {            // -0.1 -> -1
        ideca-- ;
      }

      // Logic axes split each major step into round(delMajor) minor steps; other axes use the
      // power of ten at or below delMajor, for example delMajor 20 gives delMinor 10 and 2 minor
      // ticks.
      if(isLogic) {
        nMinorTicks = (int) Math.round(delMajor);
        delMinor = delMajor/nMinorTicks ;
      } else {
        delMinor = Math.pow(10.,ideca) ;
        nMinorTicks = (int) (delMajor/delMinor) ;
      }

      // Precision grows with the ratio of the largest magnitude to the step: 0..100 with step 20
      // gives (int)(0.699 + 1.5 + 0.9) = 3, and values below 0.001 skip the extra 0.9.
      double max = Math.max(Math.abs(actMin), Math.abs(actMax));
      if(max < 0.001) {
        precision = (int) (Math.log10(max/delMajor) + 1.5);
      } else {
        precision = (int)(Math.log10(max/delMajor) + 1.5 +0.9) ;
      }

      // More than 10 major ticks add one digit, then the result is held within 2..10 and the minor
      // count within 1..100.
      if(nMajorTicks > 10) {
        precision++;
      }
      if(precision < 2) {
        precision = 2;
      }
      if(precision > 10) {
        precision = 10;
      }

      if(nMinorTicks < 1) {
        nMinorTicks = 1;
      }
      if(nMinorTicks > 100) {
        nMinorTicks = 100;
      }
      // Logic axes only enforce a label width of at least 4 and otherwise keep the previous width.
      if(isLogic) {
        if(tickStringLength < 4) {
          tickStringLength = 4;
        }
      } else {
          try {
                String t1;
                // A zero minimum is measured as "0.0" instead of being formatted.
                if(actMin == 0.0 ) { t1 = "0.0" ; } else { t1  = numberToString(actMin) ; }
                String t2  = numberToString(actMax);
                tickStringLength = Math.max(t1.length(), t2.length()) ;
            } catch (IllegalFormatException e) {
              tickStringLength = 5;
            }
      }
    // Pixels per data unit, for example 400 px over 0..100 gives 4.
    transformScale = pixelLength/(actMax-actMin);
   } // non log
  } // }}}

  /**
   * min and max are positions as fractions of the current range (0 and 1 at its ends); values
   * inside zoom in to that part, values outside zoom out, and only actMin and actMax change here.
   */
  public void rescaleDrag(double min, double max) { // {{{ allow zooming out with mouse drag
    if(isLog) {
            double  logr1 = Math.log10(actMax) - Math.log10(actMin);
            double lmin = Math.log10(actMin);
            double lmax = Math.log10(actMax);
            double ldmin = defaultMin > 0. ? Math.log10(defaultMin) : lmin;
            double ldmax = defaultMax > 0. ? Math.log10(defaultMax) : lmax;
            double llmin = limitMin > 0. ? Math.log10(limitMin) : lmin;
            double llmax = limitMax > 0. ? Math.log10(limitMax) : lmax;
            // Log fractions are applied in decades; zooming out first jumps to the positive
            // default bound when the request stays inside it, otherwise it widens by a factor of
            // 1000, then clamps to a positive limit.
            min = min * logr1 + lmin;
            max = max * logr1 + lmin;
            if(min < lmin) {
                if(min > ldmin) {
                    actMin = defaultMin;
                } else {
                    actMin /= 1000.;
                }
                if (limitMin > 0. && Math.log10(actMin) < llmin) {
                    actMin = limitMin;
                }
            } else {
                actMin = Math.pow(10.,min);
            }
            if(max > lmax) {
                if(max < ldmax) {
                    actMax = defaultMax;
                } else {
                    actMax *= 1000.;
                }
                if(limitMax > 0. && Math.log10(actMax) > llmax) {
                    actMax = limitMax;
                }
            } else {
                actMax = Math.pow(10.,max);
            }
    } else { // lin scale
            // Example with 0..10 and min = -0.5: the request is -5; with defaultMin -100 the
            // minimum jumps to -100, with defaultMin 0 it moves out by three spans to -30, and
            // then limitMin clamps it.
            double delta = actMax - actMin;
            min = min * delta + actMin;
            max = max * delta + actMin;
            if(min < actMin) {
                if(min > defaultMin) {
                    actMin = defaultMin;
                } else {
                    actMin -= (actMax - actMin)*3.;
                }
                if(actMin < limitMin) {
                    actMin = limitMin;
                }
            } else {
                actMin = min;
            }
            // The maximum is widened using the span that already includes the new minimum, so the
            // order of these two blocks changes the result.
            if(max > actMax) {
                if(max < defaultMax) {
                    actMax = defaultMax;
                } else {
                    actMax += (actMax - actMin)*3.;
                }
                if(actMax > limitMax) {
                    actMax = limitMax;
                }
            } else {
                actMax = max;
            }
    }
  } // }}}

    /**
     * Draws nothing and does not call the superclass painter.
     */
    @Override
    public void paintComponent(Graphics g) { // {{{
    } // }}}


    public DOOCSParameter[] getDOOCSParameterList() { //  {{{
    // The time-scale list (with xDuration and xAutoScaleXmax, without xMin, xMax and
    // xScaleFromServer) goes to a CyvoTecXAxisHist, or to a CyvoTecXAxis whose plot is a
    // CyvoTecHISTOGRAM.
    if( ( (this instanceof CyvoTecXAxisHist) == false) &&
        ( (this instanceof CyvoTecXAxis) == false  || // must be Hist or XAxis to use time scale
              ! (plot  instanceof  CyvoTecHISTOGRAM)))   {

        // The array is built anew on each call, so callers get their own copy of the fixed-range
        // list.
        DOOCSParameter xParameters[] = {
        new DOOCSParameter("xMin", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X axis minimum</html>")
        , new DOOCSParameter("xMax", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X axis maximum</html>")
        , new DOOCSParameter("xDefaultMin", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X min default: used when autoscale is off</html>")
        , new DOOCSParameter("xDefaultMax", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X max default: used when autoscale is off</html>")
        , new DOOCSParameter("xLimitMin", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X hard left limit of the axis</html>")
        , new DOOCSParameter("xLimitMax", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X hard right limit of the axis</html>")
        , new DOOCSParameter("xScaleFromServer", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>X scale read from server. Overwrites settings autoscale, min/max</html>")
        , new DOOCSParameter("xTextFont", ParameterTypes.FONT, Levels.XAXIS,"<html>X font of the axis</html>")
        , new DOOCSParameter("xTextColor", ParameterTypes.COLOR, Levels.XAXIS,"<html>color fo the axis text</html>")
        , new DOOCSParameter("xIsLog", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>X is a log scale</html>")
        , new DOOCSParameter("xIsInt", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>X is an integer axis</html>")
        , new DOOCSParameter("xHasGrid", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>Display X grid lines</html>")
        , new DOOCSParameter("xAutoScale", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>Do autoscaling</html>")
        , new DOOCSParameter("xShowText", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>Show the text of the axis</html>")
        , new DOOCSParameter("xShowMinMaxOnly", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>Show only min and max value</html>")
        , new DOOCSParameter("xSpaceLeft", ParameterTypes.INTEGER, Levels.XAXIS,"<html>Space on left side of X axis for Y text [pixel], 0: auto space. Must be < 1/3 of plot width</html>")
        , new DOOCSParameter("xStrokeSize", ParameterTypes.INTEGER, Levels.XAXIS,"<html>Stroke size of the axis</html>")
        , new DOOCSParameter("xTickLength", ParameterTypes.INTEGER, Levels.XAXIS,"<html>Tick mark length in pixel</html>")
        };
        return xParameters;
    } else {
        DOOCSParameter xParameters[] = {
        new DOOCSParameter("xDuration", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X axis duration in sec</html>")
        , new DOOCSParameter("xDefaultMin", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X min default: used when autoscale is off</html>")
        , new DOOCSParameter("xDefaultMax", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X max default: used when autoscale is off</html>")
        , new DOOCSParameter("xLimitMin", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X hard left limit of the axis</html>")
        , new DOOCSParameter("xLimitMax", ParameterTypes.DOUBLE, Levels.XAXIS,"<html>X hard right limit of the axis</html>")
        , new DOOCSParameter("xTextFont", ParameterTypes.FONT, Levels.XAXIS,"<html>X font of the axis</html>")
        , new DOOCSParameter("xTextColor", ParameterTypes.COLOR, Levels.XAXIS,"<html>color fo the axis text</html>")
        , new DOOCSParameter("xIsLog", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>X is a log scale</html>")
        , new DOOCSParameter("xIsInt", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>X is an integer axis</html>")
        , new DOOCSParameter("xHasGrid", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>Display X grid lines</html>")
        , new DOOCSParameter("xAutoScale", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>Do autoscaling</html>")
        , new DOOCSParameter("xAutoScaleXmax", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>Do autoscaling of Xmax only</html>")
        , new DOOCSParameter("xShowText", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>Show the text of the axis</html>")
        , new DOOCSParameter("xShowMinMaxOnly", ParameterTypes.BOOLEAN, Levels.XAXIS,"<html>Show only min and max value</html>")
        , new DOOCSParameter("xSpaceLeft", ParameterTypes.INTEGER, Levels.XAXIS,"<html>Space on left side of X axis for Y text [pixel], 0: auto space. Must be < 1/3 of plot width</html>")
        , new DOOCSParameter("xStrokeSize", ParameterTypes.INTEGER, Levels.XAXIS,"<html>Stroke size of the axis</html>")
        , new DOOCSParameter("xTickLength", ParameterTypes.INTEGER, Levels.XAXIS,"<html>Tick mark length in pixel</html>")
        };
        return xParameters;
    }
    }// }}}

    /**
     * Looks names up case-insensitively and returns numbers and flags boxed, with font and color
     * converted through DOOCSParameter; unknown names, including the write-only xMinMax and
     * masterScaleMinMax, give null.
     */
    public Object getDOOCSParameter(String parameter) { //  {{{
        if(parameter.equalsIgnoreCase("xDuration")) {
            return getDuration();
        } else if(parameter.equalsIgnoreCase("xMin")) {
            return getMin();
        } else if(parameter.equalsIgnoreCase("xMax")) {
            return getMax();
        } else if(parameter.equalsIgnoreCase("xDefaultMin")) {
            return getDefaultMin();
        } else if(parameter.equalsIgnoreCase("xDefaultMax")) {
            return getDefaultMax();
        } else if(parameter.equalsIgnoreCase("xLimitMin")) {
            return getLimitMin();
        } else if(parameter.equalsIgnoreCase("xLimitMax")) {
            return getLimitMax();
        } else if(parameter.equalsIgnoreCase("xScaleFromServer")) {
            return getScaleFromServer();
        } else if(parameter.equalsIgnoreCase("xTextFont")) {
            return DOOCSParameter.getDoocsFont(getFont());
        } else if(parameter.equalsIgnoreCase("xTextColor")) {
            return DOOCSParameter.getDoocsColor(scaleColor);
        } else if(parameter.equalsIgnoreCase("xIsLog")) {
            return getIsLog();
        } else if(parameter.equalsIgnoreCase("xIsInt")) {
            return getIsInt();
        } else if(parameter.equalsIgnoreCase("xHasGrid")) {
            return getHasGrid();
        } else if(parameter.equalsIgnoreCase("xAutoScale")) {
            return getAutoScale();
        } else if(parameter.equalsIgnoreCase("xAutoScaleXmax" )) {
            return getAutoScaleXmax();
        } else if(parameter.equalsIgnoreCase("xShowText")) {
            return getShowText();
        } else if(parameter.equalsIgnoreCase("xShowMinMaxOnly" )) {
            return getShowMinMaxOnly();
        } else if(parameter.equalsIgnoreCase("xSpaceLeft" )) {
            return getXSpaceLeft();
        } else if(parameter.equalsIgnoreCase("xStrokeSize")) {
            return getStrokeSize();
        } else if(parameter.equalsIgnoreCase("xTickLength" )) {
            return getTickLength();
        }

      return null;
    } // }}}

    /**
     * Returns seconds since the epoch for a date string on a history plot, and a plain number
     * otherwise, falling back to def when parsing fails.
     */
    public double convertDateOrNumber(String value, double def) { //  convert date strings to time in sec {{{
    // Only strings with a colon after the first character are read as dates, and only on history
    // plots.
    if((plot.plotType == PlotType.PLOTHIST) && (value.indexOf(':') > 0)) {
        DateFormatter  formatter;
        try {
            // The minute pattern is 14 characters long, so longer strings are read with the
            // seconds pattern; parsing uses the default time zone.
            if(value.length() > 14) {
                formatter  = new DateFormatter(new SimpleDateFormat("dd.MM.yy HH:mm.ss"));
            } else {
                formatter  = new DateFormatter(new SimpleDateFormat("dd.MM.yy HH:mm"));
            }

            Date d = (Date) formatter.stringToValue(value);
            long t = d.getTime();
            return (t/1000.);         // java need milli sec
        } catch (ParseException parseException) {
            System.out.println("Error in parsing date ("+value +") :" + parseException);
            return def;
        }
    } else {
        // An empty string makes parseDouble throw NumberFormatException, so it yields def;
        // masterScaleMinMax relies on this for a missing third value.
        try {
            return Double.parseDouble(value);
        } catch(NumberFormatException numberFormatException) {
            return def;                  // number format exception
        }
    }
    } // }}}

      /**
       * Always uses the minute pattern, whatever the plot type, and returns def with a printed
       * message when parsing fails.
       */
      static double convertDate(String value, double def) { //  {{{
      DateFormatter  formatter = new DateFormatter(new SimpleDateFormat("dd.MM.yy HH:mm"));
      Date d;
      try {
        d = (Date) formatter.stringToValue(value);
        long t = d.getTime();
        return (t/1000.);         // java need milli sec
      } catch (ParseException parseException) {
        System.out.println("Error in parsing date ("+value +") :" + parseException);
      }
      return def;
    } // }}}

    public void setColor(Color col) { // {{{
      scaleColor = col;
    } // }}}

    public void setDOOCSParameter(String parameter, String value) { // {{{
        Double d1, d2;
        // A null name is ignored; every other unmatched name also falls through without effect.
        if( parameter == null) {
          return;
        }
        if(parameter.equalsIgnoreCase("xMin")) {
            setMin(convertDateOrNumber(value, actMin) );
        } else if(parameter.equalsIgnoreCase("xMax")) {
            setMax(convertDateOrNumber(value, actMax) );
            // On a history plot the window keeps its width but is moved so actMax lies a tenth of
            // the duration past the current time, for example 3600 s gives now+360 and now-3240.
            if(actMin < actMax) {   // histogram window scrolls

                if(plot.plotType == PlotType.PLOTHIST) {
                 actDuration = actMax - actMin;
                 double t = System.currentTimeMillis() / 1000.;
                 actMax = t + actDuration / 10.;
                 actMin = actMax - actDuration;
               }
               if (plot.isRunMode()) {
                 roundUp(actMin, actMax);
              }
            }
        } else if(parameter.equalsIgnoreCase("xDuration")) {  // set the actual duration. Only used for time axis
            // This value goes to Double.parseDouble directly, so a non-numeric string throws
            // NumberFormatException instead of falling back to the current value.
            setDuration(Double.parseDouble(value));
            if (plot.isRunMode()) {
                roundUp(actMin, actMax);
                plot.scheduleRepaint();
            } else {
                // Outside run mode a history window is moved to the current time the same way as
                // for xMax, without rounding.
                if(plot.plotType == PlotType.PLOTHIST) {
                 double t = System.currentTimeMillis() / 1000.;
                 actMax = t + actDuration / 10.;
                 actMin = actMax - actDuration;
                }
            }
        } else if(parameter.equalsIgnoreCase("xMinMax")) {  // set the actual min and max
            String [] parts ;
            // Expects the minimum and maximum separated by whitespace; each part falls back to the
            // current bound if it cannot be parsed.
            parts = value.split("\\s",2);
            d1 = convertDateOrNumber( parts[0], actMin) ;
            d2 = convertDateOrNumber( parts[1], actMax);
            setActMinMax( d1 , d2);
            // setDuration keeps the stored maximum and recomputes the minimum from the requested
            // width.
            if(plot.plotType == PlotType.PLOTHIST) {  // timescale histogram
              setDuration(d2- d1 ) ;
            }
            // An explicit range turns off both autoscale modes so later data does not replace it.
            setAutoScale(false);
            setAutoScaleXmax(false);
            plot.scheduleRepaint();
        } else if(parameter.equalsIgnoreCase("masterScaleMinMax")) {  // set the actual Min and Max for master axis
            String [] parts ;
            // The third part is optional; when absent it falls back to 1 for log axes and 0 for
            // linear ones.
            parts = value.split("\\s",3);
            setMasterScaleMinMax( convertDateOrNumber( parts[0], actMin),
                  convertDateOrNumber( parts[1], actMax),
                  convertDateOrNumber( parts.length > 2 ? parts[2] : "",isLog  ? 1. : 0.));
        } else if(parameter.equalsIgnoreCase("xDefaultMin")) {
            setDefaultMin(convertDateOrNumber( value, defaultMin));
        } else if(parameter.equalsIgnoreCase("xDefaultMax")) {
          setDefaultMax(convertDateOrNumber( value, defaultMax));
        } else if(parameter.equalsIgnoreCase("xLimitMin")) {
            setLimitMin(convertDateOrNumber( value, limitMin));
        } else if(parameter.equalsIgnoreCase("xLimitMax")) {
            setLimitMax(convertDateOrNumber( value, limitMax));
        } else if(parameter.equalsIgnoreCase("xScaleFromServer")) {
            setScaleFromServer(Boolean.parseBoolean( value) );
        } else if(parameter.equalsIgnoreCase("xTextFont")) {
            setFont(DOOCSParameter.convertToFont(value) ) ;
        } else if(parameter.equalsIgnoreCase("xTextColor")) {
            setColor(DOOCSParameter.convertToColor(value) ) ;
        } else if(parameter.equalsIgnoreCase("xIsLog")) {
          setIsLog(Boolean.parseBoolean( value) );
          // In run mode the range is rounded again even when the flag did not change, so the grid
          // always matches the requested mode.
          if (plot.isRunMode()) {
              roundUp(actMin, actMax);
          }
        } else if(parameter.equalsIgnoreCase("xIsInt")) {
          setIsInt(Boolean.parseBoolean( value) );
          if (plot.isRunMode()) {
            roundUp(actMin, actMax);
          }
        } else if(parameter.equalsIgnoreCase("xHasGrid")) {
          setHasGrid(Boolean.parseBoolean( value) );
        } else if(parameter.equalsIgnoreCase("xAutoScale")) {
          setAutoScale(Boolean.parseBoolean( value) );
        } else if(parameter.equalsIgnoreCase("xAutoScaleXmax")) {
          setAutoScaleXmax(Boolean.parseBoolean( value) );
        } else if(parameter.equalsIgnoreCase("xShowText")) {
          setShowText(Boolean.parseBoolean( value) );
        } else if(parameter.equalsIgnoreCase("xShowMinMaxOnly")) {
          setShowMinMaxOnly(Boolean.parseBoolean( value) );
        } else if(parameter.equalsIgnoreCase("xSpaceLeft")) {
          setXSpaceLeft(IntegerParser.parseInt( value) );
        } else if(parameter.equalsIgnoreCase("xStrokeSize")) {
          setStrokeSize(IntegerParser.parseInt( value)  );
        } else if(parameter.equalsIgnoreCase("xTickLength")) {
          setTickLength(IntegerParser.parseInt( value) );
        }
    } // }}}
} // }}}
