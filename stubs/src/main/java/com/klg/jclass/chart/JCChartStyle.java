// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// how one series is drawn: line, symbol and fill.
package com.klg.jclass.chart;

import java.awt.Color;

public class JCChartStyle {
    private JCLineStyle lineStyle;
    private final JCSymbolStyle symbolStyle;
    private Color fillColor;

    public JCChartStyle() {
        this(Color.black);
    }

    JCChartStyle(Color color) {
        lineStyle = new JCLineStyle(1, color, 1);
        symbolStyle = new JCSymbolStyle(1, color, 6);
        fillColor = color;
    }

    public JCLineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(JCLineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public void setLineColor(Color color) {
        lineStyle.setColor(color);
    }

    public void setLineWidth(int width) {
        lineStyle.setWidth(width);
    }

    public JCSymbolStyle getSymbolStyle() {
        return symbolStyle;
    }

    public void setSymbolShape(int shape) {
        symbolStyle.setShape(shape);
    }

    public void setSymbolColor(Color color) {
        symbolStyle.setColor(color);
    }

    public void setSymbolSize(int size) {
        symbolStyle.setSize(size);
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }
}
