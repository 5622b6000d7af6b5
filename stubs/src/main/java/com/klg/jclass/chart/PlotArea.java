// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the rectangle the data is drawn in.
package com.klg.jclass.chart;

import java.awt.Color;

public class PlotArea {
    private Color background = Color.white;
    private int left = 60;
    private boolean leftIsDefault = true;

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    /** Width left of the plot for the y axis annotations; 60 while the left is default. */
    int getLeft() {
        return leftIsDefault ? 60 : left;
    }

    boolean isLeftDefault() {
        return leftIsDefault;
    }

    public void setLeft(int left) {
        this.left = left;
        leftIsDefault = false;
    }

    public void setLeftIsDefault(boolean leftIsDefault) {
        this.leftIsDefault = leftIsDefault;
    }
}
