package com.melvanix.formats.ctdat;

import java.util.Date;

public class CtdatParameterValues {
	public double[][] samples = null; // indexed as samples[channel][sample]
	public long startTime;            // start time for sample #0
	public long samplingInterval;     // sampling interval, in microseconds
	
	public int sessionID;
	public String recorderName;

	
	public int getNumSamples() {
		return samples == null || samples[0] == null ? 0 : samples[0].length;
	}
	public int getNumChannels() {
		return samples == null ? 0 : samples.length;
	}
	public String toString() {
		return "Data section with " + getNumSamples() + "samples from " + getStartDate() + " to " + getEndDate();
	}
	
	/**
	 * @param allocateData
	 *  Whether to allocate sample arrays of the same size, or only the channel array.
	 * @return
	 *    A copy of the meta data; sample values are not copied.
	 */
	public CtdatParameterValues createCopy(boolean allocateData) {
	 	CtdatParameterValues baby = new CtdatParameterValues();
	 	baby.startTime = startTime;
	 	baby.samplingInterval = samplingInterval;
	 	baby.sessionID = sessionID;
	 	baby.recorderName = recorderName;
	 	
		if(samples != null) {
			baby.samples = allocateData ? new double[samples.length][getNumSamples()] : new double[samples.length][];
		}
		return baby;
	}

	public long getTimestampOfSampleNumber(int s) {
		
		return startTime + (s * samplingInterval) / 1000;
	}
	
	public Date getStartDate() {
		return new Date(startTime);
	}
	public Date getEndDate() {
		return new Date(getTimestampOfSampleNumber(getNumSamples() - 1));
	}

}
