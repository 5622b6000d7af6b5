// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// data view properties of the bean chart.
package com.klg.jclass.chart.beans;

/**
 * Property text of the chart bean, kept as given; the chart is set up through its own methods.
 */
public class MultiDataMiscWrapper {
    final Object[] values;

    public MultiDataMiscWrapper(String visible, String visibleInLegend, String fastUpdate, String inverted) {
        values = new Object[] {visible, visibleInLegend, fastUpdate, inverted};
    }
}
