/*
 * Turns CtdatFileRefs into a one-series Gantt data set for a JClass chart, with one horizontal bar
 * per usable ref on a row chosen by its meter point. Refs lacking a start, end or configuration
 * are dropped first. Each bar takes three points: a hole value, then the start and the end at the
 * row height. buildFrom allocates the arrays, so the getters return null until it has run, and
 * each call replaces the previous data.
 */
package com.melvanix.pqswing.charts;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.klg.jclass.chart.ChartDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AvailabilityChartDataModel implements ChartDataModel {
    
    public List<String> meterPointNames;
    
    /**
     * The order of the names fixes the rows: the first name gets the highest row.
     */
    public AvailabilityChartDataModel(String[] meterPoints) {
        this.meterPointNames = new ArrayList<String>();
        for (String mp : meterPoints) {
            meterPointNames.add(mp);
        }
    }
    
    public void buildFrom(Collection<CtdatFileRef> ctdatFiles) {
        // Filtering works on a copy, so the caller's collection is left unchanged.
        ArrayList<CtdatFileRef> usableCtdats = new ArrayList<CtdatFileRef>(ctdatFiles);
        for (Iterator<CtdatFileRef> it = usableCtdats.iterator(); it.hasNext();) {
            CtdatFileRef section = it.next();
            if (section.getStartDate() == null || section.getEndDate() == null || section.getConfiguration() == null) {
                it.remove(); 
            }
        }
        
        
        allocateFor(usableCtdats.size());
        int position = 0;
        for (CtdatFileRef section : usableCtdats) {
            String sectionMeterPoint = section.getConfiguration().getMeterPointName();
            // Row = number of names - index. With three names, the second gets row 2. A name not
            // in the list gets index -1, which gives row 4, above the top row.
            addGantt(position++, this.meterPointNames.size() - this.meterPointNames.indexOf(sectionMeterPoint), section.getStartDate(), section.getEndDate());
        }
    }
    
    /**
     * Written as the y of each bar's first point, so that point acts as a gap between bars when
     * the chart uses the same hole value.
     */
    public double chartHoleValue = java.lang.Double.MAX_VALUE;
    private static int POINTS_PER_BAR = 3;
    private double[] xValues;
    private double[] yValues;
    private void allocateFor(int numBars) {
        xValues = new double[POINTS_PER_BAR * numBars];
        yValues = new double[POINTS_PER_BAR * numBars];
    }
    
    /**
     * X values are seconds; for example, a start at 1500 ms becomes 1.5. The first two points
     * share the start time, so the hole sits exactly where the bar begins.
     */
    private void addGantt(int num, int yValue, Date left, Date right) {
        yValues[POINTS_PER_BAR * num] = this.chartHoleValue;
        yValues[POINTS_PER_BAR * num + 1] = yValue;
        yValues[POINTS_PER_BAR * num + 2] = yValue;
        
        xValues[POINTS_PER_BAR * num] = left.getTime() / 1000d;
        xValues[POINTS_PER_BAR * num + 1] = left.getTime() / 1000d;
        xValues[POINTS_PER_BAR * num + 2] = right.getTime() / 1000d;
    }

    @Override
    public double[] getXSeries(int seriesIndex) {
        // There is one series, so every index returns the same array.
        return xValues;
    }

    @Override
    public double[] getYSeries(int seriesIndex) {
        return yValues;
    }

    @Override
    public int getNumSeries() {
        return 1;
    }

}
