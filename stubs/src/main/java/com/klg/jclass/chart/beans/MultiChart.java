// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the chart bean set up from property texts.
package com.klg.jclass.chart.beans;

import com.klg.jclass.chart.JCChart;

/**
 * Keeps the property texts given; ScatterPlotPanel sets axes, views and triggers through the
 * chart's own methods as well.
 */
public class MultiChart extends JCChart {
    private AxisAnnoWrapper axisAnnotations;
    private AxisGridWrapper axisGrid;
    private AxisMiscWrapper axisMisc;
    private AxisTitleWrapper axisTitle;
    private AppearanceWrapper chartAreaAppearance;
    private AppearanceWrapper headerAppearance;
    private AppearanceWrapper plotAreaAppearance;
    private MultiDataChartWrapper dataChart;
    private MultiDataMiscWrapper dataMisc;
    private LegendWrapper legendLayout;
    private TriggerWrapper triggerList;

    public void setAxisAnnotations(AxisAnnoWrapper w) {
        axisAnnotations = w;
    }

    public void setAxisGrid(AxisGridWrapper w) {
        axisGrid = w;
    }

    public void setAxisMisc(AxisMiscWrapper w) {
        axisMisc = w;
    }

    public void setAxisTitle(AxisTitleWrapper w) {
        axisTitle = w;
    }

    public void setChartAreaAppearance(AppearanceWrapper w) {
        chartAreaAppearance = w;
    }

    public void setHeaderAppearance(AppearanceWrapper w) {
        headerAppearance = w;
    }

    public void setPlotAreaAppearance(AppearanceWrapper w) {
        plotAreaAppearance = w;
    }

    public void setDataChart(MultiDataChartWrapper w) {
        dataChart = w;
    }

    public void setDataMisc(MultiDataMiscWrapper w) {
        dataMisc = w;
    }

    public void setLegendLayout(LegendWrapper w) {
        legendLayout = w;
    }

    public void setTriggerList(TriggerWrapper w) {
        triggerList = w;
    }
}
