// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// carries a model's change events to the data views that draw it.
package com.klg.jclass.chart;

public interface ChartDataManager {
    void addChartDataListener(ChartDataListener listener);

    void removeChartDataListener(ChartDataListener listener);
}
