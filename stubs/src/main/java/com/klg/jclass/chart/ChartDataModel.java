// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the data a chart view draws.
package com.klg.jclass.chart;

/**
 * Series of x and y values drawn by a {@link ChartDataView}.
 */
public interface ChartDataModel {
    double[] getXSeries(int series);

    double[] getYSeries(int series);

    int getNumSeries();
}
