// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// draws a legend item's symbol.
package com.klg.jclass.chart;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;

import com.klg.jclass.util.legend.JCLegendItem;

public class JCLegendRenderer {
    /** Draws the series' line across the symbol box and its symbol in the middle. */
    public void drawLegendItemSymbol(Graphics graphics, JCLegend legend, JCLegendItem item) {
        if (item.style == null) {
            return;
        }
        Graphics2D g = (Graphics2D) graphics;
        JCLineStyle line = item.style.getLineStyle();
        int y = item.symbolPos.y + item.symbolDim.height / 2;
        if (line.getWidth() > 0) {
            g.setColor(line.getColor());
            g.setStroke(new BasicStroke(Math.min(line.getWidth(), item.symbolDim.height)));
            g.drawLine(item.symbolPos.x, y, item.symbolPos.x + item.symbolDim.width, y);
        }
        g.setStroke(new BasicStroke(1));
        item.style.getSymbolStyle().draw(g, item.symbolPos.x + item.symbolDim.width / 2, y, item.symbolDim.height);
    }
}
