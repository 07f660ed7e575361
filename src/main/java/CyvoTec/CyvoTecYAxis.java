/*
 * Paints a vertical axis from actMin at the bottom to actMax at the top, stepping values by
 * delMajor: added on a linear axis, multiplied on a log axis. It draws major ticks with labels,
 * minor ticks, optional grid lines, a dashed line at zero and the unit text. Its parameters reuse
 * the X axis handling by swapping the first letter of each name: every name passed in must start
 * with one letter that stands for the axis. Only yMax is handled here directly.
 */
package CyvoTec;

import JalveZo.DOOCSParameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Vertical axis at p0X from p1Y (actMin) up to p0Y (actMax): tick marks and labels on its left,
 * grid lines to the opposite edge p2XY, the unit above it. Its parameters are those of the X
 * axis named y... instead of x...
 */
public class CyvoTecYAxis extends CyvoTecAxis {

    public CyvoTecYAxis(CyvoTec plot) {
        super(plot, AxisType.YAxis);
    }

    /**
     * Two lines of text.
     */
    public int getMinTickDistance() {
        // Major ticks are kept at least two lines of text apart.
        return 2 * getFontMetrics(getFont()).getHeight();
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        Color saveColor = g2d.getColor();
        g2d.setFont(getFont());
        Stroke myStroke = new BasicStroke(strokeSize);
        Stroke myStrokeDash = new BasicStroke(strokeSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, new float[] {1.0f, 3.0f}, 0.0f);
        g2d.setStroke(myStroke);
        g2d.setColor(scaleColor);
        FontMetrics fm = g2d.getFontMetrics();

        // Pixels per major and per minor step, traced: p1Y = 300, p0Y = 100 and 4 major ticks give
        // dely = 50, and 5 minor ticks give dely2 = 10.
        float dely = (float) (p1Y - p0Y) / nMajorTicks;
        float dely2 = dely / nMinorTicks;
        double d = actMin;
        for (int i = 0; i <= nMajorTicks; i++) {
            float y = p1Y - dely * i;
            // The tick position is rounded to the nearest pixel.
            int iy = (int) (y + 0.5);
            // the last label is actMax itself, not the accumulated d
            String tmp = numberToString(i == nMajorTicks ? actMax : d);
            // With showMinMaxOnly, only the bottom and top ticks are labelled.
            boolean label = showText && spaceForText && (!showMinMaxOnly || i == 0 || i == nMajorTicks);
            if (label) {
                // The label is right-aligned to end 6 pixels left of the tick and centred on it
                // vertically by half the ascent.
                g2d.drawString(tmp, p0X - tickLength - 6 - fm.stringWidth(tmp), iy + fm.getAscent() / 2 - 1);
            }
            // A labelled tick is 4 pixels longer. With a grid, the line runs across to the
            // opposite edge p2XY.
            g2d.drawLine(p0X - tickLength - (label ? 4 : 0), iy, hasGrid ? p2XY : p0X, iy);
            // The dashed zero line is drawn only for inner ticks, since the ends already have
            // solid lines.
            if (d == 0.0 && i > 0 && i < nMajorTicks) {
                g2d.setStroke(myStrokeDash);
                g2d.drawLine(p0X, iy, p2XY, iy);
                g2d.setStroke(myStroke);
            }
            if (i < nMajorTicks) {
                // On a log axis with decade steps, minor ticks sit at log10(j) of the decade: j =
                // 2 lies 0.301 of dely above the major tick.
                if (isLog && delMajor == 10.0) {
                    for (int j = 2; j < 10; j++) {
                        int iy2 = (int) (y - Math.log10(j) * dely + 0.5);
                        g2d.drawLine(p0X - tickLength / 2, iy2, p0X, iy2);
                    }
                } else {
                    for (int j = 1; j < nMinorTicks; j++) {
                        int iy2 = (int) (y - dely2 * j + 0.5);
                        g2d.drawLine(p0X - tickLength / 2, iy2, p0X, iy2);
                    }
                }
            }
            // On a log axis d is multiplied, so actMin 1 with delMajor 10 labels 1, 10 and 100. On
            // a linear axis the step is added.
            d = isLog ? d * delMajor : d + delMajor;
        }
        if (showText && spaceForText && eguText != null) {
            // The unit is drawn at the left edge, just above the top of the axis.
            g2d.drawString(eguText, 2, p0Y - fm.getAscent() / 2 - fm.getDescent() - 2);
        }
        g2d.drawLine(p0X, p0Y, p0X, p1Y);

        // the opposite edge line in the colour that was active before painting
        g2d.setColor(saveColor);
        g2d.drawLine(p2XY, p0Y, p2XY, p1Y);
    }

    /** The X axis parameters with y instead of x. */
    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        // The first letter of each name becomes y and "X " in tooltips becomes "Y ": xMin turns
        // into yMin. Type and level are kept.
        DOOCSParameter[] xParameters = super.getDOOCSParameterList();
        DOOCSParameter[] yParameters = new DOOCSParameter[xParameters.length];
        for (int i = 0; i < xParameters.length; i++) {
            DOOCSParameter p = xParameters[i];
            yParameters[i] = new DOOCSParameter("y" + p.parameter.substring(1), p.type, p.level, p.tooltip.replace("X ", "Y "));
        }
        return yParameters;
    }

    @Override
    public Object getDOOCSParameter(String parameter) {
        // The reverse mapping: yMin is looked up as xMin.
        return super.getDOOCSParameter("x" + parameter.substring(1));
    }

    /**
     * yMax is set here: the X axis' xMax moves the time window of a history plot.
     */
    @Override
    public void setDOOCSParameter(String parameter, String value) {
        // The name matches without regard to case. In run mode the range is rounded again at once,
        // so the ticks follow the new maximum.
        if (parameter.equalsIgnoreCase("yMax")) {
            setMax(convertDateOrNumber(value, actMax));
            if (plot.isRunMode()) {
                roundUp(actMin, actMax);
            }
        } else {
            super.setDOOCSParameter("x" + parameter.substring(1), value);
        }
    }
}
