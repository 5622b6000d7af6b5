// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the usual base of change-notifying models.
package com.klg.jclass.chart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of a model and tells them of its changes. Safe to fire from any thread.
 */
public class ChartDataSupport implements ChartDataManager {
    private final List<ChartDataListener> listeners = new CopyOnWriteArrayList<ChartDataListener>();

    public void addChartDataListener(ChartDataListener listener) {
        listeners.add(listener);
    }

    public void removeChartDataListener(ChartDataListener listener) {
        listeners.remove(listener);
    }

    public void fireChartDataEvent(int type, int series, int point) {
        for (ChartDataListener l : listeners) {
            l.chartDataChange(type, series, point);
        }
    }
}
