/*
 * Holds one layout while it is edited. open parses the file into this pane, then setEditMode drops
 * every layout manager and hangs one shared mouse listener on each component, nested panes
 * included. A press anywhere leads to select, which keeps the selection list, repaints and fires a
 * "selection" property change; jddd answers that by refilling its property table. paint draws red
 * frames over the selected components after the children, and paintComponent draws the grid dots
 * beneath them. undoList is filled and emptied by jddd, one list of SetProperty changes per step.
 */
package editor;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;

import JSVNBrowser.JSVNFileInfo;

import editor.undo.SetProperty;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import xmlparser.DOOCSParser;

/**
 * The root pane of a layout open in the editor. Its components stay where their bounds put them
 * (no scaling); a click selects one, with shift several. getDOOCSXmlStructure gives the whole
 * layout file.
 */
public class EditorPanel extends DOOCSLayeredPane {

    /** the changes that undo takes back, the last one last */
    public final ArrayList<ArrayList<SetProperty>> undoList = new ArrayList<>();

    /**
     * Ordered and without duplicates, because select removes a component before it could add it a
     * second time.
     */
    private final ArrayList<DOOCSComponent> selection = new ArrayList<>();

    /**
     * One listener instance serves every component, since setEditMode adds this same object
     * everywhere.
     */
    private final MouseInputListener selector = new MouseInputAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            // The event source can be a Swing child inside a component; climbing parents to the
            // nearest DOOCSComponent makes a press anywhere on it select the whole component.
            Component c = e.getComponent();
            while (!(c instanceof DOOCSComponent)) {
                c = c.getParent();
            }
            select((DOOCSComponent) c, e.isShiftDown());
        }
    };

    public EditorPanel() {
    }

    /**
     * Reads the layout from the file's content, or from its path when it has none, and makes
     * its components selectable. False if it can't be read.
     */
    public boolean open(JSVNFileInfo fInfo) {
        // When buf holds content, that text is parsed and the file on disk is not read; otherwise
        // the file at filepath is parsed. Either way filepath becomes the pane's file path.
        boolean ok = fInfo.buf != null ? DOOCSParser.parseStringBuffer(this, fInfo.buf, false)
                : DOOCSParser.parseFile(this, new File(fInfo.filepath), false);
        setDoocsXmlFilePath(fInfo.filepath);
        // Runs after parsing, because it walks the components the parser has just added.
        setEditMode(this);
        return ok;
    }

    private void setEditMode(DOOCSLayeredPane pane) {
        // A null layout leaves every component at the bounds its file gives, so changes to bounds
        // show exactly as set.
        pane.setLayout(null);
        pane.addDOOCSMouseListener(selector);
        for (Component c : pane.getComponents()) {
            if (c instanceof DOOCSLayeredPane) {
                setEditMode((DOOCSLayeredPane) c);
            } else if (c instanceof DOOCSComponent) {
                ((DOOCSComponent) c).addDOOCSMouseListener(selector);
            }
        }
    }

    /**
     * Selects the component alone, or adds it to the selection (removes it if it is selected);
     * tells the "selection" property listeners.
     */
    public void select(DOOCSComponent comp, boolean add) {
        // Without shift the selection is emptied first, so remove finds nothing and the component
        // becomes the only one. With shift a selected component is taken out and any other is
        // added: shift-clicking A, B, A leaves only B.
        if (!add) {
            selection.clear();
        }
        if (!selection.remove(comp)) {
            selection.add(comp);
        }
        repaint();
        // A null old value makes the event fire every time, even though the same list object is
        // passed each time; listeners get the live list.
        firePropertyChange("selection", null, selection);
    }

    public DOOCSComponent[] getSelection() {
        // A copy, so callers can't change the selection behind select.
        return selection.toArray(new DOOCSComponent[0]);
    }

    /** the size its bounds give, so a holder keeps it */
    @Override
    public Dimension getPreferredSize() {
        // jddd puts this pane into a FlowLayout holder inside a scroll pane; returning the current
        // size keeps the pane at its bounds and lets the scroll bars cover all of it.
        return getSize();
    }

    /**
     * Draws the grid of the settings (StartParameters defaultGrid, grid "x,y").
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Dimension grid = JalveZo.DOOCSParameter.convertToSize(StartParameters.getInstance().getGridXY());
        // Steps of 1 or less are skipped: a step of 1 would grey the whole pane, and 0 would never
        // end the loops.
        if (StartParameters.getInstance().getDefaultGrid() && grid != null && grid.width > 1 && grid.height > 1) {
            g.setColor(Color.GRAY);
            for (int x = 0; x < getWidth(); x += grid.width) {
                for (int y = 0; y < getHeight(); y += grid.height) {
                    // A zero-length line is one dot, so a 10,10 grid on a 100 by 50 pane draws 10
                    // by 5 dots.
                    g.drawLine(x, y, x, y);
                }
            }
        }
    }

    /**
     * Frames the selected components.
     */
    @Override
    public void paint(Graphics g) {
        // super.paint has already painted the children, so the frames lie on top of them.
        super.paint(g);
        g.setColor(Color.RED);
        for (DOOCSComponent c : selection) {
            // Bounds are relative to the component's parent, possibly a nested pane, so they are
            // converted to this pane's coordinates; the pane itself is framed along its own size.
            // One is taken off width and height so the frame stays inside.
            Rectangle r = c == this ? new Rectangle(getSize()) : SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), this);
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
        }
    }

    /**
     * The layout file: a wrapper element around the root pane.
     */
    @Override
    public StringBuffer getDOOCSXmlStructure() {
        // run parses this same text for its run frame, and save writes it as UTF-8, which matches
        // the declaration.
        return new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jddd>").append(super.getDOOCSXmlStructure()).append("</jddd>\n");
    }
}
