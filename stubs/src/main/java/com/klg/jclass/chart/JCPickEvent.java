// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// a pick on a chart.
package com.klg.jclass.chart;

import java.util.EventObject;

public class JCPickEvent extends EventObject {
    private final JCDataIndex pickResult;

    public JCPickEvent(Object source, JCDataIndex pickResult) {
        super(source);
        this.pickResult = pickResult;
    }

    public JCDataIndex getPickResult() {
        return pickResult;
    }
}
