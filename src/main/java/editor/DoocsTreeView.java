/*
 * Shows control-system names as a tree that loads one level at a time. An unopened node holds a
 * single child with no user object, which gives it an expand handle; fill replaces that child with
 * the names the name service returns for the node's address. Nothing shows until fillDefault sets
 * root as the model, and sorting affects only levels filled after it is turned on.
 */
package editor;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/**
 * The names of the control system as a tree FACILITY/DEVICE/LOCATION/PROPERTY. A level is asked
 * from the name service (EqCall.names) when its node is first opened; sorted, the names of each
 * level are in alphabetical order, else in the name service's order.
 */
public class DoocsTreeView extends JTree {

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("ENS");
    private final EqCall eq = new EqCall();
    private boolean sorted = false;

    public DoocsTreeView() {
        super(new DefaultTreeModel(null));
        setRootVisible(false);
        setShowsRootHandles(true);
        addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent e) {
                // Runs before the node opens, so its names are in place by the time its children
                // are shown.
                fill((DefaultMutableTreeNode) e.getPath().getLastPathComponent());
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent e) {
            }
        });
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    /**
     * Fills the tree with the facilities.
     */
    public void fillDefault() {
        root.removeAllChildren();
        setModel(new DefaultTreeModel(root));
        fill(root);
    }

    /**
     * Asks the names below a node once; until then the node holds an empty placeholder.
     */
    private void fill(DefaultMutableTreeNode node) {
        // A first child with a user object means this level was already asked; a node whose query
        // returned nothing has no children and is asked again next time.
        if (node.getChildCount() > 0 && ((DefaultMutableTreeNode) node.getFirstChild()).getUserObject() != null) {
            return;
        }
        node.removeAllChildren();
        StringBuilder adr = new StringBuilder();
        for (int i = 1; i < node.getPath().length; i++) {
            adr.append(((DefaultMutableTreeNode) node.getPath()[i]).getUserObject()).append('/');
        }
        EqData names = eq.names(new EqAdr(adr + "*"));
        ArrayList<String> list = new ArrayList<>();
        // On a name-service error the list stays empty, and the node is left with no children
        // because the placeholder is already removed.
        for (int i = 0; names.error() == 0 && i < names.array_length(); i++) {
            list.add(new String(names.get_ustr(i).str_data).trim());
        }
        if (sorted) {
            list.sort(String.CASE_INSENSITIVE_ORDER);
        }
        for (String name : list) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(name);
            // Root is level 0, so only the children of levels 0 to 2 get placeholders; properties
            // under a location are leaves.
            if (node.getLevel() < 3) {
                child.add(new DefaultMutableTreeNode());
            }
            node.add(child);
        }
        ((DefaultTreeModel) getModel()).nodeStructureChanged(node);
    }

    /**
     * Returns the selected "FAC/DEV/LOC/PROP", or as many parts as are selected; null if nothing
     * is selected.
     */
    public String getDoocsAddr() {
        TreePath path = getSelectionPath();
        if (path == null) {
            return null;
        }
        StringBuilder adr = new StringBuilder();
        // Skips root, so a selected device gives FAC/DEV.
        for (int i = 1; i < path.getPathCount(); i++) {
            adr.append(i > 1 ? "/" : "").append(((DefaultMutableTreeNode) path.getPathComponent(i)).getUserObject());
        }
        return adr.toString();
    }

    /**
     * Opens the tree down to the address, as far as its parts are found, and selects that node.
     */
    public void setDoocsAddr(String addr) {
        // Does nothing until fillDefault has loaded the facilities.
        if (addr == null || root.getChildCount() == 0) {
            return;
        }
        DefaultMutableTreeNode node = root;
        // Each part matches a name case-insensitively after trimming; the walk stops at the first
        // unknown part and selects the deepest match, so FAC/DEV/XYZ selects DEV.
        for (String part : addr.split("/")) {
            // Asks the name service for this level if it has never been opened.
            fill(node);
            DefaultMutableTreeNode next = null;
            for (int i = 0; i < node.getChildCount() && next == null; i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
                if (part.trim().equalsIgnoreCase(String.valueOf(child.getUserObject()))) {
                    next = child;
                }
            }
            if (next == null) {
                break;
            }
            node = next;
        }
        // If even the first part is unknown, the current selection is left as it was.
        if (node != root) {
            TreePath path = new TreePath(node.getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
        }
    }
}
