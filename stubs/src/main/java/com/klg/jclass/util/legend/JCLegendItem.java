// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// one entry of a legend, with its place.
package com.klg.jclass.util.legend;

import java.awt.Dimension;
import java.awt.Point;

import com.klg.jclass.chart.JCChartStyle;

public class JCLegendItem {
    public Dimension symbolDim;
    public Point pos;
    public Point symbolPos;
    /** Width of symbol and text. */
    public int width;
    public final String text;
    /** Style of the series shown; null for a data view's name. */
    public final JCChartStyle style;

    public JCLegendItem(String text, JCChartStyle style) {
        this.text = text;
        this.style = style;
    }
}
