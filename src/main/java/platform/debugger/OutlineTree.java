/*
 * Shows a debugger's outline as a single-selection Swing tree, with a toolbar whose two toggle
 * buttons filter code and data nodes. update() asks the debugger for a fresh outline, wraps it in
 * a new tree of OutlineTreeNode objects and reapplies the old selection, first by address and then
 * by nearest row. A user's selection flows the other way: the listener hands the node's address,
 * or its row when the address is negative, to the debugger. The updatingSelection flag marks
 * programmatic selections so they are not passed back, and the JTree's row height setter rescales
 * the renderer's icons to match the new height.
 */
package platform.debugger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class OutlineTree extends JPanel {
    private final Debugger debugger;
    /**
     * Rescales icons by new height over old, so going from 16 to 24 scales by 1.5; an old height
     * of 0 gives an infinite factor, which scaleIcon turns into a no-op. Exceptions are printed
     * rather than thrown, so a failed rescale cannot undo the height change that already happened.
     */
    private final JTree tree = new JTree() {
        public void setRowHeight(int rowHeight) {
            int oldRowHeight = getRowHeight();
            super.setRowHeight(rowHeight);
            try {
                scaleIcons((float) rowHeight / oldRowHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Replaced on every update(); it has no parent, shows as "Outline", and is skipped by address
     * matching, by selection forwarding and by the custom icons.
     */
    private OutlineTreeNode root;
    /**
     * True only while selectNode changes the selection, so the selection listener does not pass
     * that change back to the debugger.
     */
    private boolean updatingSelection;
    /**
     * Both filters are passed to generateOutline on each rebuild and start true, matching the
     * initial state of the toolbar toggles.
     */
    private boolean codeNodesVisible = true;
    private boolean dataNodesVisible = true;

    public void selectNodeByAddress(int address) {
        selectNodeByAddress(root, address);
    }

    /**
     * Depth-first preorder search that selects the first node, other than the top root, whose
     * address matches. The parameter shadows the field, which is why the top root is compared
     * through this.root.
     */
    private boolean selectNodeByAddress(OutlineTreeNode root, int address) {
        if (root != this.root && root.getAddress() == address) {
            selectNode(root);
            return true;
        }
        for (OutlineTreeNode child : root.getChildren()) {
            if (selectNodeByAddress(child, address)) {
                return true;
            }
        }
        return false;
    }

    public void selectNodeByRow(int row) {
        selectNode(findNodeByRow(root, row, root));
    }

    /**
     * Returns the node with the greatest row not above the target, carrying the best so far in
     * parent while children are visited before their own node. With rows 3, 10 and 25 and a target
     * of 12, node 10 wins. An exact match breaks the loop at every enclosing level, and if no node
     * beats the top root's row, the top root itself is returned.
     */
    private OutlineTreeNode findNodeByRow(OutlineTreeNode root, int row, OutlineTreeNode parent) {
        for (OutlineTreeNode child : root.getChildren()) {
            parent = findNodeByRow(child, row, parent);
            if (parent.getRow() == row) {
                break;
            }
        }
        return row >= root.getRow() && root.getRow() > parent.getRow() ? root : parent;
    }

    /**
     * The flag is raised around the change so the listener ignores it; scrollPathToVisible also
     * expands collapsed ancestors so the node can be shown.
     */
    private void selectNode(OutlineTreeNode node) {
        updatingSelection = true;
        TreePath path = new TreePath(node.getPathToRoot());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
        updatingSelection = false;
    }

    /**
     * The whole node tree is rebuilt from a fresh outline on every call. The previous selection is
     * reapplied to the matching node of the new tree, found by address or else by row.
     */
    public boolean update() {
        // The path is read before setRoot, because the old nodes go away with the old root and
        // only their address and row can be carried over.
        TreePath path = tree.getSelectionPath();
        root = new OutlineTreeNode(debugger.generateOutline(codeNodesVisible, dataNodesVisible));
        ((DefaultTreeModel) tree.getModel()).setRoot(root);
        Object selection = path != null ? path.getLastPathComponent() : null;
        if (selection instanceof OutlineTreeNode) {
            OutlineTreeNode node = (OutlineTreeNode) selection;
            // The old top root maps straight to the new top root. Other nodes are matched by
            // address when they have one; a negative address, or one no longer in the outline,
            // falls back to the row, so a node at row 40 reselects the node with the greatest row
            // up to 40.
            if (node.getParent() == null) {
                selectNode(root);
            } else if (node.getAddress() < 0 || !selectNodeByAddress(root, node.getAddress())) {
                selectNodeByRow(node.getRow());
            }
        }
        tree.repaint();
        return true;
    }

    /**
     * Each toggle triggers a full rebuild with the new filter; setDataNodesVisible does the same
     * for data nodes.
     */
    public void setCodeNodesVisible(boolean visible) {
        codeNodesVisible = visible;
        update();
    }

    public void setDataNodesVisible(boolean visible) {
        dataNodesVisible = visible;
        update();
    }

    /**
     * Paints the original icon into an ARGB image under a scaling transform, so a 16 by 16 icon at
     * 1.5 becomes 24 by 24. A null icon, or a scaled size whose int cast saturates at
     * Integer.MAX_VALUE as an infinite factor does, is returned unchanged.
     */
    private Icon scaleIcon(Icon icon, float scale) {
        if (icon == null || (int) (icon.getIconWidth() * scale) >= Integer.MAX_VALUE || (int) (icon.getIconHeight() * scale) >= Integer.MAX_VALUE) {
            return icon;
        }
        BufferedImage scaledIcon = new BufferedImage((int) (icon.getIconWidth() * scale), (int) (icon.getIconHeight() * scale), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaledIcon.createGraphics();
        graphics.scale(scale, scale);
        icon.paintIcon(tree, graphics, 0, 0);
        graphics.dispose();
        return new ImageIcon(scaledIcon);
    }

    /**
     * Replaces the renderer's open, closed and leaf icons with scaled copies, so repeated height
     * changes compound on icons that are already scaled. The null check on tree covers a call made
     * while the field is still being initialized.
     */
    private void scaleIcons(float scale) {
        if (scale <= 0 || tree == null) {
            return;
        }
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
        if (renderer != null) {
            renderer.setOpenIcon(scaleIcon(renderer.getOpenIcon(), scale));
            renderer.setClosedIcon(scaleIcon(renderer.getClosedIcon(), scale));
            renderer.setLeafIcon(scaleIcon(renderer.getLeafIcon(), scale));
        }
    }

    public OutlineTree(final Debugger debugger) {
        this.debugger = debugger;
        update();
        // The font becomes monospaced with the old style and size before the row height is
        // measured, so the measured height fits the new font.
        tree.setFont(new Font("Monospaced", tree.getFont().getStyle(), tree.getFont().getSize()));
        // The row height is the renderer's preferred height for the text "Outline", the label the
        // top root shows; this call also rescales the renderer's icons through the overridden
        // setter.
        tree.setRowHeight(tree.getCellRenderer().getTreeCellRendererComponent(tree, "Outline", false, false, false, 0, false).getPreferredSize().height);
        // A toggle click count of 0 stops clicks from expanding or collapsing nodes.
        tree.setToggleClickCount(0);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent event) {
                // Only user-made selections of non-root nodes reach the debugger: a node with an
                // address of 0 or more is sent as an address, and any other node as a row.
                if (!updatingSelection) {
                    TreePath selectionPath = tree.getSelectionPath();
                    if (selectionPath != null) {
                        Object lastPathComponent = selectionPath.getLastPathComponent();
                        if (lastPathComponent != root && lastPathComponent instanceof OutlineTreeNode) {
                            OutlineTreeNode node = (OutlineTreeNode) lastPathComponent;
                            int address = node.getAddress();
                            if (address >= 0) {
                                debugger.setSelectedAddress(address);
                            } else {
                                debugger.setSelectedRow(node.getRow());
                            }
                        }
                    }
                }
            }
        });
        // Popup triggers are checked on both press and release because platforms differ on which
        // event is the trigger. The closest row is selected first, which also reports it to the
        // debugger, and the menu appears only when that row is not the top root.
        tree.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    TreePath path = tree.getClosestPathForLocation(event.getX(), event.getY());
                    tree.setSelectionPath(path);
                    if (path != null) {
                        Object selection = path.getLastPathComponent();
                        if (selection != root && selection instanceof OutlineTreeNode) {
                            debugger.showPopupMenu(tree, event.getPoint());
                        }
                    }
                }
            }

            public void mousePressed(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    TreePath path = tree.getClosestPathForLocation(event.getX(), event.getY());
                    tree.setSelectionPath(path);
                    if (path != null) {
                        Object selection = path.getLastPathComponent();
                        if (selection != root && selection instanceof OutlineTreeNode) {
                            debugger.showPopupMenu(tree, event.getPoint());
                        }
                    }
                }
            }
        });
        // Each non-root node gets the icon the debugger derives from the renderer's default icon,
        // the leaf flag and the node's icon character; the top root keeps the default.
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                Component component = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                if (value instanceof OutlineTreeNode && value != root) {
                    OutlineTreeNode node = (OutlineTreeNode) value;
                    setIcon(debugger.getDefaultIcon(getIcon(), leaf, node.getIconChar()));
                }
                return component;
            }
        });
        // Removes from the UI's parent action map every action that menu-shortcut plus Left or
        // plus Right invokes, so those keystrokes no longer run a tree action.
        for (Object key : tree.getActionMap().getParent().keys()) {
            Action action = tree.getActionMap().getParent().get(key);
            if (action.equals(tree.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))
                    || action.equals(tree.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))) {
                tree.getActionMap().getParent().remove(key);
            }
        }

        setLayout(new BorderLayout());
        add(new JScrollPane(tree), BorderLayout.CENTER);
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        add(toolBar, BorderLayout.PAGE_START);
        // Both toggles take their icons from the renderer's closed icon marked with 'C' or 'D',
        // and start selected to match the visibility fields.
        Icon closedIcon = ((DefaultTreeCellRenderer) tree.getCellRenderer()).getClosedIcon();
        final JToggleButton code = new JToggleButton(debugger.getDefaultIcon(closedIcon, false, 'C'), true);
        code.setFocusable(false);
        code.setToolTipText("Toggle visibility of code nodes");
        code.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                setCodeNodesVisible(code.isSelected());
            }
        });
        toolBar.add(code);
        final JToggleButton data = new JToggleButton(debugger.getDefaultIcon(closedIcon, false, 'D'), true);
        data.setFocusable(false);
        data.setToolTipText("Toggle visibility of data nodes");
        data.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                setDataNodesVisible(data.isSelected());
            }
        });
        toolBar.add(data);
    }

    private class OutlineTreeNode implements TreeNode {
        private final OutlineTreeNode parent;
        private final OutlineElement outlineElement;
        private ArrayList<OutlineTreeNode> children;

        public OutlineTreeNode(OutlineElement outlineElement) {
            this(outlineElement, null);
        }

        /**
         * Children are built eagerly and recursively here, so each update builds nodes for the
         * whole outline at once.
         */
        private OutlineTreeNode(OutlineElement outlineElement, OutlineTreeNode parent) {
            this.parent = parent;
            this.outlineElement = outlineElement;
            if (outlineElement != null) {
                children = new ArrayList<OutlineTreeNode>();
                for (OutlineElement child : outlineElement.getChildren()) {
                    children.add(new OutlineTreeNode(child, this));
                }
            }
        }

        public Enumeration<OutlineTreeNode> children() {
            return Collections.enumeration(getChildren());
        }

        public ArrayList<OutlineTreeNode> getChildren() {
            if (children == null) {
                children = new ArrayList<OutlineTreeNode>();
                for (OutlineElement child : outlineElement.getChildren()) {
                    children.add(new OutlineTreeNode(child, this));
                }
            }
            return children;
        }

        public int getAddress() {
            return outlineElement.getAddress();
        }

        public int getRow() {
            return outlineElement.getRow();
        }

        public char getIconChar() {
            return outlineElement.getIconChar();
        }

        public TreeNode[] getPathToRoot() {
            return getPathToRoot(this, 0);
        }

        /**
         * Builds the root-first path JTree expects by recursing up through parents while counting
         * depth, then allocating the array past the top and filling it from the end. Starting at b
         * in root, a, b, the null past the root allocates length 3; the root lands at index 3 - 3
         * = 0, a at 1 and b at 2.
         */
        private TreeNode[] getPathToRoot(TreeNode node, int depth) {
            if (node == null) {
                return new TreeNode[depth];
            }
            depth++;
            TreeNode[] path = getPathToRoot(node.getParent(), depth);
            path[path.length - depth] = node;
            return path;
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public TreeNode getChildAt(int index) {
            return getChildren().get(index);
        }

        public int getChildCount() {
            return getChildren().size();
        }

        /**
         * indexOf compares with equals, which this class leaves as identity, so only the exact
         * child object is found.
         */
        public int getIndex(TreeNode child) {
            return getChildren().indexOf(child);
        }

        public TreeNode getParent() {
            return parent;
        }

        /**
         * A node with no children is drawn with the leaf icon and passed to the debugger as a
         * leaf.
         */
        public boolean isLeaf() {
            return getChildren().isEmpty();
        }

        /**
         * The top root's label is the same text used to measure the row height.
         */
        public String toString() {
            if (parent == null) {
                return "Outline";
            }
            return outlineElement.toString();
        }
    }
}
