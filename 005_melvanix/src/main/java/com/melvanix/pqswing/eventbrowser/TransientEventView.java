/*
 * Shows one event's voltage waveforms as trend lines on a chart that init puts into the
 * controller's panel. createDataModelFor queries instantaneous and peak waves over a window just
 * wider than the event and packs them into an eight-series model. showEventDetails binds that
 * model to data view 1, sets the axis limits and colours each series. View 0 keeps black lines and
 * stays out of the legend.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;
import com.melvanix.pqswing.charts.SingleChartDataModel;
import com.melvanix.pqswing.commons.ChartFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartStyle;

import java.awt.Color;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class TransientEventView extends DefaultEventViewController {
    private static final Logger LOG = Logger.getLogger(TransientEventView.class);
    private JCChart chart = ChartFactory.createPrettyChart();

    @Override
    public void init(WindowController wc) {
        super.init(wc);
        panel.setToolBar(wc.createToolBar("transientviewtools-eventbrowser-menu"));
        setupTrendChart(chart);
        panel.setContent(chart);

    }

    /**
     * Turning off the default min, max and precision lets the values set here and in
     * showEventDetails take effect. View 1 is created empty here so showEventDetails can later
     * attach each event's model to it.
     */
    private void setupTrendChart(JCChart chart) {
        JCAxis xaxis = chart.getChartArea().getXAxis(0);
        xaxis.setPrecisionIsDefault(false);
        xaxis.setPrecision(3);
        xaxis.getTitle().setText("Time from start of event (seconds)");
        xaxis.setMinIsDefault(false);
        xaxis.setMaxIsDefault(false);
        JCAxis yaxis = chart.getChartArea().getYAxis(0);
        yaxis.getTitle().setText("% of declared Voltage");
        yaxis.setMinIsDefault(false);
        yaxis.setMaxIsDefault(false);
        chart.getLegend().setAnchor(32);
        chart.getLegend().setOrientation(0);
        chart.setDataView(1, new ChartDataView());
        chart.getDataView(0).setVisibleInLegend(false);
        chart.getLegend().setVisible(true);
        for (int s = 0; s < chart.getDataView(0).getNumSeries(); s++) {
            setChartLineStyle(chart.getDataView(0).getSeries(s).getStyle(), 2, Color.black);
        }
    }

    /**
     * Indexed by series number: entries 0 to 3 colour the phases and 4 to 7 repeat them for the
     * peaks.
     */
    private Color[] seriesColours = {
        Color.red, Color.green.darker(), Color.blue, Color.GRAY,
        Color.red, Color.green.darker(), Color.blue, Color.GRAY
    };

    /**
     * Symbol shape and size are set to zero so each series is drawn as a plain line.
     */
    private void setChartLineStyle(JCChartStyle style, int lineWidth, Color color) {
        style.setSymbolShape(0);
        style.setSymbolSize(0);
        style.setLineWidth(lineWidth);
        style.setLineColor(color);
    }

    @Override
    protected DefaultEventViewController.CachedEventDisplayModel createDataModelFor(final RecordedEvent e) {
        // The window is widened by 20 ms on each side: an event from 1000 to 1500 ms is queried
        // from 980 to 1520 ms.
        IntervalAtPosition selection = new IntervalAtPosition(e.getMeterPointName(), new Date(e.getStartDate().getTime() - 20), new Date(e.getEndDate().getTime() + 20));
        QueryByMeterPoint query = new QueryByMeterPoint(windowController.context.dataSource, selection);
        // The series count of 8 matches the four phase series plus the four peak series added
        // below.
        SingleChartDataModel dataModel = new SingleChartDataModel(8, e.getStartDate().getTime(), .001, "");
        // Series are registered against these result lists before queryByMeterPoint runs, and
        // extractDataFromQueries reads them only after it, so this order must hold. The index i
        // chooses which values each series takes from its list.
        List<CtdatParameterValues> processor = query.addQuery("Storer.Cycle.AnalogWave", "V.ALL.MAG.INST");
        List<CtdatParameterValues> peakWaves = query.addQuery("Storer.Cycle.AnalogWave.Derived", "VPEAK.ALL.MAG.INST");
        for (int i = 0; i < 4; i++) {
            dataModel.addSeries("Phase " + (i + 1) + "  ", processor, i);
        }
        for (int i = 0; i < 4; i++) {
            dataModel.addSeries("Peak " + (i + 1) + "  ", peakWaves, i);
        }

        query.queryByMeterPoint();
        dataModel.extractDataFromQueries();
        return new DefaultEventViewController.CachedEventDisplayModel(dataModel,
                canShowWavesFor(e), false);
    }

    /**
     * Returns false, leaving the chart untouched, when there is no model or its first series is
     * empty.
     */
    @Override
    protected boolean showEventDetails(final RecordedEvent theEvent, Object model) {
        if (model == null) return false;
        SingleChartDataModel chartModel = (SingleChartDataModel) model;
        if (chartModel.getYSeries(0).length == 0) return false;

        // Batching holds back redraws while the axes and styles change; both exit paths end it so
        // the chart does not stay frozen.
        chart.setBatched(true);
        try {
            JCAxis xAxis = chart.getChartArea().getXAxis(0);
            // The x range is fixed at -0.04 to 0.02 whatever the event length.
            xAxis.setMin(-0.04);
            xAxis.setMax(0.02);
            JCAxis yaxis = chart.getChartArea().getYAxis(0);
            // Adds a 10% margin: yMinimum -250 and yMaximum 250 give an axis from -275 to 275.
            yaxis.setMin(1.1 * chartModel.yMinimum);
            yaxis.setMax(1.1 * chartModel.yMaximum);
            chart.getDataView(1).setDataSource(chartModel);
            for (int s = 0; s < chart.getDataView(1).getNumSeries(); s++) {
                setChartLineStyle(chart.getDataView(1).getSeries(s).getStyle(), 2, seriesColours[s]);
            }
            // Peak series share the phase colours, so keep them out of the legend
            for (int i = 4; i < 8; i++)
                chart.getDataView(1).getSeries(i).setVisibleInLegend(false);
            // Showing the chart again undoes a hide left by an earlier failure.
            chart.setVisible(true);
            chart.setBatched(false);
            return true;
        } catch (Exception ex) {
            chart.setVisible(false);
            chart.setBatched(false);
            LOG.warn("Showing trends", ex);
            return false;
        }
    }


}
