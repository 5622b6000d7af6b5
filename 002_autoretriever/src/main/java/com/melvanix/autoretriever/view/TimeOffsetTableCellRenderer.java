/*
 * Shows an elapsed time in a table cell as a rough count in the largest unit it reaches, followed
 * by the given postfix.
 */
package com.melvanix.autoretriever.view;

import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class TimeOffsetTableCellRenderer extends DefaultTableCellRenderer {

	private String appendThis; 
	public TimeOffsetTableCellRenderer(String postfix) {
		setHorizontalAlignment(RIGHT);
		appendThis = postfix;
	}

	@Override
	public void setValue(Object value) {
		if (value == null) {
			setText("");
			return;
		}
		
		// A Long is taken as a duration in milliseconds, and a Date as the time since then, so a
		// future Date gives a negative count.
		if (value instanceof Long) {
			long num = ((Long) value).longValue();
			setText(convertToString(num) + appendThis);
		} else if (value instanceof Date) {
			long num = System.currentTimeMillis() - ((Date)value).getTime(); 
			setText(convertToString(num) + appendThis);
		} else setText("");		
	}

	private static long ONE_SECOND = 1000;
	private static long ONE_MINUTE = 60*ONE_SECOND;
	private static long ONE_HOUR = 60*ONE_MINUTE;
	private static long ONE_DAY = 24* ONE_HOUR; 
	private static long ONE_WEEK = 7 * ONE_DAY; 
	private static long ONE_YEAR = 365 * ONE_DAY; 
	
	/**
	 * Integer division truncates: 5,400,000 ms is under a day and gives "1 hrs". Anything under a
	 * minute, or negative, falls in the first branch, e.g. 30,000 ms gives "0 min". Years keep one
	 * optional decimal, e.g. "1.5yrs", with no space.
	 */
	private String convertToString(long millis) {
		if (millis < ONE_HOUR)
			return (millis/ONE_MINUTE) + " min";
		if (millis < ONE_DAY)
			return (millis/ONE_HOUR) + " hrs";
		if (millis < ONE_WEEK)
			return (millis/ONE_DAY) + " days";
		if (millis < ONE_YEAR)
			return (millis/ONE_WEEK) + " wks";
		return singleFormatter.format((double) millis/ONE_YEAR) + "yrs";
	}

	private DecimalFormat singleFormatter = new DecimalFormat("0.#");
}
