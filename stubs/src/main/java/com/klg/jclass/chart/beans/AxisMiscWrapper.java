// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// axis visibility properties of the bean chart.
package com.klg.jclass.chart.beans;

/**
 * Property text of the chart bean, kept as given; the chart is set up through its own methods.
 */
public class AxisMiscWrapper {
    final Object[] values;

    public AxisMiscWrapper(String visible, String editable, String gridVisible) {
        values = new Object[] {visible, editable, gridVisible};
    }
}
