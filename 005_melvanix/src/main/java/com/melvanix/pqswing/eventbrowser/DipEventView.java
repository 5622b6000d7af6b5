/*
 * Draws a voltage dip event as a chart of the three phase RMS values over time, with threshold
 * lines. The chart is built once and reused. init adds the toolbar and sets up the axes.
 * createDataModelFor queries trend data for a window padded before and after the event and wraps
 * the result in a chart model. showEventDetails reads the dip thresholds, sets the axis ranges and
 * writes the threshold rows. The threshold arrays are shared state: they are handed to data view 0
 * at setup and rewritten for each event shown.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;
import com.melvanix.pqswing.charts.SingleChartDataModel;
import com.melvanix.pqswing.commons.ChartFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.util.time.DefaultTimeInterval;
import com.melvanix.util.time.TimeInterval;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.data.JCDefaultDataSource;

import java.awt.Color;
import java.util.List;

import org.apache.log4j.Logger;

public class DipEventView extends DefaultEventViewController {
  private static final Logger LOG = Logger.getLogger(DipEventView.class);

  /**
   * One chart instance serves every event shown; showEventDetails only resets its ranges and data.
   */
  private JCChart chart = ChartFactory.createPrettyChart();

  @Override
  public void init(final WindowController wc) {
    super.init(wc);

    panel.setToolBar(wc.createToolBar("dipviewtools-eventbrowser-menu"));

    setupTrendChart(chart);
    panel.setContent(chart);
  }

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
    // Data view 0 holds the threshold lines and the new data view 1 holds the phase series, so
    // each event swaps only view 1's source.
    chart.setDataView(1, new ChartDataView());
    // The arrays hold three rows but only two labels; the third row becomes the event-start marker
    // filled in below.
    chart.getDataView(0).setDataSource(
        new JCDefaultDataSource(trendChartThresholdSeriesX, trendChartThresholdSeriesY, new String[] {"Max", "Min"},
            new String[] {"Max", "Min"}, ""));
    chart.getDataView(0).setVisibleInLegend(false);
    chart.getLegend().setVisible(true);

    for (int s = 0; s < chart.getDataView(0).getNumSeries(); s++) {
      setChartLineStyle(chart.getDataView(0).getSeries(s).getStyle(), 2, Color.black);
    }

    // Row 2 is a vertical line at x = 0, which is the event start, since x counts seconds from the
    // start. Its y span of ±1000000 reaches past any axis range.
    trendChartThresholdSeriesX[2][0] = trendChartThresholdSeriesX[2][1] = 0;
    trendChartThresholdSeriesY[2][0] = 1000000;
    trendChartThresholdSeriesY[2][1] = -1000000;
  }

  private Color[] voltageColors = {Color.red, Color.green.darker(), Color.blue};
  /**
   * Row 0 takes the lower threshold, row 1 the upper, and row 2 the start marker, with two points
   * per row.
   */
  private double[][] trendChartThresholdSeriesX = new double[3][2];
  private double[][] trendChartThresholdSeriesY = new double[3][2];

  private void setChartLineStyle(JCChartStyle style, int lineWidth, Color color) {
    style.setSymbolShape(0);
    style.setSymbolSize(0);
    style.setLineWidth(lineWidth);
    style.setLineColor(color);
  }

  @Override
  protected DefaultEventViewController.CachedEventDisplayModel createDataModelFor(RecordedEvent e) {
   // use milliseconds here
    long preEventTrendDuration = (long)(prefs.eventPreviewPrePostSeconds * 1000);
    // With a 2 s preview setting, an event from t to t+1500 ms is queried from t-2000 to t+3500
    // ms.
    TimeInterval interval = new DefaultTimeInterval(e.getStartDate().getTime() - preEventTrendDuration, e.getEndDate().getTime() + preEventTrendDuration);
    QueryByMeterPoint query = new QueryByMeterPoint(windowController.context.dataSource,
        new IntervalAtPosition(e.getMeterPointName(), interval));
    SingleChartDataModel dataModel = new SingleChartDataModel(3, e.getStartDate().getTime(), 
        0.001, "");

    // One registered query feeds all three series, and indices 0 to 2 pick the phase.
    List<CtdatParameterValues> processor =
        query.addQuery("Storer.Cycle.RMS.Derived", "ABSREGUL.ALL.MAG.RMS");
    dataModel.addSeries("Phase 1", processor, 0);
    dataModel.addSeries("Phase 2", processor, 1);
    dataModel.addSeries("Phase 3", processor, 2);

    // The query must run before extraction, or the series would have no data to copy.
    query.queryByMeterPoint();
    dataModel.extractDataFromQueries();
    // The last flag is true only when phase 1 returned samples.
    return new DefaultEventViewController.CachedEventDisplayModel(dataModel,
        canShowWavesFor(e), dataModel.getYSeries(0).length > 0);
  }

  @Override
  protected boolean showEventDetails(RecordedEvent theEvent, Object model) {
    if (model == null) return false;
    SingleChartDataModel chartModel = (SingleChartDataModel)model;

    // With no samples the chart is left untouched and false is returned.
    if (chartModel.getYSeries(0).length == 0) return false;
    double upperPerc, lowerPerc;
    try {
      ConfigSettingsParser config = new ConfigSettingsParser(theEvent.loadConfigSettings(windowController.context.dataSource),
          theEvent.getRecorderName());
      // The config thresholds are fractions, so 0.9 becomes 90 %. If loading the config fails, the
      // lines fall back to 2 % and 0 %.
      upperPerc = 100 * config.getUpperDipThreshold();
      lowerPerc = 100 * config.getLowerDipThreshold();
    } catch (Exception ex) {
      LOG.warn("Cannot get config", ex);
      upperPerc = 2;
      lowerPerc = 0;
    }

    // Batching holds back redraws until the finally block, so the many changes below appear at
    // once.
    chart.setBatched(true);
    try {
      JCAxis xaxis = chart.getChartArea().getXAxis(0);
      xaxis.setMin(chartModel.xMinimum);
      // The x axis is capped at the preview limit, even when the event lasts longer.
      xaxis.setMax(Math.min(chartModel.xMaximum, prefs.eventPreviewMaxSeconds));

      JCAxis yaxis = chart.getChartArea().getYAxis(0);
      // With a lower threshold of 90, data from 45 to 101 and an upper threshold of 110, the y
      // axis runs from min(80, 25) = 25, never below 0, to max(120, 121) = 121.
      yaxis.setMin(Math.max(0.0, Math.min(lowerPerc - 10, chartModel.yMinimum - 20)));
      yaxis.setMax(Math.max(upperPerc + 10, chartModel.yMaximum + 20));

      chart.getDataView(1).setDataSource(chartModel);
      for (int s = 0; s < chart.getDataView(1).getNumSeries(); s++) {
        // There are three colours, one per phase series.
        setChartLineStyle(chart.getDataView(1).getSeries(s).getStyle(), 2, voltageColors[s]);
      }

      // Threshold lines span the full data range, not the capped axis.
      trendChartThresholdSeriesX[0][0] = trendChartThresholdSeriesX[1][0] = chartModel.xMinimum;
      trendChartThresholdSeriesX[0][1] = trendChartThresholdSeriesX[1][1] = chartModel.xMaximum;
      trendChartThresholdSeriesY[0][0] = trendChartThresholdSeriesY[0][1] = lowerPerc;
      trendChartThresholdSeriesY[1][0] = trendChartThresholdSeriesY[1][1] = upperPerc;
      chart.setVisible(true);
    } catch (Exception ex) {
      // On any failure the chart is hidden and false is returned, so no partial chart is shown.
      chart.setVisible(false);
      LOG.warn("Showing trends", ex);
      return false;
    } finally {
      chart.setBatched(false);
    }
    return true;
  }
}
