/*
 * Builds the editor window and routes every action through it. Each tab holds a JScrollPane, a
 * holder panel and one EditorPanel, and getEditorPanel finds the shown layout by that nesting. The
 * panel's "selection" events, the level box and tab changes all lead to selectionChanged, which
 * refills the shared PropsTableModel. The model calls back through the three listener interfaces
 * to repaint, to rebuild the tree or to record an undo step in the panel's undoList. Window size,
 * dividers and recent files come from StartParameters and go back to it in exit.
 */
package editor;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;
import JalveZo.ShowException;

import JSVNBrowser.JSVNFileInfo;

import editor.about.About;
import editor.dialogs.DoocsAddrEditor;
import editor.events.DOOCSOpenIncludeComponentEvent;
import editor.events.DOOCSUpdateEditorEvent;
import editor.events.DOOCSUpdateTreeEvent;
import editor.events.UNDOPropertyChangeEvent;
import editor.undo.SetProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import runtime.jdddPanel;

import xmlparser.DOOCSParser;

/**
 * The editor's main window: the component tree, one tab per open layout and the property table
 * of the selected components. Holds the program version, the parameter types and levels used by
 * all components, and the cursors shared by the components.
 */
public class jddd extends JFrame implements DOOCSOpenIncludeComponentEvent, DOOCSUpdateEditorEvent, DOOCSUpdateTreeEvent, UNDOPropertyChangeEvent {

    /**
     * Shown in the window title.
     */
    public static String versionString = "4.0.0";
    public static String versionDate = "2026-12-14";
    /** base URL of the file-search web service */
    public static String searchFilesJsp = null;

    /**
     * Static, so every component shares one instance of each cursor.
     */
    public static Cursor histCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    public static Cursor lightningCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    public static Cursor defaultCursor = Cursor.getDefaultCursor();

    /**
     * The kind of value a parameter takes; the property sheet picks its editor by it.
     */
    public enum ParameterTypes {
        STRING, CHOICE, BOOLEAN, LAYER, BOUNDS, DOOCSADDRESS, FLOAT, DOUBLE, FILE, INTEGER, COLOR, FONT, SIZE
    }

    /**
     * The property sheet shows the parameters of one level at a time.
     */
    public enum Levels {
        NORMAL, EXPERT, SCALE, XAXIS
    }

    /**
     * Each tab's component is a JScrollPane whose view is a holder panel with the EditorPanel as
     * its first child; getEditorPanel relies on that nesting.
     */
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Its model is replaced by DOOCSPanelStructureChanged; the empty root only stands until then.
     */
    private final JTree tree = new JTree(new DefaultMutableTreeNode());
    /**
     * Changing the level refills the property table.
     */
    private final JComboBox<Levels> levelBox = new JComboBox<>(Levels.values());
    /**
     * Shows the second element of the selected row's name cell, which is the tooltip.
     */
    private final JLabel help = new JLabel();
    /**
     * Rebuilt from StartParameters by fillRecentMenu after each open or save.
     */
    private final JMenu recentMenu = new JMenu("Recent files");
    /**
     * Their divider positions are read from the settings in the constructor and written back by
     * exit.
     */
    private final JSplitPane splitHor1, splitHor2, splitVer1;
    /** the property table; the third column opens a dialog for addresses, colours and files */
    final PropsTableModel propsModel = new PropsTableModel();
    final JTable propsTable = new JTable(propsModel) {
        @Override
        public TableCellEditor getCellEditor(int row, int col) {
            // BOOLEAN rows always get a true/false box, and other rows get one when the model has
            // an option list for them. Only column 1, the value, uses the box; other cells keep
            // the default editor.
            Object[] options = "BOOLEAN".equals(propsModel.getValueAt(row, 2)) ? new String[] {"true", "false"} : propsModel.getOptionList(row);
            return col == 1 && options != null ? new DefaultCellEditor(new JComboBox<>(options)) : super.getCellEditor(row, col);
        }

        @Override
        public boolean editCellAt(int row, int col, EventObject e) {
            // The type column never edits in place. The row's dialog runs at once, its result goes
            // straight into the model, and false tells the table that no editor is open.
            if (col != 2) {
                return super.editCellAt(row, col, e);
            }
            String value = chooseValue(row);
            if (value != null) {
                propsModel.setValueAt(value, row, col);
            }
            return false;
        }
    };

    public jddd() {
        super("jddd editor " + versionString);
        StartParameters sp = StartParameters.getInstance();
        // The model reports back through these three interfaces: property changes, structure
        // changes and undo steps.
        propsModel.addDOOCSUpdateEditorListener(this);
        propsModel.addDOOCSUpdateTreeListener(this);
        propsModel.addDOOCSUndoPropertyChangeListener(this);
        propsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean focus, int row, int col) {
                // the name cell holds name and tooltip, the third cell the type
                String type = (String) propsModel.getValueAt(row, 2);
                // Column 0 holds a list of name and tooltip and shows the name. Column 2 shows
                // "..." only for the types chooseValue has a dialog for, and is blank for the
                // others.
                Object text = col == 0 ? ((List<?>) value).get(0) : col == 2 ? (type.matches("COLOR|DOOCSADDRESS|FILE") ? "..." : "") : value;
                super.getTableCellRendererComponent(table, text, sel, focus, row, col);
                setToolTipText(col == 0 ? (String) ((List<?>) value).get(1) : null);
                Color color = col == 1 && "COLOR".equals(type) && value != null ? DOOCSParameter.convertToColor(value.toString()) : null;
                setBackground(color != null ? color : sel ? table.getSelectionBackground() : table.getBackground());
                // Text turns white on dark colours: navy 0,0,128 sums to 128, under 300, while
                // yellow 255,255,0 sums to 510 and keeps the table's foreground.
                setForeground(color != null && color.getRed() + color.getGreen() + color.getBlue() < 300 ? Color.WHITE : sel ? table.getSelectionForeground() : table.getForeground());
                return this;
            }
        });
        // Kept narrow, since the column only ever shows "...".
        propsTable.getColumnModel().getColumn(2).setMaxWidth(30);
        propsTable.getSelectionModel().addListSelectionListener(e -> {
            int row = propsTable.getSelectedRow();
            // The row check covers selection events that arrive while the table is being refilled
            // with fewer rows.
            help.setText(row < 0 || row >= propsModel.getRowCount() ? null : (String) ((List<?>) propsModel.getValueAt(row, 0)).get(1));
        });
        levelBox.addActionListener(e -> selectionChanged());
        tree.addTreeSelectionListener(e -> {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            if (node != null && node.getUserObject() instanceof DOOCSComponent && getEditorPanel() != null
                    && !java.util.Arrays.asList(getEditorPanel().getSelection()).contains(node.getUserObject())) {
                getEditorPanel().select((DOOCSComponent) node.getUserObject(), false);
            }
        });
        // A different tab shows another layout, so the tree and the property table are rebuilt for
        // it.
        tabs.addChangeListener(e -> {
            DOOCSPanelStructureChanged();
            selectionChanged();
        });

        JPanel props = new JPanel(new BorderLayout());
        props.add(levelBox, BorderLayout.NORTH);
        props.add(new JScrollPane(propsTable), BorderLayout.CENTER);
        help.setVerticalAlignment(JLabel.TOP);
        splitVer1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, props, new JScrollPane(help));
        splitHor2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, splitVer1);
        splitHor1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), splitHor2);
        // The three divider positions are those exit saved in the last session.
        splitHor1.setDividerLocation(sp.getDividerHor1());
        splitHor2.setDividerLocation(sp.getDividerHor2());
        splitVer1.setDividerLocation(sp.getDividerVer1());
        getContentPane().add(splitHor1, BorderLayout.CENTER);

        JMenuBar bar = new JMenuBar();
        JMenu file = bar.add(new JMenu("File"));
        // Ctrl+O; item gives every shortcut the Ctrl mask.
        item(file, "Open...", KeyEvent.VK_O, e -> {
            File chosen = EditorActions.chooseFile(this, null);
            if (chosen != null) {
                open(chosen);
            }
        });
        item(file, "Open from repository...", 0, e -> {
            String path = JOptionPane.showInputDialog(this, "Path in the repository " + sp.getHttpRepository());
            // Cancelling the input gives null and opens nothing; a path that getDoocsFilePath
            // resolves to null does the same.
            JSVNFileInfo fInfo = path == null ? null : DOOCSParameter.getDoocsFilePath(path, null);
            if (fInfo != null) {
                DOOCSOpenIncludeComponent(fInfo);
            }
        });
        file.add(recentMenu);
        item(file, "Save", KeyEvent.VK_S, e -> save(false));
        item(file, "Save as...", 0, e -> save(true));
        // The panel goes with its tab, and its undo history goes with it.
        item(file, "Close", KeyEvent.VK_W, e -> {
            if (tabs.getSelectedIndex() >= 0) {
                tabs.remove(tabs.getSelectedIndex());
            }
        });
        item(file, "Exit", KeyEvent.VK_Q, e -> exit());
        JMenu edit = bar.add(new JMenu("Edit"));
        item(edit, "Undo", KeyEvent.VK_Z, e -> undo());
        item(edit, "Rotate left", KeyEvent.VK_L, e -> transform(0));
        item(edit, "Rotate right", KeyEvent.VK_R, e -> transform(1));
        item(edit, "Flip horizontal", KeyEvent.VK_H, e -> transform(2));
        item(edit, "Flip vertical", KeyEvent.VK_J, e -> transform(3));
        item(bar.add(new JMenu("Run")), "Run", KeyEvent.VK_E, e -> run());
        JMenu tools = bar.add(new JMenu("Tools"));
        item(tools, "Generate frame source...", 0, e -> EditorActions.generateSource(getEditorPanel(), true, this));
        item(tools, "Generate pane source...", 0, e -> EditorActions.generateSource(getEditorPanel(), false, this));
        // The code runs on the first selected component, or on the whole layout when nothing is
        // selected; with no tab open, null is passed.
        item(tools, "Execute Java code...", 0, e -> EditorActions.executeCode(getEditorPanel() == null || getEditorPanel().getSelection().length == 0 ? getEditorPanel() : getEditorPanel().getSelection()[0], this));
        item(tools, "Print to logbook...", KeyEvent.VK_P, e -> EditorActions.printLogbook(getEditorPanel(), this));
        item(tools, "Dependencies...", 0, e -> {
            if (getEditorPanel() != null) {
                new DependenciesFrame(getEditorPanel().getDoocsXmlFilePath(), this);
            }
        });
        for (String type : new String[] {"File", "Text", "Docu"}) {
            // Each pass captures its own type, so the three items open the one shared search frame
            // set to File, Text or Docu.
            item(tools, "Search " + type + " in SVN...", 0, e -> {
                SearchFrame.getInstance(this).setSearchType(type);
                SearchFrame.getInstance(this).showDialog();
            });
        }
        item(tools, "Java console", 0, e -> Console.getInstance().setVisible(true));
        item(bar.add(new JMenu("Help")), "About", 0, e -> new About(this, true).setVisible(true));
        setJMenuBar(bar);
        fillRecentMenu();

        setSize(sp.getWidth(), sp.getHeight());
        // Closing the window goes through exit, so the settings are saved before the program ends.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
    }

    private static void item(JMenu menu, String text, int key, ActionListener al) {
        JMenuItem item = menu.add(new JMenuItem(text));
        // A key of 0 means no shortcut.
        if (key != 0) {
            item.setAccelerator(KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK));
        }
        item.addActionListener(al);
    }

    private void fillRecentMenu() {
        recentMenu.removeAll();
        for (Object f : StartParameters.getInstance().getFiles()) {
            // Each item captures its own path and opens it the same way as Open...
            recentMenu.add(f.toString()).addActionListener(e -> open(new File(f.toString())));
        }
    }

    /**
     * The layout of the selected tab, or null.
     */
    public EditorPanel getEditorPanel() {
        JScrollPane scroll = (JScrollPane) tabs.getSelectedComponent();
        // Null when no tab is open. Otherwise the viewport's view is the holder panel and its
        // first child is the EditorPanel, as DOOCSOpenIncludeComponent built them.
        return scroll == null ? null : (EditorPanel) ((Container) scroll.getViewport().getView()).getComponent(0);
    }

    /**
     * Opens a layout file in a new tab and, when it opened, lists it first among the recent files.
     */
    public void open(File file) {
        int tabCount = tabs.getTabCount();
        // A null buf makes EditorPanel.open read the file from its path.
        DOOCSOpenIncludeComponent(new JSVNFileInfo(file.getName(), file.getPath(), null));
        // DOOCSOpenIncludeComponent returns nothing, so a new tab is the only sign that parsing
        // worked; a file that failed to open is not listed as recent.
        if (tabs.getTabCount() > tabCount) {
            StartParameters.getInstance().addFile(file.getPath());
        }
        // The directory is remembered even when the file didn't open.
        StartParameters.getInstance().setDirectory(file.getAbsoluteFile().getParent());
        fillRecentMenu();
    }

    /**
     * Opens a file, from the repository or the disk, in a new tab.
     */
    @Override
    public void DOOCSOpenIncludeComponent(JSVNFileInfo fInfo) {
        EditorPanel panel = new EditorPanel();
        // A layout that fails to parse gets no tab.
        if (!panel.open(fInfo)) {
            return;
        }
        // Every selection change in this panel refills the property table.
        panel.addPropertyChangeListener("selection", e -> selectionChanged());
        // FlowLayout keeps the panel at its preferred size, which is its own size, at the top
        // left, so the scroll pane can scroll over larger layouts.
        JPanel holder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        holder.add(panel);
        tabs.addTab(fInfo.filename, null, new JScrollPane(holder), fInfo.filepath);
        // Selecting the new tab fires the tabs' change listener, which builds the tree and the
        // property table for it.
        tabs.setSelectedIndex(tabs.getTabCount() - 1);
    }

    /**
     * Writes the layout of the selected tab to its file; to a file chosen by the user when asked
     * to or when it came from the repository.
     */
    public void save(boolean choose) {
        EditorPanel panel = getEditorPanel();
        if (panel == null) {
            return;
        }
        if (propsTable.isEditing()) {
            // A value still in the cell editor is committed first, so the file holds it.
            propsTable.getCellEditor().stopCellEditing();
        }
        String path = panel.getDoocsXmlFilePath();
        // A path that is a URL came from the repository and can't be written to. The user picks a
        // local file instead and is offered the URL's last segment as its name.
        if (choose || URIValidator.isValidURI(path)) {
            File chosen = EditorActions.chooseFile(this, new File(path).getName());
            if (chosen == null) {
                return;
            }
            path = chosen.getPath();
        }
        try {
            // An existing file at the path is replaced.
            Files.write(new File(path).toPath(), panel.getDOOCSXmlStructure().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ShowException.show(this, "Save", e);
            // After a failed write, the tab keeps its old path and title.
            return;
        }
        // From here on, Save writes to this path without asking.
        panel.setDoocsXmlFilePath(path);
        // The file at this path has just changed, so its cache entry is dropped.
        DoocsCache.getInstance().removeFileInfo(path);
        tabs.setTitleAt(tabs.getSelectedIndex(), new File(path).getName());
        tabs.setToolTipTextAt(tabs.getSelectedIndex(), path);
        StartParameters.getInstance().addFile(path);
        fillRecentMenu();
    }

    /**
     * Shows the properties of the selected components at the chosen level.
     */
    private void selectionChanged() {
        if (propsTable.isEditing()) {
            // Cancelled rather than stopped, because the edit belongs to rows of the previous
            // selection or level.
            propsTable.getCellEditor().cancelCellEditing();
        }
        EditorPanel panel = getEditorPanel();
        // With no tab open, the model is filled from null.
        propsModel.fillProps(panel == null ? null : panel.getSelection(), (Levels) levelBox.getSelectedItem());
        propsModel.fireTableDataChanged();
    }

    /**
     * The new value of a row from its dialog: the address dialog, a colour chooser or a file
     * chooser; null if cancelled or the row has no dialog.
     */
    private String chooseValue(int row) {
        Object value = propsModel.getValueAt(row, 1);
        String type = (String) propsModel.getValueAt(row, 2);
        if (type.equals("DOOCSADDRESS")) {
            DoocsAddrEditor addrEditor = DoocsAddrEditor.getInstance();
            addrEditor.setAddr(value == null ? null : value.toString());
            // Only OK yields a value, namely the text in the dialog's field.
            return addrEditor.showDialog(this) == DoocsAddrEditor.OK_OPTION ? addrEditor.getTextFieldAddr() : null;
        } else if (type.equals("COLOR")) {
            Color color = JColorChooser.showDialog(this, "Color", value == null ? null : DOOCSParameter.convertToColor(value.toString()));
            // Colours go in and come out in DOOCS string form, converted by DOOCSParameter.
            return color == null ? null : DOOCSParameter.getDoocsColor(color);
        } else if (type.equals("FILE")) {
            File chosen = EditorActions.chooseFile(this, null);
            return chosen == null ? null : chosen.getPath();
        }
        // Other types have no dialog; null makes editCellAt write nothing.
        return null;
    }

    /**
     * Takes back the last change of the selected tab's layout.
     */
    public void undo() {
        EditorPanel panel = getEditorPanel();
        if (panel == null || panel.undoList.isEmpty()) {
            return;
        }
        // The last step is removed before it is applied, so each undo goes one step further back.
        ArrayList<SetProperty> change = panel.undoList.remove(panel.undoList.size() - 1);
        // Reverse order matters when one step set a property twice. For bounds changed from A to B
        // and then from B to C, B is restored first and A last, so the oldest value wins.
        for (int i = change.size() - 1; i >= 0; i--) {
            SetProperty sp = change.get(i);
            ((DOOCSComponent) sp.component).setDOOCSParameter(sp.property, sp.oldValue);
            if (sp.property.equals("bounds")) {
                ((DOOCSComponent) sp.component).setInitialBounds(((DOOCSComponent) sp.component).getBounds());
            }
        }
        // Names and nesting may have changed back, so the tree is rebuilt, then the table and the
        // layout are refreshed.
        DOOCSPanelStructureChanged();
        selectionChanged();
        panel.repaint();
    }

    /**
     * Rotates (left 0, right 1) or flips (horizontally 2, vertically 3) the selected components.
     */
    public void transform(int how) {
        EditorPanel panel = getEditorPanel();
        if (panel == null) {
            return;
        }
        // One list is passed through every selected component's call and comes back with that
        // component's changes added, so transforming several components is a single undo step.
        ArrayList<SetProperty> change = new ArrayList<>();
        for (DOOCSComponent c : panel.getSelection()) {
            // Any value of how other than 0, 1 or 2 flips vertically.
            change = how == 0 ? c.rotateLeft(change) : how == 1 ? c.rotateRight(change) : how == 2 ? c.flipHorizontal(change) : c.flipVertical(change);
        }
        // An empty step isn't recorded, so undo never pops a step that changes nothing.
        if (!change.isEmpty()) {
            DOOCSPropertyChanged(change);
        }
        selectionChanged();
        panel.repaint();
    }

    /**
     * Runs the selected tab's layout, as it stands, in a frame of its own.
     */
    public JFrame run() {
        EditorPanel panel = getEditorPanel();
        if (panel == null) {
            return null;
        }
        jdddPanel runPanel = new jdddPanel();
        // The editor's current XML, unsaved edits included, is parsed into a fresh runtime panel;
        // the editor's own components are not put into the run frame.
        DOOCSParser.parseStringBuffer(runPanel, panel.getDOOCSXmlStructure(), false);
        runPanel.setDoocsXmlFilePath(panel.getDoocsXmlFilePath());
        // The title, such as "pump.xml (run)", is also the key under which the panel sits in
        // DoocsFrameCache, and closing the frame removes that key.
        String title = tabs.getTitleAt(tabs.getSelectedIndex()) + " (run)";
        JFrame frame = new JFrame(title);
        frame.getContentPane().add(new JScrollPane(runPanel));
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                runPanel.setRunMode(false);
                DoocsFrameCache.getInstance().removeDOOCSLayeredPane(title);
                DOOCSParameter.disposeFrame(runPanel);
            }
        });
        DoocsFrameCache.getInstance().addDOOCSLayeredPane(title, runPanel);
        // Run mode starts once the panel is cached and before the frame is shown.
        runPanel.setRunMode(true);
        frame.setLocationRelativeTo(this);
        frame.setVisible(true);
        return frame;
    }

    /**
     * Keeps window size and dividers in the settings, stops running frames and ends the program.
     */
    private void exit() {
        // Saved first, while the window still has its size and divider positions.
        StartParameters.getInstance().save(getWidth(), getHeight(), splitHor1.getDividerLocation(), splitHor2.getDividerLocation(), splitVer1.getDividerLocation());
        DoocsFrameCache.getInstance().fireStoppedAllFrames();
        dispose();
        // Ends the JVM, which also closes any run frames still open.
        System.exit(0);
    }

    @Override
    public void DOOCSComponentPropertiesChanged() {
        // With no tab open there is nothing to refresh. Otherwise changed properties may alter
        // sizes, so the layout is revalidated before the repaint.
        if (getEditorPanel() != null) {
            getEditorPanel().revalidate();
            getEditorPanel().repaint();
        }
    }

    /**
     * Builds the component tree of the selected tab's layout again.
     */
    @Override
    public void DOOCSPanelStructureChanged() {
        // The root holds the panel itself, or null when no tab is open, which leaves only an empty
        // root. A new model is built each time, so expanded nodes collapse.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(getEditorPanel());
        if (getEditorPanel() != null) {
            addNodes(root, getEditorPanel());
        }
        tree.setModel(new DefaultTreeModel(root));
    }

    /**
     * Only DOOCSComponent children become nodes, and only layered panes are descended into; a
     * child that is not a DOOCSComponent is left out together with everything inside it.
     */
    private static void addNodes(DefaultMutableTreeNode node, Container pane) {
        for (Component c : pane.getComponents()) {
            if (c instanceof DOOCSComponent) {
                DefaultMutableTreeNode child = new DefaultMutableTreeNode(c);
                node.add(child);
                if (c instanceof DOOCSLayeredPane) {
                    addNodes(child, (Container) c);
                }
            }
        }
    }

    @Override
    public void DOOCSPropertyChanged(ArrayList<SetProperty> change) {
        // The step goes to the shown tab's layout, so it must be reported while that tab is
        // selected.
        getEditorPanel().undoList.add(change);
    }

    public static void main(String args[]) {
        // The window is built and the files are opened on the event thread.
        EventQueue.invokeLater(() -> {
            Console.getInstance().setVisible(StartParameters.getInstance().getShowConsole());
            jddd editor = new jddd();
            editor.setVisible(true);
            // Each argument opens in its own tab, and the last one ends up shown.
            for (String arg : args) {
                editor.open(new File(arg));
            }
        });
    }
}
