// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// axis grid properties of the bean chart.
package com.klg.jclass.chart.beans;

/**
 * Property text of the chart bean, kept as given; the chart is set up through its own methods.
 */
public class AxisGridWrapper {
    final Object[] values;

    public AxisGridWrapper(String visible, String spacing, String pattern, String width, String color) {
        values = new Object[] {visible, spacing, pattern, width, color};
    }
}
