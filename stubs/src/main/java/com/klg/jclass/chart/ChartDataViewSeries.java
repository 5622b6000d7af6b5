// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// one series of a data view.
package com.klg.jclass.chart;

public class ChartDataViewSeries {
    private final JCChartStyle style;
    private boolean visibleInLegend = true;

    ChartDataViewSeries(JCChartStyle style) {
        this.style = style;
    }

    public JCChartStyle getStyle() {
        return style;
    }

    public boolean isVisibleInLegend() {
        return visibleInLegend;
    }

    public void setVisibleInLegend(boolean visibleInLegend) {
        this.visibleInLegend = visibleInLegend;
    }
}
