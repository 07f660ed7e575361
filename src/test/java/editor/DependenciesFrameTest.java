/*
 * Checks the dependency view and the search window against a local search service that answers
 * from the files under stubs/svn. A shared editor subclass records the file it is asked to open
 * instead of opening it, so a test can assert what a click or double click picked. Setup starts
 * the service and points the editor's search URL and the HTTP repository at it, and teardown
 * undoes both. Helpers click on a given line of a text area and read the current hit list out of a
 * search panel.
 */
package editor;

import static org.junit.jupiter.api.Assertions.*;

import JSVNBrowser.JSVNFileInfo;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import searchservice.SearchFiles;

/** Dependencies and search, answered by the search service stand-in from stubs/svn. */
class DependenciesFrameTest {

    static SearchFiles service;
    /**
     * EDITOR sets this whenever an include is opened, and tests reset it to null just before the
     * action, so a value left by an earlier step cannot pass a check.
     */
    static JSVNFileInfo opened;
    static final jddd EDITOR = new jddd() {
        @Override
        public void DOOCSOpenIncludeComponent(JSVNFileInfo fInfo) {
            opened = fInfo;
        }
    };

    @BeforeAll
    static void start() throws Exception {
        // The URL is read from the started service rather than built here, so the editor queries
        // whatever address the service ended up on.
        service = new SearchFiles(Paths.get("stubs/svn"), 0);
        jddd.searchFilesJsp = service.getUrl();
        StartParameters.getInstance().setHttpRepository(new File("stubs").toURI().toString());
    }

    @AfterAll
    static void stop() {
        service.stop();
        // Clearing the repository keeps this setting from leaking into other test classes that
        // share the StartParameters singleton.
        StartParameters.getInstance().setHttpRepository(null);
    }

    static void click(JTextArea ta, int clicks, String line) throws Exception {
        // modelToView2D gives the screen box of the first character of the line, and the click
        // lands two pixels inside it; a line that is not present gives index -1, which
        // modelToView2D rejects with an exception.
        Rectangle r = ta.modelToView2D(ta.getText().indexOf(line)).getBounds();
        // The event goes straight to the component, so no window has to be shown; clicks is the
        // click count, 2 for a double click.
        ta.dispatchEvent(new MouseEvent(ta, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, clicks, false));
    }

    static List<?> hits(SearchPanel panel) {
        // Component 1 of the panel is the scroll pane holding the hit list.
        JList<?> list = (JList<?>) ((JScrollPane) panel.getComponent(1)).getViewport().getView();
        return Collections.list(((DefaultListModel<?>) list.getModel()).elements());
    }

    @Test
    void dependenciesOfAnIncludingFileAndAClickOpensTheIncludedOne() throws Exception {
        DependenciesFrame frame = new DependenciesFrame("/svn/examples/overview.xml", EDITOR);
        // ta3 holds the file itself, ta2 the files it includes and ta1 the files that include it;
        // a top-level file has no includer, so ta1 has no repository path on a line of its own.
        assertEquals("/svn/examples/overview.xml\n", frame.ta3.getText());
        assertTrue(frame.ta2.getText().startsWith("Included Components:\n******************************************\n/svn/examples/docu/maennchen.md\n"), frame.ta2.getText());
        assertFalse(frame.ta1.getText().contains("\n/svn/"), frame.ta1.getText());
        opened = null;
        click(frame.ta2, 1, "/svn/examples/docu/maennchen.md");
        // buf holds the fetched contents, so its first line shows that the clicked file was the
        // one returned.
        assertTrue(opened.buf.toString().startsWith("# The maennchen panel"));
        frame.dispose();

        frame = new DependenciesFrame("/svn/examples/docu/maennchen.md", EDITOR);
        assertTrue(frame.ta1.getText().contains("\"/svn/examples/docu/maennchen.md\" is included in:\n***********************************************\n/svn/examples/overview.xml\n"), frame.ta1.getText());
        // An included file is looked up both by its full path and by its bare name, and both
        // lookups must list the including file.
        assertTrue(frame.ta1.getText().contains("\"maennchen.md\" is included in:\n***********************************************\n/svn/examples/overview.xml\n"), frame.ta1.getText());
        frame.dispose();
    }

    @Test
    void searchListsTheHitsByTypeAndADoubleClickOpensOne() throws Exception {
        SearchFrame search = SearchFrame.getInstance(EDITOR);
        search.showDialog();
        SearchPanel panel = (SearchPanel) search.getContentPane().getComponent(1);
        search.setSearchType("Text");
        SwingUtilities.invokeAndWait(() -> panel.search("OVAL"));
        assertEquals("[/svn/examples/docu/maennchen.md, /svn/examples/includes/maennchen.xml]", hits(panel).toString());
        search.setSearchType("Docu");
        assertEquals("Search Docu in SVN", search.getTitle());
        // Changing the search type clears the earlier hits and retitles the window.
        assertEquals(0, hits(panel).size());
        SwingUtilities.invokeAndWait(() -> panel.search("oval"));
        assertEquals("[/svn/examples/docu/maennchen.md]", hits(panel).toString());
        search.setSearchType("File");
        SwingUtilities.invokeAndWait(() -> panel.search("maennchen.x"));
        assertEquals("[/svn/examples/includes/maennchen.xml]", hits(panel).toString());
        opened = null;
        JList<?> list = (JList<?>) ((JScrollPane) panel.getComponent(1)).getViewport().getView();
        list.setSelectedIndex(0);
        // The double click opens the selected hit, which the recording editor catches in opened.
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 2, false));
        assertTrue(opened.buf.toString().contains("<DOOCSOval name=\"Oval1\""));
        search.dispose();
    }

    @Test
    void searchQueriesNameTheTypeAndEncodeTheText() {
        SearchPanel panel = new SearchPanel(null);
        // With no type set the parameter is file, and the text is trimmed and form-encoded: spaces
        // become plus signs, and &, = and / become percent escapes.
        assertEquals(jddd.searchFilesJsp + "?file=a+b%26c%3D%2F", panel.getQuery(" a b&c=/ "));
        panel.searchType = "Text";
        assertEquals(jddd.searchFilesJsp + "?text=Oval1", panel.getQuery("Oval1"));
        panel.searchType = "docu";
        // The parameter name is the type in lower case, as "Text" giving text shows, and non-ASCII
        // text is sent as percent-encoded UTF-8 bytes.
        assertEquals(jddd.searchFilesJsp + "?docu=%C3%BC", panel.getQuery("ü"));
    }
}
