/*
 * Exercises running Java source against a live panel and the routing of printed output into the
 * console window. The first test loads an example layout, runs a statement with one oval as
 * context that recolours another oval, then runs a statement that cannot compile and checks where
 * the error text ended up. The second test sends System.out through a MessageConsole limited to
 * two lines and checks that only the last two printed lines remain.
 */
package editor;

import static org.junit.jupiter.api.Assertions.*;

import JalveZo.DOOCSOval;

import java.awt.Frame;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;

class CodeExecutorTest {

    @Test
    void codeChangesAComponentAndCompileErrorsLandInTheConsole() throws Exception {
        // Only the side effect matters: the result is dropped, and the console window is looked up
        // later by its title.
        Console.getInstance();
        jdddPanel panel = new jdddPanel();
        panel.setXmlFile(new File("src/main/resources/examples/maennchen.xml"));
        DOOCSOval oval = (DOOCSOval) panel.getDoocsComponent("Oval3");
        CodeExecutor.execute(oval, "((jdddPanel) rootPane).getDoocsComponent(\"Oval2\").setDOOCSParameter(\"fillColor\", \"0,255,0\");");
        assertEquals("0,255,0", ((DOOCSOval) panel.getDoocsComponent("Oval2")).getDoocsFillColor());

        Exception e = assertThrows(RuntimeException.class, () -> CodeExecutor.execute(oval, "rootPane.noSuchMethod();"));
        assertTrue(e.getMessage().startsWith("compilation of Oval3.java Failed"), e.getMessage());
        // Running an empty task on the event thread first lets any text updates already queued
        // there finish before the tabs are read.
        SwingUtilities.invokeAndWait(() -> { });
        Frame console = List.of(Frame.getFrames()).stream().filter(f -> f.getTitle().equals("jddd Java Console")).findFirst().get();
        JTabbedPane tabs = (JTabbedPane) ((JFrame) console).getContentPane().getComponent(0);
        for (int i = 0; i < 3; i++) {
            String text = ((JTextPane) ((JScrollPane) tabs.getComponentAt(i)).getViewport().getView()).getText();
            // The expected value is true for every tab except the one titled Infos, so the error
            // must appear in all the other tabs and must not appear in Infos.
            assertEquals(!tabs.getTitleAt(i).equals("Infos"), text.contains("noSuchMethod"), tabs.getTitleAt(i));
        }
    }

    @Test
    void messageConsoleKeepsTheLastLinesAndPassesTextOn() throws Exception {
        PrintStream out = System.out;
        MessageConsole mc = new MessageConsole(new JTextPane());
        try {
            mc.setMessageLines(2);
            mc.redirectOut(null, out);
            System.out.println("one");
            System.out.println("two");
            System.out.println("three");
        } finally {
            // Restoring the stream in finally keeps later tests printing to the real standard
            // output even if something in the block throws.
            System.setOut(out);
        }
        SwingUtilities.invokeAndWait(() -> { });
        // With the limit set to 2, "one" has been dropped and only the last two lines, each with
        // its newline, remain.
        assertEquals("two\nthree\n", mc.textComponent.getText());
    }
}
