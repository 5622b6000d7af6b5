// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// width, colour and pattern of a line.
package com.klg.jclass.chart;

import java.awt.Color;

public class JCLineStyle {
    private int width;
    private Color color;
    private int pattern;

    public JCLineStyle(int width, Color color, int pattern) {
        this.width = width;
        this.color = color;
        this.pattern = pattern;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public int getPattern() {
        return pattern;
    }
}
