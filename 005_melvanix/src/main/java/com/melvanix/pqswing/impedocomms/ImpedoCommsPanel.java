/*
 * Builds the main communications window: a navigation tree in the left half of a split pane picks
 * which panel a CardPanel shows on the right, and a status bar along the bottom reports the link
 * mode and transfer activity. Building the tree reads the public panel fields, so they have to be
 * assigned before constructUI runs. At first the hidden root holds only the connection panel's
 * node. showOnlinePanels attaches the device node with its seven child panels, and
 * hideOnlinePanels detaches it and returns to the connection card. Selecting a node shows the
 * panel stored as that node's user object.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.pqswing.util.swing.WrappingWiperLabel;
import com.jgoodies.swing.panels.CardPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ImpedoCommsPanel {
    // Members
    public ConnectionPanel connectionPanel;
    public ImpedoPanel impedoPanel;
    public RecordingsPanel recordingsPanel;
    public ViewConfigPanel viewConfigPanel;
    public ViewCommsConfigPanel viewCommsConfigPanel;
    public VIMeterPanel viMeterPanel;
    public PowerMeterPanel powerMeterPanel;
    public HarmonicMeterPanel harmonicMeterPanel;
    public ClockPanel clockPanel;
    /**
     * Shown only while updateStatusBar reports a transfer in progress.
     */
    public WrappingWiperLabel commsIndicator = new WrappingWiperLabel(" #,##0.0 kBytes ", 20);

    // --------------------------------------------------------------------
    private CardPanel cards = new CardPanel();
    private JTree navigationTree;
    private DefaultMutableTreeNode baseNode = new DefaultMutableTreeNode(); // This node will be hidden

    public void constructUI(JPanel mainPanel, Component commonTasksMenu) {
        // The tree must exist first, because constructNagivationPanel wraps navigationTree in a
        // scroll pane and would otherwise wrap null.
        navigationTree = buildNavigationTree();

        mainPanel.setLayout(new BorderLayout(0, 0));
        // The string constraints "Center" and "South" match BorderLayout.CENTER and
        // BorderLayout.SOUTH.
        mainPanel.add(
                SwingFactory.createStrippedSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                        constructNagivationPanel(commonTasksMenu),
                        cards,
                        160), "Center");
        mainPanel.add(constructStatusBar(), "South");
    }

    private JLabel transferredLabel = new JLabel("   Transferred ");
    private JLabel linkIconLabel = new JLabel(SwingFactory.getIcon("link24a.gif"));
    private JLabel modeLabel = new JLabel("   Connected");
    private static final double PREF = TableLayout.PREFERRED;

    private JPanel constructStatusBar() {
        // Three-pixel margins sit at both ends, and the filling column pushes the status
        // components, placed in columns 4 to 7, to the right edge.
        JPanel p = new JPanel(new TableLayout(new double[][]{
                {3, TableLayout.FILL, PREF, PREF, PREF, PREF, PREF, PREF, 3},
                {PREF}
        }));
        p.add(new JLabel("© 2000 Acme Instruments     www.acme-instruments.example"), "1,0");
        p.add(transferredLabel, "4,0");
        commsIndicator.setBorder(BorderFactory.createLoweredBevelBorder());
        p.add(commsIndicator, "5,0, f,c");
        p.add(modeLabel, "6,0, f,c");
        p.add(linkIconLabel, "7,0");
        p.setOpaque(false);
        return p;
    }

    public void updateStatusBar(String mode, boolean importantMode, boolean transferring, boolean connected) {
        // The link icon follows the connected flag, while the transfer label and counter follow
        // the transferring flag.
        linkIconLabel.setVisible(connected);
        transferredLabel.setVisible(transferring);
        commsIndicator.setVisible(transferring);
        // An important mode is drawn in red; otherwise the mode label takes the transfer label's
        // colour, so both labels match.
        modeLabel.setForeground(importantMode ? Color.RED : transferredLabel.getForeground());
        modeLabel.setText("   " + mode + "   ");
    }

    private JPanel constructNagivationPanel(Component menu) {
        JPanel panel = new JPanel(new TableLayout(new double[][]{
                {TableLayout.FILL},
                {TableLayout.FILL, PREF}
        }));
        panel.setOpaque(false);
        panel.add(SwingFactory.borderMe(null, "Navigator", SwingFactory.createStrippedScrollPane(navigationTree)), "0, 0");
        panel.add(menu, "0, 1");
        return panel;
    }

    public void showPanel(BaseTreeNodePanel newPanel) {
        cards.showCard(newPanel);
    }


    /**
     * Nodes are added and removed directly on baseNode rather than through the model, so every
     * change must be followed by nodeStructureChanged or the JTree keeps showing stale rows.
     */
    private DefaultTreeModel treeModel = new DefaultTreeModel(baseNode);

    private JTree buildNavigationTree() {
        // DefaultMutableTreeNode.add throws IllegalStateException on a node that disallows
        // children. The children are created with allowsChildren false, so they stay leaves, and
        // their order fixes the row numbers that showOnlinePanels selects.
        impedoPanel.treeNode.setAllowsChildren(true);
        impedoPanel.treeNode.add(new DefaultMutableTreeNode(recordingsPanel, false));
        impedoPanel.treeNode.add(new DefaultMutableTreeNode(viewConfigPanel, false));
        impedoPanel.treeNode.add(new DefaultMutableTreeNode(viMeterPanel, false));
        impedoPanel.treeNode.add(new DefaultMutableTreeNode(powerMeterPanel, false));
        impedoPanel.treeNode.add(new DefaultMutableTreeNode(harmonicMeterPanel, false));
        impedoPanel.treeNode.add(new DefaultMutableTreeNode(clockPanel, false));
        impedoPanel.treeNode.add(new DefaultMutableTreeNode(viewCommsConfigPanel, false));
        // Only the connection node goes under the root now; the device node is attached later by
        // showOnlinePanels.
        baseNode.add(connectionPanel.treeNode);

        JTree tree = new JTree(treeModel);
        tree.setCellRenderer(BaseTreeNodePanel.NODE_TREE_RENDERER);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The lead path is null when the selection is cleared, for example when a selected
                // node is removed, and there is then no panel to show.
                if (e.getNewLeadSelectionPath() == null) {
                    return;
                }
                Object selectedObj = e.getNewLeadSelectionPath().getLastPathComponent();
                if (selectedObj == null) {
                    return;
                }
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedObj;
                // The cast assumes that every node's user object is a BaseTreeNodePanel.
                showPanel((BaseTreeNodePanel) node.getUserObject());
            }
        });
        // The listener is already attached, so selecting row 0 here shows the connection panel's
        // card.
        tree.setSelectionRow(0);
        return tree;
    }

    public void showOnlinePanels(boolean alsoConfig) {
        // Rows then run 0 connection, 1 device, and after expandRow(1) rows 2 and 3 are the
        // recordings and view-config panels. So alsoConfig selects row 3, the view-config panel,
        // and otherwise row 1, the device panel.
        baseNode.add(impedoPanel.treeNode);
        treeModel.nodeStructureChanged(baseNode);
        navigationTree.expandRow(1);
        navigationTree.setSelectionRow(alsoConfig ? 3 : 1);
    }

    public void hideOnlinePanels() {
        // A single child means the device node is already detached. Without this check, remove
        // would throw IllegalArgumentException for a node that is not a child.
        if (baseNode.getChildCount() == 1) return;
        baseNode.remove(impedoPanel.treeNode);
        treeModel.nodeStructureChanged(baseNode);
        navigationTree.setSelectionRow(0);
        // The card is shown directly because setSelectionRow(0) fires no selection event when row
        // 0 is already selected.
        cards.showCard(connectionPanel);
    }

    public Component getVisibleView() {
        return cards.getVisibleCard();
    }

    public void selectPanel(BaseTreeNodePanel panel) {
        // The path is built from the root down to the panel's node, and the selection listener
        // then shows that panel's card.
        navigationTree.setSelectionPath(new TreePath(panel.treeNode.getPath()));
    }

}
