// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the chart component: header, chart area, legend, data views, triggers and listeners.
package com.klg.jclass.chart;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Lays out its header above, the legend right of (vertical legend) or below (horizontal legend)
 * the chart area. Data view 0 uses x axis 0 and y axis 0 of the chart area, as does any view
 * added without axes. Model changes repaint the chart unless it is batched.
 */
public class JCChart extends JComponent {
    private final JCChartArea chartArea = new JCChartArea(this);
    private final JLabel header = new JLabel("", JLabel.CENTER);
    private final JLabel footer = new JLabel("", JLabel.CENTER);
    private JCLegend legend;
    private final List<ChartDataView> dataViews = new ArrayList<ChartDataView>();
    private final JCChartLabelManager chartLabelManager = new JCChartLabelManager();
    private final List<JCPickListener> pickListeners = new CopyOnWriteArrayList<JCPickListener>();
    private final List<JCChartListener> chartListeners = new CopyOnWriteArrayList<JCChartListener>();
    final EventTrigger[] triggers = new EventTrigger[4];
    private final Map<Component, Rectangle> layoutHints = new HashMap<Component, Rectangle>();
    private boolean batched;
    private boolean warningDialog = true;
    private boolean allowUserChanges;
    private int resetKey;

    public JCChart() {
        setLayout(new BorderLayout());
        add(header, BorderLayout.NORTH);
        add(chartArea, BorderLayout.CENTER);
        JCLegend l = new JCLegend();
        l.setVisible(false);
        setLegend(l);
        addDataView(0);
    }

    public JCChartArea getChartArea() {
        return chartArea;
    }

    public JComponent getHeader() {
        return header;
    }

    /** The footer is kept but not laid out: the legend may take the bottom. */
    public JComponent getFooter() {
        return footer;
    }

    public JCLegend getLegend() {
        return legend;
    }

    /** Places the legend by its orientation: 1 vertical at the right, else below. */
    public void setLegend(JCLegend newLegend) {
        if (legend != null) {
            remove(legend);
        }
        legend = newLegend;
        newLegend.chart = this;
        add(newLegend, newLegend.getOrientation() == 1 ? BorderLayout.EAST : BorderLayout.SOUTH);
        revalidate();
    }

    public synchronized List<ChartDataView> getDataViews() {
        List<ChartDataView> views = new ArrayList<ChartDataView>();
        for (ChartDataView v : dataViews) {
            if (v != null) {
                views.add(v);
            }
        }
        return views;
    }

    public synchronized ChartDataView getDataView(int index) {
        return dataViews.get(index);
    }

    public ChartDataView addDataView(int index) {
        ChartDataView view = new ChartDataView();
        setDataView(index, view);
        return view;
    }

    public synchronized void setDataView(int index, ChartDataView view) {
        while (dataViews.size() <= index) {
            dataViews.add(null);
        }
        dataViews.set(index, view);
        view.parent = this;
        if (view.getXAxis() == null) {
            view.setXAxis(chartArea.getXAxis(0));
        }
        if (view.getYAxis() == null) {
            view.setYAxis(chartArea.getYAxis(0));
        }
        dataChanged();
    }

    /** A data view's model changed. */
    void dataChanged() {
        if (!batched) {
            repaint();
        }
    }

    public JCChartLabelManager getChartLabelManager() {
        return chartLabelManager;
    }

    public void addPickListener(JCPickListener l) {
        pickListeners.add(l);
    }

    public void removePickListener(JCPickListener l) {
        pickListeners.remove(l);
    }

    void firePick(JCDataIndex index) {
        JCPickEvent e = new JCPickEvent(this, index);
        for (JCPickListener l : pickListeners) {
            l.pick(e);
        }
    }

    public void addChartListener(JCChartListener l) {
        chartListeners.add(l);
    }

    public void setTrigger(int index, EventTrigger trigger) {
        triggers[index] = trigger;
    }

    public void setBatched(boolean batched) {
        this.batched = batched;
        if (!batched) {
            repaint();
        }
    }

    public void setWarningDialog(boolean warningDialog) {
        this.warningDialog = warningDialog;
    }

    public void setAllowUserChanges(boolean allowUserChanges) {
        this.allowUserChanges = allowUserChanges;
    }

    public void setResetKey(int resetKey) {
        this.resetKey = resetKey;
    }

    public void setLayoutHints(Component component, Rectangle hints) {
        layoutHints.put(component, hints);
    }

    /** Sets the axis to the range start..end and tells the chart listeners. */
    public void zoom(double start, double end, JCAxis axis, boolean update) {
        axis.setMin(Math.min(start, end));
        axis.setMax(Math.max(start, end));
        JCChartEvent e = new JCChartEvent(this, axis);
        for (JCChartListener l : chartListeners) {
            l.changeChart(e);
        }
        if (update) {
            repaint();
        }
    }
}
