// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// chart types and axes of the bean chart's data views.
package com.klg.jclass.chart.beans;

/**
 * Property text of the chart bean, kept as given; the chart is set up through its own methods.
 */
public class MultiDataChartWrapper {
    final Object[] values;

    public MultiDataChartWrapper(String chartTypes, String xAxes, String yAxes) {
        values = new Object[] {chartTypes, xAxes, yAxes};
    }
}
