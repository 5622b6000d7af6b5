/*
 * Builds the Vecto communications window: a navigation tree on the left, a card pane on the right
 * that shows the selected node's panel, and a status bar at the bottom. The caller must assign all
 * the public panel fields before constructUI, because building the tree reads their tree nodes. At
 * first the tree holds only the connection node under a hidden root. showOnlinePanels attaches the
 * recorder node, whose five child panels are added while the tree is built, and hideOnlinePanels
 * detaches it again. Every selection change, whether from the user, selectPanel or the show/hide
 * methods, reaches the selection listener, which brings that node's panel to the front through
 * showPanel.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.impedocomms.ConnectionPanel;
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

/**
 * Assembles all components of the Vecto communications UI.
 *
 */

public class VectoCommsPanel
{
    /**
     * connection panel, which serves as base
     */
    public ConnectionPanel connectionPanel;
    /**
     * vecto info panel
     */
    public VectoPanel vectoPanel;
    /**
     * recordings panel
     */
    public RecordingsPanel recordingsPanel;
    /**
     * view configuration panel
     */
    public ViewConfigPanel viewConfigPanel;
    /**
     * meter panel
     */
    public VMeterPanel vMeterPanel;
    /**
     * harmonic meters
     */
    public HarmonicMeterPanel harmonicMeterPanel;
    /**
     * clock settings panel
     */
    public ClockPanel clockPanel;
    
    /**
     * Communication indicator
     */
    public WrappingWiperLabel commsIndicator = 
        new WrappingWiperLabel(" #,##0.0 kBytes ", 20);

    /**
     * used to show one card (panel) on the right-hand pane at a time.
     */
    private CardPanel cards = new CardPanel();

    /**
     * navigation tree
     */
    private JTree navigationTree; // depends on connectionPanel

    /**
     * An invisible root of the tree.
     */
    private DefaultMutableTreeNode baseNode = new DefaultMutableTreeNode();


    private JLabel transferredLabel = new JLabel("   Transferred ");
    private JLabel linkIconLabel = new JLabel(SwingFactory.getIcon("link24a.gif"));
    private JLabel modeLabel = new JLabel("   Connected");

    // table layout size for "preferred size"
    private static final double PREF = -2.0;

    /**
     * Tree model rooted at the hidden base node; any change to baseNode's children has to be
     * reported through nodeStructureChanged before the tree redraws it.
     */
    private DefaultTreeModel treeModel = new DefaultTreeModel(baseNode);

    /**
     * Builds the tree first because the navigation panel wraps it; the split pane puts the
     * navigator on the left and the cards on the right.
     */
    public void constructUI(JPanel panel, Component commonTasksMenu)
    {
        navigationTree = buildNavigationTree();

        panel.setLayout(new BorderLayout(0, 0));
        panel.add(SwingFactory.createStrippedSplitPane(
            JSplitPane.HORIZONTAL_SPLIT, constructNagivationPanel(commonTasksMenu), cards,
            160), BorderLayout.CENTER);
        panel.add(constructStatusBar(), BorderLayout.SOUTH);
    }

    private JPanel constructStatusBar()
    {
        // Columns: a 3-pixel margin, one filling column for the notice text, six preferred-width
        // columns (indices 2 to 7, with 2 and 3 left empty), and a 3-pixel margin.
        JPanel panel = new JPanel(new TableLayout(new double[][]
            { { 3, -1.0, PREF, PREF, PREF, PREF, PREF, PREF, 3 }, { PREF },
                }));

        panel.add(new JLabel("\u00a9 2000 Example Instruments     www.instruments.example"), "1,0");

        panel.add(transferredLabel, "4,0");

        commsIndicator.setBorder(BorderFactory.createLoweredBevelBorder());
        panel.add(commsIndicator, "5,0, f,c");

        panel.add(modeLabel, "6,0, f,c");
        
        panel.add(linkIconLabel, "7,0");
        panel.setOpaque(false);
        return panel;
    }

    /**
     * The transfer label and the byte counter show or hide together, while the link icon is
     * switched on its own. When highlightMode is false, the mode text takes the transfer label's
     * colour so it matches the other status text.
     */
    public void updateStatusBar(String mode, boolean highlightMode,
        boolean showTransferProgress, boolean showCommsIndicator)
    {
        linkIconLabel.setVisible(showCommsIndicator);
        transferredLabel.setVisible(showTransferProgress);
        commsIndicator.setVisible(showTransferProgress);
        modeLabel.setForeground(highlightMode ? Color.RED : transferredLabel
            .getForeground());
        // Pads the mode text with three spaces on each side.
        modeLabel.setText("   " + mode + "   ");
    }

    /**
     * constructs navigation panel, which is a stripped scroller with navigation tree
     * in
     * it and common panels below
     *
     */
    private JPanel constructNagivationPanel(Component menu)
    {
        // A single column: the bordered tree scroller fills whatever height the menu leaves after
        // taking its preferred height.
        JPanel leftPanel = new JPanel(new TableLayout(new double[][]
            { { -1.0 }, { -1.0, -2.0 }, }));
        leftPanel.setOpaque(false);

        leftPanel.add(SwingFactory.borderMe(null, "Navigator",
            (SwingFactory.createStrippedScrollPane(navigationTree))), "0, 0");

        leftPanel.add(menu, "0, 1");

        return leftPanel;
    }

    /**
     * Creates the navigation tree.
     *
     */
    private JTree buildNavigationTree()
    {

        // The vecto node becomes a folder for the five online panels; each child is a leaf
        // (allowsChildren false) whose user object is its panel.
        vectoPanel.treeNode.setAllowsChildren(true);

        vectoPanel.treeNode.add(new DefaultMutableTreeNode(recordingsPanel, false));
        vectoPanel.treeNode.add(new DefaultMutableTreeNode(viewConfigPanel, false));
        vectoPanel.treeNode.add(new DefaultMutableTreeNode(vMeterPanel, false));
        vectoPanel.treeNode.add(new DefaultMutableTreeNode(harmonicMeterPanel, false));
        vectoPanel.treeNode.add(new DefaultMutableTreeNode(clockPanel, false));

        // Only the connection node is attached here; the vecto node joins the tree in
        // showOnlinePanels.
        baseNode.add(connectionPanel.treeNode);

        JTree tree = new JTree(treeModel);
        tree.setCellRenderer(BaseTreeNodePanel.NODE_TREE_RENDERER);
        // With the root hidden, row 0 is the connection node.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                // A null lead path means the selection was cleared, so the current card stays.
                if (e.getNewLeadSelectionPath() == null)
                    return;

                Object o = e.getNewLeadSelectionPath().getLastPathComponent();
                if (o == null)
                    return;

                // The cast requires every node's user object to be a BaseTreeNodePanel.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)o;
                showPanel((BaseTreeNodePanel)node.getUserObject());
            }
        });

        // Selecting row 0 shows the connection panel's card at start-up through the listener
        // above.
        tree.setSelectionRow(0);

        return tree;
    }

    public void showPanel(BaseTreeNodePanel panel)
    {
        cards.showCard(panel);
    }

    /**
     * Adds panels which show up only when there is an online session
     *
     */
    public void showOnlinePanels(boolean inConfigMode)
    {
        // Attaching the node has to be followed by nodeStructureChanged, or the tree keeps drawing
        // the old structure.
        baseNode.add(vectoPanel.treeNode);
        treeModel.nodeStructureChanged(baseNode);

        // Row 1 is the vecto node; expanding it lists its panels from row 2 in the order they were
        // added.
        navigationTree.expandRow(1);

        // Row 3 is the view configuration panel when the connection node shows no children of its
        // own; row 1 is the vecto information panel.
        navigationTree.setSelectionRow(inConfigMode? 3 : 1);
    }

    public void hideOnlinePanels()
    {
        // One child means only the connection node is attached, so there is nothing to remove.
        if (baseNode.getChildCount() == 1)
            return; // offline was already shown

        baseNode.remove(vectoPanel.treeNode);
        treeModel.nodeStructureChanged(baseNode);

        // Selects the connection row and also shows its card directly.
        navigationTree.setSelectionRow(0);
        cards.showCard(connectionPanel);
    }
    
    public Component getVisibleView()
    {
        return cards.getVisibleCard();
    }
    
    public void selectPanel(BaseTreeNodePanel panel)
    {
        // Selects the panel's node by its path from the root, and the selection listener then
        // shows its card.
        navigationTree.setSelectionPath(new TreePath(panel.treeNode.getPath()));
    }
    

}
