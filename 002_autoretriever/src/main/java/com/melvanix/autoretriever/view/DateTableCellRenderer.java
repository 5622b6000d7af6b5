/*
 * Shows table cells right-aligned as text in the given SimpleDateFormat pattern, with an empty
 * cell for null.
 */
package com.melvanix.autoretriever.view;

import java.text.SimpleDateFormat;

import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class DateTableCellRenderer extends DefaultTableCellRenderer {

	private SimpleDateFormat formatter;

	public DateTableCellRenderer(String format) {
		formatter = new SimpleDateFormat(format);
		setHorizontalAlignment(RIGHT);
	}
	
	@Override
	public void setValue(Object value) {
		setText((value == null) ? "" : formatter.format(value));
	}
}
