/*
 * Holds one dip or surge event: its start and end, per-phase pre-event, minimum and maximum RMS,
 * and a three-row profile of RMS samples. Its start and end serve as the TimeInterval.
 */
package com.melvanix.recorders.vecto1;

import com.melvanix.util.time.TimeInterval;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class VectoDipSurge implements TimeInterval{
	public VectoDipSurge(int numProfileSamples){
		// One row per phase; getNumTrendSamples reads the length of row 0.
		vRMSSamples = new double[3][numProfileSamples];
	}
	
	public Date startAt;
	public Date endAt;

	public double[] preRMS = new double[3];
	public double[] minRMS = new double[3];
	public double[] maxRMS = new double[3];
	
	public double[][] vRMSSamples;
	
	public int durationInHalfCycles;
	public boolean incomplete;

	public long getDurationMillis() { return endAt.getTime() - startAt.getTime(); }
	/**
	 * An interval whose start equals its end also counts as valid.
	 */
	public boolean isValid() { return !startAt.after(endAt);};

	private static SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	@Override
	public String toString() {
		return "Dip on " + longDateFormat.format(startAt) + " samples=" + vRMSSamples[0].length;
	}

	public int getNumTrendSamples() { return vRMSSamples[0].length; }
	/**
	 * Treats each profile sample as half a cycle, e.g. 10 samples at 50 gives 1000*10/50/2 = 100
	 * ms.
	 */
	public long getTrendDuration(double frequency){
		return (long)(1000d * getNumTrendSamples() / frequency / 2d);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VectoDipSurge))
			return false;
		
		VectoDipSurge oo = (VectoDipSurge)o;
		for (int p=0; p<3; p++){
			if (this.minRMS[p] != oo.minRMS[p])
				return false;
			if (this.maxRMS[p] != oo.maxRMS[p])
				return false;
			if (this.preRMS[p] != oo.preRMS[p])
				return false;
		}
		
		return (this.startAt.equals(oo.startAt)) &&
				(this.endAt.equals(oo.endAt)) &&
				(this.durationInHalfCycles == oo.durationInHalfCycles);
	}

	@Override
	public int hashCode() {
		return Objects.hash(startAt, endAt, durationInHalfCycles);
	}

	@Override
	public Date getStartDate() { return startAt; }

	@Override
	public Date getEndDate() { return endAt; }
}
