/*
 * Keeps a reference bounds rectangle for each component. On each layout, every x and width is
 * multiplied by the container's width over the reference width, and every y and height by the
 * matching height ratio. Constraints enter through addLayoutComponent and leave through
 * removeLayoutComponent. layoutContainer only reads the map, so a component with no entry is never
 * moved. The preferred size is the reference size, the minimum is zero and the maximum is
 * unbounded.
 */
package layoutmanager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;

import JalveZo.DOOCSComponent;

/**
 * Places each component at its constraint bounds, scaled by the ratio of the container's size to
 * the reference size. A DOOCSComponent with scale off keeps its size and only moves.
 */
public class ScaleLayout implements LayoutManager2 {

    private final Dimension referenceSize;
    /**
     * Holds one entry per component; adding the same component again replaces its constraints.
     */
    private final HashMap<Component, ScaleConstraints> constraints = new HashMap<>();

    public ScaleLayout(Dimension referenceSize) {
        this.referenceSize = referenceSize;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constr) {
        if (constr instanceof ScaleConstraints) {
            constraints.put(comp, (ScaleConstraints) constr);
        } else {
            // Without ScaleConstraints, the component's current bounds become its reference
            // bounds, so it has to be positioned before it is added.
            Rectangle b = comp.getBounds();
            constraints.put(comp, new ScaleConstraints(b.x, b.y, b.width, b.height));
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, null);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    @Override
    public void layoutContainer(Container parent) {
        // A zero reference size falls back to a factor of 1 instead of dividing by zero.
        double fx = referenceSize.width > 0 ? (double) parent.getWidth() / referenceSize.width : 1.0;
        double fy = referenceSize.height > 0 ? (double) parent.getHeight() / referenceSize.height : 1.0;
        for (Component comp : parent.getComponents()) {
            ScaleConstraints c = constraints.get(comp);
            if (c == null) {
                continue;
            }
            Rectangle r = c.bounds;
            int x = (int) Math.round(r.x * fx);
            int y = (int) Math.round(r.y * fy);
            if (comp instanceof DOOCSComponent && !((DOOCSComponent) comp).getDoocsScale()) {
                comp.setBounds(x, y, r.width, r.height);
            } else {
                // The width is the scaled right edge minus the scaled left edge, so touching
                // components stay touching: with fx 1.5, x 3 and width 3 give x 5, right edge 9
                // and width 4, and a neighbour at 6 also starts at 9.
                comp.setBounds(x, y, (int) Math.round((r.x + r.width) * fx) - x, (int) Math.round((r.y + r.height) * fy) - y);
            }
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return new Dimension(referenceSize);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    @Override
    public Dimension maximumLayoutSize(Container parent) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container parent) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container parent) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container parent) {
    }
}
