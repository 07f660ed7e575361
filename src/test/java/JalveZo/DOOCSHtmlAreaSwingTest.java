/*
 * Runs HTML areas inside a visible panel and checks the rendered text. Each test builds a panel
 * either from the example layout or from area XML wrapped in a layered pane, then shows it in a
 * frame and starts run mode. The helpers read an area's text under the document lock and follow
 * links by firing hyperlink events. They go back through the info bar's Back button. Areas can
 * show local pages, Markdown, inline text and a monitored text property. After each test, run mode
 * stops, the frame closes and the shared repository setting is cleared.
 */
package JalveZo;

import static org.junit.jupiter.api.Assertions.*;

import editor.StartParameters;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import runtime.jdddPanel;
import ttf.doocs.clnt.DoocsStore;

import xmlparser.DOOCSParser;

/** HTML areas in a running panel: the example layout, links, Markdown and a monitored text. */
class DOOCSHtmlAreaSwingTest {

    /**
     * JUnit creates a new instance for each test by default, so every test gets its own panel and
     * frame.
     */
    jdddPanel panel = new jdddPanel();
    JFrame frame = new JFrame();

    @AfterEach
    void stop() {
        panel.setRunMode(false);
        frame.dispose();
        // StartParameters is a shared instance. Leaving a repository set would change how later
        // tests resolve files.
        StartParameters.getInstance().setHttpRepository(null);
    }

    void run(File layout) {
        // The relative "file:stubs" URL makes repository paths resolve against the stubs folder of
        // the working directory.
        StartParameters.getInstance().setHttpRepository("file:stubs"); // as in stubs/jddd-settings.properties
        panel.setXmlFile(layout);
        show();
    }

    void run(String areas) {
        assertTrue(DOOCSParser.parseStringBuffer(panel,
                new StringBuffer("<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,400,300\">" + areas + "</DOOCSLayeredPane></jddd>"), false));
        show();
    }

    /** Runs the panel in a window, as the runtime does. */
    void show() {
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setVisible(true);
        // Run mode starts only after the frame is visible, so the areas load into components that
        // are already laid out.
        panel.setRunMode(true);
    }

    static String area(String name, String parameters) {
        return "<DOOCSHtmlAreaSwing name=\"" + name + "\" bounds=\"0,0,300,120\">" + parameters + "</DOOCSHtmlAreaSwing>";
    }

    DOOCSHtmlAreaSwing area(String name) {
        return (DOOCSHtmlAreaSwing) panel.getDoocsComponent(name);
    }

    void waitFor(String name, String text) throws InterruptedException {
        try {
            DOOCSStatusRegisterTest.waitFor(() -> text(name).contains(text));
        } catch (AssertionError e) {
            // On timeout, the failure message is the area's whole text, which shows what was
            // rendered instead.
            fail(text(name));
        }
    }

    /** The area's text, read under the document's read lock: a page may still be loading into it. */
    String text(String name) {
        DOOCSHtmlAreaSwing a = area(name);
        String[] text = new String[1];
        // AbstractDocument.render runs the reader under the read lock. The one-element array
        // carries the text out of the lambda.
        pane(a).getDocument().render(() -> text[0] = a.getText());
        return text[0];
    }

    static JEditorPane pane(DOOCSHtmlAreaSwing a) {
        // The area's first child is a scroll pane whose view is the editor pane that shows the
        // page.
        return (JEditorPane) ((JScrollPane) a.getComponent(0)).getViewport().getView();
    }

    /** Follows a link of the page shown, as a click on it does. */
    void follow(String name, String link) throws Exception {
        JEditorPane pane = pane(area(name));
        // The event carries only the link text and no URL, so the area must resolve relative,
        // repository and anchor links on its own.
        SwingUtilities.invokeAndWait(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, link)));
    }

    void back(String name) throws Exception {
        // the info bar: label, Update, Back
        JButton b = (JButton) ((Container) area(name).getComponent(1)).getComponent(2);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    @Test
    void exampleShowsPageMarkdownFileTextAndLiveText() throws Exception {
        run(new File("src/main/resources/examples/htmlarea.xml"));
        waitFor("page", "A local web page");
        waitFor("markdown", "<table");
        waitFor("markdown", "checked=\"\"");
        waitFor("text", "<strong>Markdown</strong>");
        waitFor("log", "<b>run log</b>");
        // The label shows the Markdown file's full URL, which combines the repository root with
        // the layout's path.
        assertEquals("file:stubs/svn/examples/html/readme.md", area("markdown").filenameLabel.getText());
    }

    @Test
    void relativeAndRepositoryLinksOpenAndBackReturns() throws Exception {
        run(new File("src/main/resources/examples/htmlarea.xml"));
        waitFor("page", "A local web page");
        // found next to the layout, not in the working folder
        follow("page", "htmlarea-second.html");
        waitFor("page", "Second page");
        back("page");
        waitFor("page", "A local web page");

        waitFor("markdown", "<table");
        // A path starting with /svn is taken from the repository, not from beside the layout.
        follow("markdown", "/svn/examples/html/more.md");
        waitFor("markdown", "A second Markdown page");
        back("markdown");
        waitFor("markdown", "<table");
        // a heading's anchor is a target in the page
        follow("markdown", "#tasks");
        // A caret past the start means the anchor was found and the pane moved to it.
        assertTrue(pane(area("markdown")).getCaretPosition() > 0);
    }

    @Test
    void markdownIsRenderedUnlessTheTextIsHtml(@TempDir Path dir) throws Exception {
        // The Markdown file has a heading and a table. The HTML file contains asterisks that must
        // stay literal.
        Files.writeString(dir.resolve("a.md"), "# Title\n\n| a | b |\n|---|---|\n| 1 | 2 |\n");
        Files.writeString(dir.resolve("b.html"), "<html><body><p>**kept**</p></body></html>");
        run(area("md", "<function>showText</function><text>- [ ] to do\n\n~~old~~ text</text>")
                + area("html", "<function>showText</function><text>&lt;html&gt;&lt;body&gt;**as is**&lt;/body&gt;&lt;/html&gt;</text>")
                + area("mdUrl", "<url>" + dir.resolve("a.md").toUri() + "</url>")
                + area("htmlUrl", "<url>" + dir.resolve("b.html").toUri() + "</url>"));
        waitFor("md", "type=\"checkbox\"");
        waitFor("md", "<del>");
        waitFor("html", "**as is**");
        waitFor("mdUrl", "<td>");
        // The rendered heading must end in a link element, as the assertion on "Title</a>"
        // requires.
        waitFor("mdUrl", "Title</a>");
        waitFor("htmlUrl", "**kept**");
    }

    @Test
    void liveTextFollowsTheValueAtTheBottomAndAWrongAddressShowsItsError(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("data.txt");
        // Forty line breaks make the text taller than the area, so it scrolls.
        Files.writeString(data, "HTML.FAC/DEV/LOC/LOG TEXT first" + "<br>line".repeat(40) + "\n");
        DoocsStore.use(data.toString());
        try {
            run(area("log", "<adr>HTML.FAC/DEV/LOC/LOG</adr>") + area("wrong", "<adr>HTML.FAC/DEV/LOC/NONE</adr>"));
            waitFor("log", "first");
            // Appending "<br>last" before the newline changes the property's value while the area
            // is monitoring it.
            Files.writeString(data, Files.readString(data).replace("\n", "<br>last\n"));
            waitFor("log", "last");
            JScrollBar bar = ((JScrollPane) area("log").getComponent(0)).getVerticalScrollBar();
            // The bar must have moved off the top and reached the bottom, showing that the new
            // value scrolled into view.
            DOOCSStatusRegisterTest.waitFor(() -> bar.getValue() > 0 && bar.getValue() + bar.getVisibleAmount() == bar.getMaximum());

            waitFor("wrong", "ill. address");
            assertEquals("ill. address", area("wrong").getErrorMessage());
        } finally {
            DoocsStore.use(System.getProperty("doocs.data"));
        }
    }

    @Test
    void aLinkFromLiveTextKeepsItsPageAndBackShowsTheTextAgain(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("data.txt");
        Files.writeString(data, "HTML.FAC/DEV/LOC/LOG TEXT first\n");
        // Files.writeString returns the path it wrote. Its string is used as the link target.
        String page = Files.writeString(dir.resolve("linked.html"), "<html><body>linked page</body></html>").toString();
        DoocsStore.use(data.toString());
        try {
            run(area("log", "<adr>HTML.FAC/DEV/LOC/LOG</adr>") + area("same", "<adr>HTML.FAC/DEV/LOC/LOG</adr>"));
            waitFor("log", "first");
            follow("log", page);
            waitFor("log", "linked page");
            back("log");
            waitFor("log", "first");

            follow("log", page);
            waitFor("log", "linked page");
            Files.writeString(data, "HTML.FAC/DEV/LOC/LOG TEXT second\n");
            waitFor("same", "second");
            // A value that arrives while a linked page is shown reaches the other area on the same
            // address, but the page stays in "log".
            assertTrue(text("log").contains("linked page"), text("log"));
            back("log");
            waitFor("log", "second");
            // After Back, the label names the monitored address again instead of the linked page.
            assertEquals("HTML.FAC/DEV/LOC/LOG", area("log").filenameLabel.getText());
        } finally {
            DoocsStore.use(System.getProperty("doocs.data"));
        }
    }

    @Test
    void savedAreaLoadsAgainUnderItsClassName() {
        DOOCSHtmlAreaSwing a = new DOOCSHtmlAreaSwing();
        a.setName("saved");
        // Setting a file sets the function to showFile, so the saved XML reloads as a file area.
        a.setDOOCSParameter("file", "/svn/examples/html/readme.md");
        String xml = a.getDOOCSXmlStructure().toString();
        assertTrue(xml.startsWith("<DOOCSHtmlAreaSwing "), xml);
        run(xml);
        assertEquals("/svn/examples/html/readme.md", area("saved").getDoocsFile());
        assertEquals("showFile", area("saved").getDoocsFunction());
    }
}
