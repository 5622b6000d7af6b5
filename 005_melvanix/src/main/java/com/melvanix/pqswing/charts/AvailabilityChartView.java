/*
 * Holds the availability chart's state (visible interval, highlight span, meter points and loaded
 * sections) and renders it into a JCChart through ChartFactory. highlight stores a span; if that
 * span doesn't lie strictly inside the visible interval, it moves the interval to end one day
 * after the span and returns true so the caller reloads sections. generate keeps only sections
 * with start, end and configuration, builds a GanttModel of three-point bars, and hands it to
 * decorateGantt with the meter point labels, the visible interval and, optionally, the highlight.
 */
package com.melvanix.pqswing.charts;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.pqswing.commons.ChartFactory;
import com.melvanix.util.time.DefaultTimeInterval;
import com.melvanix.util.time.TimeInterval;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.JCChart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class AvailabilityChartView {
    
    // background parameters for query and highlight
    public long timeIntervalMillis = (31 * 2 * 24 * 60 * 60 * 1000L);
    
    /**
     * Only decides whether generate passes the highlight to the chart; the stored highlight still
     * drives interval shifts when this is false.
     */
    public boolean showHighlight;
    public Date highlightStart;
    public Date highlightEnd;
    /**
     * Reads timeIntervalMillis, so it must stay declared after that field. The default is 62 days
     * (5,356,800,000 ms), which needs the long literal to avoid int overflow.
     */
    public Date intervalStart = new Date(System.currentTimeMillis() - timeIntervalMillis);
    public Date intervalEnd = new Date();
    
    /**
     * The list order decides both the row numbers and the order of the labels passed to the chart.
     */
    public List<String> meterPoints = new ArrayList<String>();
    public Collection<CtdatFileRef> sections = new ArrayList<CtdatFileRef>();
    
    // actual chart graphic object
    public JCChart ganttChart = ChartFactory.createGanttChart();
    
    /**
     * Sets the interval's end to a given date by including the {@link #timeIntervalMillis}
     * @param endDate the date which will become the interval's end
     */
    public void setInterval(Date endDate) {
        // Keeps the interval width fixed at timeIntervalMillis and moves only its position.
        this.intervalEnd = endDate;
        this.intervalStart = new Date(endDate.getTime() - this.timeIntervalMillis);
    }
    
    private boolean highlightInInterval() {
        // The comparison is strict, so a highlight that starts or ends exactly on an interval
        // bound counts as outside. Both highlight dates must be non-null.
        return this.highlightStart.after(this.intervalStart) && this.highlightEnd.before(this.intervalEnd);
    }
    
    /**
     * Highlights a range of dates on an existing view
     * @param from  the highlight range start point
     * @param to    the highlight range end point
     * @return true if chart view requires re-calculation
     */
    public boolean highlight(Date from, Date to) {
        this.highlightStart = from;
        this.highlightEnd = to;
        
        boolean shiftVisibleArea = !highlightInInterval();
        if (shiftVisibleArea) {
            // For example, a highlight ending on the 15th at 00:00 puts the interval end on the
            // 16th at 00:00 and its start 62 days earlier. A highlight longer than the width still
            // begins outside the interval.
            this.setInterval(new Date(this.highlightEnd.getTime() + 24 * 60 * 60 * 1000));
        }
        
        return shiftVisibleArea;
    }
    
    /**
     * Assuming that all properties are set, generates the view with the proper highlight
     */
    public void generate() {
        TimeInterval visibleInterval = new DefaultTimeInterval(this.intervalStart, this.intervalEnd);
        // Built even when showHighlight is false; in that case null is passed instead.
        TimeInterval highlightInterval = new DefaultTimeInterval(this.highlightStart, this.highlightEnd);
        
        GanttModel chartModel = buildChartModel();
        
        ChartFactory.decorateGantt(this.ganttChart, 
                                   chartModel.chartHoleValue, 
                                   chartModel, 
                                   this.meterPoints.toArray(), 
                                   visibleInterval, 
                                   this.showHighlight ? highlightInterval : null);
    }
    
    /**
     * Skips sections missing a start, end or configuration. The row of each bar is the meter point
     * count minus its index, as in AvailabilityChartDataModel.
     */
    private GanttModel buildChartModel() {
        ArrayList<CtdatFileRef> usableCtdats = new ArrayList<CtdatFileRef>();
        for (CtdatFileRef ctdat : this.sections) {
            if (ctdat.getStartDate() == null || ctdat.getEndDate() == null || ctdat.getConfiguration() == null) {
                continue;
            }
            usableCtdats.add(ctdat);
        }
        
        // The arrays are sized to the filtered count, so the one addBarSection call per usable
        // section stays in bounds.
        GanttModel model = new GanttModel(usableCtdats.size());
        for (CtdatFileRef section : usableCtdats) {
            String sectionMeterPoint = section.getConfiguration().getMeterPointName();
            model.addBarSection(this.meterPoints.size() - this.meterPoints.indexOf(sectionMeterPoint), section.getStartDate(), section.getEndDate());
        }
        return model;
    }
    
    
    /**
     * Model of chart
     */
    private class GanttModel implements ChartDataModel {
        /**
         * generate passes this value to decorateGantt as the hole value, which matches the y
         * written at each bar's first point.
         */
        public double chartHoleValue = java.lang.Double.MAX_VALUE;
        
        GanttModel(int numBarSections) {
            xValues = new double[POINTS_PER_BAR * numBarSections];
            yValues = new double[POINTS_PER_BAR * numBarSections];
        }
        
        private static final int POINTS_PER_BAR = 3;
        /**
         * Index of the next bar to fill; each addBarSection call advances it by one.
         */
        private int num = 0;
        private double[] xValues;
        private double[] yValues;
        void addBarSection(int yValue, Date left, Date right) {
            yValues[POINTS_PER_BAR * num] = chartHoleValue;
            yValues[POINTS_PER_BAR * num + 1] = yValue;
            yValues[POINTS_PER_BAR * num + 2] = yValue;
            
            xValues[POINTS_PER_BAR * num] = left.getTime() / 1000d;
            xValues[POINTS_PER_BAR * num + 1] = left.getTime() / 1000d;
            xValues[POINTS_PER_BAR * num + 2] = right.getTime() / 1000d;
            
            num++;
        }

        public double[] getXSeries(int seriesIndex) {
            return this.xValues;
        }
        public double[] getYSeries(int seriesIndex) {
            return this.yValues; 
        }
        public int getNumSeries() {
            return 1; 
        }
    }
    
    
}
