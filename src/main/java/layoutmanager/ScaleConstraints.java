/*
 * Wraps the four ints in a new Rectangle; the field is final, but the Rectangle's own fields can
 * still be changed.
 */
package layoutmanager;

import java.awt.Rectangle;

/**
 * The bounds of a component at the reference size of its ScaleLayout.
 */
public class ScaleConstraints {

    public final Rectangle bounds;

    public ScaleConstraints(int x, int y, int width, int height) {
        bounds = new Rectangle(x, y, width, height);
    }
}
