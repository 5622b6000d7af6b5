/*
 * Lays out a JCChart so its chart area fills the container inside the insets, and every other
 * child is shrunk to zero size at the origin. The preferred and minimum sizes are the chart area's
 * own sizes plus the insets. Children are not tracked between calls: each pass reads them from the
 * parent.
 */
package com.melvanix.pqswing.commons;

import com.klg.jclass.chart.JCChart;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Layout for a JCChart that gives its chart area the whole chart, inside the insets. The header,
 * footer and legend get no space.
 */
public class FullChartLayout implements LayoutManager {

    /**
     * Nothing to record, because layoutContainer finds the children on the parent at each pass.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        // The cast means this layout works only on a JCChart; any other container throws
        // ClassCastException.
        return withInsets(parent, ((JCChart) parent).getChartArea().getPreferredSize());
    }

    public Dimension minimumLayoutSize(Container parent) {
        return withInsets(parent, ((JCChart) parent).getChartArea().getMinimumSize());
    }

    /**
     * For example, a 400x300 chart area with insets of 5 on every side asks for 410x310.
     */
    private Dimension withInsets(Container parent, Dimension d) {
        Insets insets = parent.getInsets();
        return new Dimension(d.width + insets.left + insets.right, d.height + insets.top + insets.bottom);
    }

    public void layoutContainer(Container parent) {
        Component chartArea = ((JCChart) parent).getChartArea();
        Insets insets = parent.getInsets();
        for (Component c : parent.getComponents()) {
            if (c == chartArea) {
                c.setBounds(insets.left, insets.top, parent.getWidth() - insets.left - insets.right,
                        parent.getHeight() - insets.top - insets.bottom);
            } else {
                // Zero bounds keep the other children present but give them no screen space.
                c.setBounds(0, 0, 0, 0);
            }
        }
    }
}
