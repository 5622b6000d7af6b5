// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// names of a model's points, series and of the model itself (shown in the legend).
package com.klg.jclass.chart;

public interface LabelledChartDataModel {
    String[] getPointLabels();

    String[] getSeriesLabels();

    String getDataSourceName();
}
