package com.melvanix.pqswing.util.swing;

import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer that shows a Date as an offset from the current time,
 * or a Long as a duration in milliseconds
 */
public class TimeOffsetTableCellRenderer extends DefaultTableCellRenderer {

    /**
     *
     * @param postFixText this text will be added after the value
     */
    public TimeOffsetTableCellRenderer(String postFixText) {
        setHorizontalAlignment(SwingConstants.RIGHT );
        appendThis = postFixText;
    }

    private String appendThis;

    @Override
    public void setValue(Object value) {
        if(value == null) {
            setText("");
            return;
        }

        if(value instanceof Long) {
            // A Long is taken as a duration in milliseconds.
            setText(convertToString(((Long)value).longValue()) + appendThis );
            return;
        }

        if(value instanceof Date){
            // Shows age relative to now, so the text only advances when the cell repaints; a
            // future date gives negative minutes.
            setText(convertToString(System.currentTimeMillis() - ((Date)value).getTime()) + appendThis);
            return;
        }

        // if here, don't understand this type
        setText("");
    }

    private String convertToString(long millis) {
        // Integer division truncates, e.g. 90 minutes shows "1 hrs" and anything under a minute
        // shows "0 min".
        if(millis < ONE_HOUR) return (millis/ONE_MINUTE) + " min";
        if(millis < ONE_DAY) return (millis/ONE_HOUR) + " hrs";
        if(millis < ONE_WEEK) return (millis/ONE_DAY) + " days";
        if(millis < ONE_YEAR) return (millis/ONE_WEEK) + " wks";

        // Uses 365-day years to one decimal, e.g. 548 days gives "1.5yrs".
        return singleFormatter.format((double)millis/ONE_YEAR) + "yrs";
    }

    private DecimalFormat singleFormatter = new DecimalFormat("0.#");

    private static long ONE_SECOND = 1000;
    private static long ONE_MINUTE = 60*ONE_SECOND;
    private static long ONE_HOUR = 60*ONE_MINUTE;
    private static long ONE_DAY = 24 * ONE_HOUR;
    private static long ONE_WEEK = 7*ONE_DAY;
    private static long ONE_YEAR = 365*ONE_DAY;
}
