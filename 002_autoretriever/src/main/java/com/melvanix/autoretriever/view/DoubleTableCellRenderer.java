/*
 * Shows numeric table cells right-aligned in the given DecimalFormat pattern; null, or any value
 * the formatter rejects such as a non-number, shows as an empty cell.
 */
package com.melvanix.autoretriever.view;

import java.text.DecimalFormat;

import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class DoubleTableCellRenderer extends DefaultTableCellRenderer {

	private DecimalFormat formatter;

	public DoubleTableCellRenderer(String format) {
		formatter = new DecimalFormat(format);
		setHorizontalAlignment(RIGHT);
	}

	@Override
	public void setValue(Object value) {
		try {
			setText((value == null) ? "" : formatter.format(value));
		} catch (Exception ex) {
			setText("");
		}
	}
}
