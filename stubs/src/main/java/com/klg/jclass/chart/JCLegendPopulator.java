// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// makes and places a legend's items.
package com.klg.jclass.chart;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import com.klg.jclass.util.legend.JCLegendItem;

public class JCLegendPopulator {
    private final JCLegend legend;

    JCLegendPopulator(JCLegend legend) {
        this.legend = legend;
    }

    /**
     * One list per data view shown in the legend: first an item with the model's name (no
     * symbol), then one per series shown in the legend, placed in a column or a row.
     */
    public List<List<JCLegendItem>> getLegendItems(FontMetrics fm) {
        List<List<JCLegendItem>> groups = new ArrayList<List<JCLegendItem>>();
        if (legend.chart == null) {
            return groups;
        }
        int lineHeight = Math.max(12, fm.getHeight());
        Point next = new Point(4, 4);
        for (ChartDataView view : legend.chart.getDataViews()) {
            ChartDataModel model = view.getDataSource();
            if (!view.isVisible() || !view.isVisibleInLegend() || model == null) {
                continue;
            }
            List<JCLegendItem> group = new ArrayList<JCLegendItem>();
            String[] labels = null;
            String name = "";
            if (model instanceof LabelledChartDataModel) {
                labels = ((LabelledChartDataModel) model).getSeriesLabels();
                name = ((LabelledChartDataModel) model).getDataSourceName();
            }
            group.add(place(new JCLegendItem(name == null ? "" : name, null), fm, next, lineHeight));
            for (int s = 0; s < view.getNumSeries(); s++) {
                if (view.getSeries(s).isVisibleInLegend()) {
                    String text = labels != null && s < labels.length && labels[s] != null ? labels[s] : "";
                    group.add(place(new JCLegendItem(text, view.getSeries(s).getStyle()), fm, next, lineHeight));
                }
            }
            groups.add(group);
        }
        return groups;
    }

    /** Puts the item at next and moves next past it; an empty name takes no room. */
    private JCLegendItem place(JCLegendItem item, FontMetrics fm, Point next, int lineHeight) {
        item.symbolDim = new Dimension(item.style == null ? 0 : 20, lineHeight);
        item.pos = new Point(next);
        item.symbolPos = new Point(next);
        item.width = item.symbolDim.width + (item.style == null ? 0 : 4) + fm.stringWidth(item.text);
        if (item.style == null && item.text.isEmpty()) {
            return item;
        }
        if (legend.getOrientation() == 1) {
            next.y += lineHeight;
        } else {
            next.x += item.width + 12;
        }
        return item;
    }
}
