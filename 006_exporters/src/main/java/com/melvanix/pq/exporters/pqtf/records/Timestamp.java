/*
 * Represents a point in time as a base Date plus a fractional offset in seconds. toDate combines
 * the two into a single Date, which toString then formats.
 */
package com.melvanix.pq.exporters.pqtf.records;

import java.io.Serializable;
import java.util.Date;

/**
 * Метка времени
 */
public class Timestamp implements Serializable {
    public Date date;
    /**
     * Zero unless set by the two-argument constructor; toDate scales it by 1000 and adds it to the
     * base time.
     */
    public double offsetSeconds = 0;

    public Timestamp(double date) {
        // The double is taken as epoch milliseconds and cast to long, which drops any fraction:
        // 1234.9 becomes 1234.
        this.date = new Date((long)date);
    }

    /**
     * Stores the given Date as is, without copying it, so later changes to that Date object also
     * move this timestamp.
     */
    public Timestamp(Date date, double seconds) {
        this.date = date;
        this.offsetSeconds = seconds;
    }


    public Date toDate() {
        // The offset becomes whole milliseconds by truncation toward zero: a base of 1000 ms with
        // an offset of 1.5 s gives 2500 ms, while an offset of 0.0015 s adds only 1 ms. A null
        // base date makes the getTime call throw a NullPointerException.
        return new Date(date.getTime() + (long)(offsetSeconds * 1000));
    }

    @Override
    public String toString() {
        return toDate().toString();
    }
}
