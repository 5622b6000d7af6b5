/*
 * Right-aligned table cell renderer that shows null as a blank cell and formats any other value
 * with a SimpleDateFormat built from the constructor's pattern.
 */
package com.melvanix.pqswing.util.swing;

import java.text.SimpleDateFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class DateTableCellRenderer extends DefaultTableCellRenderer {

    public DateTableCellRenderer(String format) {
        formatter = new SimpleDateFormat(format);
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    private SimpleDateFormat formatter;

    public void setValue(Object value) {
        setText ((value == null) ? "" : formatter.format(value));
    }

}
