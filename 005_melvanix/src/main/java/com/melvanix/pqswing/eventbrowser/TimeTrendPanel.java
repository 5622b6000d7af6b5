/*
 * Plots recorded events on a time scatter chart with one row per meter point, and passes a clicked
 * event to a selection handler. The constructor builds the events model from the presentation and
 * adds the chart. setuptimeChart then binds two data views: view 0 shows the events model, and an
 * overlay view shows a one-point selection marker. showEvents swaps in new meter point names and
 * events and sets the x range in seconds. highlightEvent moves the marker, and the Scrollable
 * methods cap the viewport height at maxHeight.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pqswing.charts.EventScatterPlotPresentation;
import com.melvanix.pqswing.charts.EventTimeScatterChartDataModel;
import com.melvanix.pqswing.commons.ChartFactory;
import com.melvanix.util.time.TimeInterval;
import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.EventTrigger;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCDataIndex;
import com.klg.jclass.chart.JCPickEvent;
import com.klg.jclass.chart.JCPickListener;
import com.klg.jclass.chart.LabelledChartDataModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class TimeTrendPanel extends JPanel implements Scrollable, IScatterController {
    private JCChart chart = ChartFactory.createGanttChart();

    public TimeTrendPanel(EventSelectionHandler handler, EventScatterPlotPresentation def) {
        super(new BorderLayout());
        // Must be created before setuptimeChart runs, because that method binds this model as the
        // source of the events view.
        chartDataModel = new EventTimeScatterChartDataModel("", def);
        // Field initializers, including selectHandler = null and selectionDataModel, run before
        // this body, so this assignment is not overwritten and the selection model exists by the
        // time setuptimeChart binds it.
        selectHandler = handler;
        add(chart, BorderLayout.CENTER);
        setuptimeChart();
    }

    private void setuptimeChart() {
        chart.getLegend().setVisible(true);
        chart.getLegend().setOrientation(0);
        chart.getLegend().setAnchor(32);

        chart.getChartArea().getPlotArea().setBackground(Color.white);
        chart.getChartArea().setBackground(chart.getBackground());

        // View 0 holds the events; the overlay added as view 1 draws the selection marker on top
        // of it.
        eventsDataView = chart.getDataView(0);
        eventsDataView.setChartType(1);
        eventsDataView.setDataSource(chartDataModel);
        chartDataModel.setChartFormat(eventsDataView);
        eventsDataView.setVisibleInLegend(true);

        // The marker series gets its own symbol style and is kept out of the legend, so it never
        // reads as an event series.
        selectionDataView = chart.addDataView(1);
        selectionDataView.setChartType(1);
        selectionDataView.setDataSource(selectionDataModel);
        selectionDataView.getSeries(0).getStyle().setSymbolColor(Color.black);
        selectionDataView.getSeries(0).getStyle().setSymbolShape(9);
        selectionDataView.getSeries(0).getStyle().setSymbolSize(16);
        selectionDataView.setVisibleInLegend(false);
        chart.setTrigger(0, new EventTrigger(0, 4));
        // Every pick is forwarded to onPick, which decides whether it names an event.
        chart.addPickListener(new JCPickListener(){
            public void pick(JCPickEvent e) {
                onPick(e.getPickResult());
            }
        });

    }

    /**
     * Only picks on the events view lead to an event; picks on the marker view, or picks with no
     * data view, do nothing. An index with no event behind it returns null and is ignored, and
     * with no handler the pick is dropped.
     */
    private void onPick(JCDataIndex index) {
        ChartDataView dataView = index.getDataView();
        if (dataView != null && dataView == eventsDataView) {
            RecordedEvent event = chartDataModel.getEvent(index.getSeriesIndex(), index.getPoint());
            if (event == null) return;
            if (selectHandler != null)
                selectHandler.handleEvent(event);
        }
    }

    private SelectionDataModel selectionDataModel = new SelectionDataModel();
    private ChartDataView eventsDataView;
    private ChartDataView selectionDataView;
    private EventTimeScatterChartDataModel chartDataModel;

    /**
     * Names must be set before any highlight, since SelectionDataModel.setEvent maps an event to
     * its row through this same array.
     */
    public void showEvents(String[] meterPointNames, TimeInterval fromTo, Collection<RecordedEvent> events) {
        chartDataModel.meterPointNames = meterPointNames;
        chartDataModel.setEvents(events);
        chartDataModel.setChartFormat(eventsDataView);
        ChartFactory.setGanttYAxis(chart, meterPointNames);
        chart.getLegend().setVisible(true);
        JCAxis xaxis = chart.getChartArea().getXAxis(0);
        // Dates in milliseconds become axis seconds with fractions kept; for example 1500 ms gives
        // 1.5.
        xaxis.setMin(fromTo.getStartDate().getTime()/1000.);
        xaxis.setMax(fromTo.getEndDate().getTime()/1000.);
    }

    /**
     * Public and possibly null; onPick checks it before each use.
     */
    public EventSelectionHandler selectHandler = null;

    /**
     * One series holding one point. Double.MAX_VALUE places the point far outside any axis range,
     * so the marker is not drawn.
     */
    private class SelectionDataModel extends ChartDataSupport implements ChartDataModel, LabelledChartDataModel, ChartDataManageable {
        // Single marker point, kept off the plot until an event is highlighted
        private double[] xVals = { Double.MAX_VALUE };
        private double[] yVals = { Double.MAX_VALUE };

        public int getNumSeries() {
            return 1;
        }

        public double[] getYSeries(int index) {
            return yVals;
        }

        public double[] getXSeries(int index) {
            return xVals;
        }

        public String[] getPointLabels() {
            return null;
        }

        public String[] getSeriesLabels() {
            return null;
        }

        public String getDataSourceName() {
            return "Selection";
        }

        public ChartDataManager getChartDataManager() {
            return this;
        }

        /**
         * Resets the point first, so an event whose meter point matches no name keeps y at
         * MAX_VALUE and stays hidden. Rows count down from the top: with three names, index 0
         * gives y 3 and index 2 gives y 1. The loop does not break, so with duplicate names the
         * last match wins. It needs meterPointNames to be non-null.
         */
        public void setEvent(RecordedEvent event) {
			xVals[0] = Double.MAX_VALUE ;
            yVals[0] = Double.MAX_VALUE ;
            for (int m = 0; m < chartDataModel.meterPointNames.length; m++) {
                if (event.getMeterPointName().equals(chartDataModel.meterPointNames[m]))
                    yVals[0] = chartDataModel.meterPointNames.length - m;
            }
            xVals[0] = event.getStartDate().getTime() / 1000.;
            // Tells the chart that the data changed so the marker is redrawn.
            fireChartDataEvent(0, 0, 0);
        }
    }

    public JPanel getPanel() {
        return this;
    }

    public void highlightEvent(RecordedEvent event) {
        selectionDataModel.setEvent(event);
    }


    public void hideHighlight(RecordedEvent event) {
    }

    public int maxHeight=200;

    /**
     * The height is capped: a preferred height of 350 gives 200, while 120 stays 120.
     */
    public Dimension getPreferredScrollableViewportSize() {
        return new Dimension(getPreferredSize().width, Math.min(maxHeight,getPreferredSize().height));
    }

    /**
     * A fixed step of 15 pixels is used whatever the orientation or direction.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return (15);
    }

    /**
     * A chart shorter than maxHeight stretches to fill the viewport; a taller one keeps its height
     * and scrolls.
     */
    public boolean getScrollableTracksViewportHeight() {
        return getPreferredSize().height < maxHeight;
    }

    /**
     * Width always follows the viewport, so there is never a horizontal scroll.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    /**
     * A fixed unit step of 4 pixels is used whatever the orientation or direction.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
         return 4;
    }
}
