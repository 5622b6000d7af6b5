// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// which point of which series of which data view.
package com.klg.jclass.chart;

public class JCDataIndex {
    private final ChartDataView dataView;
    private final int seriesIndex;
    private final int point;

    public JCDataIndex(ChartDataView dataView, int seriesIndex, int point) {
        this.dataView = dataView;
        this.seriesIndex = seriesIndex;
        this.point = point;
    }

    public ChartDataView getDataView() {
        return dataView;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public int getPoint() {
        return point;
    }
}
