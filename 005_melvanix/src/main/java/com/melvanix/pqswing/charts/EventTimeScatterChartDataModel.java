/*
 * Sorts recorded events by classification into one series per presentation event class and exposes
 * each to a JClass chart as x = start time in seconds and y = meter point row. setEvents rebuilds
 * every series and then fires a chart data event. Because the accumulators keep the same order as
 * the arrays, getEvent can map a series and point index back to its event. meterPointNames isn't
 * set by the constructor and must be assigned before setEvents. setChartFormat styles each series
 * from the presentation.
 */
package com.melvanix.pqswing.charts;

import com.melvanix.pq.query.events.RecordedEvent;
import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCLineStyle;
import com.klg.jclass.chart.LabelledChartDataModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Scatter chart data model placing recorded events by start time and meter point, one series per event class.
 */
public class EventTimeScatterChartDataModel extends ChartDataSupport implements ChartDataModel, LabelledChartDataModel, ChartDataManageable {
    private static final long serialVersionUID = -9202679737981666923L;

    private EventScatterPlotPresentation presentation;
    /**
     * Index t matches presentation.allEventClasses[t] and chart series t.
     */
    private List<List<RecordedEvent>> eventAccumulators = new ArrayList<List<RecordedEvent>>();  // holds all events for each class
    
    private String legendTitle;
    private double[][] eventTimes = new double[0][0];
    private double[][] meterPointNums = new double[0][0];
    
    /**
     * Public and null until assigned; the order fixes the rows, with the first name highest.
     */
    public String[] meterPointNames;
    
    private String[] eventClassifications;

    /***
     * Creates the data model with one empty series for each event class.
     * 
     * @param title
     *            the legend title for this data model
     * @param look
     *            parameters describing what this chart must look like
     */
    public EventTimeScatterChartDataModel(String title, EventScatterPlotPresentation look) {
        this.legendTitle = title;
        this.presentation = look;

        // Series labels come from each class's toString and are fixed at construction.
        this.eventClassifications = convertToStringArray(this.presentation.allEventClasses);
        for (int i = 0; i < this.presentation.allEventClasses.length; i++) {
            this.eventAccumulators.add(new ArrayList<RecordedEvent>());
        }
        
        // Zero-length arrays per class, so the getters return empty series before any setEvents
        // call.
        this.eventTimes = new double[this.presentation.allEventClasses.length][0];
        this.meterPointNums = new double[this.presentation.allEventClasses.length][0];
    }
    
    private static String[] convertToStringArray(Object[] source) {
        String[] strings = new String[source.length];
        for (int i = 0; i < source.length; i++) {
            strings[i] = source[i].toString();
        }
        return strings;
    }
    
    public void setEvents(Collection<RecordedEvent> allEvents) {
        // Clearing first makes each call replace the previous events instead of adding to them.
        for (List<RecordedEvent> accumulator : this.eventAccumulators) {
            accumulator.clear();
        }
        
        for (RecordedEvent event : allEvents) {
            for (int t = 0; t < this.presentation.allEventClasses.length; t++) {
                // Classes are matched in order and the first equal one wins. Events matching no
                // class are dropped and never appear in any series.
                if (event.getClassification().equals(this.presentation.allEventClasses[t])) {
                    this.eventAccumulators.get(t).add(event);
                    break;
                }
            }
        }
        
        for (int t = 0; t < this.eventAccumulators.size(); t++) {
            List<RecordedEvent> events = this.eventAccumulators.get(t);
            this.eventTimes[t] = new double[events.size()];
            this.meterPointNums[t] = new double[events.size()];
            
            for (int e = 0; e < events.size(); e++) {
                RecordedEvent event = events.get(e);
                this.eventTimes[t][e] = event.getStartDate().getTime() / 1000d;
                
                // Row = name count - index; with names A, B, C, an event on B gets row 2. An
                // unknown meter point leaves the value at 0.0, below every row.
                for (int m = 0; m < this.meterPointNames.length; m++) {
                    if (event.getMeterPointName().equals(this.meterPointNames[m])) {
                        this.meterPointNums[t][e] = this.meterPointNames.length - m;
                        break;
                    }
                }
            }
        }
        
        // Fired only after all arrays are rebuilt, so listeners registered through
        // ChartDataSupport never read a half-filled series.
        fireChartDataEvent(12, 0, 0);
        
    }
    
    
    /**
     * Returns null for an out-of-range series or point. Point indices line up with getXSeries and
     * getYSeries because both are filled in accumulator order.
     */
    public RecordedEvent getEvent(int series, int point) {
        if (series < 0 || series >= this.presentation.allEventClasses.length) {
            return null;
        }
        final List<RecordedEvent> events = this.eventAccumulators.get(series);
        if (point < 0 || point >= events.size()) {
            return null;
        }
        return events.get(point);
    }
    
    @Override
    public ChartDataManager getChartDataManager() {
        // The model acts as its own manager, using the listener support inherited from
        // ChartDataSupport.
        return this;
    }

    @Override
    public int getNumSeries() {
        return this.presentation.allEventClasses.length;
    }

    @Override
    public double[] getYSeries(int seriesIndex) {
        return this.meterPointNums[seriesIndex];
    }

    @Override
    public double[] getXSeries(int series) {
        return this.eventTimes[series];
    }
    
    @Override
    public String[] getPointLabels() {
        // No per-point labels are provided.
        return null;
    }

    @Override
    public String[] getSeriesLabels() {
        return this.eventClassifications;
    }

    @Override
    public String getDataSourceName() {
        return this.legendTitle;
    }
    
    /**
     * dataView must already hold one series per event class. Each series s takes symbol shape and
     * colour s from the presentation, a fixed symbol size of 7, and a zero-width black line style,
     * leaving the symbols as the visible marks.
     */
    public void setChartFormat(ChartDataView dataView) {
        for (int s = 0; s < this.eventClassifications.length; s++) {
            JCChartStyle style = dataView.getSeries(s).getStyle();
            dataView.getSeries(s).setVisibleInLegend(true);

            style.setSymbolColor(this.presentation.classSymbolColours[s]);
            style.setSymbolShape(this.presentation.classSymbolTypes[s]);
            style.setSymbolSize(7);
            style.setLineStyle(new JCLineStyle(0, Color.black, 0));
        }
    }
}
