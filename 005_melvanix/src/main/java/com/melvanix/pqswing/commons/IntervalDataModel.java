/*
 * Chart model with one two-point series whose x values are the start and end of a time interval in
 * seconds, both at y 100; setInterval overwrites them in place and fires a chart data event to
 * notify listeners.
 */
package com.melvanix.pqswing.commons;

import com.melvanix.util.time.TimeInterval;
import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;

    /**
     * We use this data model to define time interval.
     */
    class IntervalDataModel extends ChartDataSupport implements ChartDataModel, ChartDataManageable {
        private static final long serialVersionUID = 8308385988097988410L;

        public ChartDataManager getChartDataManager() {
            return this;
        }

        public void setInterval(TimeInterval tm) {
            // Division by 1000. keeps the fraction, so 90,500 ms becomes 90.5.
            xValues[0] = tm.getStartDate().getTime() / 1000.;
            xValues[1] = tm.getEndDate().getTime() / 1000.;
            fireChartDataEvent(13, 0, 0);
        }

        public double[] getXSeries(int seriesIndex) {
            return xValues;
        }

        public double[] getYSeries(int seriesIndex) {
            return yValues;
        }

        public int getNumSeries() {
            return 1;
        }

        private double[] xValues = {0, 1};
        private double[] yValues = {100, 100};
    }
