/*
 * Extends DOOCSLayeredPane with loading from a file, which is handed to DOOCSParser without
 * validation, and with a depth-first search for a component by name.
 */
package runtime;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import xmlparser.DOOCSParser;

/**
 * A panel bean: loads a layout file into itself and gives its components by name.
 */
public class jdddPanel extends DOOCSLayeredPane {

    public jdddPanel() {
    }

    /**
     * Loads the layout; the panel's preferred size becomes the root's width and height. Run mode
     * is left to the caller.
     */
    public void setXmlFile(File file) {
        DOOCSParser.parseFile(this, file, false);
    }

    /**
     * Returns the component of that name anywhere in the panel, or null.
     */
    public DOOCSComponent getDoocsComponent(String name) {
        return find(this, name);
    }

    /**
     * Goes through the children in component order, testing each one before descending into it, so
     * the first match in that order wins. The panel itself is never tested, and name must be
     * non-null because it receives the equals call.
     */
    private static DOOCSComponent find(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            if (c instanceof DOOCSComponent && name.equals(c.getName())) {
                return (DOOCSComponent) c;
            }
            if (c instanceof Container) {
                DOOCSComponent found = find((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
