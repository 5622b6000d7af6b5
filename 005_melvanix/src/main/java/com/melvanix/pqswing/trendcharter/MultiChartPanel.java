/*
 * Shows a set of time-trend charts stacked in one column beside a legend tree, and keeps charts,
 * tree nodes and layout rows aligned by each chart's child index under baseNode. Charts live only
 * as the user objects of chart nodes, so getChart, removeChart and the cursor methods all walk
 * that tree. Once the tree is filled, showAllCharts gives each chart its own row. A shared chart
 * listener copies any x-axis zoom to every other chart. showXCursor draws the same cursor on each
 * chart and writes each series' value at that time into its legend leaf, which the renderer then
 * shows.
 */
package com.melvanix.pqswing.trendcharter;

import com.melvanix.pqswing.charts.MultiChartDataModel;
import com.melvanix.pqswing.commons.ChartFactory;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.jgoodies.swing.panels.SimpleInternalFrame;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartAdapter;
import com.klg.jclass.chart.JCChartEvent;
import com.klg.jclass.chart.JCChartListener;
import com.klg.jclass.chart.JCPickListener;
import com.klg.jclass.util.legend.JCLegendItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

/**
 * TreeLegend here contains the tree of legend items plus the charts to which the legend refers
 *
 */
public class MultiChartPanel extends JPanel {
    private static final Logger LOG = Logger.getLogger(MultiChartPanel.class);
    /**
     * Starts with one column and no rows; showAllCharts inserts a row per chart and removeChart
     * deletes it, so row c holds chart c.
     */
    private TableLayout chartsLayout = new TableLayout(new double[][]{{-1.0}, new double[]{}});
    private JPanel chartsGoHere = new JPanel(chartsLayout);
    private SimpleInternalFrame chartsBorder = SwingFactory.borderMe("linechart16.gif", "Trend Charts", chartsGoHere);

    /**
     * May stay null; addChart and removeChart then skip adding or removing it.
     */
    private JCPickListener pickListener = null;

    public MultiChartPanel(Component menu, JCPickListener pl, JToolBar titleToolBar) {
        pickListener = pl;

        setLayout(new BorderLayout());
        chartsBorder.setMinimumSize(new Dimension(100, 100));
        // createLeftPanel can use legendTree and treeSelectionModel although they are declared
        // below, because all field initializers run before this constructor body.
        add(SwingFactory.createStrippedSplitPane(JSplitPane.HORIZONTAL_SPLIT, createLeftPanel(menu), chartsBorder,
                0.1), BorderLayout.CENTER);
        chartsBorder.setToolBar(titleToolBar);
    }

    /**
     * Tree shape: baseNode's children are chart nodes, and their children are series leaves; the
     * user object of both is a TreeLegendItem. A chart node with no series is still no leaf. A
     * chart's index is its child index here. getChart, removeChart and the cursor code all rely
     * on that index.
     */
    public DefaultMutableTreeNode baseNode = new DefaultMutableTreeNode();
    /**
     * With asksAllowsChildren set, the tree decides whether a node is a leaf from its
     * allowsChildren flag rather than from its child count.
     */
    public DefaultTreeModel treeModel = new DefaultTreeModel(baseNode, true);
    private JTree legendTree = new JTree(treeModel);
    public TreeSelectionModel treeSelectionModel = new DefaultTreeSelectionModel();

    private JPanel createLeftPanel(Component menu) {
        JPanel leftPanel = new JPanel(new TableLayout(new double[][]{{-1.0}, {-1.0, -2.0}}));
        // With the root hidden, chart nodes are the top rows 0..n-1 before any expansion, which
        // showAllCharts relies on when it expands by row.
        legendTree.setRootVisible(false);
        legendTree.setShowsRootHandles(false);
        legendTree.setExpandsSelectedPaths(false);
        treeSelectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        legendTree.setSelectionModel(treeSelectionModel);
        TreeLegendRenderer treeRenderer = new TreeLegendRenderer();
        // Chart nodes get this icon, while series leaves draw their own symbol in
        // TreeLegendRenderer.
        treeRenderer.chartsIcon = SwingFactory.getIcon("linechart16.gif");
        legendTree.setCellRenderer(treeRenderer);
        leftPanel.add(SwingFactory.borderMe(null, "Legend", SwingFactory
                .createStrippedScrollPane(legendTree)), "0,0");
        leftPanel.add(menu, "0,1");
        return leftPanel;
    }

    public int getNumCharts() {
        return baseNode.getChildCount();
    }

    /**
     * Charts are not kept in a list. They are reached through the TreeLegendItem of chart node c,
     * so a chart with no series is reached too.
     */
    public TimeTrendChart getChart(int c) {
        // Throws if c is outside 0..getNumCharts()-1, and needs a TreeLegendItem as the node's
        // user object.
        DefaultMutableTreeNode chartNode = (DefaultMutableTreeNode) baseNode.getChildAt(c);
        TreeLegendItem item = (TreeLegendItem) chartNode.getUserObject();
        return (item.chart);
    }

    /**
     * Only configures the chart: it neither adds a tree node nor places the chart in the panel.
     * getNumCharts does not count it, and it is not shown, until a chart node holding it sits
     * under baseNode and showAllCharts runs.
     */
    public void addChart(TimeTrendChart chart, boolean absoluteTime) {
        if (pickListener != null) {
            chart.addPickListener(pickListener);
        }
        ChartFactory.formatTrendChart(chart);
        // For relative time the time axis leaves its default annotation method and uses a fixed
        // precision of 3.
        if (!absoluteTime) {
            chart.timeAxis.setAnnotationMethod(0);
            chart.timeAxis.setPrecisionIsDefault(false);
            chart.timeAxis.setPrecision(3);
        }
        ChartFactory.makeInteractive(chart);
        // make invisible (we never want to see this)
        chart.getLegend().setVisible(false);
        // Every chart shares this one listener, which is what lets a zoom on one chart reach the
        // others.
        chart.addChartListener(chartListener);
    }

    public void setDefaultAction(int action) {
        for (int c = 0; c < getNumCharts(); c++) {
            ChartFactory.setDefaultAction(getChart(c), action);
        }
    }

    public void setTitle(String s) {
        chartsBorder.setTitle(s);
    }

    public String getTitle() {
        return chartsBorder.getTitle();
    }

    public void showAllCharts() {
        for (int c = 0; c < getNumCharts(); c++) {
            TimeTrendChart chart = getChart(c);
            // Each chart gets a row at its own index and is placed in column 0 of that row,
            // matching removeChart's deleteRow(num).
            chartsLayout.insertRow(c, -1.0);
            chartsGoHere.add(chart, "0, " + c);
            chart.setBatched(false);
        }
        // Rows are expanded from the last chart up, because expanding a row inserts its series
        // rows below it. For example, with two charts of three series each, expanding row 0 first
        // would move chart 1 from row 1 to row 4.
        for (int c = getNumCharts() - 1; c >= 0; c--) {
            legendTree.expandRow(c);
        }
        invalidate();
    }

    /**
     * Holds the chart a node refers to and, for series leaves, the series number and the cursor
     * value shown after the title.
     */
    public static class TreeLegendItem {
        public TimeTrendChart chart;
        public String title;
        public int seriesNum;

        /**
         * The label of a chart node, whose item holds its chart and title.
         */
        @Override
        public String toString() {
            return title;
        }

        public Icon getLegendIcon() {
            // The symbol is drawn on the first request and then cached.
            if (icon == null) {
                refresh();
            }
            return icon;
        }

        private Icon icon = null;
        /**
         * NaN means no cursor, and getText then returns the title alone.
         */
        private double cursorValue = Double.NaN;
        private String cursorUnit;

        public void setCursor(double value, String unit) {
            cursorValue = value;
            cursorUnit = unit;
        }

        public String getText() {
            if (Double.isNaN(cursorValue)) {
                return title;
            } else {
                // For example, title "Volts" with unit "V" gives the title, "  =  ", the value as
                // labelled by the engineering label generator, a space and "V".
                return title + "  =  " + ChartFactory.ENGINEERING_LABEL_GENERATOR.makeLabel(cursorValue, 3) + " " + cursorUnit;
            }
        }

        private void refresh() {
            // Takes entries from the chart's own legend, which addChart hides, and picks entry
            // seriesNum + 1 of the first group.
            List<List<JCLegendItem>> legendItems = chart.getLegend().getLegendPopulator().getLegendItems(chart
                    .getLegend().getFontMetrics(chart.getLegend().getFont()));
            JCLegendItem legendItem = legendItems.get(0).get(seriesNum + 1);
            // Fixing the symbol size and placing it at the origin makes the renderer draw the
            // symbol inside the 16 by 16 image.
            legendItem.symbolDim = new Dimension(16, 16);
            legendItem.pos = legendItem.symbolPos = new Point(0, 0);
            // The alpha channel starts at zero, so the area around the symbol stays transparent in
            // the tree.
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
            chart.getLegend().getLegendRenderer().drawLegendItemSymbol(image.getGraphics(), null, legendItem);
            icon = new ImageIcon(image);
        }
    }

    private static class TreeLegendRenderer extends DefaultTreeCellRenderer {
        public Icon chartsIcon;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selectMe,
                                                      boolean expanded, boolean leaf, int row, boolean focusMe) {
            // The default renderer sets the text from the node's toString, which for a chart node
            // is its item's title.
            JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, selectMe,
                    expanded, leaf, row, focusMe);
            if (value == null) {
                return label;
            }
            // Leaves are series, so their text carries the cursor value and their icon is the
            // series symbol; a leaf with no TreeLegendItem keeps the default look.
            if (leaf) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                TreeLegendItem item = (TreeLegendItem) node.getUserObject();
                if (item == null) {
                    return label;
                }
                label.setText(item.getText());
                label.setIcon(item.getLegendIcon());
            } else {
                label.setIcon(chartsIcon);
            }
            return label;
        }
    }

    public void expandTree() {
        // expand top charts branch
        Enumeration e = baseNode.children();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode chartNode = (DefaultMutableTreeNode) e.nextElement();
            legendTree.expandPath(new TreePath(new Object[]{baseNode, chartNode}));
        }
        legendTree.revalidate();
    }

    public void removeChart(int num) {
        // The chart is fetched before its node is removed, since getChart reads it through that
        // node.
        JCChart chart = getChart(num);
        // get/remove tree node
        baseNode.remove(num);
        treeModel.nodeStructureChanged(baseNode);
        // remove picklistener from chart
        if (pickListener != null) {
            chart.removePickListener(pickListener);
        }
        // remove chart
        chartsGoHere.remove(chart);
        // Deleting row num keeps the layout rows in step with the chart indices, which shift down
        // by one past num.
        chartsLayout.deleteRow(num);
        revalidate();
    }

    private JCChartListener chartListener = new JCChartAdapter() {
        // Zooming the other charts fires their own changeChart events into this same listener; the
        // flag makes those nested calls return at once.
        private boolean zooming = false; // prevent re-entrant zooming

        @Override
        public void changeChart(JCChartEvent event) {
            if (zooming) {
                return;
            }
            JCAxis axis = event.getModifiedAxis(); // don't zoom in y
            // Only horizontal time changes are shared, so a y zoom stays on its own chart.
            if (axis.isVertical()) {
                return;
            }
            double newMin = axis.getMin();
            double newMax = axis.getMax();
            zooming = true;
            JCChart chart;
            for (int c = 0; c < getNumCharts(); c++) {
                chart = getChart(c);
                // The target is the x axis of each chart's first data view, which is set to the
                // source chart's new limits.
                JCAxis axisToZoom = chart.getDataView(0).getXAxis();
                // The chart that fired the event already has the new range.
                if (event.getSource() == chart) {
                    continue;
                }
                if (newMin != axisToZoom.getMin() || newMax != axisToZoom.getMax()) {
                    chart.zoom(newMin, newMax, axisToZoom, true);
                }
            }
            zooming = false;
        }
    };

    public DateFormat cursorDateFormatter = new SimpleDateFormat(" d MMM yyyy HH:mm:ss");

    private void setXCursorToAbsoluteDate(TimeTrendChart chart, double x) {
        // x is read as milliseconds since the epoch and truncated to a long.
        Date cursorDate = new Date((long) x);
        String cursorText = cursorDateFormatter.format(cursorDate);
        chart.showXCursor(x, cursorText);
    }

    public void hideXCursor() {
        for (int c = 0; c < getNumCharts(); c++) {
            getChart(c).hideXCursor();
            MutableTreeNode chartNode = (MutableTreeNode) baseNode.getChildAt(c);
            for (int s = 0; s < chartNode.getChildCount(); s++) {
                DefaultMutableTreeNode seriesNode = (DefaultMutableTreeNode) chartNode.getChildAt(s);
                TreeLegendItem item = (TreeLegendItem) seriesNode.getUserObject();
                // NaN clears the value, so the leaf text falls back to the bare title; nodeChanged
                // then repaints that row.
                item.setCursor(Double.NaN, "");
                treeModel.nodeChanged(seriesNode);
            }
        }
    }

    public DecimalFormat relCursorFormatter = new DecimalFormat(" 0.000 'seconds from start of event'");

    public void showXCursor(MultiChartDataModel dataModel, double x, boolean showDateLabel, boolean absDate) {
        for (int c = 0; c < getNumCharts(); c++) {
            if (absDate) {
                setXCursorToAbsoluteDate(getChart(c), x);
            } else {
                // x is in milliseconds and is divided by 1000 before formatting, so 1500 gives "
                // 1.500 seconds from start of event"; without showDateLabel the label is empty.
                getChart(c).showXCursor(x, showDateLabel ? relCursorFormatter.format(x / 1000.0) : "");
            }
        }
        showCursorValuesInLegendAt(dataModel, x);
    }

    private static double SEARCH_TOLERANCE = 6.5078125e-05;

    /**
     * Chart node i is matched to dataModelsY1[i], and series leaf s to values[s] and
     * layouts[i][s]. The data model must not hold more Y1 models than there are chart nodes, and
     * each values array needs an entry for every series of its chart.
     */
    private void showCursorValuesInLegendAt(MultiChartDataModel dataModel, double time) {
        LOG.debug("Setting legend values at " + (time / 1000.0));
        double values[];
        for (int i = 0; i < dataModel.dataModelsY1.length; i++) {
            // Time is converted from milliseconds to seconds before the lookup.
            values = dataModel.dataModelsY1[i].getYValuesAtTime(time / 1000.0, SEARCH_TOLERANCE);
            MutableTreeNode chartNode = (MutableTreeNode) baseNode.getChildAt(i);
            for (int s = 0; s < chartNode.getChildCount(); s++) {
                DefaultMutableTreeNode seriesNode = (DefaultMutableTreeNode) chartNode.getChildAt(s);
                TreeLegendItem item = (TreeLegendItem) seriesNode.getUserObject();
                item.setCursor(values[s], dataModel.layouts[i][s].axisUnit);
                treeModel.nodeChanged(seriesNode);
            }
        }
    }
}
