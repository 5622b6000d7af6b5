/*
 * Holds one mains-fail interval given by its start and end times. It has a validity check, a
 * timestamped text form, and equality and hashing over both endpoints.
 */
package com.melvanix.recorders.vecto1;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class VectoEventMainsFail {
	public Date startAt;
	public Date endAt;
	
	public boolean isValid() {
		// The interval is valid when the start is not after the end, so a zero-length interval
		// with equal times passes.
		return !startAt.after(endAt);
	}


	@Override
	public String toString() {
		return "Mainsfail from "+longDateFormat.format(startAt)+" to "+longDateFormat.format(endAt);
	}
	
	
	@Override
    public boolean equals(Object o) {
    	if(!(o instanceof VectoEventMainsFail)) return false;
    	VectoEventMainsFail oo = (VectoEventMainsFail)o;    	
    	return startAt.equals(oo.startAt) && endAt.equals(oo.endAt);
    }	

	@Override
	public int hashCode() {
		return Objects.hash(startAt, endAt);
	}

	private static SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

}
