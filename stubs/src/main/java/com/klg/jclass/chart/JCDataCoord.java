// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// a point in data coordinates.
package com.klg.jclass.chart;

public class JCDataCoord {
    public double x;
    public double y;

    public JCDataCoord(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
