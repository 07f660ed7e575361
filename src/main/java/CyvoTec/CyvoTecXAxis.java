/*
 * Draws a horizontal axis with evenly spaced major ticks from p0X to p1X. Labels start at actMin
 * and advance by delMajor, added on a linear scale and multiplied on a log scale. Minor ticks,
 * optional grid lines up to p2XY and a dashed line at zero are drawn as well. The last tick
 * carries the actMax label and the unit text.
 */
package CyvoTec;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class CyvoTecXAxis extends CyvoTecAxis {

    public CyvoTecXAxis() {
        super(AxisType.XAxis);
    }

    public CyvoTecXAxis(CyvoTec parentPlot) {
        super(AxisType.XAxis);
        plot = parentPlot;
    }

    /**
     * Uses the wider of the min and max labels plus two spaces; for example, labels of 40 and 55
     * px with 8 px of spaces give 63.
     */
    public int getMinTickDistance() {
        FontMetrics fm = getFontMetrics(getFont());
        int minWidth = fm.stringWidth(numberToString(actMin));
        int maxWidth = fm.stringWidth(numberToString(actMax));
        int spaceWidth = fm.stringWidth("  ");
        return Math.max(minWidth, maxWidth) + spaceWidth;
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        double d = actMin;

        Color saveColor = g2d.getColor();
        g2d.setFont(getFont());
        Stroke myStroke = new BasicStroke(strokeSize);
        float[] dash = {1.0f, 3.0f};
        Stroke myStrokeDash = new BasicStroke(strokeSize, // Width
                BasicStroke.CAP_BUTT,       // End cap
                BasicStroke.JOIN_BEVEL,     // Join style
                1.0f,                     // Miter limit
                dash,                  // Dash pattern
                0.0f);                    // Dash phase
        g2d.setStroke(myStroke);

        float space = p1X - p0X;
        // For example, a 400 px span with 5 major ticks gives delx 80, and 4 minor ticks per
        // interval give delx2 20.
        float delx = space / nMajorTicks;
        float delx2 = delx / nMinorTicks;

        g2d.setColor(scaleColor);
        int ch = g2d.getFontMetrics().getHeight();
        int chAscent = g2d.getFontMetrics().getAscent();
        String tmp2 = numberToString(actMax);
        int cw2 = g2d.getFontMetrics().stringWidth(tmp2);

        for (int i = 0; i < nMajorTicks; i++) {
            float x = p0X + delx * i;
            int ix = (int) (x + 0.5);

            // Uses an exact comparison, so the dashed zero line appears only when a label value is
            // exactly 0.0.
            if (d == 0.0) {
                g2d.setStroke(myStrokeDash);
                g2d.drawLine(ix, p1Y, ix, p2XY);
                g2d.setStroke(myStroke);
            }
            String tmp = numberToString(d);
            int cw = g2d.getFontMetrics().stringWidth(tmp);
            // The label is centred on the tick but never starts less than 2 px from the left edge.
            int pos = ix - cw / 2;
            if (pos < 2)
                pos = 2;
            int markTick;
            // With showMinMaxOnly, only the first label is drawn here; labelled ticks are extended
            // by 4 px.
            if (showMinMaxOnly && !(i == 0))
                markTick = 0;
            else {
                g2d.drawString(tmp, pos, p1Y + ch + tickLength);
                markTick = 4;
            }
            if (hasGrid) {
                g2d.drawLine(ix, p1Y + tickLength + markTick, ix, p2XY);
            } else {
                g2d.drawLine(ix, p1Y, ix, p1Y + tickLength + markTick);
            }
            if (d == 0.0) {
                g2d.setStroke(myStrokeDash);
                g2d.drawLine(ix, p1Y, ix, p2XY);
                g2d.setStroke(myStroke);
            }
            // On a log scale with decade steps, minor ticks sit at log10(j) of the interval, so
            // j=2 at delx 80 lands about 24 px in. Below 15 px per minor tick, only odd j are
            // drawn.
            if (isLog && delMajor == 10.0) {
                int istep = 1;
                if (delx2 < 15f) istep = 2;
                for (int j = 1; j < 10; j += istep) {
                    int ix2 = (int) ((Math.log10(j) * delx) + x + 0.5);
                    g2d.drawLine(ix2, p1Y, ix2, p1Y + tickLength / 2);
                }
            } else {
                for (int j = 1; j < nMinorTicks; j++) {
                    float x2 = x + delx2 * j;
                    int ix2 = (int) (x2 + 0.5);
                    g2d.drawLine(ix2, p1Y, ix2, p1Y + tickLength / 2);
                }
            }
            if (isLog)
                d *= delMajor;
            else
                d += delMajor;
        }
        // The final tick sits at p0X + space, which is p1X; its label is drawn only if it fits
        // inside the plot width.
        float x = p0X + delx * nMajorTicks;
        int ix = (int) (x + 0.5);
        g2d.drawLine(ix, p1Y, ix, p1Y + tickLength);
        if (showText && spaceForText) {
            int pos = ix - cw2 / 2;
            if (pos + cw2 <= plot.getWidth())
                g2d.drawString(tmp2, pos, p1Y + ch + tickLength);
            // Unit text is right-aligned 10 px from the plot edge, one line below the labels;
            // PLOTXY2 plots skip it.
            if (plot.plotType != CyvoTec.PlotType.PLOTXY2 && eguText != null && eguText.length() > 0) {
                int l = g2d.getFontMetrics().stringWidth(eguText);
                pos = plot.getWidth() - 10 - l;
                g2d.drawString(eguText, pos, p1Y + ch + chAscent + tickLength);
            }
        }

        g2d.drawLine(p0X, p1Y, ix, p1Y);

        // The base axis line above uses the scale colour, while the line at p2XY uses the restored
        // original colour.
        g2d.setColor(saveColor);
        g2d.drawLine(p0X, p2XY, ix, p2XY);
    }

}
