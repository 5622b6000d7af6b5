// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// one model drawn against one x and one y axis.
package com.klg.jclass.chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws its model's series as lines with symbols (chart type 0 and others), symbols only
 * (type 1), an area filled down to the y axis minimum (type 8) or bars (type 9). Points whose x
 * or y is the hole value or NaN are skipped and break the line.
 */
public class ChartDataView implements ChartDataListener {
    private static final Color[] PALETTE = {Color.blue, Color.red, new Color(0, 150, 0), Color.magenta,
        Color.orange, Color.cyan.darker(), Color.darkGray, Color.pink.darker()};

    JCChart parent;
    private ChartDataModel dataSource;
    private final List<ChartDataViewSeries> series = new ArrayList<ChartDataViewSeries>();
    private JCAxis xAxis;
    private JCAxis yAxis;
    private int chartType;
    private boolean visible = true;
    private boolean visibleInLegend = true;
    private boolean autoLabel = true;
    private boolean fastUpdate;
    private double holeValue = Double.MAX_VALUE;
    private int outlineWidth = 1;

    public ChartDataModel getDataSource() {
        return dataSource;
    }

    public void setDataSource(ChartDataModel model) {
        if (dataSource instanceof ChartDataManageable) {
            ((ChartDataManageable) dataSource).getChartDataManager().removeChartDataListener(this);
        }
        dataSource = model;
        if (model instanceof ChartDataManageable) {
            ((ChartDataManageable) model).getChartDataManager().addChartDataListener(this);
        }
        chartDataChange(0, 0, 0);
    }

    /** The model changed: the chart draws it anew. */
    public void chartDataChange(int type, int s, int point) {
        if (parent != null) {
            parent.dataChanged();
        }
    }

    public int getNumSeries() {
        return dataSource == null ? 0 : dataSource.getNumSeries();
    }

    public synchronized ChartDataViewSeries getSeries(int index) {
        while (series.size() <= index) {
            series.add(new ChartDataViewSeries(new JCChartStyle(PALETTE[series.size() % PALETTE.length])));
        }
        return series.get(index);
    }

    public JCChartStyle getChartStyle(int index) {
        return getSeries(index).getStyle();
    }

    public JCAxis getXAxis() {
        return xAxis;
    }

    public void setXAxis(JCAxis xAxis) {
        this.xAxis = xAxis;
    }

    public JCAxis getYAxis() {
        return yAxis;
    }

    public void setYAxis(JCAxis yAxis) {
        this.yAxis = yAxis;
    }

    public int getChartType() {
        return chartType;
    }

    public void setChartType(int chartType) {
        this.chartType = chartType;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        chartDataChange(0, 0, 0);
    }

    public boolean isVisibleInLegend() {
        return visibleInLegend;
    }

    public void setVisibleInLegend(boolean visibleInLegend) {
        this.visibleInLegend = visibleInLegend;
    }

    public void setAutoLabel(boolean autoLabel) {
        this.autoLabel = autoLabel;
    }

    public void setFastUpdate(boolean fastUpdate) {
        this.fastUpdate = fastUpdate;
    }

    public double getHoleValue() {
        return holeValue;
    }

    public void setHoleValue(double holeValue) {
        this.holeValue = holeValue;
    }

    public void setOutlineWidth(int outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    public JCChart getParent() {
        return parent;
    }

    /** A point that is drawn: neither x nor y is the hole value or NaN. */
    boolean isPoint(double x, double y) {
        return x != holeValue && y != holeValue && !Double.isNaN(x) && !Double.isNaN(y);
    }
}
