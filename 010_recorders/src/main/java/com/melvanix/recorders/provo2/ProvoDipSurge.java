/*
 * Describes one dip or surge on a single phase, with its time span, pre-event, minimum and maximum
 * RMS values and a half-cycle count. The start and end dates are exposed through TimeInterval.
 */
package com.melvanix.recorders.provo2;

import com.melvanix.util.time.TimeInterval;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProvoDipSurge implements TimeInterval{
    public int phase;
    public Date startAt;
    public Date endsAt;
    public double preRMS;
    public double minRMS;
    public double maxRMS;
    public int numHalfCycles;

    public ProvoDipSurge(int phaseNum) {
        this.phase = phaseNum;
    }

    /**
     * Returns true when the start is not after the end, so a zero-length event counts as valid.
     * Both dates must be non-null.
     */
    public boolean isValid(){
        return (startAt.after(endsAt) ? false : true);
    }
    private static SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    public String toString(){
        return "Dip on phase " + phase +  " at " + longDateFormat.format(startAt);
    }

    public Date getStartDate() {
        return startAt;
    }

    public Date getEndDate() {
        return endsAt;
    }
}
