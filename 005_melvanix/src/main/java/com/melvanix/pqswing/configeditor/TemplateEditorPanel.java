/*
 * Builds the template editor: a navigation tree on the left and a card area in the centre that
 * shows the panel of whichever tree node is selected. Each panel supplies its own treeNode. The
 * summary node holds the section nodes as children and hangs under the hidden root only while a
 * template is open. constructUI must run before anything else, because it creates
 * allTemplatesPanel, which buildNavigationTree attaches. hideTemplate and makeTemplateVisible then
 * detach and reattach the summary node.
 */
package com.melvanix.pqswing.configeditor;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.jgoodies.swing.panels.CardPanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class TemplateEditorPanel {

    public SummaryPanel infoPanel = new SummaryPanel();
    public TrendsPanel trendsPanel = new TrendsPanel();
    public DipSurgePanel dipSurgePanel = new DipSurgePanel();
    public ScheduledEventsPanel scheduledEventsPanel = new ScheduledEventsPanel();
    public RapidVoltagePanel rapidVoltagePanel = new RapidVoltagePanel();
    public TransientsPanel transientsPanel = new TransientsPanel();
    public RapidCurrentPanel rapidCurrentPanel = new RapidCurrentPanel();
    public CurrentInrushPanel currentInrushPanel = new CurrentInrushPanel();
    public LogicInputPanel logicInputPanel = new LogicInputPanel();
    public THDPanel thdPanel = new THDPanel();
    public FrequencyPanel frequencyPanel = new FrequencyPanel();
    public HarmonicsPanel harmonicsPanel = new HarmonicsPanel();

    /**
     * Stays null until constructUI creates it with the caller's actions.
     */
    public AllTemplatesPanel allTemplatesPanel;

    private CardPanel cards = new CardPanel();

    public void constructUI(JPanel panel, Component tasksMenu, Action newTemplate, Action loadAction, Action deleteAction) {
        this.allTemplatesPanel = new AllTemplatesPanel(newTemplate, loadAction, deleteAction);

        panel.setLayout(new BorderLayout());
        panel.add(constructNagivationPanel(tasksMenu), BorderLayout.WEST);
        panel.add(cards, BorderLayout.CENTER);
    }

    private JPanel constructNagivationPanel(Component tasksMenu) {
        JPanel leftPanel = new JPanel(new TableLayout(new double[][]
                {{-1.0}, {-1.0, -2.0}}));
        // Fills and configures the tree field before it is wrapped in the scroll pane. The tree
        // already exists, because field initialisers run when the object is constructed.
        buildNavigationTree();
        JScrollPane navigatorPane = SwingFactory.createStrippedScrollPane(tree);
        navigatorPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        leftPanel.add(SwingFactory.borderMe("tree16.gif", "Navigator", navigatorPane), "0, 0");
        leftPanel.add(tasksMenu, "0, 1");
        return leftPanel;
    }

    private DefaultMutableTreeNode baseNode = new DefaultMutableTreeNode();
    private DefaultTreeModel treeModel = new DefaultTreeModel(baseNode);
    private JTree tree = new JTree(treeModel);

    /**
     * Only the section nodes are linked under the summary node here. The summary node itself is
     * attached later by makeTemplateVisible, so at first the single visible row 0 is the
     * all-templates node.
     */
    private void buildNavigationTree() {

        infoPanel.treeNode.setAllowsChildren(true);

        infoPanel.treeNode.add(harmonicsPanel.treeNode);
        infoPanel.treeNode.add(trendsPanel.treeNode);
        infoPanel.treeNode.add(dipSurgePanel.treeNode);
        infoPanel.treeNode.add(transientsPanel.treeNode);
        infoPanel.treeNode.add(frequencyPanel.treeNode);
        infoPanel.treeNode.add(currentInrushPanel.treeNode);
        infoPanel.treeNode.add(logicInputPanel.treeNode);
        infoPanel.treeNode.add(thdPanel.treeNode);
        infoPanel.treeNode.add(scheduledEventsPanel.treeNode);

        baseNode.add(allTemplatesPanel.treeNode);
        // Adding children straight to DefaultMutableTreeNode does not notify the model, so this
        // call makes the JTree reload the structure under the root.
        treeModel.nodeStructureChanged(baseNode);
        tree.setCellRenderer(BaseTreeNodePanel.NODE_TREE_RENDERER);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The lead path is null when the selection is cleared, for example after the
                // selected node is removed.
                if (e.getNewLeadSelectionPath() == null) return;
                Object o = e.getNewLeadSelectionPath().getLastPathComponent();
                if (o == null) return;
                // Each node's user object must be a BaseTreeNodePanel, or the cast below throws
                // ClassCastException.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
                cards.showCard((BaseTreeNodePanel) node.getUserObject());
            }
        });
        // Selecting row 0 brings up the all-templates card at startup.
        tree.expandRow(0);
        tree.setSelectionRow(0);
    }

    public boolean isShowingATemplate() {
        // Counts visible rows: the all-templates row alone gives 1, and an attached summary node
        // adds at least one more.
        return tree.getRowCount() > 1;
    }

    public void hideTemplate() {
        if (!isShowingATemplate()) return;
        baseNode.remove(infoPanel.treeNode);
        treeModel.nodeStructureChanged(baseNode);
        // Reselects row 0 so the card area moves off the removed template's panels.
        tree.setSelectionRow(0);
    }

    public void makeTemplateVisible() {
        if (isShowingATemplate()) {
            // The node is already attached, so only its label is refreshed, for instance after a
            // title change. Row 1 is the summary node.
            treeModel.nodeChanged(infoPanel.treeNode);
            tree.setSelectionRow(1);
        } else {
            baseNode.add(infoPanel.treeNode);
            treeModel.nodeStructureChanged(baseNode);
            // Expanding row 1 makes the section nodes visible under the newly attached summary
            // node.
            tree.expandRow(1);
            tree.setSelectionRow(1);
        }
    }

}
