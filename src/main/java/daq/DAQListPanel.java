/*
 * Shows data-acquisition channel names as a flat JTree that users fill by drag and drop, then
 * reorder, remove and annotate from a popup menu. Each entry lives in three index-aligned places:
 * a child of the hidden root, its raw name in property_list, and a DAQChannelParams parsed from
 * that name by add_params. Names carry their settings inline as
 * base[:subchannel][;nickname][@start@length@inc@func], with a leading T marking a float value. An
 * edit builds a new name, removes the old entry and re-adds it, so the settings are parsed again.
 * A custom renderer derives icons and tooltips from the channel type.
 */
package daq;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * List panel that is the listener for its own drop target, mouse events and tree events, and
 * answers transfer, clear and profile calls as a DAQPanel. Children are added to and removed from
 * tnRoot directly rather than through model methods, so code that changes them calls tree.updateUI
 * afterwards to make the view re-read the tree.
 */
public class DAQListPanel
        extends JScrollPane
        implements DropTargetListener,
        MouseListener,
        TreeExpansionListener, TreeSelectionListener, DAQPanel {

    JTabbedPane refparent;
    /** The property_list. */
    public List<String> property_list;
    /**
     * Parsed settings for each entry. Each sits at the same index as its raw name in property_list
     * and its node under tnRoot; removal, move and edit code look up an index in one store and use
     * it in the others, so the three must stay aligned.
     */
    public List<DAQChannelParams> chan_params;
    /** The tn root. */
    private DefaultMutableTreeNode tnRoot;
    /** The tree model. */
    private DefaultTreeModel tmTreeModel;
    /** The tree. */
    public JTree tree;
    /**
     * Popup shown over the tree by maybeshowpopup; editItem compares the event source with the
     * menu item fields below by identity to tell which command fired.
     */
    private JPopupMenu ppmenu;
    private JMenuItem removeselected;
    private JMenuItem removeall;
    private JMenuItem moveup;
    private JMenuItem movedown;
    private JMenuItem edititem;
    private JMenuItem editnnitem;
    private JMenuItem editstart;
    private JMenuItem editlength;
    private JMenuItem editinc;
    private JMenuItem editfunc;
    /**
     * Owner frame for the subchannel and nickname input dialogs opened by editItem.
     */
    JFrame ref_frame;
    DropTarget dtarget;
    /**
     * Channel description source that editItem queries through FindChannel for per-dimension
     * subchannel names.
     */
    chan_descriptions chdes = null;

    /**
     * Creates the empty lists, the tree and its model, installs the renderer and listeners, builds
     * the popup menu and registers the tree as a drop target accepting copy or move. The lists
     * exist before the renderer or any drop can read them.
     */
    public DAQListPanel(JFrame fr, JTabbedPane ref, chan_descriptions descr) {
        refparent = ref;
        ref_frame = fr;
        chdes = descr;
        property_list = new ArrayList<String>();
        chan_params = new ArrayList<DAQChannelParams>();

        // The root is hidden later by setRootVisible(false), so each visible row is one direct
        // child and row i is child i.
        tnRoot = new DefaultMutableTreeNode("ROOT");
        tnRoot.setAllowsChildren(true);

        tree = new JTree(tnRoot);

        // With asksAllowsChildren true, a node counts as a leaf only if it disallows children.
        // PropertyTreeNode allows them by default and so shows as an expandable folder, while
        // ItemTreeNode shows as a leaf. This model replaces the one the JTree constructor built.
        tmTreeModel = new DefaultTreeModel(tnRoot, true);
        tree.setModel(tmTreeModel);
        tree.setCellRenderer(new DoocsCellRenderer());
        tree.setRootVisible(false);

        this.tree.addTreeExpansionListener(this);
        this.tree.addTreeSelectionListener(this);

        this.tree.addMouseListener(this);

        this.setViewportView(tree);

        // The popup items must exist before any mouse press reaches maybeshowpopup.
        createPopupMenu();
        // do the DND stuff
        new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE, this).setActive(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    @Override
    public void dragEnter(DropTargetDragEvent event) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
     */
    @Override
    public void dragOver(DropTargetDragEvent event) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
     */
    @Override
    public void dropActionChanged(DropTargetDragEvent event) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    @Override
    public void dragExit(DropTargetEvent event) {

    }

    private void add_params(String item, int dtp) {
        DAQChannelParams pitem = new DAQChannelParams();
        // A name with no '@' yields one part, so none of the four settings is assigned here.
        String[] parts = item.split("@");
        if (parts.length > 1) {
            if (parts[1].contains("T")) {
                String digit = parts[1].substring(1);
                pitem.tstart = Float.valueOf(digit);
            } else
                pitem.start = Integer.valueOf(parts[1]);
        }

        if (parts.length > 2) {
            if (parts[2].contains("T")) {
                String digit = parts[2].substring(1);
                pitem.tlength = Float.valueOf(digit);
            } else
                pitem.length = Integer.valueOf(parts[2]);
        }

        if (parts.length > 3) {
            if (parts[3].contains("T")) {
                String digit = parts[3].substring(1);
                pitem.tinc = Float.valueOf(digit);
            } else
                pitem.inc = Integer.valueOf(parts[3]);
        }

        if (parts.length > 4) {
            pitem.func = Integer.valueOf(parts[4]);
        }

        // The nickname is split off before the subchannel, so this parser expects the subchannel
        // first, as in CH:2;beam; the names built by editItem and update_property always use that
        // order.
        String[] nnparts = parts[0].split(";");
        if (nnparts.length > 1) {
            pitem.nname = nnparts[1];
        }

        String[] scparts = nnparts[0].split(":");
        if (scparts.length > 1) {
            pitem.subchan = Integer.valueOf(scparts[1]);
        }

        pitem.name = scparts[0];
        pitem.dtype = dtp;
        chan_params.add(pitem);
    }

    /**
     * Appends one entry to the end of the tree and both lists, keeping them index-aligned, and
     * refreshes the view. Edits reuse this to re-insert a renamed entry, which is why an edited
     * entry moves to the end of the list.
     */
    public void add_item(String item, int ditem) {
        tnRoot.add(new PropertyTreeNode(item, ditem));
        tnRoot.setUserObject(new PropertyTreeNode(item, ditem));

        property_list.add(item);
        add_params(item, ditem);
        tree.updateUI();
    }

    /**
     * Rewrites the name of the entry whose stored params equal param, so settings changed on that
     * DAQChannelParams are written into the name and survive the next parse. It selects the
     * matching row, rebuilds the name from the old name's base, subchannel and nickname plus the
     * stored start, length, increment and function, then removes the old entry and re-adds it at
     * the end. Nothing happens when no entry matches, or when the selection ends up empty, which
     * shows up as a caught NullPointerException.
     */
    public void update_property(DAQChannelParams param) {

        int found = -1;
        for (int i = 0; i < chan_params.size(); i++)
            if (chan_params.get(i).equals(param)) {
                found = i;
                break;
            }

        if (found == -1)
            return;

        // Replacing the selection with this row makes the selection-driven loop below work on this
        // entry.
        tree.setSelectionRow(found);

        System.out.println("Channel: " + found);
        // check selection
        try
        {
            int dtype;
            int start = -1, length = -1, inc = -1, func = -1, subch;
            float tstart = -1, tlength = -1, tinc = -1;
            String[] possibilities;

            // getSelectionPaths returns null when nothing is selected; the resulting
            // NullPointerException is caught at the end and simply ends the call.
            TreePath[] paths = tree.getSelectionPaths();
            for (int ii = 0; ii < paths.length; ii++) {
                String nname = null;
                PropertyTreeNode item = (PropertyTreeNode)paths[ii].getLastPathComponent();

                int j;
                // Looks the node up by its name. When nothing matches, j ends equal to the list
                // size, which the removal guard further down checks.
                for (j = 0; j < property_list.size(); j++)
                    if (item.toString().equals(property_list.get(j))) {
                        start = chan_params.get(j).start;
                        length = chan_params.get(j).length;
                        inc = chan_params.get(j).inc;
                        func = chan_params.get(j).func;
                        tstart = chan_params.get(j).tstart;
                        tlength = chan_params.get(j).tlength;
                        tinc = chan_params.get(j).tinc;
                        break;
                    }

                dtype = item.getProperty_type();
                // Column 1 of the type's row in DaqEvent.sblock_types_a is read as the subchannel
                // count; a negative count stops the update.
                subch = Integer.valueOf(DaqEvent.sblock_types_a[dtype][1]);

                if (subch < 0)
                    return;

                possibilities = new String[subch];

                for (int i = 0; i < subch; i++)
                    possibilities[i] = new String(DaqEvent.sblock_types_a[dtype][4 + i * 3]);

                String[] channname = extract_chan_nname(item.name);
                String newname = null;
                int nsubch = -1;

                newname = channname[0];
                if (nsubch >= 0)
                    newname = newname + new String(":" + nsubch);

                if (nname != null && nname.length() != 0)
                    newname = newname + new String(";" + nname);

                if (start != -1 || length != -1 || inc != -1 || func != -1
                        || tstart != -1.0f || tlength != -1.0f || tinc != -1.0f) {
                    if (tstart != -1.0f)
                        newname = newname + new String("@T" + tstart);
                    else
                        newname = newname + new String("@" + start);
                    if (tlength != -1.0f)
                        newname = newname + new String("@T" + tlength);
                    else
                        newname = newname + new String("@" + length);
                    if (tinc != -1.0f)
                        newname = newname + new String("@T" + tinc);
                    else
                        newname = newname + new String("@" + inc);
                    newname = newname + new String("@" + func);
                }

                // The final name is built from extract_chan_nname's pieces: the base, then
                // :subchannel when one is present and non-negative, then ;nickname when one is
                // present.
                newname = channname[0];
                if (channname[1] != null) {
                    nsubch = Integer.parseInt(channname[1]);
                    if (nsubch >= 0)
                        newname = newname + new String(":" + nsubch);
                }
                if (channname[2] != null)
                    newname = newname + new String(";" + channname[2]);

                // All four @ fields are written once any setting is set, and a T plus the float
                // value replaces the int when the time value is set. The order start, length,
                // increment, function matches what add_params reads back. Example: with the time
                // fields at -1, start 5, length 10, inc 1 and func -1 give @5@10@1@-1.
                if (start != -1 || length != -1 || inc != -1 || func != -1
                        || tstart != -1.0f || tlength != -1.0f || tinc != -1.0f) {
                    if (tstart != -1.0f)
                        newname = newname + new String("@T" + tstart);
                    else
                        newname = newname + new String("@" + start);
                    if (tlength != -1.0f)
                        newname = newname + new String("@T" + tlength);
                    else
                        newname = newname + new String("@" + length);
                    if (tinc != -1.0f)
                        newname = newname + new String("@T" + tinc);
                    else
                        newname = newname + new String("@" + inc);
                    newname = newname + new String("@" + func);
                }

                // The old list entries and node are removed before add_item appends the rebuilt
                // entry, so the three stores stay the same length.
                if (j < property_list.size()) {
                    property_list.remove(j);
                    chan_params.remove(j);
                }
                tnRoot.remove((MutableTreeNode)paths[ii].getLastPathComponent());

                add_item(newname, dtype);
                tree.clearSelection();
            }
            tree.updateUI();

        } catch (NullPointerException e) {
            return;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
     */
    @Override
    public void drop(DropTargetDropEvent e) {
        // Accepts only string data. The text is split on ';' into addresses of the form name or
        // name:type, with type defaulting to 0. Example: "A/B/C:5;D/E/F" adds A/B/C with type 5
        // and D/E/F with type 0. Only the part before ':' reaches add_params, so a dropped name
        // carries no subchannel. A non-numeric type throws inside the loop: addresses before it
        // stay added, the rest are skipped, and the error lands in the last catch.
        try {

            DataFlavor stringFlavor = DataFlavor.stringFlavor;

            Transferable tr = e.getTransferable();

            if (e.isDataFlavorSupported(stringFlavor)) {
                // decode drop for addresses seperated by ;
                String[] asAddresses = ((String)tr.getTransferData(stringFlavor)).split(";");

                e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

                for (int nCount = 0; nCount < asAddresses.length; nCount++) {
                    String[] asAdressSplit = asAddresses[nCount].split(":");
                    int type;
                    if (asAdressSplit.length == 1)
                        type = 0;
                    else
                        type = Integer.valueOf(asAdressSplit[1]);

                    // Same three appends as add_item, done inline for each address.
                    tnRoot.add(new PropertyTreeNode(asAdressSplit[0], type));
                    tnRoot.setUserObject(new PropertyTreeNode(asAdressSplit[0], type));

                    property_list.add(asAdressSplit[0]);
                    add_params(asAdressSplit[0], type);
                    tree.updateUI();
                }
                e.dropComplete(true);
            } else {
                e.rejectDrop();
                System.out.println("Wrong Flavor");
            }
        } catch (IOException ioe) {
            System.out.println("Drag 'n Drop: IOExeption");
        } catch (UnsupportedFlavorException ufe) {
            System.out.println("Drag 'n Drop: Unsupportet Flavor");
        } catch (Exception ex) {
            System.out.println("Drag 'n Drop: Unknown Drag 'n Drop Error");
            ex.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseClicked(MouseEvent event) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
    public void mousePressed(MouseEvent event) {
        maybeshowpopup(event);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseReleased(MouseEvent event) {
        maybeshowpopup(event);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseEntered(MouseEvent event) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseExited(MouseEvent event) {
    }

    // menu related methods
    public void maybeshowpopup(MouseEvent e) {
        // isPopupTrigger is true on press on some platforms and on release on others, which is why
        // both mousePressed and mouseReleased call this.
        if (e.isPopupTrigger()) {
            ppmenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.TreeExpansionListener#treeExpanded(javax.swing.event.TreeExpansionEvent)
     */
    @Override
    public void treeExpanded(TreeExpansionEvent event) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.TreeExpansionListener#treeCollapsed(javax.swing.event.TreeExpansionEvent)
     */
    public void treeCollapsed(TreeExpansionEvent event) {

    }

    /**
     * Selection changes need no handling here; the menu actions read the current selection when
     * they run.
     */
    public void valueChanged(TreeSelectionEvent event) {
    }

    /**
     * Creates the popup menu and connect it
     *
     */
    private void createPopupMenu() {

        // Remove Selected calls removeItem and Remove All calls removeAll. The two move items swap
        // neighbours, and all six edit items call editItem, which tells them apart by the event
        // source.
        ppmenu = new JPopupMenu("List");

        removeselected = new JMenuItem("Remove Selected");
        removeselected.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                removeItem(0);
            }
        });
        ppmenu.add(removeselected);

        removeall = new JMenuItem("Remove All");
        removeall.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Calls this panel's own removeAll, which replaces Container.removeAll.
                removeAll();
            }
        });
        ppmenu.add(removeall);

        moveup = new JMenuItem("Selected UP");
        moveup.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                moveup(event);
            }
        });
        ppmenu.add(moveup);

        movedown = new JMenuItem("Selected DOWN");
        movedown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                movedown(event);
            }
        });
        ppmenu.add(movedown);

        edititem = new JMenuItem("Add/Edit selected subchannel");
        edititem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                editItem(event);
            }
        });
        ppmenu.add(edititem);

        editnnitem = new JMenuItem("Add/Edit selected nick-name");
        editnnitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                editItem(event);
            }
        });
        ppmenu.add(editnnitem);

        editstart = new JMenuItem("Edit spectrum start");
        editstart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                editItem(event);
            }
        });
        ppmenu.add(editstart);

        editlength = new JMenuItem("Edit spectrum length");
        editlength.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                editItem(event);
            }
        });
        ppmenu.add(editlength);

        editinc = new JMenuItem("Edit spectrum increment");
        editinc.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                editItem(event);
            }
        });
        ppmenu.add(editinc);

        editfunc = new JMenuItem("Edit function mask");
        editfunc.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                editItem(event);
            }
        });
        ppmenu.add(editfunc);

    }

    /**
     * The Class PropertyTreeNode. If a node represents a property (side note: this can be used as a fast access index item)
     */
    protected class PropertyTreeNode extends DefaultMutableTreeNode {
        /**
         * Type code fixed at construction; the renderer picks the icon from it, and editItem and
         * update_property use it as the row into DaqEvent.sblock_types_a.
         */
        private int property_type;
        /**
         * Display text taken from the user object once. toString returns it and lookups in
         * property_list compare against it, so a later setUserObject does not change it.
         */
        private String name;

        /**
         * Gets the property type.
         *
         * @return the property type
         */
        public int getProperty_type() {
            return property_type;
        }

        /**
         * Instantiates a new property tree node.
		 * @param type - member _type of the property
         * @param arg0
         *            the arg0
         */
        public PropertyTreeNode(Object arg0, int type) {
            super(arg0);
            property_type = type;
            // arg0 must be non-null, since its toString is taken here.
            name = arg0.toString();
        }

        /**
         * Retrieve item name node.
         *
         * @return the string
         */
        public String toString() {
            return name;
        }

    }

    /**
     * The Class ItemTreeNode. If a node represents a sub item! Value added is - _number stored in node an doesn't allowed children
     */
    protected class ItemTreeNode extends DefaultMutableTreeNode {

        /** The spectrum _number. */
        private int item_number;

        /**
         * Instantiates a new item tree node.
         *
         * @param arg0
         *            the arg0
         * @param number
         *            the number
         */
        public ItemTreeNode(Object arg0, int number) {
            super(arg0);
            // Disallowing children makes the tree draw this node as a leaf, because the model asks
            // getAllowsChildren.
            super.setAllowsChildren(false);
            item_number = number;
        }

        /**
         * Gets the spectrum _number.
         *
         * @return spectrum _number
         */
        public int getItem_number() {
            return item_number;
        }
    }

    /**
     * A special renderer to get a custom icon in the node
     *
     */
    protected class DoocsCellRenderer extends DefaultTreeCellRenderer {

        // image icon for OPEN/CLOSED Facilities, Devices
        private ImageIcon iiFacilityIcon = new ImageIcon(this.getClass().getResource("/icons/facility.png"));
        /**
         * Every icon is loaded from a classpath resource under /icons when the renderer is
         * created; the tree holds one renderer, so each loads once.
         */
        private ImageIcon iiFacilityIconOpen = new ImageIcon(this.getClass().getResource("/icons/facility_open.png"));
        private ImageIcon iiDeviceIcon = new ImageIcon(this.getClass().getResource("/icons/device.png"));
        private ImageIcon iiDeviceIconOpen = new ImageIcon(this.getClass().getResource("/icons/device_open.png"));
        private ImageIcon iiLocationIcon = new ImageIcon(this.getClass().getResource("/icons/location.png"));
        private ImageIcon iiLocationIconOpen = new ImageIcon(
                this.getClass().getResource("/icons/location_open.png"));
        private ImageIcon iiPropertyIcon = new ImageIcon(this.getClass().getResource("/icons/property_light.png"));

        // image icons for property items
        private ImageIcon iiStringIcon = new ImageIcon(this.getClass().getResource("/icons/string.png"));

        private ImageIcon iiIntIcon = new ImageIcon(this.getClass().getResource("/icons/integer.png"));
        private ImageIcon iiFloatIcon = new ImageIcon(this.getClass().getResource("/icons/float.png"));
        private ImageIcon iiBoolIcon = new ImageIcon(this.getClass().getResource("/icons/bool.png"));

        private ImageIcon iiFISIcon = new ImageIcon(this.getClass().getResource("/icons/fis.png"));
        private ImageIcon iiIFFFIcon = new ImageIcon(this.getClass().getResource("/icons/ifff.png"));
        private ImageIcon iiIIIIIcon = new ImageIcon(this.getClass().getResource("/icons/iiii.png"));
        private ImageIcon iiTDSIcon = new ImageIcon(this.getClass().getResource("/icons/tds.png"));
        private ImageIcon iiTTIIIcon = new ImageIcon(this.getClass().getResource("/icons/ttii.png"));
        private ImageIcon iiUSTRIcon = new ImageIcon(this.getClass().getResource("/icons/ustr.png"));
        private ImageIcon iiXYIcon = new ImageIcon(this.getClass().getResource("/icons/xy.png"));
        private ImageIcon iiXYTIcon = new ImageIcon(this.getClass().getResource("/icons/xyt.png"));
        private ImageIcon iiYTIcon = new ImageIcon(this.getClass().getResource("/icons/yt.png"));
        private ImageIcon iiSPECTRUMIcon = new ImageIcon(this.getClass().getResource("/icons/spectrum.png"));
        private ImageIcon iiA_USTRIcon = new ImageIcon(this.getClass().getResource("/icons/a_ustr.png"));
        private ImageIcon iiA_FISIcon = new ImageIcon(this.getClass().getResource("/icons/a_fis.png"));
        private ImageIcon iiA_IntIcon = new ImageIcon(this.getClass().getResource("/icons/a_integer.png"));
        private ImageIcon iiA_FloatIcon = new ImageIcon(this.getClass().getResource("/icons/a_float.png"));
        private ImageIcon iiA_TDSIcon = new ImageIcon(this.getClass().getResource("/icons/a_tds.png"));
        private ImageIcon iiA_TDSiIcon = new ImageIcon(this.getClass().getResource("/icons/a_tdsi.png"));
        private ImageIcon iiA_ByteIcon = new ImageIcon(this.getClass().getResource("/icons/a_byte.png"));
        private ImageIcon iiA_XYIcon = new ImageIcon(this.getClass().getResource("/icons/a_xy.png"));
        private ImageIcon iiSPECTRUMSTATIcon = new ImageIcon(
                this.getClass().getResource("/icons/spectrum_stat.png"));
        private ImageIcon iiSPECTRUMSTATVARIcon = new ImageIcon(
                this.getClass().getResource("/icons/spectrum_stat_var.png"));

        public DoocsCellRenderer() {
        }

        /**
         * Maps a type code to one of a few shared icons. Codes not listed return null, and the
         * renderer then keeps the default icon set by DefaultTreeCellRenderer.
         */
        public ImageIcon get_icon_from_type(int type) {
            ImageIcon tempIcon = null;

            switch (type) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 33:
                case 35:
                case 36:
                case 37:
                    tempIcon = iiFloatIcon;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 24:
                case 25:
                case 26:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                    tempIcon = iiSPECTRUMIcon;
                    break;
                case 13:
                case 27:
                    tempIcon = iiA_ByteIcon;
                    break;
                case 22:
                case 23:
                    tempIcon = iiA_USTRIcon;
                    break;
                case 28:
                    tempIcon = iiSPECTRUMSTATVARIcon;
                    break;
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 60:
                case 61:
                case 62:
                    tempIcon = iiSPECTRUMSTATIcon;
                    break;
                case 101:
                case 1002:
                    tempIcon = iiA_TDSIcon;
                    break;
                default:
                    break;
            }
            return tempIcon;
        }

        /**
         * Returns the index of the first chan_params entry whose base name and subchannel match
         * the node name, or -1 if none does. A name without a subchannel is looked up with
         * subchannel -1.
         */
        private int find_chan_params(String chan) {
            String[] channname = extract_chan_nname(chan);

            String name = channname[0];
            int subchan = -1;

            if (channname[1] != null)
                subchan = Integer.parseInt(channname[1]);

            for (int i = 0; i < chan_params.size(); i++)
                if (chan_params.get(i).name.equals(name) && chan_params.get(i).subchan == subchan)
                    return i;

            return -1;
        }

        /**
         * Fills the default label, then for PropertyTreeNode values sets the type icon and a
         * tooltip. The tooltip lists the subchannel count and names from DaqEvent.sblock_types_a,
         * plus any integer start, length, increment or function set for the entry; time-based
         * settings are not shown. Types 101 and 1002 get a fixed history tooltip and skip the
         * table lookup. Example: two subchannels named X and Y with start 10 give "Number of
         * subchannels: 2 (X Y ) [ start:10]".
         */
        public Component getTreeCellRendererComponent(
                JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            ImageIcon tempIcon = null;

            super.getTreeCellRendererComponent(tree, value, sel, expanded,
                    leaf, row, hasFocus);

            // set text color, image icon ...
            if (value instanceof PropertyTreeNode) {

                // set image icon
                int dtype = ((PropertyTreeNode)value).getProperty_type(),
                        subch;
                String name = ((PropertyTreeNode)value).name;
                int params = find_chan_params(name);

                tempIcon = get_icon_from_type(dtype);

                if (dtype != 101 && dtype != 1002) {
                    // add tooltip text
                    subch = Integer.valueOf(DaqEvent.sblock_types_a[dtype][1]);
                    String tip = new String("Number of subchannels: " + subch + " (");
                    int k = 4;
                    // k steps by 3 from column 4, the same columns editItem and CustomDialog read
                    // as subchannel names.
                    for (int i = 0; i < subch; i++) {
                        tip = tip.concat(new String(DaqEvent.sblock_types_a[dtype][k] + " "));
                        k += 3;
                    }
                    tip = tip.concat(new String(")"));

                    if (params >= 0) {
                        DAQChannelParams entry = chan_params.get(params);
                        tip = tip.concat(new String(" ["));
                        if (entry.start != -1)
                            tip = tip.concat(new String(" start:" + entry.start));
                        if (entry.length != -1)
                            tip = tip.concat(new String(" length:" + entry.length));
                        if (entry.inc != -1)
                            tip = tip.concat(new String(" inc:" + entry.inc));
                        if (entry.func != -1)
                            tip = tip.concat(new String(" func:" + entry.func));
                        tip = tip.concat(new String("]"));
                    }
                    setToolTipText(tip);
                } else {
                    String tip = new String("DOOCS history");
                    setToolTipText(tip);
                }
                if (tempIcon != null) {
                    setIcon(tempIcon);
                }
                // set text color
                setForeground(Color.BLACK);
            }

            // The renderer returns itself, so this one label is reconfigured and painted for every
            // row.
            return this;

        }

    }

    // OVERRIDE TOOLTIP CONTENT
    public String getToolTipText(MouseEvent evt) {
        return super.getToolTipText(evt);
    }

    /**
     * The Class spectrumIcon. The icon that represent the array number or index of the spectrum.
     */
    public class ItemIcon implements Icon {

        /** The width. */
        private int width = 16;

        /** The height. */
        private int height = 16;

        /** The number. */
        private int number;

        /**
         * Instantiates a new spectrum icon.
         *
         * @param number
         *            the spectrum _number/index
         */
        protected ItemIcon(int number) {
            this.number = number;
            // Width grows by 7 pixels per character of the number: 12 gives 16 + 14 = 30 and 5
            // gives 23, with a minus sign counting as a character.
            width = width + String.valueOf(number).length() * 7;
        }

        /* (non-Javadoc)
         * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {

            // create a copy of the passed graphics context (who knows what all has been done to
            // it before)
            Graphics2D g2d = (Graphics2D)g.create();

            // background color
            g2d.setColor(Color.WHITE);

            // draw the background
            g2d.fillRect(x + 1, y + 1, width - 2, height - 2);

            // set the color for the text and draw it
            g2d.setColor(Color.BLACK);

            String text = new String("[" + number + "]");
            // The text, such as [12], is drawn on baseline y + 14 inside the 16-pixel height, over
            // a background inset by one pixel on each side.
            g2d.drawChars(text.toCharArray(), 0, text.length(), x + 2, y + 14);

            // release the temporary graphics context that was created (we don't need it no more)
            g2d.dispose();
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.Icon#getIconWidth()
         */
        public int getIconWidth() {
            return width;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.Icon#getIconHeight()
         */
        public int getIconHeight() {
            return height;
        }

    }

    // interface DAQPanel
    /*
     * (non-Javadoc)
     * 
     * @see daq.DAQPanel#stopTransfer()
     */
    @Override
    public void stopTransfer() {

        // close all nodes
        for (int item = 0; item < tnRoot.getChildCount(); item++) {
            // Builds the path of each direct child of the root and collapses it only if it is
            // open.
            TreePath pathtoproperty = new TreePath(((DefaultMutableTreeNode)tnRoot.getChildAt(item)).getPath());
            if (tree.isExpanded(pathtoproperty)) {
                tree.collapsePath(pathtoproperty);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see daq.DAQPanel#receiveValues(int)
     */
    @Override
    public void receiveValues(int selector) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see daq.DAQPanel#clearPanel()
     */
    @Override
    public void clearPanel() {
        // Empties the tree and both lists together; unlike removeAll, it does not call
        // tree.removeAll.
        tnRoot.removeAllChildren();
        tree.updateUI();
        property_list.clear();
        chan_params.clear();
    }

    /*
     * (non-Javadoc)
     * 
     * @see daq.DAQPanel#getPanelType()
     */
    @Override
    public int getPanelType() {
        // Fixed panel kind reported through DAQPanel.
        return 3;
    }

    /**
     * For each expanded entry, writes its quoted name and then one "[i]: name" line per child
     * node; collapsed entries are skipped. RandomAccessFile in "rw" mode writes from the start of
     * the file, and writeBytes keeps only the low byte of each character. IOException is logged at
     * SEVERE.
     */
    public void saveToFile(String filename) {
        try {
            int childCount = 0;

            RandomAccessFile fReadWriter = new RandomAccessFile(filename, "rw");

            for (int item = 0; item < tnRoot.getChildCount(); item++) {
                TreePath pathtoproperty = new TreePath(((DefaultMutableTreeNode)tnRoot.getChildAt(item)).getPath());
                if (tree.isExpanded(pathtoproperty)) {
                    fReadWriter.writeBytes("\"" + pathtoproperty.getLastPathComponent().toString() + "\"" + "\n");
                    childCount = tnRoot.getChildAt(item).getChildCount();
                    // write properties
                    for (int value = 0; value < childCount; value++)
                        fReadWriter
                                .writeBytes(
                                        "[" + value + "]: "
                                                + tnRoot.getChildAt(item)
                                                        .getChildAt(value).toString() + "\n");
                }
            }

            fReadWriter.close();

        } catch (IOException ex) {
            Logger.getLogger(DAQListPanel.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see daq.DAQPanel#saveProfile(java.lang.String)
     */
    @Override
    public void saveProfile(String filename) {
        RandomAccessFile fReadWriter;

        try {
            String sName;
            int nItemCount, nItemLoop;

            fReadWriter = new RandomAccessFile(filename, "rw");

            // Seeking to the current length places this panel's block after whatever the file
            // already holds.
            fReadWriter.seek(fReadWriter.length());

            // The block is a panel element named after this component, with one listItem element
            // per raw name in list order, names written as they are.
            fReadWriter.writeBytes("\n\t<panel type=\"DoocsListPanel\" name=\""
                    + this.getName() + "\">\n");
            nItemCount = property_list.size();
            for (nItemLoop = 0; nItemLoop < nItemCount; nItemLoop++) {
                fReadWriter.writeBytes("\t\t<listItem>" + property_list.get(nItemLoop) + "</listItem>\n");
            }
            fReadWriter.writeBytes("\t</panel>\n");

            fReadWriter.close();
        } catch (IOException ioe) {
            System.out.println("Error while trying to save profile");
            ioe.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see daq.DAQPanel#loadProfile(java.lang.String)
     */
    @Override
    public void loadProfile(String filename) {
    }

    // menu's actions
    /**
     * Removes the item.
     *
     * @param i
     *            the item _number
     */
    private void removeItem(int i) {
        // Removes each selected node together with the list entries at the index of the first
        // property_list entry with the same name; a node whose name is not in the list stays in
        // the tree. With an empty selection, paths is null, and the NullPointerException that
        // follows is caught and ignored.
        int ii;
        try
        {
            TreePath[] paths = tree.getSelectionPaths();
            for (ii = 0; ii < paths.length; ii++) {
                String item = ((PropertyTreeNode)paths[ii].getLastPathComponent()).toString();
                int j = -1;

                for (j = 0; j < property_list.size(); j++)
                    if (item.equals(property_list.get(j)))
                        break;

                if (j < property_list.size()) {
                    property_list.remove(j);
                    chan_params.remove(j);
                    tnRoot.remove((MutableTreeNode)paths[ii].getLastPathComponent());
                }

            }
            tree.updateUI();
        } catch (NullPointerException e) {
            // this one shall happen if nothing is selected (and still somebody moves the mouse button)
        }
    }

    /**
     * Removes the all items from the list.
     */
    public void removeAll() {
        // This public removeAll replaces Container.removeAll of the scroll pane, so any call on
        // this panel clears the list and its nodes instead of removing the scroll pane's own
        // components. tree.removeAll removes AWT child components of the tree, not tree nodes, so
        // tnRoot is cleared separately.
        try
        {
            tree.removeAll();
            tnRoot.removeAllChildren();
            property_list.clear();
            chan_params.clear();
            tree.updateUI();
        } catch (NullPointerException e) {
            // this one shall never happen
        }
    }

    /**
     * Splits a channel name into {base, subchannel text, nickname}, ignoring everything from the
     * first '@'; absent parts stay null, and null input returns null. After the base, ':' and ';'
     * count alike: one extra piece is a subchannel if numeric, otherwise a nickname; with two
     * pieces, the first numeric one is the subchannel. Examples: "CH:2;nick@5" gives {CH, 2,
     * nick}, "CH;nick:3" gives {CH, 3, nick}, and "CH;42" gives {CH, 42, null}. Three or more
     * extra pieces, or two with no number, leave both null.
     */
    private String[] extract_chan_nname(String in) {
        if (in == null)
            return null;
        String[] out = new String[3];
        out[0] = null;
        out[1] = null;
        out[2] = null;
        int chan = -1;
        String[] parts = in.split("@");
        String[] splits = parts[0].split("[:;]");
        out[0] = splits[0];

        switch (splits.length) {
            case 1:
                return out;
            case 2:
                try {
                    chan = Integer.parseInt(splits[1]);
                    out[1] = splits[1];
                } catch (NumberFormatException ex) {
                    out[2] = splits[1];
                }
                return out;
            case 3:
                try {
                    chan = Integer.parseInt(splits[1]);
                    out[1] = splits[1];
                    out[2] = splits[2];
                } catch (NumberFormatException ex) {
                    try {
                        chan = Integer.parseInt(splits[2]);
                        out[1] = splits[2];
                        out[2] = splits[1];
                    } catch (NumberFormatException e) {
                    }
                }
                return out;
        }

        return out;
    }

    /**
     * Swaps the selected entry with the next one in the tree and in both lists. The bound uses
     * property_list.size(), so the last entry stays put. Example: lists [a, b, c] with b selected
     * at index 1 become [a, c, b].
     */
    private void movedown(ActionEvent event) {

        // check whether some one selected
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
        if (selectedNode != null) {
            // check if its not a property
            DefaultMutableTreeNode parentNode = ((DefaultMutableTreeNode)selectedNode.getParent());
            if (parentNode != null) {
                int selectedNodeIndex = selectedNode.getParent().getIndex(selectedNode);
                if (selectedNodeIndex >= 0 && selectedNodeIndex < property_list.size() - 1) {

                    // test simple move-down
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)tnRoot.getChildAt(selectedNodeIndex);
                    DefaultTreeModel treeModel = (DefaultTreeModel)tree.getModel();
                    // remove node
                    treeModel.insertNodeInto(selectedNode, parentNode, selectedNodeIndex + 1);
                    treeModel.nodeChanged(selectedNode);
                    // mix list
                    tnRoot.insert(node, selectedNodeIndex + 1);

                    ArrayList<String> property_list1 = new ArrayList<String>();
                    ArrayList<DAQChannelParams> chan_params1 = new ArrayList<DAQChannelParams>();

                    for (int i = 0; i < property_list.size(); i++) {
                        if (i != selectedNodeIndex) {
                            property_list1.add(property_list.get(i));
                            if (i == selectedNodeIndex + 1) {
                                property_list1.add(property_list.get(selectedNodeIndex));
                            }
                        }
                    }
                    // Collections.copy overwrites element by element and needs a destination at
                    // least as long as the source; both lists have the same size here.
                    Collections.copy(property_list, property_list1);

                    for (int i = 0; i < chan_params.size(); i++) {
                        if (i != selectedNodeIndex) {
                            chan_params1.add(chan_params.get(i));
                            if (i == selectedNodeIndex + 1) {
                                chan_params1.add(chan_params.get(selectedNodeIndex));
                            }
                        }
                    }
                    Collections.copy(chan_params, chan_params1);

                    tree.updateUI();
                }
            }
        }

    }

    /**
     * Mirror of movedown: swaps the selected entry with the previous one, and index 0 does
     * nothing. Example: [a, b, c] with c selected become [a, c, b].
     */
    private void moveup(ActionEvent event) {

        // check whether some one selected
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
        if (selectedNode != null) {
            // check if its not a property
            DefaultMutableTreeNode parentNode = ((DefaultMutableTreeNode)selectedNode.getParent());
            if (parentNode != null) {

                int selectedNodeIndex = selectedNode.getParent().getIndex(selectedNode);
                if (selectedNodeIndex > 0) {

                    // simple move-up

                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)tnRoot.getChildAt(selectedNodeIndex);
                    // insert detaches the node first, so index - 1 places it just before its
                    // former predecessor.
                    tnRoot.insert(node, selectedNodeIndex - 1);
                    // remove node
                    DefaultTreeModel treeModel = (DefaultTreeModel)tree.getModel();
                    treeModel.insertNodeInto(selectedNode, parentNode, selectedNodeIndex - 1);
                    treeModel.nodeChanged(selectedNode);

                    ArrayList<String> property_list1 = new ArrayList<String>();
                    ArrayList<DAQChannelParams> chan_params1 = new ArrayList<DAQChannelParams>();

                    for (int i = 0; i < property_list.size(); i++) {
                        if (i != selectedNodeIndex) {
                            if (i == selectedNodeIndex - 1) {
                                property_list1.add(property_list.get(selectedNodeIndex));
                            }
                            property_list1.add(property_list.get(i));
                        }
                    }
                    Collections.copy(property_list, property_list1);

                    for (int i = 0; i < chan_params.size(); i++) {
                        if (i != selectedNodeIndex) {
                            if (i == selectedNodeIndex - 1) {
                                chan_params1.add(chan_params.get(selectedNodeIndex));
                            }
                            chan_params1.add(chan_params.get(i));
                        }
                    }

                    Collections.copy(chan_params, chan_params1);

                    tree.updateUI();
                }
            }
        }
    }

    /**
     * Handles all six edit commands for the selected entries. The start, length and increment
     * items open a ChanParamSetter at the mouse position and return. The subchannel, nickname and
     * function-mask items prompt once per selected entry, build a new name and replace the entry
     * through add_item, which re-parses the settings and moves the entry to the end. An event with
     * a null source shows no dialog and takes the empty-input path below.
     */
    private void editItem(ActionEvent event) {
        int menucnt = -1;
        boolean nn = false;

        if (event.getSource() != null) {
            if (event.getSource().equals(editnnitem))
                nn = true;
            else if (event.getSource().equals(edititem))
                menucnt = 0;
            else {
                if (tree.isSelectionEmpty())
                    return;

                // nitem ends as the list index of the last selected node found by name; if none is
                // found, nothing opens.
                int nitem = -1;

                try
                {
                    TreePath[] paths = tree.getSelectionPaths();
                    for (int ii = 0; ii < paths.length; ii++) {
                        PropertyTreeNode item = (PropertyTreeNode)paths[ii].getLastPathComponent();

                        for (int j = 0; j < property_list.size(); j++)
                            if (item.toString().equals(property_list.get(j))) {
                                nitem = j;
                                break;
                            }
                    }
                } catch (NullPointerException e) {
                }

                if (nitem == -1)
                    return;

                // Screen coordinates of the pointer, used as the setter window's top-left corner.
                PointerInfo pointerInfo = MouseInfo.getPointerInfo();
                Point location = pointerInfo.getLocation();
                int x = (int)location.getX();
                int y = (int)location.getY();

                ChanParamSetter fr = null;
                // The setter receives the entry's params, a code (1 from editstart, 2 from
                // editlength, 3 from editinc) and this panel.
                if (event.getSource().equals(editstart))
                    fr = new ChanParamSetter(chan_params.get(nitem), 1,
                            this);
                else if (event.getSource().equals(editlength))
                    fr = new ChanParamSetter(chan_params.get(nitem), 2,
                            this);
                else if (event.getSource().equals(editinc))
                    fr = new ChanParamSetter(chan_params.get(nitem), 3,
                            this);
                else if (event.getSource().equals(editfunc)) {
                    // The function mask has no setter window; with menucnt 4 it falls through to
                    // the text prompt below.
                    menucnt = 4;
                }

                if (fr != null) {
                    fr.setBounds(x, y, fr.getWidth(), fr.getHeight());
                    fr.setVisible(true);
                    return;
                }
            }
        } else
            menucnt = - Integer.decode(event.getActionCommand()).intValue();
        
        if (tree.isSelectionEmpty())
            return;

        try {
            int dtype, subch;
            int start = -1, length = -1, inc = -1, func = -1;
            float tstart = -1, tlength = -1, tinc = -1;
            chan_descr chd;

            int j;
            TreePath[] paths = tree.getSelectionPaths();
            for (int ii = 0; ii < paths.length; ii++) {
                String s = null;

                // get source and type of item
                PropertyTreeNode item = (PropertyTreeNode)paths[ii].getLastPathComponent();

                // Loads the stored settings of the first list entry with this node's name, so the
                // rebuilt name keeps them.
                for (j = 0; j < property_list.size(); j++)
                    if (item.name.equals(property_list.get(j))) {
                        start = chan_params.get(j).start;
                        length = chan_params.get(j).length;
                        inc = chan_params.get(j).inc;
                        func = chan_params.get(j).func;
                        tstart = chan_params.get(j).tstart;
                        tlength = chan_params.get(j).tlength;
                        tinc = chan_params.get(j).tinc;
                        break;
                    }

                // Description entries whose dim equals a subchannel index supply that subchannel's
                // name; other subchannels fall back to the type table.
                chd = chdes.FindChannel(item.name);
                dtype = item.getProperty_type();
                // get all possible subchannels into possibilities[]
                subch = Integer.valueOf(DaqEvent.sblock_types_a[dtype][1]);

                if (subch < 0)
                    return;

                // A negative count ends the whole edit; a count of 0 is replaced by 64 choices.
                if (subch == 0)
                    subch = 64;

                String[] possibilities = new String[subch];

                for (int i = 0; i < subch; i++) {
                    if (chd != null) {
                        for (int mm = 0; mm < chd.dims.size(); mm++)
                            if (chd.dims.elementAt(mm).dim == i)
                                possibilities[i] = new String(chd.dims.elementAt(mm).dim_name);
                    }

                    if (possibilities[i] == null) {
                        // Type 28 names subchannels without a description Chan0, Chan1 and so on,
                        // instead of reading the table.
                        if (dtype != 28)
                            possibilities[i] = new String(DaqEvent.sblock_types_a[dtype][4 + i * 3]);
                        else
                            possibilities[i] = new String("Chan" + i);
                    }
                }

                String[] channname = extract_chan_nname(item.name);
                String newname = null;
                String nname = null;
                int nsubch = -1;

                if (!nn) {
                    if (event.getSource() != null) {
                        // The subchannel prompt offers the choice names as a list preselected on
                        // the first. The function-mask prompt is a text field prefilled with the
                        // current mask, and the nickname prompt starts empty.
                        if (menucnt == 0) {
                            s = (String)JOptionPane
                                    .showInputDialog(ref_frame,
                                            "Select subchannel for:\n"
                                                    + item.toString(),
                                            "Assign a subchannel",
                                            JOptionPane.PLAIN_MESSAGE, null,
                                            possibilities, possibilities[0]);
                            
                        }
                        else {
	                        String title = "";
	                        int val = -1;
	                        switch (menucnt) {
	                            case 4:
	                                title = "Enter the function mask";
	                                val = func;
	                                break;
	                        }
	                        
	                        s = (String) JOptionPane.showInputDialog(null,
	                            		title,
	                            		"Channel parameters configuration",
	                            		JOptionPane.PLAIN_MESSAGE, null, null, "" + val);
                        	}
                    }
                } else
                    s = (String)JOptionPane.showInputDialog(ref_frame, "Enter a nick-name for:\n"
                            + item.toString(), "Assign a nick-name", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");

                // Non-empty input changes the edited field and keeps the others. Empty or
                // cancelled input clears a field: a nickname edit keeps the subchannel and drops
                // the nickname, while any other edit keeps the nickname and drops the subchannel.
                if (s != null && s.length() > 0) {

                    if (!nn) {
                        if (menucnt == 0) {
                            int jj;
                            // Takes the index of the chosen name. With repeated names the last
                            // match wins, and no match leaves the subchannel off.
                            for (jj = 0; jj < subch; jj++)
                                if (s.equals(possibilities[jj]))
                                    nsubch = jj;
                        } else {
	                        switch (menucnt) {
	                            case 4:
	                                // Non-numeric input throws NumberFormatException, which the
	                                // NullPointerException handler below does not catch.
	                                func = Integer.parseInt(s);
	                                break;
	                        }
	
	                        if (channname[1] != null)
	                            nsubch = Integer.parseInt(channname[1]);
                        }
                        nname = channname[2];
                    } else {
                        nname = s;
                        if (channname[1] != null)
                            nsubch = Integer.parseInt(channname[1]);
                    }

                    // create a new name
                    newname = channname[0];

                    // Build order matches add_params: base, :subchannel, ;nickname, then the four
                    // @ fields, each written as T plus the float when its time value is set.
                    // Example with the time fields at -1: base CH, subchannel 1, nickname beam,
                    // start 5, length 10, inc 1 and func 3 give CH:1;beam@5@10@1@3.
                    if (nsubch >= 0)
                        newname = newname + new String(":" + nsubch);
                    if (nname != null && nname.length() != 0)
                        newname = newname + new String(";" + nname);
                    if (start != -1 || length != -1 || inc != -1 || func != -1 || tstart != -1.0f
                            || tlength != -1.0f || tinc != -1.0f) {
                        if (tstart != -1.0f)
                            newname = newname + new String("@T" + tstart);
                        else
                            newname = newname + new String("@" + start);
                        if (tlength != -1.0f)
                            newname = newname + new String("@T" + tlength);
                        else
                            newname = newname + new String("@" + length);
                        if (tinc != -1.0f)
                            newname = newname + new String("@T" + tinc);
                        else
                            newname = newname + new String("@" + inc);
                        newname = newname + new String("@" + func);
                    }

                } else {
                    newname = channname[0];
                    if (nn) {
                        if (channname[1] != null) {
                            nsubch = Integer.parseInt(channname[1]);
                            if (nsubch >= 0)
                                newname = newname + new String(":" + nsubch);
                        }
                    } else {
                        nname = channname[2];
                        if (nname != null && nname.length() != 0)
                            newname = newname + new String(";" + nname);
                    }
                    if (start != -1 || length != -1 || inc != -1 || func != -1 || tstart != -1.0f
                            || tlength != -1.0f || tinc != -1.0f) {
                        if (tstart != -1.0f)
                            newname = newname + new String("@T" + tstart);
                        else
                            newname = newname + new String("@" + start);
                        if (tlength != -1.0f)
                            newname = newname + new String("@T" + tlength);
                        else
                            newname = newname + new String("@" + length);
                        if (tinc != -1.0f)
                            newname = newname + new String("@T" + tinc);
                        else
                            newname = newname + new String("@" + inc);
                        newname = newname + new String("@" + func);
                    }
                }

                if (j < property_list.size()) {
                    property_list.remove(j);
                    chan_params.remove(j);
                }
                // The loop works from the paths captured before it, so removing and re-adding
                // nodes does not change which entries it visits.
                tnRoot.remove((MutableTreeNode)paths[ii].getLastPathComponent());

                add_item(newname, dtype);
                tree.clearSelection();
            }
            tree.updateUI();

        } catch (NullPointerException e) {
            return;
        }
    }

    /**
     * Modal dialog asking for a subchannel by name for one type. It stays open until the typed
     * text exactly matches one of that type's subchannel names, or until the user cancels or
     * closes it.
     */
    class CustomDialog extends JDialog implements ActionListener, PropertyChangeListener {

        private String typedText = null;
        private JTextField textField;
        /**
         * Hyphen-joined list of valid names, repeated in the retry message.
         */
        private String magicWord;
        private JOptionPane optionPane;
        private String btnString1 = "Enter";
        private String btnString2 = "Cancel";
        /**
         * Row of DaqEvent.sblock_types_a whose subchannel names are accepted.
         */
        private int dtype;

        /**
         * Returns the accepted text; it is null before any entry is accepted and after a rejected
         * one.
         */
        public String getValidatedText() {
            return typedText;
        }

        /** Creates the reusable dialog. */
        public CustomDialog(JFrame aFrame, int type) {
            super(aFrame, true);
            this.dtype = type;
            setTitle("Channel configuration");

            textField = new JTextField(10);

            // Create an array of the text and components to be displayed.
            String msgString1 = "Please, enter the subchannel\n";
            String msgString2 = ": ";

            // Builds ": X-Y-Z" from the type's names, taken from every third column starting at
            // column 4.
            int subch = Integer.valueOf(DaqEvent.sblock_types_a[dtype][1]);
            for (int r = 0; r < subch; r++) {
                if (r == 0)
                    msgString2 = msgString2 + new String(DaqEvent.sblock_types_a[dtype][4 + 3 * r]);
                else
                    msgString2 = msgString2 + new String("-"
                            + DaqEvent.sblock_types_a[dtype][4 + 3 * r]);
            }
            Object[] array = {msgString1, msgString2, textField};
            magicWord = msgString2;
            Object[] options = {btnString1, btnString2};

            optionPane = new JOptionPane(array,
                    JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.YES_NO_OPTION,
                    null,
                    options,
                    options[0]);
            setContentPane(optionPane);

            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {

                // Closing the window is turned into CLOSED_OPTION, so it goes through
                // propertyChange and hides the dialog like Cancel.
                public void windowClosing(WindowEvent we) {
                    optionPane.setValue(JOptionPane.CLOSED_OPTION);
                }
            });

            addComponentListener(new ComponentAdapter() {

                public void componentShown(ComponentEvent ce) {
                    // Focus goes to the text field each time the dialog is shown.
                    textField.requestFocusInWindow();
                }
            });

            textField.addActionListener(this);

            optionPane.addPropertyChangeListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            // Pressing Enter in the field counts as clicking the Enter button.
            optionPane.setValue(btnString1);
        }

        public void propertyChange(PropertyChangeEvent e) {
            String prop = e.getPropertyName();

            // Only value changes from this dialog's own option pane are handled, and only while
            // the dialog is visible.
            if (isVisible()
                    && (e.getSource() == optionPane)
                    && (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY
                    .equals(prop))) {
                Object value = optionPane.getValue();

                if (value == JOptionPane.UNINITIALIZED_VALUE) {
                    return;
                }

                // JOptionPane reports a property change only when the value changes, so it is
                // reset here to let the same button fire again after a rejected entry.
                optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

                if (btnString1.equals(value)) {
                    typedText = textField.getText();
                    typedText.toUpperCase();
                    int subch = Integer.valueOf(DaqEvent.sblock_types_a[dtype][1]),
                            r = -1;

                    for (r = 0; r < subch; r++)
                        if (typedText.equals(DaqEvent.sblock_types_a[dtype][4 + 3 * r]))
                            break;

                    // r stays below subch only on an exact, case-sensitive match with one of the
                    // names.
                    if (r < subch) {
                        System.out.println("SELECTED: " + r);
                        clearAndHide();
                    } else {
                        textField.selectAll();
                        JOptionPane
                                .showMessageDialog(
                                        CustomDialog.this,
                                        "Sorry, \""
                                                + typedText
                                                + "\" "
                                                + "doesn't exist for this channel\n"
                                                + "Please enter " + magicWord + ".",
                                        "Try again", JOptionPane.ERROR_MESSAGE);
                        // Rejected text is forgotten and the dialog stays open for another try.
                        typedText = null;
                        textField.requestFocusInWindow();
                    }
                } else {
                    clearAndHide();
                }
            }
        }

        /**
         * Empties the field so the next showing starts blank, then hides the modal dialog, which
         * returns control to the code that showed it.
         */
        public void clearAndHide() {
            textField.setText(null);
            setVisible(false);
        }
    }

}
