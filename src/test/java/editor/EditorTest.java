/*
 * Drives the editor window on the example layouts: opening, selecting, editing through the
 * property table model, saving, undoing, running, and opening includes and dialogs. Every test
 * gets a fresh editor, which is disposed afterwards. Helpers search a component tree by name,
 * select components after opening, set a property by finding its row in the table model, and poll
 * until a condition holds or a window of a given type is shown. Edits go through setValueAt, so
 * checking, clamping and undo recording happen as they do from the table itself.
 */
package editor;

import static org.junit.jupiter.api.Assertions.*;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSOval;
import JalveZo.DOOCSParameter;
import JalveZo.DOOCSStatusRegister;

import JSVNBrowser.JSVNFileInfo;

import editor.about.About;
import editor.dialogs.DoocsAddrEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's window on the example layouts and the stand-in's names and values. */
class EditorTest {

    /**
     * Layouts are read from the source tree by a relative path, so tests must run with the project
     * root as working directory; the test that saves works on a copy in a temporary folder.
     */
    static final File EXAMPLES = new File("src/main/resources/examples");

    jddd editor = new jddd();

    @AfterEach
    void close() {
        // Each test builds its own editor, so disposing it here stops windows from piling up
        // across tests.
        editor.dispose();
    }

    static Component find(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            // Depth-first: a child whose name matches wins, otherwise a container child is
            // searched in turn; the first match in component order is returned, and null if there
            // is none.
            Component found = name.equals(c.getName()) ? c : c instanceof Container ? find((Container) c, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the layout and selects the named components. */
    EditorPanel open(File file, String... names) {
        editor.open(file);
        EditorPanel panel = editor.getEditorPanel();
        for (int i = 0; i < names.length; i++) {
            // The first name replaces the selection, and i > 0 adds each further name to it.
            panel.select((DOOCSComponent) find(panel, names[i]), i > 0);
        }
        return panel;
    }

    /** Edits a row of the property table as the table does. */
    void set(String property, String value) {
        for (int row = 0; row < editor.propsModel.getRowCount(); row++) {
            // Column 0 holds a list whose first element is the property name, and column 1 holds
            // the value.
            if (((List<?>) editor.propsModel.getValueAt(row, 0)).get(0).equals(property)) {
                editor.propsModel.setValueAt(value, row, 1);
                return;
            }
        }
        // Failing rather than returning quietly makes a misspelt or missing property break the
        // test at once.
        fail("no row " + property);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times at 20 ms, about six seconds, and then asserts, so a timeout fails
        // the test instead of passing silently.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        // Window.getWindows also returns hidden windows, so only a showing window of the type
        // counts.
        waitFor(() -> List.of(Window.getWindows()).stream().anyMatch(w -> type.isInstance(w) && w.isShowing()));
        return List.of(Window.getWindows()).stream().filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast).findFirst().get();
    }

    @Test
    void editedColourAndAddressAreSavedAndReadBack(@TempDir Path dir) throws Exception {
        File file = dir.resolve("register.xml").toFile();
        Files.copy(new File(EXAMPLES, "register.xml").toPath(), file.toPath());
        open(file, "status");
        // Row 0 of the table is the name of the selected component.
        assertEquals("status", editor.propsModel.getValueAt(0, 1));
        set("trueColor", "255,153,51");
        set("adr", "TEST.FAC/DEV2/LOC1/STATUS.WORD");
        // Saving also puts the saved path first in the recent files kept by StartParameters.
        editor.save(false);
        assertEquals(file.getPath(), StartParameters.getInstance().getFiles().get(0));

        EditorPanel panel = open(file);
        DOOCSStatusRegister again = (DOOCSStatusRegister) find(panel, "status");
        assertEquals("255,153,51", again.getDOOCSParameter("trueColor"));
        assertEquals("TEST.FAC/DEV2/LOC1/STATUS.WORD", again.getDOOCSParameter("adr"));
        // the written XML, registers and plots, reads back unchanged
        assertEquals(Files.readString(file.toPath()), panel.getDOOCSXmlStructure().toString());
    }

    @Test
    void valuesAreCheckedClampedAndSharedBySelectedComponents() {
        EditorPanel panel = open(new File(EXAMPLES, "maennchen.xml"), "Oval1");
        DOOCSOval oval = (DOOCSOval) find(panel, "Oval1");
        set("fillColor", "300,0,0");
        // A colour part above 255 is refused, so the fill keeps its old value instead of taking
        // the new one.
        assertEquals("255,200,0", oval.getDoocsFillColor());
        set("name", "Oval/1");
        // A name containing a slash is refused, and the component keeps its name.
        assertEquals("Oval1", oval.getName());

        // Refilling the table at the SCALE level is what brings in the bounds row edited next.
        editor.propsModel.fillProps(panel.getSelection(), jddd.Levels.SCALE);
        set("bounds", "180,-5,60,60");
        // Bounds are clamped into the parent: y -5 becomes 0, and a width of 60 at x 180 is cut to
        // 20, so the oval ends at x 200.
        assertEquals("180,0,20,60", oval.getDOOCSParameter("bounds"));

        panel.select((DOOCSComponent) find(panel, "Oval2"), true);
        editor.propsModel.fillProps(panel.getSelection(), jddd.Levels.NORMAL);
        // With two components selected the name row is left out, leaving three rows.
        assertEquals(3, editor.propsModel.getRowCount(), "name left out");
        // A property whose values differ across the selection shows null, while a value the
        // components share shows as it is.
        assertNull(editor.propsModel.getValueAt(0, 1), "fill colours differ");
        assertEquals("0,0,0", editor.propsModel.getValueAt(1, 1));

        // compareRegex checks a value's text against its type: a float may carry an exponent, a
        // font is name, style and size, a choice accepts any text, and an integer, four-part
        // bounds or a boolean refuses text that does not fit.
        assertTrue(DOOCSParameter.compareRegex("FLOAT", "-1.5e3"));
        assertTrue(DOOCSParameter.compareRegex("FONT", "Arial,1,12"));
        assertTrue(DOOCSParameter.compareRegex("CHOICE", "anything"));
        assertFalse(DOOCSParameter.compareRegex("INTEGER", "1.5"));
        assertFalse(DOOCSParameter.compareRegex("BOUNDS", "1,2,3"));
        assertFalse(DOOCSParameter.compareRegex("BOOLEAN", "yes"));
    }

    @Test
    void sizeIsClampedInEachComponentsOwnParentAndAnEmptySelectionClearsTheTable() {
        // Parents of two sizes show that each component is clamped against its own parent, not
        // against a bound shared by the selection.
        JPanel small = new JPanel(null), large = new JPanel(null);
        small.setSize(100, 100);
        large.setSize(400, 400);
        DOOCSOval a = new DOOCSOval(), b = new DOOCSOval();
        small.add(a);
        large.add(b);
        PropsTableModel model = new PropsTableModel();
        List<TableModelEvent> events = new ArrayList<>();
        model.addTableModelListener(events::add);
        model.fillProps(new DOOCSComponent[] {a, b}, jddd.Levels.SCALE);
        // The last row at the SCALE level is the size: 150,150 is cut to 100,100 for the oval in
        // the 100-pixel panel and kept for the one in the 400-pixel panel.
        model.setValueAt("150,150", model.getRowCount() - 1, 1);
        assertEquals("100,100", a.getDOOCSParameter("size"));
        assertEquals("150,150", b.getDOOCSParameter("size"));

        events.clear();
        // A null selection empties the table and fires exactly one change event.
        model.fillProps(null, jddd.Levels.SCALE);
        assertEquals(0, model.getRowCount());
        assertEquals(1, events.size(), "the table is told that its rows are gone");
    }

    @Test
    void undoTakesBackRotationsAndEditsInTurn() {
        EditorPanel panel = open(new File(EXAMPLES, "register.xml"), "status");
        DOOCSStatusRegister reg = (DOOCSStatusRegister) find(panel, "status");
        // Row 11, column 1 is the rotation, and its editor is a combo box of quarter turns.
        JComboBox<?> rotate = (JComboBox<?>) editor.propsTable.getCellEditor(11, 1).getTableCellEditorComponent(editor.propsTable, "0", true, 11, 1);
        assertEquals(List.of("0", "90", "180", "270"), List.of(rotate.getItemAt(0), rotate.getItemAt(1), rotate.getItemAt(2), rotate.getItemAt(3)));
        set("updateTime", "0,5");
        // The comma is read as a decimal point, so 0,5 is stored as the float 0.5.
        assertEquals(0.5f, reg.getDOOCSParameter("updateTime"));
        // As the undo steps below show, code 1 turns the register to 90 and code 2 then takes it
        // to 270, each as one undo entry.
        editor.transform(1);
        editor.transform(2);
        assertEquals("270", reg.getDoocsRotate());
        editor.transform(3);
        assertEquals(3, panel.undoList.size(), "a flip that changes nothing is no change");

        // Undo runs newest first: the second turn, then the first turn, then the updateTime edit,
        // which brings back its original 1.0.
        editor.undo();
        assertEquals("90", reg.getDoocsRotate());
        editor.undo();
        assertEquals("0", reg.getDoocsRotate());
        assertEquals(0.5f, reg.getDOOCSParameter("updateTime"));
        editor.undo();
        assertEquals(1.0f, reg.getDOOCSParameter("updateTime"));
        editor.undo();
        assertTrue(panel.undoList.isEmpty());

        // Selecting the pane itself edits the pane's own properties, and undoing the tooltip edit
        // brings back null.
        panel.select(panel, false);
        set("toolTipText", "pane without address");
        editor.undo();
        assertNull(panel.getDoocsToolTipText());
    }

    @Test
    void addressIsPickedFromTheStandInsNames() throws Exception {
        // fillDefault loads the default name tree, and the sorted order puts CHANNELS first under
        // a location.
        DoocsTreeView sorted = new DoocsTreeView();
        sorted.setSorted(true);
        sorted.fillDefault();
        sorted.setDoocsAddr("test.fac/DEV1/LOC1/X");
        // The address is matched to the tree ignoring case, and the part below the location is
        // dropped, so the location node is the one selected.
        assertEquals("TEST.FAC/DEV1/LOC1", sorted.getDoocsAddr());
        DefaultMutableTreeNode loc = (DefaultMutableTreeNode) sorted.getSelectionPath().getLastPathComponent();
        assertEquals("CHANNELS", loc.getFirstChild().toString());

        open(new File(EXAMPLES, "register.xml"), "status");
        // The edit is queued rather than run directly because opening the address dialog can block
        // the caller; the test then waits for the dialog to show.
        SwingUtilities.invokeLater(() -> editor.propsTable.editCellAt(1, 2));
        DoocsAddrEditor dialog = showing(DoocsAddrEditor.class);
        SwingUtilities.invokeAndWait(() -> {
            dialog.setAddr("TEST.FAC/DEV2/LOC1/STATUS.WORD");
            // Clearing the second check box leaves that part of the address empty, giving
            // TEST.FAC//LOC1/STATUS.WORD.
            dialog.setCheckBoxSelection(true, false, true, true);
            assertEquals("TEST.FAC//LOC1/STATUS.WORD", dialog.getAddr());
            dialog.setCheckBoxSelection(true, true, true, true);
            // With all boxes selected, OK writes the full address back to the selected component.
            button(dialog.getContentPane(), "OK").doClick();
        });
        // Lets the tasks queued by OK run before the component is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("TEST.FAC/DEV2/LOC1/STATUS.WORD", ((DOOCSComponent) find(editor.getEditorPanel(), "status")).getDOOCSParameter("adr"));
    }

    static AbstractButton button(Container parent, String text) {
        for (Component c : parent.getComponents()) {
            // The same depth-first search as find, but matching a button's text instead of a
            // component name.
            AbstractButton found = c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) ? (AbstractButton) c
                    : c instanceof Container ? button((Container) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void includedFileOpensInATabOfItsOwn() {
        open(new File(EXAMPLES, "register.xml"));
        // Opening an include adds a tab holding the included layout, named after the file without
        // .xml.
        editor.DOOCSOpenIncludeComponent(new JSVNFileInfo("maennchen.xml", new File(EXAMPLES, "maennchen.xml").getPath(), null));
        assertEquals("maennchen", editor.getEditorPanel().getName());
        assertNotNull(find(editor.getEditorPanel(), "Oval6"));
        // Four getParent steps reach the tab container, which must now hold two tabs.
        assertEquals(2, editor.getEditorPanel().getParent().getParent().getParent().getParent().getComponentCount());
    }

    @Test
    void editedPanelRunsLiveOnTheStandIn() throws Exception {
        open(new File(EXAMPLES, "register.xml"), "status");
        set("adr", "TEST.FAC/DEV2/LOC1/STATUS.WORD");
        // run shows the edited layout in a frame of its own in run mode, while the editor's copy
        // stays in edit mode.
        JFrame frame = editor.run();
        try {
            DOOCSStatusRegister reg = (DOOCSStatusRegister) find(frame.getContentPane(), "status");
            assertTrue(reg.isRunMode());
            // The register reads from the address just set, so polling waits for its first update.
            waitFor(() -> reg.getValue().equals("{1, 3}"));
            assertFalse(((DOOCSComponent) find(editor.getEditorPanel(), "status")).isRunMode());
        } finally {
            // A WINDOW_CLOSING event goes through the frame's close handling, which must remove
            // its pane from DoocsFrameCache.
            frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
        }
        assertNull(DoocsFrameCache.getInstance().getDOOCSLayeredPane(frame.getTitle()));
    }

    @Test
    void closingAllFramesPassesOverAPaneOutsideAFrame() {
        DOOCSLayeredPane shown = new DOOCSLayeredPane();
        JFrame frame = new JFrame("shown");
        frame.add(shown);
        frame.pack();
        DoocsFrameCache.getInstance().addDOOCSLayeredPane("shown", shown);
        // This pane is never put in a frame, so closeAllFrames has to pass over it and still empty
        // the cache.
        DoocsFrameCache.getInstance().addDOOCSLayeredPane("no frame", new DOOCSLayeredPane());
        DoocsFrameCache.getInstance().closeAllFrames();
        assertFalse(frame.isDisplayable());
        assertTrue(DoocsFrameCache.getInstance().isEmpty());
    }

    @Test
    void aboutOpensFromTheHelpMenu() throws Exception {
        // Help is the last menu and its first item opens About; the click is queued so that the
        // test can wait for the window.
        JMenu help = editor.getJMenuBar().getMenu(editor.getJMenuBar().getMenuCount() - 1);
        assertEquals("Help", help.getText());
        SwingUtilities.invokeLater(() -> help.getItem(0).doClick());
        showing(About.class).dispose();
    }
}
