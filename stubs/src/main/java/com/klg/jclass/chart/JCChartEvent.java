// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// an axis of a chart was zoomed or panned.
package com.klg.jclass.chart;

import java.util.EventObject;

public class JCChartEvent extends EventObject {
    private final JCAxis modifiedAxis;

    public JCChartEvent(JCChart source, JCAxis modifiedAxis) {
        super(source);
        this.modifiedAxis = modifiedAxis;
    }

    public JCAxis getModifiedAxis() {
        return modifiedAxis;
    }
}
