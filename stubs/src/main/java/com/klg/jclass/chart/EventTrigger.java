// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the mouse action (1 zoom, 2 pan, 4 pick) done with a modifier mask (java.awt.Event masks, 0 none).
package com.klg.jclass.chart;

public class EventTrigger {
    final int modifiers;
    final int action;

    public EventTrigger(int modifiers, int action) {
        this.modifiers = modifiers;
        this.action = action;
    }
}
