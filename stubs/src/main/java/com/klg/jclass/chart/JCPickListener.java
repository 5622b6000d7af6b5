// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// told of the data point nearest a pick click.
package com.klg.jclass.chart;

public interface JCPickListener {
    void pick(JCPickEvent e);
}
