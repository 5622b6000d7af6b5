package com.melvanix.pqswing.charts;

import java.awt.Color;

/**
 * Describes a single series displayed in single chart data model.
 */
public class LayoutSeriesDescription {
    /**
     * Parameter name to be used when querying.
     */
    public String queryParameter;
    /**
     * Storer name to be used when querying.
     */
    public String queryStorer;
    /**
     * Channel index to be used when querying.
     */
    public int channel;
    /**
     * A symbol type from JCChartSymbol.
     * 
     * @see JCChartSymbol
     */
    public int symbolType;
    /**
     * Color for a series.
     */
    public Color lineColour;
    /**
     * A series title to appear in the legend.
     */
    public String legendTitle;
    /**
     * Indicates whether the series is left or right-aligned - so the right/left Y-axis will be used.
     */
    public boolean leftAxis;
    /**
     * Indicates the axis unit, which is used when automatically naming axis.
     * 
     * @see SingleChartView for details
     */
    public String axisUnit;
    
    /**
     * A line thickness
     */
    public int lineWidth = 1;
    
    /**
     * Only the legend title is shown, so layouts with equal titles print alike. A null title
     * prints as "null".
     */
    @Override
    public String toString() {
        return "Layout called " + this.legendTitle;
    }
}
