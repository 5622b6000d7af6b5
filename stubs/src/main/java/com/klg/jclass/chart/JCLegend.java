// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the legend: one group per visible data view, its name then one item per series.
package com.klg.jclass.chart;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JComponent;

import com.klg.jclass.util.legend.JCLegendItem;

/**
 * Orientation 1 lists the items one under the other, any other orientation in a row.
 */
public class JCLegend extends JComponent {
    JCChart chart;
    private int anchor;
    private int orientation = 1;
    private final JCLegendPopulator populator = new JCLegendPopulator(this);
    private final JCLegendRenderer renderer = new JCLegendRenderer();

    public JCLegend() {
        setFont(new Font("Dialog", Font.PLAIN, 10));
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public int getOrientation() {
        return orientation;
    }

    /** Moves the legend in its chart to the side the orientation gives. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (chart != null && getParent() == chart) {
            chart.setLegend(this);
        }
    }

    public JCLegendPopulator getLegendPopulator() {
        return populator;
    }

    public JCLegendRenderer getLegendRenderer() {
        return renderer;
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Dimension size = new Dimension();
        for (List<JCLegendItem> group : populator.getLegendItems(getFontMetrics(getFont()))) {
            for (JCLegendItem item : group) {
                size.width = Math.max(size.width, item.pos.x + item.width + 4);
                size.height = Math.max(size.height, item.pos.y + item.symbolDim.height + 4);
            }
        }
        return size;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setFont(getFont());
        for (List<JCLegendItem> group : populator.getLegendItems(g.getFontMetrics())) {
            for (JCLegendItem item : group) {
                renderer.drawLegendItemSymbol(g, this, item);
                int textX = item.style == null ? item.pos.x : item.symbolPos.x + item.symbolDim.width + 4;
                g.setColor(getForeground());
                g.drawString(item.text, textX, item.pos.y + g.getFontMetrics().getAscent());
            }
        }
    }
}
