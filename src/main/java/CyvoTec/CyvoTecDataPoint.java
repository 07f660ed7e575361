/*
 * Turns data points into pixels through the plot's AffineTransform, after taking log10 on log
 * axes, and draws them on one Graphics2D in the channel's colour. The draw methods, drawDashed and
 * drawRemaining share the scratch points and the compressed column state. A caller feeds the
 * points in order and must call drawRemaining at the end, or the last gathered column is never
 * drawn. drawSection is static, so other code can draw a section already in pixels without an
 * instance.
 */
package CyvoTec;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Draws a trace point by point: each draw call gets the previous and the new data point (raw
 * values; on a log axis the log10 is taken here) and draws the section between them in a line
 * style with the new point's mark. With compress, points falling into the same pixel column are
 * gathered into one vertical line, drawn when the column changes or by drawRemaining.
 */
public class CyvoTecDataPoint {

    private final Graphics2D g2d;
    private final CyvoTecAxis xaxis, yaxis;
    private final DOOCSChannel channel;
    private final AffineTransform tr;
    /**
     * Scratch points reused by every conversion so that no object is made per data point. Each
     * toPixel call overwrites the point it is given.
     */
    private final Point2D ps = new Point2D.Double();
    private final Point p1 = new Point(), p2 = new Point();
    private int y0;                           // pixel of the bar base
    private int colX = Integer.MIN_VALUE, colMin, colMax;   // compressed pixel column

    /**
     * len, the number of points to come, is not needed here.
     */
    public CyvoTecDataPoint(Graphics g, CyvoTecAxis x, CyvoTecAxis y, DOOCSChannel ch, Color col, AffineTransform tr, int len) {
        // The cast needs a Graphics2D. The colour is set once here, so every line, bar and mark of
        // the trace is drawn in col.
        g2d = (Graphics2D) g;
        xaxis = x;
        yaxis = y;
        channel = ch;
        this.tr = tr;
        g2d.setColor(col);
    }

    /** The bar base in axis units (log10 of the value on a log axis). */
    public void setBarBase(double y) {
        // Only the y pixel is kept, so x is 0. No log is taken here, so on a log axis the caller
        // passes log10 of the base.
        ps.setLocation(0, y);
        tr.transform(ps, p1);
        y0 = p1.y;
    }

    private void toPixel(double x, double y, Point p) {
        ps.setLocation(log(xaxis, x), log(yaxis, y));
        tr.transform(ps, p);
    }

    private static double log(CyvoTecAxis a, double v) {
        // A value that is zero or negative has no log, so on a log axis it maps to -20, far below
        // any usual range, instead of NaN.
        return !a.isLog ? v : v > 0 ? Math.log10(v) : -20;
    }

    /**
     * Section from (x1,y1) to (x2,y2) in the channel's style; a and c are not used, sigmaY draws an
     * error bar; first draws only the point.
     */
    public void draw(double x1, double y1, double x2, double y2, double a, double sigmaY, double c, boolean first, boolean compress) {
        // Compressed pixel columns traced through three points with pixel x 5, 5 and 6. The second
        // point only widens colMin and colMax of column 5. The third point flushes column 5 as one
        // vertical line, then draws its own section and starts column 6.
        toPixel(x2, y2, p2);
        if (compress && !first && p2.x == colX) {
            colMin = Math.min(colMin, p2.y);
            colMax = Math.max(colMax, p2.y);
            return;
        }
        // The gathered column is flushed before the new section, so a column's min to max line is
        // drawn before the trace moves on.
        drawRemaining();
        draw(x1, y1, x2, y2, a, sigmaY, c, first, channel.lineStyle, channel.marks);
        if (compress) {
            colX = p2.x;
            colMin = colMax = p2.y;
        }
    }

    public void draw(double x1, double y1, double x2, double y2, double a, double sigmaY, double c, boolean first,
            DOOCSChannel.LineStyle style, DOOCSChannel.Marks marks) {
        // Both ends are converted again, because the compressed path above filled only p2.
        toPixel(x1, y1, p1);
        toPixel(x2, y2, p2);
        drawSection(g2d, p1.x, p1.y, p2.x, p2.y, y0, first, style, marks);
        // The error bar runs from y2 - sigmaY to y2 + sigmaY at x2. p1 is reused for both ends, so
        // the low pixel is saved first. On a log axis a negative low end lands at -20.
        if (sigmaY != 0) {
            toPixel(x2, y2 - sigmaY, p1);
            int yLow = p1.y;
            toPixel(x2, y2 + sigmaY, p1);
            g2d.drawLine(p2.x, yLow, p2.x, p1.y);
        }
    }

    /** As draw, dashed and without compressing. */
    public void drawDashed(double x1, double y1, double x2, double y2, double a, double sigmaY, double c, boolean first, boolean compress) {
        // The old stroke is restored afterwards, so later sections of the trace are not dashed.
        Stroke s = g2d.getStroke();
        g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[] {3f, 3f}, 0f));
        draw(x1, y1, x2, y2, a, sigmaY, c, first, channel.lineStyle, channel.marks);
        g2d.setStroke(s);
    }

    /** Draws the gathered pixel column. */
    public void drawRemaining() {
        // A column with colMin equal to colMax is one pixel, already covered by its section's end,
        // so no line is drawn. Resetting colX keeps the next point from joining a column that was
        // flushed.
        if (colX != Integer.MIN_VALUE && colMin < colMax) {
            g2d.drawLine(colX, colMin, colX, colMax);
        }
        colX = Integer.MIN_VALUE;
    }

    /**
     * One section in pixels: lines from (x1,y1), areas and bars down to the base y0; then the mark
     * at (x2,y2). A bar needs no previous point, the other styles draw nothing when first.
     */
    static void drawSection(Graphics2D g, int x1, int y1, int x2, int y2, int y0, boolean first,
            DOOCSChannel.LineStyle style, DOOCSChannel.Marks marks) {
        // The width is at least 1 so that a filled bar stays visible when two points share a
        // pixel: x1 = x2 = 10 gives w = 1.
        int w = Math.max(Math.abs(x2 - x1), 1);
        switch (style) {
            case NoLine:
                break;
            case Bar:
            case VarBar:
                // Plain and variable bars are the same here: a vertical line from the base to the
                // point.
                g.drawLine(x2, y0, x2, y2);
                break;
            case BarFilled:
                // A filled bar is centred on x2 and is as wide as the spacing to the previous
                // point. The +1 includes both end pixels: y0 = 100 and y2 = 60 give a rectangle
                // from 60 that is 41 high.
                g.fillRect(x2 - w / 2, Math.min(y0, y2), w, Math.abs(y2 - y0) + 1);
                break;
            default:
                // Lines, areas and steps need a previous point, so for the first point only its
                // mark is drawn.
                if (first) {
                    break;
                }
                if (style == DOOCSChannel.LineStyle.LineFilled) {
                    // The area under the segment is closed down to the base through both x
                    // positions.
                    g.fillPolygon(new int[] {x1, x1, x2, x2}, new int[] {y0, y1, y2, y0}, 4);
                } else if (style == DOOCSChannel.LineStyle.StepLine) {
                    // A step holds the previous value up to x2, then jumps vertically to the new
                    // value.
                    g.drawLine(x1, y1, x2, y1);
                    g.drawLine(x2, y1, x2, y2);
                } else if (style == DOOCSChannel.LineStyle.StepLineFilled) {
                    // A filled step fills under the held value y1, down to or up to the base.
                    g.fillRect(Math.min(x1, x2), Math.min(y0, y1), w, Math.abs(y1 - y0) + 1);
                } else {
                    g.drawLine(x1, y1, x2, y2);
                }
        }
        // Both marks are 7 pixels across, centred on the new point.
        if (marks == DOOCSChannel.Marks.Cross) {
            g.drawLine(x2 - 3, y2, x2 + 3, y2);
            g.drawLine(x2, y2 - 3, x2, y2 + 3);
        } else if (marks == DOOCSChannel.Marks.Cross45) {
            g.drawLine(x2 - 3, y2 - 3, x2 + 3, y2 + 3);
            g.drawLine(x2 - 3, y2 + 3, x2 + 3, y2 - 3);
        }
    }
}
