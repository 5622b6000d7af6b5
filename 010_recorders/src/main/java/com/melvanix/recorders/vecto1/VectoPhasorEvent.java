/*
 * Holds one phasor event: start and end times; pre-event, minimum and maximum magnitudes and
 * angles for each input; a sampled profile of the fundamental for each input; a duration in
 * cycles; and an incomplete flag. The constructor fixes the profile length, and getNumTrendSamples
 * reads that length back from the first input's row.
 */
package com.melvanix.recorders.vecto1;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class VectoPhasorEvent {
	public Date startAt;
	public Date endAt;
	public double[] preMag = new double[VectoProtocol.NUM_V_INPUTS];
	public double[] preAng = new double[VectoProtocol.NUM_V_INPUTS];
	public double[] minMag = new double[VectoProtocol.NUM_V_INPUTS];
	public double[] minAng = new double[VectoProtocol.NUM_V_INPUTS];
	public double[] maxMag = new double[VectoProtocol.NUM_V_INPUTS];
	public double[] maxAng = new double[VectoProtocol.NUM_V_INPUTS];
	public double[][] vFundamentalSamplesMag;
	public double[][] vFundamentalSamplesAng;
	public int durationInCycles;
	public boolean incomplete;
	
	/**
	 * numProfileSamples sets the length of every row in both profile arrays, and each array has
	 * one row per voltage input.
	 */
	public VectoPhasorEvent(int numProfileSamples) {
		vFundamentalSamplesMag = new double[VectoProtocol.NUM_V_INPUTS][numProfileSamples];
		vFundamentalSamplesAng = new double[VectoProtocol.NUM_V_INPUTS][numProfileSamples];
	}
	
	public boolean isValid() {
		return !startAt.after(endAt);
	}


	@Override
	public String toString() {
		return "Phasor event on "+longDateFormat.format(startAt);
	}

	
	public int getNumTrendSamples() {
		return vFundamentalSamplesMag[0].length;
	}
	
	
	@Override
    public boolean equals(Object o) {
    	if(!(o instanceof VectoPhasorEvent)) return false;
    	VectoPhasorEvent oo = (VectoPhasorEvent)o;
    	// Only magnitudes, times and duration are compared; angles, profiles and the incomplete
    	// flag play no part in equality. hashCode uses only fields that equals also compares.
    	for(int p=0;p<VectoProtocol.NUM_V_INPUTS;p++) {
    		if(minMag[p]!=oo.minMag[p]) return false;
    		if(maxMag[p]!=oo.maxMag[p]) return false;
    		if(preMag[p]!=oo.preMag[p]) return false;
    	}
    	return (startAt.equals(oo.startAt) && endAt.equals(oo.endAt)) && (durationInCycles==oo.durationInCycles);
    }	

	@Override
	public int hashCode() {
		return Objects.hash(startAt, endAt, durationInCycles);
	}

	private static SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");


}
