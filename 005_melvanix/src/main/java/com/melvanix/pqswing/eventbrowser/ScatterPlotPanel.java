package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pqswing.charts.EventScatterPlotPresentation;
import com.melvanix.pqswing.charts.ScatterChartDataModel;
import com.melvanix.util.time.TimeInterval;
import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.EventTrigger;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCDataIndex;
import com.klg.jclass.chart.JCPickEvent;
import com.klg.jclass.chart.JCPickListener;
import com.klg.jclass.chart.LabelledChartDataModel;
import com.klg.jclass.chart.beans.AppearanceWrapper;
import com.klg.jclass.chart.beans.AxisAnnoWrapper;
import com.klg.jclass.chart.beans.AxisGridWrapper;
import com.klg.jclass.chart.beans.AxisMiscWrapper;
import com.klg.jclass.chart.beans.AxisTitleWrapper;
import com.klg.jclass.chart.beans.LegendWrapper;
import com.klg.jclass.chart.beans.MultiChart;
import com.klg.jclass.chart.beans.MultiDataChartWrapper;
import com.klg.jclass.chart.beans.MultiDataMiscWrapper;
import com.klg.jclass.chart.beans.TriggerWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Collection;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Scatter plot of events, with duration on x and residual voltage on y. Clicking an event point
 * passes that event to the selection handler. A second data view draws a black marker on the
 * highlighted event.
 */
public class ScatterPlotPanel implements IScatterController {
    private static final Logger LOG = Logger.getLogger(ScatterPlotPanel.class);


    private MultiChart           scatterChart = new MultiChart();
    private JPanel panel;
    private ChartDataView        eventsDataView;
    private ScatterChartDataModel eventsChartDataModel;
    private SelectionDataModel   selectionDataSource = new SelectionDataModel();
    private EventScatterPlotPresentation config;

    public ScatterPlotPanel(EventSelectionHandler handler, EventScatterPlotPresentation def) {
        config = def;
        eventsChartDataModel = new ScatterChartDataModel("", config, false, true);
        this.selectHandler = handler;

        // Must come last, because constructUI reads config and eventsChartDataModel.
        panel = constructUI();
    }

    /**
     * Constructs the User Interface.
     *
     * @return     Returns a <code>JPanel</code> representing the UI.
     */
    private JPanel constructUI() {
        JPanel              pan = new JPanel(new BorderLayout());
        scatterChart.setAxisAnnotations(new AxisAnnoWrapper("(x1 Value)(y1 Value)(x2 Value)(y2 Value)", "(x1 None)(y1 None)(x2 None)(y2 None)", "(x1 Dialog-PLAIN-10)(y1 Dialog-PLAIN-10)(x2 Dialog-PLAIN-12)(y2 Dialog-PLAIN-12)", "(x1 3)(y1 3)(x2 3)(y2 3)"));
        scatterChart.setAxisGrid(new AxisGridWrapper("(x1 false)(y1 false)(x2 false)(y2 false)", "", "(x1 Solid)(y1 Solid)(x2 Solid)(y2 Solid)", "(x1 1)(y1 1)(x2 1)(y2 1)", "(x1 black)(y1 151-146-146)(x2 black)(y2 black)"));
        scatterChart.setAxisMisc(new AxisMiscWrapper("(x1 true)(y1 true)(x2 false)(y2 false)", "(x1 false)(y1 false)(x2 false)(y2 false)", "(x1 true)(y1 false)(x2 false)(y2 false)"));
        // The axis titles set here are replaced by the texts set in setupXAxis and setupYAxis
        // below.
        scatterChart.setAxisTitle(new AxisTitleWrapper("(x1 Event Duration (seconds))(y1 Severity (%))(x2 )(y2 )", "(x1 0)(y1 270)(x2 0)(y2 0)", "(x1 South)(y1 West)", "(x1 Dialog-PLAIN-10)(y1 Dialog-PLAIN-10)(x2 Dialog-PLAIN-12)(y2 Dialog-PLAIN-12)"));
        scatterChart.setChartAreaAppearance(new AppearanceWrapper("212-208-200", "black", true, true, "null", false));
        scatterChart.setDataChart(new MultiDataChartWrapper("(data1 PLOT)(data2 SCATTER_PLOT)", "(data1 x1)(data2 x1)", "(data1 y1)(data2 y1)"));
        scatterChart.setDataMisc(new MultiDataMiscWrapper("(data1 true)(data2 true)", "(data1 false)(data2 true)", "(data1 true)(data2 true)", "(data1 false)(data2 true)"));
        scatterChart.setHeaderAppearance(new AppearanceWrapper("212-208-200", "black", true, false, "null", false));
        scatterChart.setLegendLayout(new LegendWrapper("Horizontal", "South"));
        scatterChart.setTriggerList(new TriggerWrapper("Zoom", "Zoom", "Translate", "None", "None", false));
        scatterChart.setPlotAreaAppearance(new AppearanceWrapper("white", "black", true, true, "null", false));
        pan.add(scatterChart, BorderLayout.CENTER);
        // suppress the chart's warning dialogs
        scatterChart.setWarningDialog(false);
        scatterChart.setRequestFocusEnabled(true);
        scatterChart.getChartArea().getPlotArea().setBackground(Color.white);
        scatterChart.getChartArea().setBackground(scatterChart.getBackground());
        // Both axes get fixed ranges from config, so the "no selection" marker at Double.MAX_VALUE
        // falls outside the plot.
        setupXAxis(scatterChart.getChartArea().getXAxis(0));
        setupYAxis(scatterChart.getChartArea().getYAxis(0));

        // onPick compares against this view to tell event points from the selection marker.
        eventsDataView = scatterChart.getDataView(0);
        eventsDataView.setDataSource(eventsChartDataModel);
        eventsChartDataModel.configureChartScatterSeries(eventsDataView, 7);
        eventsChartDataModel.configureChartAreas(eventsDataView, Color.LIGHT_GRAY);

        // A second data view marks the selected event with a black circle
        setupSelectionView(scatterChart.addDataView(1));
        scatterChart.setTrigger(0, new EventTrigger(0, 4));
        scatterChart.addPickListener(new JCPickListener() {
            public void pick(JCPickEvent e) {
                onPick(e.getPickResult());
            }
        });

        return pan;
    }

    /**
     * Sets up the xAxis of the chart
     *
     * @param xaxis  The <code>JCAxis</code> representing the X-Axis
     */
    private void setupXAxis(JCAxis xaxis) {
        xaxis.setPrecisionIsDefault(false);
        xaxis.setPrecision(3);
        xaxis.setMinIsDefault(false);
        xaxis.setMaxIsDefault(false);
        // The range is in seconds, matching the millisecond-to-second conversion in
        // SelectionDataModel.setEvent.
        xaxis.setMin(config.durationMin);
        xaxis.setMax(config.durationMax);

        xaxis.getTitle().setText("Event duration (seconds)");
    }

    /**
     * Sets up the yAxis of the chart
     *
     * @param yaxis  The <code>JCAxis</code> representing the Y-Axis
     */
    private void setupYAxis(JCAxis yaxis) {
        yaxis.setMinIsDefault(false);
        yaxis.setMaxIsDefault(false);
        yaxis.setMin(config.deviationMin);
        yaxis.setMax(config.deviationMax);
        yaxis.getTitle().setText("Residual Voltage (%)");
    }


    /**
     * Sets up the selection view of the chart
     *
     * @param selectionDataView  The <code>ChartDataView</code> representing the selection view of the chart
     */
    private void setupSelectionView(ChartDataView selectionDataView) {
        selectionDataView.setDataSource(selectionDataSource);
        selectionDataView.getSeries(0).getStyle().setSymbolColor(Color.black);
        selectionDataView.getSeries(0).getStyle().setSymbolShape(9);
        selectionDataView.getSeries(0).getStyle().setSymbolSize(14);
    }

    /**
     * Only the events are used. The meter point names and interval are ignored.
     */
    public void showEvents(final String[] meterPointNames, final TimeInterval fromTo, Collection<RecordedEvent> events) {
        eventsChartDataModel.setEvents(events);
    }

    /**
     * Picks on the selection marker or outside any view are ignored. A point with no matching
     * event is ignored as well.
     */
    private void onPick(JCDataIndex index) {
        ChartDataView view = index.getDataView();
        if (view == null || view != eventsDataView) return;

        RecordedEvent evt = eventsChartDataModel.getEvent(index.getSeriesIndex(), index.getPoint());
        if (evt==null) return;
        LOG.debug("Picked event: " + evt);
        if (selectHandler != null)
            selectHandler.handleEvent(evt);
    }

    /**
     * Field initializers run before the constructor body, so this null does not overwrite the
     * handler set there.
     */
    private EventSelectionHandler selectHandler = null;

    public void highlightEvent(RecordedEvent event) {
        selectionDataSource.setEvent(event);
    }

    /**
     * The argument is ignored, and any current highlight is cleared.
     */
    public void hideHighlight(RecordedEvent event) {
        selectionDataSource.setEvent(null);
    }

    public JPanel getPanel() {
        return panel;
    }

    /**
      * Contains a data model used to represent a selection.
      * It serves as the underlying data model for the chart's
      * selection series.
      */
     private class SelectionDataModel extends ChartDataSupport implements ChartDataModel,
                                                                                 LabelledChartDataModel, ChartDataManageable {

         /**
          * Single-point arrays changed in place by setEvent. Double.MAX_VALUE means nothing is
          * selected and puts the point beyond the fixed axis ranges.
          */
         private double[] xVals = new double[] { Double.MAX_VALUE };
         private double[] yVals = new double[] { Double.MAX_VALUE };

         /**
          * Returns the number of series.
          *
          * @return              The number of series. Usually this
          *                      number is one for a 2D plot, two for an
          *                      XY plot and three for a bubble chart.
          */
         public int getNumSeries() {
             // Always one series, so getXSeries and getYSeries ignore their series argument.
             return 1;
         }

         /**
          * Retrieves y values for the requested data series.
          * This data model provides only one point.
          *
          * @param series            The index of the series.
          */
         public double[] getYSeries(int series) {
             return yVals;
         }

         /**
          * Retrieves x (or z) values for the requested data series.
          * This data model provides only one point.
          *
          * @param series            The index of the series.
          */
         public double[] getXSeries(int series) {
             return xVals;
         }

         /**
          * Returns an array of point labels. This data model does
          * not supply any labels.
          *
          * @return               An array of point labels.
          */
         public String[] getPointLabels() {
             return null;
         }



         /**
          * Returns the names of each series. This data model does not
          * allow labels for the series.
          *
          * @return               An array of the series names.
          */
         public String[] getSeriesLabels() {
             return null;
         }

         public String getDataSourceName() {
             return "Selection";
         }

         /**
          * Returns the <code>ChartDataManager</code> that
          * manages this DataSource. The
          * <code>ChartDataManager</code>
          * can be used to notify the Chart of changes to the data model.
          *
          * @return             The <code>ChartDataManager</code>
          *                     that manages this DataSource.
          */
         public ChartDataManager getChartDataManager() {
             // ChartDataSupport makes this model its own manager, and that is what
             // fireChartDataEvent notifies through.
             return this;
         }

         public void setEvent(RecordedEvent event) {
             if (event==null) {
                 xVals[0] = Double.MAX_VALUE;
                 yVals[0] = Double.MAX_VALUE;
             } else {
                 // For example, a duration of 250 gives 0.25 s, and a ratio of 0.7 gives 70 %.
                 xVals[0] = event.getDuration() / 1000.0;
                 yVals[0] = 100.0 * event.getResidualVoltageRatio();
             }
             // The arrays are changed in place, so the chart only redraws the marker after this
             // event.
             fireChartDataEvent(0, 0, 0);
         }

     }

}
