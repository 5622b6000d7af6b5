// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// a model holding given arrays.
package com.klg.jclass.chart.data;

import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.LabelledChartDataModel;

/**
 * Keeps the arrays given, not copies, so later changes to them show. Series s takes x row s, or
 * row 0 when there are fewer x rows than y rows.
 */
public class JCDefaultDataSource implements ChartDataModel, LabelledChartDataModel {
    private final double[][] x;
    private final double[][] y;
    private final String[] pointLabels;
    private final String[] seriesLabels;
    private final String name;

    public JCDefaultDataSource(double[][] x, double[][] y, String[] pointLabels, String[] seriesLabels, String name) {
        this.x = x;
        this.y = y;
        this.pointLabels = pointLabels;
        this.seriesLabels = seriesLabels;
        this.name = name;
    }

    public double[] getXSeries(int series) {
        return x[series < x.length ? series : 0];
    }

    public double[] getYSeries(int series) {
        return y[series];
    }

    public int getNumSeries() {
        return y.length;
    }

    public String[] getPointLabels() {
        return pointLabels;
    }

    public String[] getSeriesLabels() {
        return seriesLabels;
    }

    public String getDataSourceName() {
        return name;
    }
}
