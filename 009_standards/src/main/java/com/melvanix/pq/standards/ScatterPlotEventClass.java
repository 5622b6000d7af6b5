package com.melvanix.pq.standards;

/** Represents a scatterplot-diagram-type event. Yields a pre-composed polygon for detecting 
 *  events in scatterplot charts
 */


public class ScatterPlotEventClass extends EventClass {

	/**
	 * The arrays are kept and returned as given, not copied, so changing a returned array changes
	 * the class. Corner i is (durations[i], deviations[i]), so both arrays need the same length.
	 */
	private long[] durations;
	private double[] deviations;

	/**
	 * @param durationCorners
	 *            The duration coordinates in milliseconds for the desired
	 *            event type.
	 * @param deviationCorners
	 *            The deviation ratios for the desired event type.
	 */
	public ScatterPlotEventClass(String classDescription, long [] durationCorners, double[] deviationCorners) {
		super(classDescription);
		this.durations = durationCorners;
		this.deviations = deviationCorners;
	}

	
	/**
	 * The number of corners of the axis
	 * polygons.
	 */
	public int getNumCorners() {
		// This counts only the durations array.
		return this.durations.length;
	}

	public long[] getDurationCorners() {
		return durations;
	}
	
	public double[] getDeviationCorners() {
		return deviations;
	}

	
	public double getMinDeviation() {
		double min = Double.MAX_VALUE;
		for (int i = 0; i < deviations.length; i++) {
			min = Math.min(min, deviations[i]);
		}
		return min;
	}
	
	public double getMaxDeviation() {
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < deviations.length; i++) {
			max = Math.max(max, deviations[i]);
		}
		return max;
	}

	public long getMinDuration() {
		long min = Long.MAX_VALUE;
		for (int i = 0; i < durations.length; i++) {
			min = Math.min(min, durations[i]);
		}
		return min;
	}

	public long getMaxDuration() {
		long max = Long.MIN_VALUE;
		for (int i = 0; i < durations.length; i++) {
			max = Math.max(max, durations[i]);
		}
		return max;
	}


	// Checks against the bounding box of the corners
	public boolean fallsWithin(long dt, double r) {
		// This uses the bounding box: minimums are inclusive and maximums exclusive, recomputed on
		// every call. Subclasses narrow it for stepped shapes.
		return dt < getMaxDuration() && dt >= getMinDuration() && r < getMaxDeviation() && r >= getMinDeviation();
	}

	
	
}
