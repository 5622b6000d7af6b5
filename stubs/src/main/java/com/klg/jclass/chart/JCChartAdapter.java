// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// an empty listener to subclass.
package com.klg.jclass.chart;

public class JCChartAdapter implements JCChartListener {
    public void changeChart(JCChartEvent event) {
    }
}
