/*
 * Supplies the harmonic chart with three series of 64 values, one per phase. Each series shares
 * one x array holding 0 to 63 and point labels with the same numbers. refreshAsV copies
 * harmonicsMag from the session into this model's own array, then fires a chart data event so the
 * chart reads the new values. The model returns itself as its own ChartDataManager.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.recorders.vecto1.VectoCommsSession;
import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.LabelledChartDataModel;

class HarmonicsChartDataModel extends ChartDataSupport implements ChartDataModel, LabelledChartDataModel, ChartDataManageable {
  public String legendTitle;

  private String[] seriesNames                = {"Phase 1  ","Phase 2  ", "Phase 3  "};
  private String[] harmTitles                 = new String[64];
  /**
   * Owned by this model and returned as is by getYSeries, so its contents change in place on each
   * refreshAsV.
   */
  private double[][] harmonics                = new double[3][64];
  private double[] harmNum                    = new double[64];

  public int getNumSeries() {
    return harmonics.length;
  }

  public double[] getYSeries(int index) {
      return harmonics[index];
  }

  /**
   * Every series gets the same x array, so bars for all three phases line up on the same harmonic
   * numbers.
   */
  public double[] getXSeries(int index) {
    return harmNum;
  }

  public String[] getPointLabels() {
    return harmTitles;
  }

  public String[] getSeriesLabels() {
    return seriesNames;
  }

  public String getDataSourceName() {
    return legendTitle;
  }


  public HarmonicsChartDataModel(String legendTitle) {
    this.legendTitle = legendTitle;
    for (int h = 0; h < 64; h++) {
        harmNum[h] = h;
        harmTitles[h] = ""+h;
    }
  }

  /**
   * Values are copied rather than referenced, so the chart keeps showing the last refreshed values
   * until the next call, whatever happens to the session afterwards.
   */
  public void refreshAsV(VectoCommsSession commsSession) {
    for (int c=0;c<3;c++)
      for (int h=0;h<64;h++)
        harmonics[c][h] = commsSession.status.harmonicsMag[c][h];
    fireChartDataEvent(13,0,0);   //notify the chart that the data has changed
  }


  public ChartDataManager getChartDataManager() {
    return this;
  }



}
