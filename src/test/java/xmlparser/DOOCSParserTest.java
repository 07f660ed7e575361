/*
 * Checks that DOOCSParser turns a layout XML into components of a jdddPanel, with their parameters
 * and bounds. It also checks that broken or empty XML adds nothing to the panel, and how DOOCS
 * addresses are resolved against the addresses of the panes that enclose them.
 */
package xmlparser;

import static org.junit.jupiter.api.Assertions.*;

import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSOval;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;

class DOOCSParserTest {

    /**
     * The path is relative to the working directory, so the test must run from the project root.
     */
    static final File SAMPLE = new File("src/main/resources/examples/maennchen.xml");

    @Test
    void layoutFileBecomesComponentsWithParametersAndBounds() {
        jdddPanel panel = new jdddPanel();
        // setXmlFile parses the file into the panel. The asserts that follow fix what the sample
        // contains: the name maennchen, a 200x260 size, six components and an oval named Oval1.
        panel.setXmlFile(SAMPLE);
        assertEquals("maennchen", panel.getName());
        assertEquals(new Dimension(200, 260), panel.getPreferredSize());
        assertEquals(6, panel.getComponentCount());
        DOOCSOval oval = (DOOCSOval) panel.getDoocsComponent("Oval1");
        assertEquals("255,200,0", oval.getDoocsFillColor());
        assertEquals("head", oval.getDoocsToolTipText());
        assertEquals(new Rectangle(70, 10, 60, 60), oval.getBounds());
        // An unknown component name gives null rather than an exception.
        assertNull(panel.getDoocsComponent("NoSuchOval"));
    }

    @Test
    void brokenXmlLeavesThePaneEmpty() {
        jdddPanel panel = new jdddPanel();
        assertFalse(DOOCSParser.parseStringBuffer(panel, new StringBuffer("<jddd><DOOCSLayeredPane>"), false));
        assertFalse(DOOCSParser.parseStringBuffer(panel, new StringBuffer("<jddd/>"), false));
        assertEquals(0, panel.getComponentCount());
    }

    @Test
    void addressesAreResolvedAgainstThePanes() {
        // The expected values fit a rule that splits both addresses at slashes and aligns them at
        // the end. Each non-empty part of the address replaces the base part at the same place,
        // and empty parts keep the base part. For example, "/D2//P" against F/D/L/X keeps F and L,
        // giving F/D2/L/P.
        assertEquals("F/D/L/P", DOOCSParser.merge("P", "F/D/L/"));
        assertEquals("F/D/L2/P", DOOCSParser.merge("L2/P", "F/D/L/X"));
        assertEquals("F/D2/L/P", DOOCSParser.merge("/D2//P", "F/D/L/X"));
        assertEquals("A/B/C/D", DOOCSParser.merge("A/B/C/D", "F/D/L/X"));
        // A null base gives back the address unchanged, and a null address gives back the base.
        assertEquals("P", DOOCSParser.merge("P", null));
        assertEquals("F/D/L/", DOOCSParser.merge(null, "F/D/L/"));

        DOOCSLayeredPane root = new DOOCSLayeredPane();
        root.setDoocsAddress("F/D/L/");
        DOOCSLayeredPane group = new DOOCSLayeredPane();
        group.setDoocsAddress("L2/");
        DOOCSLayeredPane inner = new DOOCSLayeredPane();
        inner.setDoocsAddress("P");
        root.add(group);
        group.add(inner);
        // The group resolves against the root and gives F/D/L2/. The inner pane then resolves
        // against the group's resolved address, not the root's, which is why it gives F/D/L2/P.
        DOOCSParser.inherit(root);
        assertEquals("F/D/L2/", group.getFullDoocsAddress());
        assertEquals("F/D/L2/P", inner.getFullDoocsAddress());
    }
}
