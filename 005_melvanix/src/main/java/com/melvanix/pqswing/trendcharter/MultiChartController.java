package com.melvanix.pqswing.trendcharter;

import com.melvanix.pqswing.charts.LayoutSeriesDescription;
import com.melvanix.pqswing.charts.MultiChartDataModel;
import com.melvanix.pqswing.charts.SingleChartDataModel;
import com.melvanix.util.time.TimeInterval;
import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCPickEvent;
import com.klg.jclass.chart.JCPickListener;

import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JToolBar;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/** This class integrates with MultiChartPanel to set up the
 * appropriate axis labels
 * according to the data it is given
 */
public class MultiChartController {

    public MultiChartPanel multiChartPanel;

    public MultiChartController(Component menu,
            JCPickListener pl, JToolBar chartToolBar) {
        multiChartPanel = new MultiChartPanel(menu, pl, chartToolBar);
    }

    /** Does the user have just one chart selected (get by entering the chart node instead of one of its series)
     * @param treePath */
    public boolean isChartSelected(TreePath treePath) {
        // A path count of 2 means root then chart node, matching the baseNode, chart and series
        // nesting built by addChartLegend.
        if (treePath == null) return false;
        return treePath.getPathCount() == 2;
    }

    /** Does the user have just one series selected (get by entering the series node below a chart)
     * @param treePath */
    public boolean isSeriesSelected(TreePath treePath) {
        if (treePath == null) return false;
        return treePath.getPathCount() == 3;
    }

	public void removeChart(int chartNum) {
        multiChartPanel.removeChart(chartNum);
        multiChartPanel.expandTree();
    }

    /** @return currently selected chart num, or -1 if no chart is currently selected */
    public int getSelectedChartNum() {
        // Returns -1 when the lead selection is a series node, since only chart nodes are direct
        // children of baseNode.
        if (multiChartPanel.treeSelectionModel.isSelectionEmpty())
            return -1;
        DefaultMutableTreeNode chartNode = (DefaultMutableTreeNode)
            (multiChartPanel.treeSelectionModel.getLeadSelectionPath().getLastPathComponent());
        for (int i=0; i < multiChartPanel.baseNode.getChildCount(); i++) {
            if (chartNode.equals(multiChartPanel.baseNode.getChildAt(i)))
                return i;
        }
        return -1;
    }

    /**
     * SimpleDateFormat is not thread safe, so these formatters must only be used from one thread.
     */
    private DateFormat titleDateFormatter = new SimpleDateFormat("EEE d MMM yyyy");

	private DateFormat titleDateTimeFormatter = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss.SSS");

	/** Composes an appropriate title based on the kinds of date and times given
	 */
	public void composeIntervalTitle(String meterPointName, TimeInterval fromTo) {
		// one day in ms before the end date
		Date toDate = new Date(fromTo.getEndDate().getTime()-86400000L);
		// The end date is treated as exclusive. Start Mon 00:00 to end Wed 00:00 reads "from Mon
		// to Tue", while an interval shorter than a day reads "on" the start date.
		String datePart = toDate.before(fromTo.getStartDate()) ?
				" on "+titleDateFormatter.format(fromTo.getStartDate()) :
				" from "+titleDateFormatter.format(fromTo.getStartDate())
					+" to "+titleDateFormatter.format(toDate);
		multiChartPanel.setTitle(meterPointName+datePart);
	}

	public void composeEventTitle(String eventName, String meterPointName, Date d) {
		multiChartPanel.setTitle(eventName+" at "+meterPointName+" starting on "+titleDateTimeFormatter.format(d));
	}

    /** Constructs all the charts according to the data model
     *
     * @param dataModel
     * @param absTimeXAxis
     * @param zoomLimit
     */
	public void displayCharts(MultiChartDataModel dataModel,
            boolean absTimeXAxis, double zoomLimit ) {

        // Clearing first means chart c matches data model c, which zoomToFit relies on.
        removeAllCharts();

		for (int i=0; i < dataModel.getNumCharts(); i++) {
			//just display the first Y series for now
			TimeTrendChart chart = new TimeTrendChart();
            chart.smallestTimeWindow = zoomLimit;
            chart.setDataModel(dataModel.dataModelsY1[i]);
            buildChartDataView(chart, dataModel.layouts[i]);
            multiChartPanel.addChart(chart, absTimeXAxis);
            // This runs after addChart, because the legend node label counts the charts already
            // added.
            addChartLegend(chart, dataModel.dataModelsY1[i]);
		}

		//Set the mouse drag action
		multiChartPanel.setDefaultAction(mode);

	}

    /** Creates a node 'footprint' in the tree view for this chart
     *
     * @param chart
     * @param model
     */
    public void addChartLegend(TimeTrendChart chart,
            SingleChartDataModel model) {
        // Chart nodes allow children, while series nodes are leaves; seriesNum is the series index
        // within its chart.
        MultiChartPanel.TreeLegendItem chartItem = new MultiChartPanel.TreeLegendItem();
        chartItem.chart = chart;
        chartItem.title = "Chart "+(1+multiChartPanel.getNumCharts());
        DefaultMutableTreeNode chartNode =
			new DefaultMutableTreeNode(chartItem, true);
        String[] labels = model.getSeriesLabels();
        for (int s=0; s < model.getNumSeries(); s++) {
            MultiChartPanel.TreeLegendItem item = new MultiChartPanel.TreeLegendItem();
            item.chart = chart;
            item.title = labels[s];
            item.seriesNum = s;
            DefaultMutableTreeNode seriesNode = new DefaultMutableTreeNode(
                    item,
                    false);
            chartNode.add(seriesNode);
        }
        multiChartPanel.baseNode.add(chartNode);
        // The tree view only shows the new node after this structure change event.
        multiChartPanel.treeModel.nodeStructureChanged(multiChartPanel.baseNode);
    }

    /** Sets up the left axis and the series of chart
     * according to the layout information
     *
     * @param chart
     * @param layouts
     */
    public void buildChartDataView(TimeTrendChart chart, LayoutSeriesDescription[] layouts) {
		//Collect the distinct axis labels
		List<String> axisUnits = new ArrayList<String>();
		String multiAxisLabel = "";

		//prepare to initialise multiple series
		chart.mainDataView.setFastUpdate(true);
		chart.mainDataView.setChartType(0);

		//hide the axis when there are no series
		chart.leftAxis.setVisible(layouts.length>0);

		for (int s=0; s < layouts.length; s++) {

			//add in unique axis labels
			if (!axisUnits.contains(layouts[s].axisUnit)) {
				// The separator is stored as its own list element, so units V, A, V give the label
				// "V , A".
				if (axisUnits.size()>0) axisUnits.add(" , ");
				axisUnits.add(layouts[s].axisUnit);
			}
			//give the series a legend item
			chart.mainDataView.getSeries(s).setVisibleInLegend(true);
			//apply a style
			JCChartStyle seriesStyle = chart.mainDataView.getSeries(s).getStyle();
			seriesStyle.setLineColor(layouts[s].lineColour);
			seriesStyle.setLineWidth(layouts[s].lineWidth);
			seriesStyle.setSymbolColor(layouts[s].lineColour);
            seriesStyle.setSymbolShape(layouts[s].symbolType);
			// The symbol colour follows the line colour, and the symbol size is fixed at 5.
			seriesStyle.setSymbolSize(5);
		}

		//apply the axis labels to the main Y axis
		for (int x=0; x < axisUnits.size(); x++) {
			multiAxisLabel = multiAxisLabel + axisUnits.get(x);
		}
		chart.leftAxis.getTitle().setText(multiAxisLabel);
		//clear data in memory
		axisUnits.clear();

    }



	/** Destroys all the charts
	 */
	private void removeAllCharts() {
		while (multiChartPanel.getNumCharts()>0) multiChartPanel.removeChart(0);
		multiChartPanel.revalidate();
		multiChartPanel.repaint();
	}

    /**
     * 1 is zoom, 2 is pan and 4 is pick, as set by the mode setters; displayCharts passes this to
     * new charts.
     */
    public int mode = 1;

    public void setPanMode(boolean onOff) {
        // Passing false is ignored; another mode is selected by turning it on. Pan and zoom hide
        // the X cursor, pick mode does not.
        if (!onOff) return; //can't be turned off
        multiChartPanel.hideXCursor();
        multiChartPanel.setDefaultAction(2);
        mode = 2;
    }

    public void setZoomMode(boolean onOff) {
        if (!onOff) return; //can't be turned off
        multiChartPanel.hideXCursor();
        multiChartPanel.setDefaultAction(1);
        mode = 1;
    }

    /**
     * This is a fraction of the data range. Data from 0 to 100 gives an axis from -10 to 110, and
     * equal min and max give a zero-width axis.
     */
    public double yAxisHeadroom = 0.1;

    /** Zooms the X axis on each chart to xMin .. xMax
     * and the Y axis to data model Y min/max + headroom
     * (in a single batched operation per chart)
     * 
     * @param dataModels left Y axis model min / max
     * @param xMin time limits
     * @param xMax
     */
    public void zoomToFit(SingleChartDataModel[] dataModels, double xMin, double xMax) {
        // dataModels is indexed by chart position and needs at least one entry per chart.
        for (int c=0; c < multiChartPanel.getNumCharts(); c++) {
            TimeTrendChart chart = multiChartPanel.getChart(c);
            // Batching makes each chart apply all four axis limits together.
            chart.setBatched(true);
            double dY = dataModels[c].yMaximum-dataModels[c].yMinimum;
            chart.leftAxis.setMin(dataModels[c].yMinimum-yAxisHeadroom*dY);
            chart.leftAxis.setMax(dataModels[c].yMaximum+yAxisHeadroom*dY);
            chart.timeAxis.setMin(xMin);
            chart.timeAxis.setMax(xMax);
            chart.setBatched(false);
        }
    }

    /**
     * Enables the pick mode.
     */
    public void setPickMode(boolean onOff) {
        if (!onOff) return;
        multiChartPanel.setDefaultAction(4);
        mode = 4;
    }



    /** @return the X time of the picked value */
    public double getPickedXValue(JCPickEvent e) {
        // The event source must be a TimeTrendChart, or the cast throws ClassCastException.
        TimeTrendChart chart = (TimeTrendChart)e.getSource();
        return chart.getPickX(e);
    }

}
