/*
 * Holds a run of trend samples, each with three-phase RMS voltages and a voltage-unbalance
 * percentage. It also keeps the end time of the first sample and the sample period, from which the
 * last sample's end time is derived. setSample fills slots by index and estimates unbalance from
 * the voltage magnitudes when given NaN, using the config's connection flags.
 */
package com.melvanix.recorders.provo2;

import java.util.Date;

public class ProvoTrendSection {
	public double[][] vRMS;
	public double[] vUnbalance;
	public Date firstSampleEndDate;
	public long samplePeriodMicros;
	/* package */ long index;
        /**
         * Must be non-null whenever setSample receives a NaN unbalance.
         */
        public ProvoConfig config;
	
    public ProvoTrendSection(ProvoConfig sourceConfig, long uniqueIndex,
    		Date firstsampleEndDate, long sampleRateMicros, int numSamples) {
        config = sourceConfig;
    	index = uniqueIndex;
    	// Copied so later changes to the caller's Date cannot shift this section.
    	this.firstSampleEndDate = new Date(firstsampleEndDate.getTime());
    	this.samplePeriodMicros = sampleRateMicros;
                vRMS = new double[numSamples][3];
                vUnbalance = new double[numSamples];
    }
    
    public void setSample(int sampleNum, double[] vPrimary, double unbalance) {
        // Stores the caller's array itself, replacing the preallocated row.
        vRMS[sampleNum] = vPrimary;
        vUnbalance[sampleNum] = Double.isNaN(unbalance) ?
        		estimateUnbalance(config.starConnected, config.singlePhase, vPrimary) : unbalance;
    }

    @Override
    public String toString() {
    	return "Trend section from "+ firstSampleEndDate;
    }
    
	/**
	 * Example: balanced 400, 400, 400 gives beta = 3·400⁴/(3·400²)² = 1/3, then sqrt(3 - 2) = 1
	 * and unbalance 0.
	 */
	public static double estimateUnbalance(boolean starConnected, boolean singlePhase, double[] v) {
        if (singlePhase)
            return 0;

        // turn phase voltages into delta voltages
        double[] vDelta = starConnected ? getDeltaV(v) : v;

        // Check that there's an overall measurable voltage, else just return
        if ((vDelta[0] + vDelta[1] + vDelta[2]) < 1)
            return 0;

        double beta = (Math.pow(vDelta[0], 4) + Math.pow(vDelta[1], 4) + Math.pow(vDelta[2], 4)) / Math.pow(Math.pow(vDelta[0], 2) + Math.pow(vDelta[1], 2) + Math.pow(vDelta[2], 2), 2);
        // For magnitudes that can form a triangle beta lies between 1/3 and 1/2; larger values
        // take the root of a negative number and yield NaN.
        beta = Math.sqrt(3-6*beta);
        return 100*Math.sqrt((1-beta)/(1+beta));
	}
	
	private static double[] getDeltaV(double[] vStar) {
        double[] v = new double[3];
        v[0] = get3rdSideOfTriangle(vStar[1], vStar[2]); // L2-L3
        v[1] = get3rdSideOfTriangle(vStar[0], vStar[2]); // L1-L3
        v[2] = get3rdSideOfTriangle(vStar[0], vStar[1]); // L1-L2
		return v;
	}
	
    private static double get3rdSideOfTriangle(double s1, double s2)
    {
        // Law of cosines for phasors 120° apart; 230 and 230 give about 398.4.
        return Math.sqrt(s1 * s1 + s2 * s2 + s1 * s2);
    }

	public Date getLastSampleEndDate() {
		// Microseconds become milliseconds after multiplying in long; 10 samples of 600,000,000 µs
		// add 6,000,000 ms.
		return new Date(firstSampleEndDate.getTime() + vRMS.length * samplePeriodMicros / 1000);
	}
}
