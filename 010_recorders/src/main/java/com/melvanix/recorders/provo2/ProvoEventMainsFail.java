/*
 * Records one mains failure between a start and an end time. Equality and hashing depend only on
 * those two dates and ignore prematureShutdown.
 */
package com.melvanix.recorders.provo2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class ProvoEventMainsFail{
    public Date startAt;
    public Date endAt;
    public boolean prematureShutdown;

    /**
     * Returns true when the start is not after the end, so equal times count as valid. Both dates
     * must be non-null.
     */
    public boolean isValid(){
        return (startAt.after(endAt) ? false : true);
    }
    private static SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    public String toString(){
        return "Mainsfail from " + longDateFormat.format(startAt) + " to " + longDateFormat.format(endAt);
    }

    public boolean equals(Object o){
        if (!(o instanceof ProvoEventMainsFail)) return false;
        ProvoEventMainsFail oo = (ProvoEventMainsFail) o;
        // Two failures with the same span are equal even when their prematureShutdown flags
        // differ.
        return (this.startAt.equals(oo.startAt) && this.endAt.equals(oo.endAt));
    }

    public int hashCode(){
        return Objects.hash(startAt, endAt);
    }
}
