/*
 * Builds a component tree from a DOM: parse picks the layout root, and fill applies the root's
 * name and bounds to the target pane. fill then walks the child elements, creating components by
 * reflection through componentClass and filling them recursively, or passing text elements on as
 * parameters. Reading, parsing and reflection errors all end in the public entry points, which
 * report them and return false. inherit and merge are not used by parsing; they combine the
 * partial addresses of a built tree into four-part ones.
 */
package xmlparser;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;
import JalveZo.ShowException;

import editor.StartParameters;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import layoutmanager.ScaleConstraints;
import layoutmanager.ScaleLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a layout XML into a pane. The document's top element is a wrapper whose first child is
 * the root DOOCSLayeredPane; the root is mapped onto the given pane. A child element named like a
 * component class (package JalveZo, then CyvoTec) becomes that component; any other child element
 * is a parameter of its parent, applied in document order.
 */
public class DOOCSParser {

    /**
     * Static state shared by every parse; setPluginLoaded switches the class loader for all later
     * lookups.
     */
    private static boolean pluginLoaded = false;
    private static String pluginPath = null;

    /**
     * Marks that a plugin jar is loaded, so component classes are also looked up through
     * StartParameters.getClassLoader().
     */
    public static void setPluginLoaded(boolean loaded, String path) {
        pluginLoaded = loaded;
        pluginPath = path;
    }

    /**
     * Parses the layout file into the pane, which takes the root's bounds as its preferred size.
     * False if the file can't be read or parsed.
     */
    public static boolean parseFile(DOOCSLayeredPane target, File file, boolean validating) {
        try {
            // Recorded before parsing, so the path stays set even when reading fails.
            target.setDoocsXmlFilePath(file.getPath());
            return parse(target, factory(validating).newDocumentBuilder().parse(file));
        } catch (Exception e) {
            ShowException.show(null, "DOOCSParser: " + file, e);
            return false;
        }
    }

    public static boolean parseStringBuffer(DOOCSLayeredPane target, StringBuffer xml, boolean validating) {
        try {
            DocumentBuilder builder = factory(validating).newDocumentBuilder();
            return parse(target, builder.parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            ShowException.show(null, "DOOCSParser", e);
            return false;
        }
    }

    /**
     * A new factory for each call keeps one call's validating flag from reaching another.
     */
    private static DocumentBuilderFactory factory(boolean validating) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validating);
        return factory;
    }

    private static boolean parse(DOOCSLayeredPane target, Document doc) throws ReflectiveOperationException {
        // The document element is only a wrapper. Its first element child, skipping text and
        // comments, is the layout root; without one, nothing is filled and the result is false.
        Element root = firstElement(doc.getDocumentElement());
        if (root == null) {
            return false;
        }
        fill(target, root);
        Rectangle bounds = target.getBounds();
        target.setPreferredSize(new Dimension(bounds.width, bounds.height));
        return true;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Applies the element's name, bounds and parameters to the component and adds its child
     * components; a pane gets a ScaleLayout of its own bounds.
     */
    private static void fill(DOOCSComponent comp, Element elem) throws ReflectiveOperationException {
        if (elem.hasAttribute("name")) {
            comp.setDOOCSParameter("name", elem.getAttribute("name"));
        }
        // An absent attribute reads as the empty string. When convertToBounds gives null, the
        // component keeps its bounds and a pane keeps its layout.
        Rectangle bounds = DOOCSParameter.convertToBounds(elem.getAttribute("bounds"));
        if (bounds != null) {
            comp.setDOOCSParameter("bounds", elem.getAttribute("bounds"));
            comp.setInitialBounds(bounds);
            // Each pane's reference size is its own width and height, so the children's
            // coordinates in the file are relative to the pane and scale with it.
            if (comp instanceof DOOCSLayeredPane) {
                ((DOOCSLayeredPane) comp).setLayout(new ScaleLayout(new Dimension(bounds.width, bounds.height)));
            }
        }
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element child = (Element) n;
            Class<?> cl = componentClass(child.getTagName());
            // Only panes take child components; a component tag under any other component falls
            // through to the parameter branch.
            if (cl != null && comp instanceof DOOCSLayeredPane) {
                // Needs a no-argument constructor; a reflection failure ends the whole parse and
                // leaves the components added so far in place.
                DOOCSComponent childComp = (DOOCSComponent) cl.getDeclaredConstructor().newInstance();
                // Filled before it is added, so the bounds read next are taken after its own
                // attributes have been applied.
                fill(childComp, child);
                Rectangle r = childComp.getBounds();
                ((DOOCSLayeredPane) comp).add((JComponent) childComp, new ScaleConstraints(r.x, r.y, r.width, r.height));
            } else if (child.getFirstChild() != null) {
                // An element with no content is skipped; otherwise getTextContent joins the text
                // of all its descendants into the value.
                comp.setDOOCSParameter(child.getTagName(), child.getTextContent());
            }
        }
    }

    /**
     * The component class of that simple name in package JalveZo or CyvoTec, or null.
     */
    private static Class<?> componentClass(String tag) {
        // The prefix test saves class lookups for parameter tags; with tag CyvoTecDFT the names
        // tried are JalveZo.CyvoTecDFT, then CyvoTec.CyvoTecDFT.
        if (!tag.startsWith("DOOCS") && !tag.startsWith("CyvoTec")) {
            return null;
        }
        ClassLoader loader = pluginLoaded ? StartParameters.getInstance().getClassLoader() : DOOCSParser.class.getClassLoader();
        for (String pkg : new String[] {"JalveZo.", "CyvoTec."}) {
            try {
                // Initialization is requested, so a found class's static initializers run here; a
                // class that is not a DOOCSComponent counts as not found.
                Class<?> cl = Class.forName(pkg + tag, true, loader);
                if (DOOCSComponent.class.isAssignableFrom(cl)) {
                    return cl;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        if (pluginLoaded) {
            System.out.println("DOOCSParser: no component " + tag + " in plugin " + pluginPath);
        }
        return null;
    }

    /**
     * Resolves the full address of the pane and, through it, of every component inside it: an
     * address with fewer than four parts takes its leading parts from the pane's full address,
     * and an empty part takes the pane's part at that place.
     */
    public static void inherit(DOOCSComponent comp) {
        if (!(comp instanceof DOOCSLayeredPane)) {
            return;
        }
        DOOCSLayeredPane pane = (DOOCSLayeredPane) comp;
        // bg is null for a pane whose parent is not a pane, and merge then leaves the pane's own
        // address as it is.
        String bg = pane.getParent() instanceof DOOCSLayeredPane ? ((DOOCSLayeredPane) pane.getParent()).getFullDoocsAddress() : null;
        // Set before the loop, because the children merge against it and nested panes read it as
        // their parent's address.
        pane.setFullDoocsAddress(merge(pane.getDoocsAddress(), bg));
        for (Component c : pane.getComponents()) {
            if (c instanceof DOOCSLayeredPane) {
                inherit((DOOCSLayeredPane) c);
            } else if (c instanceof DOOCSComponent) {
                Object adr = ((DOOCSComponent) c).getDOOCSParameter("adr");
                // Components with no adr or an empty one are left alone and keep any full address
                // they already had.
                if (adr != null && adr.toString().length() > 0) {
                    ((DOOCSComponent) c).setFullDoocsAddress(merge(adr.toString(), pane.getFullDoocsAddress()));
                }
            }
        }
    }

    public static String merge(String adr, String bg) {
        if (adr == null || adr.length() == 0) {
            return bg;
        }
        // An address containing a colon is taken whole, and so is every address when there is
        // nothing to inherit from.
        if (bg == null || bg.length() == 0 || adr.contains(":")) {
            return adr;
        }
        // Limit -1 keeps trailing empty parts, so A/ counts as two parts.
        String[] parts = adr.split("/", -1);
        String[] bgParts = bg.split("/", -1);
        // Merging works only against a four-part parent; an address of more than four parts comes
        // back unchanged.
        if (parts.length > 4 || bgParts.length != 4) {
            return adr;
        }
        String[] full = new String[4];
        for (int i = 0; i < 4; i++) {
            // Parts align to the right: with bg F/D/L/P, X/Y gives F/D/X/Y. An empty part takes
            // the parent's part, so /D2//Q gives F/D2/L/Q.
            int j = i - (4 - parts.length);
            full[i] = j >= 0 && parts[j].length() > 0 ? parts[j] : bgParts[i];
        }
        return String.join("/", full);
    }
}
