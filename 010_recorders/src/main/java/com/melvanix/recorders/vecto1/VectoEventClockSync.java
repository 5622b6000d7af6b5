/*
 * Holds one clock-sync event: when it happened and how many seconds the clock was moved. It gives
 * a timestamped text form and value equality over both fields.
 */
package com.melvanix.recorders.vecto1;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VectoEventClockSync {
	public Date startAt;
	public long adjustmentInSeconds;

	@Override
	public String toString() {
		return "Clock Synced on "+longDateFormat.format(startAt)+" by "+adjustmentInSeconds+" secs";
	}
	
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof VectoEventClockSync)) return false;
		VectoEventClockSync oo = (VectoEventClockSync)o;
    	return startAt.equals(oo.startAt) && (adjustmentInSeconds==oo.adjustmentInSeconds);
	}	

	@Override
	public int hashCode() {
		int h = (startAt == null) ? 0 : startAt.hashCode();
		// The 64-bit adjustment is folded into 32 bits by XORing its high and low halves.
		return 31 * h + (int)(adjustmentInSeconds ^ (adjustmentInSeconds >>> 32));
	}

    private static SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	
	
}
