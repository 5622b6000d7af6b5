// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// axis annotation properties of the bean chart.
package com.klg.jclass.chart.beans;

/**
 * Property text of the chart bean, kept as given; the chart is set up through its own methods.
 */
public class AxisAnnoWrapper {
    final Object[] values;

    public AxisAnnoWrapper(String method, String rotation, String font, String precision) {
        values = new Object[] {method, rotation, font, precision};
    }
}
