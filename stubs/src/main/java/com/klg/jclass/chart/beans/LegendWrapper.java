// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// legend layout of the bean chart.
package com.klg.jclass.chart.beans;

/**
 * Property text of the chart bean, kept as given; the chart is set up through its own methods.
 */
public class LegendWrapper {
    final Object[] values;

    public LegendWrapper(String orientation, String anchor) {
        values = new Object[] {orientation, anchor};
    }
}
