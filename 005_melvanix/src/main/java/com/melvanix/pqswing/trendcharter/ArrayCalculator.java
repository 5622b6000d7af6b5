package com.melvanix.pqswing.trendcharter;

/**
 * The class calculates minimum, maximum, mean and spread (mean absolute
 * deviation) for given double array
 */
class ArrayCalculator {
	/**
	 * mean value of array. If array is empty will be equal to
	 * {@link Double#NaN}. Can be negative or positive
	 */
	public double mean;
	/**
	 * minimum value found in array. If array is empty will be equal to
	 * {@link Double#NaN}. Can be negative or positive
	 */
	public double min;
	/**
	 * maximum value found in array. If array is empty will be equal to
	 * {@link Double#NaN}. Can be negative or positive
	 */
	public double max;
	/**
	 * mean absolute deviation from the mean. If array is empty will be equal to
	 * {@link Double#NaN}. Never negative
	 */
	public double stdev;

	public ArrayCalculator(double[] values) {
		calculate(values);
	}

	private void calculate(double[] values) {
		if (values.length == 0) {
			stdev = Double.NaN;
			max = Double.NaN;
			min = Double.NaN;
			mean = Double.NaN;
			return;
		}
		mean = 0;
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
		for (int i = 0; i < values.length; i++) {
			min = Math.min(min, values[i]);
			max = Math.max(max, values[i]);
			mean += values[i];
		}
		mean = mean / values.length;
		stdev = 0;
		for (int i = 0; i < values.length; i++) {
			stdev += Math.abs(values[i] - mean);
		}
		stdev = stdev / values.length;
	}
}
