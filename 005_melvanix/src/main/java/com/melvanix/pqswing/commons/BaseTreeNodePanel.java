/*
 * A titled internal frame that is also the user object of its own tree node, so a JTree built from
 * these nodes can hold the panels; NODE_TREE_RENDERER reads the panel back out of each node to
 * show its frame icon and title.
 */
package com.melvanix.pqswing.commons;

import com.jgoodies.swing.panels.SimpleInternalFrame;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BaseTreeNodePanel extends SimpleInternalFrame {
    private static final long serialVersionUID = 1L;

    /**
     * Created with children disallowed, so this node is always a leaf that holds this panel.
     */
    public DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this, false);

    public BaseTreeNodePanel(String icon, String title) {
        super(SwingFactory.getIcon(icon), title);
    }

    /** Used as cell renderer for trees that shows SimpleInternalFrame icons */
    public static DefaultTreeCellRenderer NODE_TREE_RENDERER = new DefaultTreeCellRenderer() {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            JLabel l = (JLabel) super.getTreeCellRendererComponent(tree, value,
                    selected, expanded, leaf, row, hasFocus);
            if (value == null)
                return l;
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) value;
            // Nodes without a user object keep the default label; any other user object must be a
            // BaseTreeNodePanel or the cast below fails.
            if (n.getUserObject() == null)
                return l;
            BaseTreeNodePanel inf = (BaseTreeNodePanel) n.getUserObject();
            l.setIcon(inf.getFrameIcon());
            l.setText(inf.getTitle());
            return l;
        }

    };

}
