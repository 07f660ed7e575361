package CyvoTec;

import JalveZo.DOOCSParameter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Locale;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/**
 * File location DOOCS data container.<br>
 * The data values are loaded from a file; the X strings are taken either
 * from a location strings file ("file:" reference) or from a DOOCS
 * location property given by the plot reference address.
 * <br>
 */

public class DOOCSDataContainerLocationFile extends DOOCSDataContainer
{
    // DOOCS location strings array from LOCATION property
    protected EqAdr refAdr;                                               // DOOCS location property address
    protected EqData dataLocStrings;                                      // location strings data
    protected boolean hasLocStrings      = false;                         // does DOOCS data type has strings
    protected File file;                                                  // data source file
    protected long lastModified;                                          // last modified time
    int dataLength;                                                       // current data length

    /**
     * Loads the location strings, then reads the data once. References of six characters or fewer
     * are ignored, and the X labels then come from the data itself or from the index. A read error
     * is left in errorMsg and never thrown.
     */
    public DOOCSDataContainerLocationFile(DOOCSChannel ch, File f)
    {
        super(ch);

        file             = f;                                      // data source
        lastModified     = 0L;                                     // last modified date used as stamp
        channel          = ch;                                     // ref to channel
        pt               = new Point();                            // allocate tmp point
        ea               = new EqAdr(ch.doocsAdr);                 // DOOCS data address
        dataLocStrings   = new EqData();                           // DOOCS location strings data
        eq               = new EqCall();                           // allocate DOOCS call
        descriptionMsg   = facDev2Desc(channel.doocsAdr);          // generate decribtion msg

        // check DOOCS location strings address
        // read DOOCS location strings data
        if((ch.plot.doocsRefAdr != null) && (ch.plot.doocsRefAdr.length() > 6))
        {
            // A "file:" reference reads the strings from a local file. Any other reference is read
            // as a DOOCS property.
            if(ch.plot.doocsRefAdr.startsWith("file:"))
            {
                try
                {
                    dataLocStrings.init();                             // initialize DOOCS data
                    dataLocStrings.set_type(103);                      // LOCATION type, data loaded from file
                    // substring(5) drops exactly the five characters of "file:", so "file:abc"
                    // loads "abc".
                    dataLocStrings.set_from_file(ch.plot.doocsRefAdr.substring(5));    // load from file!
                    errorMsg = "";
                    hasLocStrings = true;                              // data has DOOCS location strings
                }
                catch(Exception e)
                {
                    errorMsg = String.format("Read ERROR : %s", e.getMessage());
                }
            }
            else
            {
                refAdr = new EqAdr(ch.plot.doocsRefAdr);               // DOOCS location property
                // Keeps the address from the first '/' at or after index 1 on, with the slash
                // included. This is not inside the try below.
                descriptionMsg = ch.plot.doocsRefAdr.substring(ch.plot.doocsRefAdr.indexOf("/", 1)); // extract description from DOOCS address
                try
                {
                    dataLocStrings.init();                             // initialize DOOCS data
                    int sysMask = channel.plot.sysMask;
                    // A zero mask leaves ed as it is.
                    if(sysMask != 0)
                        ed.set(sysMask);
                    eq.get(refAdr, ed, dataLocStrings);                    // DOOCS read
                    if(dataLocStrings.error() == 0)
                    {
                        hasLocStrings = true;                          // data has DOOCS location strings
                        if(ch.doocsReadEGU)                            // read EGU
                        {
                            // The EGU is taken from the device named by the first location string,
                            // with the property replaced by EGU. The shared data object is reused
                            // here, which works only because the main read below calls init()
                            // again.
                            EqAdr eaa = new EqAdr(ch.doocsAdr);        // copy channel data address
                            eaa.set_location(dataLocStrings.get_string_arg(0)); // set address substitude
                            eaa.merge("///.EGU");
                            try
                            {
                                data.init();                           // allocate data for DOOCS
                                data.set_type(16);                     // EGU read
                                eq.get(eaa, ed, data);                 // DOOCS read EGU
                                if(data.error() == 0)
                                    eguText  = "["+data.get_string_arg().trim()+"]";
                                else
                                    eguText = data.get_string();       // if not possible to read EGU from data use last data characters
                            }
                            catch (Exception e)
                            {
                                errorMsg = "EGU read error";
                            }
                        }
                    }
                    else
                        hasLocStrings = false;
                }
                catch(Exception e)
                {
                    hasLocStrings = false;
                }
            }
        }
        // read DOOCS data
        try
        {
            // Must run after the EGU read above, which left its own type and contents in data.
            data.init();                                           // allocate DOOCS data
            int sysMask = channel.plot.sysMask;
            if(sysMask != 0)
                ed.set(sysMask);
            // The length test here must match the one above, so that data read with a reference
            // uses the type labelled FORMAT.
            if((ch.plot.doocsRefAdr != null) && (ch.plot.doocsRefAdr.length() > 6))
                data.set_type(100);                                // force to FORMAT
            else
                data.set_type(103);                                // force to LOCATION
            eq.get(ea, ed, data);                                  // DOOCS data read
            int i = data.error();
            // With no array to plot, the channel is drawn as a line.
            if((i == 0) && (data.array_length() == 0))             // in case if no arry for plotting in data, set line style
                channel.lineStyle = DOOCSChannel.LineStyle.Line;
            errorMsg = ""; 
            // hasData means the call returned, not that it succeeded. hasValidData() also checks
            // data.error().
            hasData = true;                                        // data already read
        }
        catch(Exception e)
        {
            errorMsg = "read data error";                          // no reading
            hasData = false;                                       // data broken
        }
    }

    @Override
    void cancel()
    {
        super.cancel();
        dataLocStrings.free();
        lastRedraw = 0L;
    }


    @Override
    public boolean update()
    {
        synchronized (channel.plot.SyncLock) 
        {
            // Both sides are the file's own timestamp in milliseconds, taken before reading. The
            // stamp starts at 0, so the first call always loads.
            long modified = file.lastModified();
            if (modified > lastModified) 
            {
                if ((channel.plot.doocsRefAdr != null) && (channel.plot.doocsRefAdr.length() > 6))
                    data.set_type(100);                                // force to FORMAT
                else
                    data.set_type(103);                                // force to LOCATION
                data.set_from_file(file.getAbsolutePath());            // load from file!
                if (data.error() == 0) 
                {
                    dataLength = data.array_length();
                    // A scalar has array length 0 and is counted as one point. Every index loop
                    // below relies on dataLength >= 1 after a good load.
                    if (dataLength == 0)
                        dataLength = 1;
                    errorMsg = "";
                } 
                else
                    errorMsg = data.get_string_arg();
                hasData = true;                                        // flag that data are ready
                // The stamp is the file time of the load, not the wall-clock time.
                lastModified = modified;
            }
        }
        // Outside the lock, so it is set on every call, whether or not the file changed.
        hasNewData = hasData;                                      // set flag for repaint
        return hasData;                                            // flag if data are updated
    }

    @Override
    public void autoScaleX(CyvoTecAxis xaxis, CyvoTecAxis yaxis)
    {
        int i = 1;                                              // one point only
        if(hasData)
            i = dataLength;                                           // real array size    
        if (i > xaxis.autoMax)                                     // find maximum
            xaxis.autoMax = i;
        xaxis.autoMin = 0.0;
    }

    @Override
    public void autoScaleY(CyvoTecAxis xaxis, CyvoTecAxis yaxis)
    {
        float y;
        int i;

        double xMin = xaxis.actMin;
        double xMax = xaxis.actMax;

        if (hasData && (data.error() == 0) && (dataLength > 0))
        {
            for (i = 0; i < dataLength; i++)
            {
                double x = i;                                // X - position
                if ((x < xMin) || (x > xMax))                   // if point no visible
                    continue;                                    // skip it
                if (dataLength == 1)                             // scalar only
                    y = data.get_float();                        // read float value

                else                                               // read point from array
                    y = data.get_float(i);
                // Values of zero or below have no place on a log axis and are skipped.
                if ((yaxis.isLog) && (y <= 0.0))                   // if point no visible for l.scale
                    continue;                                    // skip it
                if (y > yaxis.autoMax)                           // find maximum
                    yaxis.autoMax = y;
                if (y < yaxis.autoMin)                           // find minumum
                    yaxis.autoMin = y;
            }
        }
    }

    @Override
    public float[] getSelectedData()
    {
        return data.get_float_array();     // copy all data to srcData
    }

    @Override
    public int getDataLength()
    {
         return dataLength;
    }

    @Override
    public double getDataInc()
    {
         return 1.0;
    }

    @Override
    public double getYData(int idx)
    {
        return data.get_float(idx);
    }
    
    @Override
    public double getXData(int idx)
    {
        return idx;
    }

    @Override
    public String getXString(int idx)
    {
        if((idx >= 0) && (idx < dataLength))
        {
            if(hasLocStrings)
                return dataLocStrings.get_string_arg(idx);
            else if(data.type() == 103)
                return data.get_string_arg(idx);
            else
                return String.format("%d", idx);
        }
        else if(dataLength == 0)
            return String.format("%d", idx);
        else
            return "";
    }
    
    @Override
    public String getStatusMsg(int idx)
    {
       // A pending error message takes the place of the X label.
       if(errorMsg.length() > 0)  return errorMsg;
        else                       return getXString(idx);
    }    
    
    @Override
    public String getToolTipText(double dataX, double dataY, double sigmaY, String adrString, String yExtra, Color fg)
    {
        String tfg, tcol;
        double y;
        
        if (channel.plot.cyvoTecAxisY.isLog)
            y = Math.pow(10.0, dataY);
        else
            y = dataY;
        
        // The mask drops alpha, so opaque red 0xFFFF0000 prints as FF0000.
        tfg = String.format("style='color:#%06X;'", 0xFFFFFF & fg.getRGB());
        tcol = String.format("<span style='color:#%06X;'>&#9679;&nbsp;</span>", 0xFFFFFF & channel.lineColor.getRGB());

        // dBm values are additionally shown as power in W
        if(eguText.startsWith("[dBm]"))
        {
            String eng;
            // dBm to watts is 10^(dBm/10)/1000, e.g. 30 dBm -> 1000/1000 = 1 W and 0 dBm -> 0.001
            // W. Locale.ENGLISH keeps '.' as the decimal sign.
            eng = DOOCSParameter.convertToEngineering(Math.pow(10.0, y/10.0)/1000.0, 2);
            return String.format(Locale.ENGLISH, 
                "<html><div %s>%s X=%s &nbsp;<br/>%s Y=%g %s = %sW&nbsp;<br/> %s : %s &nbsp;</div></html>",
                tfg, tcol, adrString, tcol, y, eguText, eng, yExtra, descriptionMsg);
        }
        else
            return String.format(Locale.ENGLISH, 
                "<html><div %s>%s X=%s &nbsp;<br/>%s Y=%g %s &nbsp;<br/> %s : %s &nbsp;</div></html>",
                tfg, tcol, adrString, tcol, y, eguText, yExtra, descriptionMsg);
    }

    @Override
    public boolean hasValidData()
    {
        return hasData && (data.error() == 0);
    }

    @Override
    public void drawData(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, Color col)
    {
        int x1 = 0, y1 = 0;             // points to draw
        int x2 = 0, y2 = 0;
        int y0 = 0;                     // base on Y axis    
        double xmin = xaxis.actMin;
        double xmax = xaxis.actMax;
        int idMin, idMax, iDelta;

        // Example: actMin -0.4 and actMax 120.6 with 100 points give idMin 0, idMax 121 and iDelta
        // 121, which is cut back to 100. If idMin is past the end, iDelta goes negative and the
        // loop draws nothing.
        idMin = (int) Math.round(xmin);	// increased to proper size
        if (idMin < 0)
            idMin = 0;
        idMax = (int) Math.round(xmax);	// increased to proper size
        iDelta = idMax - idMin;
        if (iDelta + idMin > dataLength)
            iDelta = dataLength - idMin;

        Point2D po = new Point2D.Double();
        Graphics2D g2d = (Graphics2D) g;        
        Rectangle clip = g.getClipBounds();

        setTransform(false);                     // reset for position transaformation
        g2d.setColor(col);
        g2d.setStroke(channel.strokeSize);
        if (hasData && (data.error() == 0) && (dataLength > 0))
        {   
            int i;
            double x = idMin, y;

            // Bar base: value 0, or the axis minimum on a log axis, where 0 cannot be shown.
            if (yaxis.isLog) 
                y = Math.log10(yaxis.actMin);
            else 
                y = 0.0;
            po.setLocation(x, y);                 // use bar base for filling
            tr.transform(po, pt);                  // get graphical position by conv. from XDoubleData to display points
            y0 = (int) pt.getY();

            if (xaxis.isLog) 
            {
                if (x <= 0.0)                      // wrong point for log scale
                    x = -20.0;
                else 
                    x = Math.log10(x);
            }

            if (dataLength == 1) 
                y = data.get_float();                        // read float value
            else 
                y = data.get_float(idMin);        // read first visible point from array

            if (yaxis.isLog) 
            {
                if (y <= 0.0)                      // wrong point for log scale
                    y = -20.0;
                else 
                    y = Math.log10(y);
            }

            pt_s = new Point2D.Double();
            pt_s.setLocation(x, y);                 // first data point
            tr.transform(pt_s, pt);                  // get graphical position by conv. from XDoubleData to display points
            x1 = (int) pt.getX();
            y1 = (int) pt.getY();

            // A single value is drawn as a flat segment from the first X to the right edge of the
            // axis.
            if (dataLength == 1)                   // only point single in spectrum
            {
                x = xaxis.actMax;                      //y is correct earlier

                if (xaxis.isLog) 
                {
                    if (x <= 0.0)                    // wrong point for log scale
                        x = -20.0;
                    else 
                        x = Math.log10(x);
                }
                po.setLocation(x, y);                   // convert to JAVA drawable pixels
                tr.transform(po, pt);
                y2 = (int) pt.getY();
                x2 = (int) pt.getX();
                drawDataPoint(g2d, x1, y1, x2, y2, y0, false, false, false); // draw last point and last section
            } 
            else 
            {
                for (i = idMin; i < idMin + iDelta; i++)       // series of point presented by array
                {
                    x = i;                   
                    if (xaxis.isLog) 
                    {
                        if (x <= 0.0)                    // wrong point for log scale
                            x = -20.0;
                        else 
                            x = Math.log10(x);
                    }

                    if (dataLength == 0) 
                        y = data.get_float();                        // read float value
                    else 
                        y = data.get_float(i);            // read point from array

                    if (yaxis.isLog) 
                    {
                        if (y <= 0.0) 
                            y = -20.0;                 // wrong point for log scale
                        else 
                            y = Math.log10(y);
                    }
                    pt_s.setLocation(x, y);                 // current data point
                    tr.transform(pt_s, pt);                  // get graphical position by conv. from XDouble Data to display points
                    x2 = (int) pt.getX();
                    y2 = (int) pt.getY();
                    // A segment is drawn only if at least one end lies within the clip's X span.
                    // x1/y1 still advance, so the next segment starts at the right place.
                    if ((x1 >= clip.x || x2 >= clip.x) &&
                        (x1 <= clip.x + clip.width || x2 <= clip.x + clip.width))
                    {
                    drawDataPoint(g2d, x1, y1, x2, y2, y0, false, false, false); // draw line from prev. point to this
                    }
                    x1 = x2;
                    y1 = y2;                   // previous point becomes this
                }
                // After the loop x1==x2 and y1==y2, so this marks the final point.
                drawDataPoint(g2d, x1, y1, x2, y2, y0, false, false, false); // draw last point and last section
            }
        }
    }
}
