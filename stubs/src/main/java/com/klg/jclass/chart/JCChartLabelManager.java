// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the labels of a chart.
package com.klg.jclass.chart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JCChartLabelManager {
    final List<JCChartLabel> labels = new CopyOnWriteArrayList<JCChartLabel>();

    public void addChartLabel(JCChartLabel label) {
        labels.add(label);
    }
}
