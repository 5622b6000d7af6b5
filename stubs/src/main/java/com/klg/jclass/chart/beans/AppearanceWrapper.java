// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// colours, border and visibility of a part of the bean chart.
package com.klg.jclass.chart.beans;

/**
 * Property text of the chart bean, kept as given; the chart is set up through its own methods.
 */
public class AppearanceWrapper {
    final Object[] values;

    public AppearanceWrapper(String background, String foreground, boolean opaque, boolean visible, String font, boolean border) {
        values = new Object[] {background, foreground, opaque, visible, font, border};
    }
}
