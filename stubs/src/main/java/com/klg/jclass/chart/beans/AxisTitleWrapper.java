// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// axis title properties of the bean chart.
package com.klg.jclass.chart.beans;

/**
 * Property text of the chart bean, kept as given; the chart is set up through its own methods.
 */
public class AxisTitleWrapper {
    final Object[] values;

    public AxisTitleWrapper(String text, String rotation, String placement, String font) {
        values = new Object[] {text, rotation, placement, font};
    }
}
