/*
 * Builds the main communications window into a caller-supplied pane: a navigation tree and a card
 * panel in a split pane, plus a status bar. The public panel fields must be assigned before
 * constructUI, because buildNavigationTree dereferences them. The tree starts with only the
 * connection node. showOnlinePanels attaches the recorder node with its recordings, configuration
 * and meter children, and hideOnlinePanels detaches it again. Selecting a tree node shows that
 * node's panel as the visible card.
 */
package com.melvanix.pqswing.provocomms;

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

public class ProvoCommsPanel {
  private static final double PREF = -2.0;

  private JLabel transferredLabel = new JLabel("   Transferred ");

  private JLabel linkIconLabel = new JLabel(SwingFactory.getIcon("link24a.gif"));

  private JLabel modeLabel = new JLabel("   Connected");
  public WrappingWiperLabel commsIndicator = new WrappingWiperLabel(" #,##0.0 kBytes ", 20.0);
  private CardPanel cards = new CardPanel();
  private JTree navigationTree;
  private DefaultMutableTreeNode baseNode = new DefaultMutableTreeNode();
  private DefaultTreeModel treeModel = new DefaultTreeModel(baseNode);

  public RecordingsPanel recordingsPanel;
  public ViewConfigPanel viewConfigPanel;
  public MeterPanel meterPanel;

  public ProvoPanel provoPanel;
  public ConnectionPanel connectionPanel;

  public void constructUI(final JPanel pane, Component commonTasksMenu) {
    navigationTree = buildNavigationTree();
    pane.setLayout(new BorderLayout(0, 0));
    pane.add(SwingFactory.createStrippedSplitPane(JSplitPane.HORIZONTAL_SPLIT, constructNagivationPanel(commonTasksMenu), cards, 160.0), BorderLayout.CENTER);
    pane.add(constructStatusBar(), BorderLayout.SOUTH);
  }

  private JPanel constructStatusBar() {
    JPanel panel = new JPanel(new TableLayout(new double[][]{
      {3, -1.0, PREF, PREF, PREF, PREF, PREF, PREF, 3},
      {PREF}
    }));
    panel.add(new JLabel("\u00a9 2000 Sample Instruments     www.instruments.example"), "1,0");
    panel.add(transferredLabel, "4,0");
    commsIndicator.setBorder(BorderFactory.createLoweredBevelBorder());
    panel.add(commsIndicator, "5,0, f,c");
    panel.add(modeLabel, "6,0, f,c");
    panel.add(linkIconLabel, "7,0");
    panel.setOpaque(false);
    return panel;
  }

  /**
   * The mode text is padded with three spaces on each side. When it is not highlighted it takes
   * the transferred label's colour, so it matches the rest of the bar.
   */
  public void updateStatusBar(String mode, boolean highlightModeText, boolean showTransferProgressAndAmount, boolean showLinkIcon) {
    linkIconLabel.setVisible(showLinkIcon);
    transferredLabel.setVisible(showTransferProgressAndAmount);
    commsIndicator.setVisible(showTransferProgressAndAmount);
    modeLabel.setForeground(highlightModeText ? Color.RED : transferredLabel.getForeground());
    modeLabel.setText("   " + mode + "   ");
  }

  private JPanel constructNagivationPanel(Component menu) {
    JPanel leftPanel = new JPanel(new TableLayout(new double[][]{
      {-1.0},
      {-1.0, PREF}
    }));
    leftPanel.setOpaque(false);
    leftPanel.add(SwingFactory.borderMe(null, "Navigator", SwingFactory.createStrippedScrollPane(navigationTree)), "0, 0");
    leftPanel.add(menu, "0, 1");
    return leftPanel;
  }

  private JTree buildNavigationTree() {
    // DefaultMutableTreeNode.add throws if the parent disallows children, so this is enabled
    // before the three child nodes are attached.
    provoPanel.treeNode.setAllowsChildren(true);
    // Child nodes are created without children of their own, so they act as leaves.
    provoPanel.treeNode.add(new DefaultMutableTreeNode(recordingsPanel, false));
    provoPanel.treeNode.add(new DefaultMutableTreeNode(viewConfigPanel, false));
    provoPanel.treeNode.add(new DefaultMutableTreeNode(meterPanel, false));
    // Only the connection node is attached at start; the recorder node is added later by
    // showOnlinePanels.
    baseNode.add(connectionPanel.treeNode);
    JTree tree = new JTree(treeModel);
    tree.setCellRenderer(BaseTreeNodePanel.NODE_TREE_RENDERER);
    tree.setRootVisible(false);
    tree.setShowsRootHandles(false);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.addTreeSelectionListener(
      new TreeSelectionListener() {
        public void valueChanged(TreeSelectionEvent e) {
          // A cleared selection gives a null lead path, and there is no panel to show.
          if (e.getNewLeadSelectionPath() == null)
            return;
          Object sel = e.getNewLeadSelectionPath().getLastPathComponent();
          if (sel == null)
            return;
          DefaultMutableTreeNode node = (DefaultMutableTreeNode) sel;
          showPanel((BaseTreeNodePanel) node.getUserObject());
        }
      }
    );
    // Selecting row 0 fires the listener, so the connection panel's card is shown from the start.
    tree.setSelectionRow(0);
    return tree;
  }

  public void showPanel(BaseTreeNodePanel panelToShow) {
    cards.showCard(panelToShow);
  }

  /**
   * Expands and selects row 1, which is expected to be the newly added recorder node directly
   * under the connection node; the selection shows its card.
   */
  public void showOnlinePanels() {
    baseNode.add(provoPanel.treeNode);
    treeModel.nodeStructureChanged(baseNode);
    navigationTree.expandRow(1);
    navigationTree.setSelectionRow(1);
  }

  public void hideOnlinePanels() {
    // A single child means only the connection node is attached, so there is nothing to remove.
    if (baseNode.getChildCount() == 1)
      return;
    baseNode.remove(provoPanel.treeNode);
    treeModel.nodeStructureChanged(baseNode);
    navigationTree.setSelectionRow(0);
    // When row 0 is already selected, setSelectionRow fires no event, so the connection card is
    // shown directly here.
    cards.showCard(connectionPanel);
  }

  public Component getVisibleView() {
    return cards.getVisibleCard();
  }

  public void selectPanel(BaseTreeNodePanel panelToSelect) {
    // The path comes from the node's current ancestors, so this works only for nodes attached
    // under baseNode; the recorder's panels are attached only after showOnlinePanels.
    navigationTree.setSelectionPath(new TreePath(panelToSelect.treeNode.getPath()));
  }
}
