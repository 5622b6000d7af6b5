// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// paints a component tree that is not on screen (chart printing).
package com.klg.jclass.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;

public final class ServerRenderer {
    private ServerRenderer() {
    }

    /** Lays out the container at its size and paints it and its children into g. */
    public static void paintContainer(Graphics g, Container container) {
        layout(container);
        container.printAll(g);
    }

    private static void layout(Component c) {
        if (c instanceof Container) {
            ((Container) c).doLayout();
            for (Component child : ((Container) c).getComponents()) {
                layout(child);
            }
        }
    }
}
