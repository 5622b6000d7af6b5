package com.melvanix.pqswing.charts;

import com.melvanix.formats.ctdat.CtdatParameterValues;

import java.util.List;

/**
 * A chart data model that keeps a series description for each of its series.
 */
public class LayoutChartDataModel extends SingleChartDataModel {
    private static final long serialVersionUID = 8368628641356568074L;

    /**
     * List of layouts corresponding to the series.
     */
    public LayoutSeriesDescription[] layouts;

    /**
     * Based on a SingleChartDataModel.
     * 
     * @param maxSeries
     *            max number of series to be expected
     * @param timeOffset
     *            an offset placed to the initial X value of each series
     * @param timeMultiplier
     *            timebase
     * @param legendTitle
     *            series names prefix.
     */
    public LayoutChartDataModel(int maxSeries, long timeOffset, double timeMultiplier, String legendTitle) {
        super(maxSeries, timeOffset, timeMultiplier, legendTitle);
        // layouts[i] describes the series added at position i.
        this.layouts = new LayoutSeriesDescription[maxSeries];
    }

    /**
     * The slot is taken from numSeries before the base call adds the series. layout must not be
     * null, since its fields are read here.
     */
    public void addSeries(LayoutSeriesDescription layout, List<CtdatParameterValues> dataSource) {
        this.layouts[this.numSeries] = layout;
        super.addSeries(layout.legendTitle, dataSource, layout.channel);
    }
}
