package com.melvanix.recorders.provo2;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records one clock synchronisation, with its time and adjustment. Equality and hashing use both
 * fields, so two syncs with equal values count as duplicates in hashed collections.
 */
public class ProvoEventClockSync{
    public Date startAt;
    public long adjustmentInSeconds;

    private static SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    public String toString(){
        return "Clock Synced on " + longDateFormat.format(startAt) + " by " + adjustmentInSeconds + "ms";
    }

    public boolean equals(Object o){
        if (!(o instanceof ProvoEventClockSync)) return false;
        ProvoEventClockSync oo = (ProvoEventClockSync) o;
        // startAt must be non-null on this object, because equals is called on it directly.
        return (this.startAt.equals(oo.startAt) && this.adjustmentInSeconds == oo.adjustmentInSeconds);
    }

    public int hashCode(){
        return java.util.Objects.hash(startAt, adjustmentInSeconds);
    }
}
