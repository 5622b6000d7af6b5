// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// a text drawn at a data coordinate of the chart.
package com.klg.jclass.chart;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The label's text, colour and font are those of its JLabel. It is drawn at its data coordinate
 * (attach method 2) in the first data view's axes.
 */
public class JCChartLabel {
    private final JLabel label;
    private JCDataCoord dataCoord;
    private int anchor;
    private int attachMethod;

    public JCChartLabel(String text) {
        label = new JLabel(text);
    }

    public JComponent getComponent() {
        return label;
    }

    public void setText(String text) {
        label.setText(text);
    }

    public JCDataCoord getDataCoord() {
        return dataCoord;
    }

    public void setDataCoord(JCDataCoord dataCoord) {
        this.dataCoord = dataCoord;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setAttachMethod(int attachMethod) {
        this.attachMethod = attachMethod;
    }
}
