// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// told when a model's data changes.
package com.klg.jclass.chart;

public interface ChartDataListener {
    void chartDataChange(int type, int series, int point);
}
