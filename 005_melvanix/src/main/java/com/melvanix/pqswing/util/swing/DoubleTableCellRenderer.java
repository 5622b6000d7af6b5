/*
 * Right-aligned table cell renderer that formats each value with a DecimalFormat built from the
 * constructor's pattern.
 */
package com.melvanix.pqswing.util.swing;

import java.text.DecimalFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class DoubleTableCellRenderer extends DefaultTableCellRenderer {

    public DoubleTableCellRenderer(String format) {
        formatter = new DecimalFormat(format);
        setHorizontalAlignment(SwingConstants.RIGHT );
    }

    private DecimalFormat formatter;

    public void setValue(Object value) {
        try{
            setText((value == null) ? "" : formatter.format(value));
        } catch(Exception ex) {
            setText("");
        }
    }

}
