// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// told when a zoom or pan changes an axis.
package com.klg.jclass.chart;

public interface JCChartListener {
    void changeChart(JCChartEvent event);
}
