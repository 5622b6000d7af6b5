// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// mouse triggers of the bean chart.
package com.klg.jclass.chart.beans;

/**
 * Property text of the chart bean, kept as given; the chart is set up through its own methods.
 */
public class TriggerWrapper {
    final Object[] values;

    public TriggerWrapper(String none, String shift, String control, String meta, String alt, boolean allowUserChanges) {
        values = new Object[] {none, shift, control, meta, alt, allowUserChanges};
    }
}
