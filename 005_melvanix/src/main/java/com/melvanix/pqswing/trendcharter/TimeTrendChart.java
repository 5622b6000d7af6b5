/*
 * Wraps a chart whose x axis holds time in seconds, while its public methods take and return
 * milliseconds. A vertical time cursor is drawn as a second, legend-less data view: two points
 * sharing one x value on a hidden y axis of its own. showXCursor shows and moves it and
 * hideXCursor hides it, with a text label pinned at the top of the left axis. zoom keeps the time
 * axis from being zoomed below smallestTimeWindow seconds. getPickX converts picks on the main
 * view back to milliseconds once setDataModel has supplied the model.
 */
package com.melvanix.pqswing.trendcharter;

import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.ChartDataViewSeries;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartLabel;
import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCDataCoord;
import com.klg.jclass.chart.JCDataIndex;
import com.klg.jclass.chart.JCPickEvent;

import java.awt.Color;

import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class TimeTrendChart extends JCChart {
  private static final Logger LOG = Logger.getLogger(TimeTrendChart.class);
  public ChartDataModel chartDataModel;
  public ChartDataView mainDataView;
  public JCAxis timeAxis;
  public JCAxis leftAxis;
  private ChartDataView timeCursorDataView;
  private JCAxis timeCursorAxis;

  public TimeTrendChart() {
    mainDataView = getDataView(0);
    timeAxis = getChartArea().getXAxis(0);
    leftAxis = mainDataView.getYAxis();
    buildTimeCursor();
  }

  /**
   * Return the x coordinate of the picked point in milliseconds.
   * The chart's time axis holds seconds, so the value is multiplied by 1000.
   * Returns NaN if nothing on the main data view was picked.
   *
   * @param e
   * @return
   */
  public double getPickX(JCPickEvent e) {
    JCDataIndex dataIndex = e.getPickResult();
    if (dataIndex == null)
      return Double.NaN;
    ChartDataView dataView = dataIndex.getDataView();
    ChartDataModel model = null;
    if (dataView == mainDataView) {
      model = chartDataModel;
    } else {
      return Double.NaN;
    }
    // An unset model, bad series index or out-of-range point lands in the catch and yields NaN;
    // otherwise an x of 90.5 s gives 90500.
    try {
      return 1000 * model.getXSeries(dataIndex.getSeriesIndex())[dataIndex.getPoint()];
    } catch (Exception ex) {
      return Double.NaN;
    }
  }

  private JCChartLabel cursorLabel = new JCChartLabel("");

  private void setCursorLabel(String text, JCDataCoord coord) {
    cursorLabel.setDataCoord(coord);
    ((JLabel)cursorLabel.getComponent()).setText(text);
  }

  private void buildTimeCursor() {
    cursorLabel.setAttachMethod(2);
    cursorLabel.setAnchor(6);
    JLabel cursorJLabel = (JLabel)cursorLabel.getComponent();
    cursorJLabel.setForeground(Color.BLACK);
    getChartLabelManager().addChartLabel(cursorLabel);



    timeCursorDataView = addDataView(1);
    timeCursorDataView.setFastUpdate(false);
    timeCursorDataView.setChartType(0);
    timeCursorDataView.setVisibleInLegend(false);
    timeCursorDataView.setVisible(false);
    timeCursorDataView.setXAxis(timeAxis);
    // The cursor gets its own hidden y axis, so its fixed y values of 1000 and -1000 are not
    // plotted against leftAxis.
    timeCursorAxis = new JCAxis(getChartArea(), true, 0);
    timeCursorDataView.setYAxis(timeCursorAxis);
    timeCursorAxis.setVisible(false);
    timeCursorDataView.setDataSource(timeCursorDataModel);
    ChartDataViewSeries cursorSeries = timeCursorDataView.getSeries(0);
    JCChartStyle seriesStyle = cursorSeries.getStyle();
    seriesStyle.setLineColor(Color.black);
    seriesStyle.setLineWidth(1);
    seriesStyle.setSymbolShape(0);

  }

  private TimeCursorDataModel timeCursorDataModel = new TimeCursorDataModel();
  /**
   * Fixed one-series model for the cursor line; showXCursor overwrites both x values in place and
   * then fires a data event so the view redraws.
   */
  private class TimeCursorDataModel extends ChartDataSupport implements ChartDataModel, ChartDataManageable {
    private double[] yValues = {1000,-1000};
    private double[] xValues = {System.currentTimeMillis() / 1000.0, System.currentTimeMillis() / 1000.0 }; // see explanation at getPickX() method

    public double[] getYSeries(int s) {
      return yValues;
    }

    public double[] getXSeries(int s) {
      return xValues;
    }

    public int getNumSeries() {
      return 1;
    }

    public ChartDataManager getChartDataManager() {
      return this;
    }

  }

  public void showXCursor(double x, String text) {
    // Both points get the same x, converted from milliseconds to seconds, e.g. 5000 ms becomes
    // 5.0.
    timeCursorDataModel.xValues[0] = timeCursorDataModel.xValues[1] = x / 1000.0;
    // The label is anchored at the cursor x and at the current maximum of leftAxis.
    setCursorLabel(text, new JCDataCoord(timeCursorDataModel.xValues[0], leftAxis.getMax()));
    timeCursorDataView.setVisible(true);
    timeCursorDataModel.fireChartDataEvent(1, 0, 0);
  }

  public void hideXCursor() {
    cursorLabel.setText("");
    timeCursorDataView.setVisible(false);
    timeCursorDataModel.fireChartDataEvent(1, 0, 0);
  }

  /**
   * getPickX reads x values from the model stored here, so picks return NaN until this is called.
   */
  public void setDataModel(ChartDataModel data) {
    chartDataModel = data;
    mainDataView.setDataSource(data);
  }

  /**
   * Minimum time-axis span, in seconds, that zoom allows.
   */
  public double smallestTimeWindow = 60 * 60; // 1 hour (sec)
  @Override
  public void zoom(double start, double end, JCAxis axis, boolean update)
  {
    if (axis != timeAxis) {
      super.zoom(start, end, axis, update);
      return;
    }
    double range = Math.abs(end-start);

    // A span shorter than smallestTimeWindow is widened from start, e.g. start 100 and end 400
    // become 100 and 3700.
    if (range < smallestTimeWindow) {
      LOG.debug("Limiting zoom. " +
                "Requested: " + range + " s. "+
                "Given: " + smallestTimeWindow + " s.");
      end = start + smallestTimeWindow;
    }
    super.zoom(start, end, axis, update);
  }
}
