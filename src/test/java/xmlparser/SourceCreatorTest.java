/*
 * Tests SourceCreator from end to end. Example layouts are loaded into an EditorPanel and turned
 * into Java source for a frame class or a pane class. That source is compiled during the test with
 * the system compiler, then loaded and instantiated, and the resulting live object is compared
 * with the layout it came from.
 */
package xmlparser;

import static org.junit.jupiter.api.Assertions.*;

import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSOval;

import JSVNBrowser.JSVNFileInfo;

import editor.EditorPanel;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;


class SourceCreatorTest {

    /** Compiles the source against the build and loads its class. */
    static Class<?> compile(String classname, String source) throws Exception {
        // Each compile uses a fresh temporary directory. The file is named after the class because
        // javac requires a public class to sit in a file of its own name.
        Path dir = Files.createTempDirectory("gen");
        Files.writeString(dir.resolve(classname + ".java"), source);
        // run returns 0 only when compilation succeeds, and the source is passed as the failure
        // message so the generated code is shown. getSystemJavaCompiler needs a JDK, not just a
        // JRE.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, dir.resolve(classname + ".java").toString()), source);
        // Making the test's class loader the parent lets the generated code see the project
        // classes. It also keeps the casts in the tests working, because both sides then share the
        // same Class objects.
        return new URLClassLoader(new URL[] {dir.toUri().toURL()}, SourceCreatorTest.class.getClassLoader()).loadClass(classname);
    }

    static EditorPanel load(String example) {
        EditorPanel panel = new EditorPanel();
        // Examples are read relative to the working directory, as in DOOCSParserTest.
        panel.open(new JSVNFileInfo(example, "src/main/resources/examples/" + example, null));
        return panel;
    }

    @Test
    void generatedFrameCompilesAndRunsTheLayout() throws Exception {
        JFrame frame = (JFrame) compile("Maennchen", SourceCreator.getSourceFrame(load("maennchen.xml"), "Maennchen")).getDeclaredConstructor().newInstance();
        // The generated frame is expected to wrap its root pane in a JScrollPane set as the
        // content pane, and to start that pane in run mode.
        DOOCSLayeredPane root = (DOOCSLayeredPane) ((JScrollPane) frame.getContentPane()).getViewport().getView();
        assertTrue(root.isRunMode());
        assertEquals(6, root.getComponentCount());
        // Index 0 being the oval requires the generated code to add components in layout order.
        assertEquals("255,200,0", ((DOOCSOval) root.getComponent(0)).getDoocsFillColor());
        assertEquals("Maennchen", frame.getTitle());
        // dispose releases the window's native resources, which the test created by instantiating
        // the frame.
        frame.dispose();
    }

    @Test
    void paneSourceKeepsEveryComponentKindAndQuotesValues() throws Exception {
        EditorPanel panel = load("register.xml");
        DOOCSOval oval = new DOOCSOval();
        oval.setDOOCSParameter("name", "oval");
        oval.setDOOCSParameter("bounds", "1,2,3,4");
        oval.setDOOCSParameter("toolTipText", "a \"head\" \\ \nsecond line");
        panel.add(oval);
        // Swing's add removes the component from its previous parent, so it is moved here from the
        // spectrum layout.
        panel.add(load("spectrum.xml").getComponent(0));
        String source = SourceCreator.getSourcePanel(panel, "Register");
        assertTrue(source.contains("public class Register extends DOOCSLayeredPane"), source);
        assertTrue(source.contains("\tDOOCSStatusRegister status = new DOOCSStatusRegister();\n"), source);
        assertTrue(source.contains("\tCyvoTecHist hist = new CyvoTecHist();\n\tCyvoTecXY xy = new CyvoTecXY();\n"), source);
        // The exact tabs and newlines matter, because contains compares text exactly.
        assertTrue(source.contains("\t\tthis.add((JComponent)xy, new ScaleConstraints(460,150,430,310));\n"), source);
        assertTrue(source.contains("\t\tSpectrum.setDOOCSParameter(\"adr0\", \"TEST.FAC/DEV1/LOC1/SINE\");\n"), source);
        assertFalse(source.contains("register = new"), source);
        DOOCSLayeredPane pane = (DOOCSLayeredPane) compile("Register", source).getDeclaredConstructor().newInstance();
        // Equal counts show that no component kind was dropped from the generated source.
        assertEquals(panel.getComponentCount(), pane.getComponentCount());
        assertEquals(oval.getDoocsToolTipText().replace('\n', ' '), ((DOOCSOval) pane.getComponent(5)).getDoocsToolTipText());
        pane.setRunMode(false);
    }
}
