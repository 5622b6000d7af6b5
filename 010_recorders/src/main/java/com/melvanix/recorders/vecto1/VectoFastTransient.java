/*
 * Holds one fast transient: the time it occurred and one peak value per voltage input, with a
 * timestamped text form.
 */
package com.melvanix.recorders.vecto1;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VectoFastTransient {
	public Date at;
	public double[] vPeak = new double[VectoProtocol.NUM_V_INPUTS];

	
	public boolean isValid() {
		return true;
	}

	
	@Override
	public String toString() {
		return "Fast Transient at "+longDateFormat.format(at)+" "+vPeak[0]+" "+vPeak[1]+" "+vPeak[2];
	}
	
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof VectoFastTransient)) return false;
		VectoFastTransient oo = (VectoFastTransient)o;    	
    	// Equality and hashCode use only the timestamp, so two transients at the same instant with
    	// different peaks count as equal.
    	return at.equals(oo.at);
	}

	@Override
	public int hashCode() {
		return at == null ? 0 : at.hashCode();
	}


    private static SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

}
