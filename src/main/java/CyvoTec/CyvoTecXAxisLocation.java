/*
 * Draws an x axis for location plots, either in metres or as integer indexes whose labels come
 * from the first channel's data container. The plot's locationInM flag selects the mode
 * throughout: it decides integer forcing, minor tick density, minimum tick spacing and label text.
 * Painting keeps track of the last label's right edge so labels never overlap, and only metre mode
 * adds the final value and a [m] unit.
 */
package CyvoTec;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * X-Axis class for CyvoTec
 */
public class CyvoTecXAxisLocation extends CyvoTecXAxis {

    public CyvoTecXAxisLocation() {
        isInt=true;
    }   //Integer scale

    public CyvoTecXAxisLocation(CyvoTec plot) {
        super(plot);
        isInt=true;
    }

    public int getMinTickDistance() {
        // Index labels are text, so ticks are spaced by the width of five wide letters plus two
        // spaces, room for a short label.
        if(plot.locationInM) return super.getMinTickDistance();
        FontMetrics fm = getFontMetrics(getFont());
        String s = "MMMMM  ";
        return  fm.stringWidth(s);
    }

    /**
     * Requests for a log scale are ignored.
     */
    public void setIsLog(boolean val) {
    }

    public void setIsInt(boolean val) {
        // Index mode always forces an integer scale; in metres the caller's value is passed on.
        super.setIsInt(val || !plot.locationInM);
    }

    public void setScale(double rmin, double rmax) {
        super.setScale(rmin,rmax);
        // In index mode each minor interval is one index, e.g. a major step of 5 gives 5 minor
        // intervals.
        if(!plot.locationInM) nMinorTicks=(int)Math.round(delMajor);
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        int i, j, pos, cw, l, cw2, ch, chAscent;
        int markTick = 0;
        float x, x2, space, delx, delx2;

        Color saveColor = g2d.getColor();

        g2d.setFont(this.getFont());
        Stroke myStroke = new BasicStroke(this.strokeSize);
        g2d.setStroke(myStroke);

        space = p1X - p0X;
        delx = space / nMajorTicks;
        delx2 = delx / nMinorTicks;

        g2d.setColor(this.scaleColor);
        space = 0.0F;
        ch = g2d.getFontMetrics().getHeight();

        for (i = 0; i < nMajorTicks; i++) {
            x = p0X + delx * i;
            int ix = (int) (x + 0.5);
            double d = actMin + delMajor * i;

            String tmp;
            if(plot.locationInM) {
                tmp = numberToString(d);
            } else {
                // Negative indexes get no tick, label or minor ticks; a label is read only when
                // the first channel's data container exists, otherwise a blank is shown.
                int id = (int) d;
                if (id < 0) continue;
                if (plot.doocsAdrList.list != null && !plot.doocsAdrList.list.isEmpty() && !plot.doocsAdrList.list.get(0).channels.isEmpty() && plot.doocsAdrList.list.get(0).channels.get(0).dataContainer != null) {
                    tmp = plot.doocsAdrList.list.get(0).channels.get(0).dataContainer.getXString(id);
                } else tmp = " ";
            }
            // A null label is shown as ?.
            if (tmp == null) tmp = "?";
            cw = g2d.getFontMetrics().stringWidth(tmp);

            pos = ix - cw / 2;
            if (pos < 2) pos = 2;
            
            // Unlabelled ticks are half length; a drawn label makes the tick full length plus 2
            // px.
            int tick = tickLength /2;
            markTick = 0;
            // A label must start right of the previous one and end before pLimit.
            if ((pos > space) && ((pos + cw) < pLimit)) {
                if (showText && spaceForText) {
                    space = pos + cw + 10;
                    g2d.drawString(tmp, pos, p1Y + ch + tickLength);    //paints text
                    tick =tickLength;
                    markTick = 2;
                } else {
                    markTick = 0;
                }
            }

            if (hasGrid) {
                g2d.drawLine(ix, p1Y + tick + markTick, ix, p2XY);      //Grid
            } else {
                g2d.drawLine(ix, p1Y, ix, p1Y + tick + markTick);
            }

            // Before the final value the overlap limit is eased by half a major interval.
            if ((i + 1) == nMajorTicks) space -= delx / 2.0F;

            for (j = 1; j < nMinorTicks; j++) {
                x2 = x + delx2 * j;
                int ix2 = (int) (x2 + 0.5);
                g2d.drawLine(ix2, p1Y, ix2, p1Y + tickLength/2);
            }

        }

        //       final end value
        x = p0X + delx * nMajorTicks;
        int ix = (int) (x + 0.5);
        g2d.drawLine(ix, p1Y, ix, p1Y);

        // Draw the baseline and top of plot area
        g2d.drawLine(p0X, p1Y, ix, p1Y);
        g2d.drawLine(p0X, p2XY, ix, p2XY);
        
         if (plot.locationInM) { 
               // In metres mode the final tick is drawn full length; its value is shown only if
               // clear of the last label and within the plot width, and the unit sits 10 px from
               // the right edge.
               if(showText && spaceForText) {
                        //Final value
                        g2d.drawLine(ix, p1Y, ix, p1Y+tickLength);
                        String tmp2 = numberToString(actMax);
                        cw2 = g2d.getFontMetrics().stringWidth(tmp2);
                        pos = ix - cw2/2 ;
                        if ((pos > space) && ((pos + cw2) <= plot.getWidth())) {
                            g2d.drawString(tmp2,pos,p1Y+ch+tickLength);
                        }
                        //Scale units
                        l=g2d.getFontMetrics().stringWidth("[m]");
                        chAscent=g2d.getFontMetrics().getAscent();        
                        pos=plot.getWidth()-10-l;
                        g2d.drawString("[m]",pos,p1Y + ch + chAscent + tickLength);//prints [m] (location in m)
                }
         }
         g2d.setColor(saveColor);
    }

}
