// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// makes an axis annotation for a value.
package com.klg.jclass.chart;

public interface JCLabelGenerator {
    Object makeLabel(double value, int precision);
}
