// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// a legend set out in columns.
package com.klg.jclass.util.legend;

import com.klg.jclass.chart.JCLegend;

public class JCMultiColLegend extends JCLegend {
    private int numColumns = 1;

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }
}
