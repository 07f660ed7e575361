/*
 * Opens the example programs' own windows and checks them in run mode: a repository-backed example
 * whose button toggles an oval's colour, a frame that runs a layout from a file, and the About
 * dialog's version text. Each test disposes what it opened and resets shared state in finally.
 */
package test;

import static org.junit.jupiter.api.Assertions.*;

import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSOval;

import editor.DoocsCache;
import editor.DoocsFrameCache;
import editor.StartParameters;
import editor.about.About;
import editor.jddd;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import runtime.FirstFrame;
import runtime.jdddPanel;
import ttf.doocs.clnt.EqCall;

/** The programs' own windows, on the test screen. */
class ExamplesTest {

    /**
     * Collects every component of the given type into found, depth-first and including nested
     * ones, and returns the same list.
     */
    static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    @Test
    void repositoryExampleButtonTogglesOval() {
        // Clearing this cache makes the layout load from the repository path set next.
        DoocsCache.getInstance().clear();    // fetched, not taken from a cache an earlier test filled
        // The repository points at the local stubs folder, so the example's layout is read from
        // disk.
        StartParameters.getInstance().setHttpRepository(new File("stubs").toURI().toString());
        ExampleForJdddPanelBeanSVN frame = new ExampleForJdddPanelBeanSVN();
        try {
            jdddPanel panel = find(frame.getContentPane(), jdddPanel.class, new ArrayList<>()).get(0);
            assertTrue(panel.isRunMode());
            DOOCSOval oval = (DOOCSOval) panel.getDoocsComponent("Oval1");
            JButton button = find(frame.getContentPane(), JButton.class, new ArrayList<>()).get(0);
            // Each click flips the fill, so two clicks must bring it back to the layout's original
            // value.
            button.doClick();
            assertEquals("0,255,0", oval.getDoocsFillColor());
            button.doClick();
            assertEquals("255,200,0", oval.getDoocsFillColor());
        } finally {
            frame.dispose();
            StartParameters.getInstance().setHttpRepository(null);
        }
    }

    @Test
    void firstFrameRunsTheLayout() {
        FirstFrame frame = new FirstFrame(new File("src/main/resources/examples/maennchen.xml"));
        try {
            // The frame registers its pane in DoocsFrameCache under the file name, which is how
            // the test reaches the pane.
            DOOCSLayeredPane pane = DoocsFrameCache.getInstance().getDOOCSLayeredPane("maennchen.xml");
            assertTrue(pane.isRunMode());
            assertTrue(((DOOCSOval) ((jdddPanel) pane).getDoocsComponent("Oval2")).isRunMode());
            assertSame(frame, JalveZo.DOOCSParameter.getParentFrame(pane));
        } finally {
            frame.dispose();
            // Clearing the cache after disposing stops the pane from leaking into later tests.
            DoocsFrameCache.getInstance().clear();
        }
    }

    @Test
    void aboutShowsTheVersions() {
        About about = new About(new JFrame(), false);
        // The third label holds the version text, as HTML.
        String text = find(about.getContentPane(), JLabel.class, new ArrayList<>()).get(2).getText();
        assertTrue(text.contains("jddd Version: </b>" + jddd.versionString), text);
        assertTrue(text.contains(EqCall.versionStringWithBuildId()), text);
        assertTrue(text.contains(System.getProperty("java.version")), text);
        about.dispose();
    }
}
