// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// a model that tells the chart of its changes.
package com.klg.jclass.chart;

public interface ChartDataManageable {
    ChartDataManager getChartDataManager();
}
