/*
 * Summarises one period's samples: min, max, mean, a lower and an upper percentile, and the shares
 * of expected samples that were missing (excluded) or discarded. calcFrom fills these from raw
 * samples, and createCombination merges several records into one. Two records are equal when their
 * start and end dates match, and the hash uses the end date alone.
 */
package com.melvanix.pq.query.assessment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AssessmentRecord implements Cloneable{
	protected Date startDate;
	protected Date endDate;
	
	public void setEndDate(java.util.Date end){
		this.endDate = new Date(end.getTime());
	}
	
	public void setStartDate(java.util.Date start){
		this.startDate = new Date(start.getTime());
	}
	
	public double getDiscarded() {
		return discarded ;
	}
	
	public double getPercentile() {
		return percentile ;
	}
	public double getMax() {
		return max ;
	}

	public double getMaxPercentile() {
		return maxPercentile ;
	}

	public double getMean() {
		return mean ;
	}
			
	@Override
	public int hashCode() {
		return endDate.hashCode();
	}
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof AssessmentRecord )) return false;
		AssessmentRecord o2 = (AssessmentRecord)o;
		return o2.startDate.equals(startDate)&&o2.endDate.equals(endDate);
	}

	public double getMin() {
		return min ;
	}

	public double getMinPercentile() {
		return minPercentile ;
	}
	/**
	 * Starting at 1.0 means a record never filled by calcFrom counts as having no data.
	 */
	protected double excluded = 1.0;
	protected double discarded = 0.0;
	
	protected double min = Double.NaN;
	protected double max = Double.NaN;
	protected double minPercentile = Double.NaN;
	protected double maxPercentile = Double.NaN;
	protected double mean = Double.NaN;
	/**
	 * The value 0.95 gives the upper percentile at 95% and the lower one at 5%.
	 */
	protected double percentile = 0.95;
	
	public Date getStartDate() {
		return new Date(startDate.getTime());
	}

	public Date getEndDate() {
		return new Date(endDate.getTime());
	}
	
	public double getExcluded(){
		return excluded;
	}
	
	public void calcFrom(Collection<Double> samples, int numExpectedSamples, int numDiscardedSamples, double percentileToCalculate){
		percentile = percentileToCalculate;
		// Raising the expected count to the actual count keeps excluded within 0..1; for example,
		// 90 of 100 expected samples give excluded 0.1, and 5 discarded give 0.05, capped at
		// excluded.
		numExpectedSamples = Math.max(numExpectedSamples, samples.size());
		this.excluded = Math.max(0.0,1.0-(double)samples.size()/(double)numExpectedSamples);
		this.discarded = Math.min(excluded, Math.max(0.0,(double)numDiscardedSamples/(double)numExpectedSamples));
		if(samples.isEmpty()){
			return;
		}
		List<Double> sampleValues = new ArrayList<Double>(samples);
		Collections.sort(sampleValues);
		min = sampleValues.get(0);
		max = sampleValues.get(sampleValues.size()-1);
		double accum = 0.0;
		for(Double value : sampleValues){
			accum+=value;
		}
		mean = accum/sampleValues.size();
		// Example with 10 samples at 0.95: ceil(9.5)=10 is clamped to index 9, the largest, and
		// the lower index is floor(0.5)=0, the smallest.
		int maxPercentileSample = (int)Math.ceil(sampleValues.size()*percentileToCalculate);
		maxPercentileSample = Math.min(maxPercentileSample, sampleValues.size()-1);
		maxPercentile = sampleValues.get(maxPercentileSample);
		int minPercentileSample = (int)Math.floor(sampleValues.size()*(1-percentileToCalculate));
		minPercentileSample = Math.min(minPercentileSample, sampleValues.size()-1);
		minPercentile = sampleValues.get(minPercentileSample);
	}

	
	static double minIgnoringNaN(double n1, double n2){
		if(Double.isNaN(n1)){
			return n2;
		}
		if(Double.isNaN(n2)){
			return n1;
		}
		return Math.min(n1, n2);
	}

	static double maxIgnoringNaN(double n1, double n2){
		if(Double.isNaN(n1)){
			return n2;
		}
		if(Double.isNaN(n2)){
			return n1;
		}
		return Math.max(n1, n2);
	}

	public static AssessmentRecord createCombination(AssessmentRecord[] sources) {
		AssessmentRecord result;
		try {
			// The result starts as a field-by-field copy of the first record, so it keeps that
			// record's dates and percentile setting; merging the first record with itself leaves
			// its values unchanged.
			result = (AssessmentRecord)sources[0].clone();
		} catch (CloneNotSupportedException e) {
			throw new ClassCastException("Cannot clone AssessmentRecord");
		}
		if(sources.length==0) return result;
		double meanAccum = 0.0;
		int meanCount = 0;
		double excludeAccum = 0.0;
		for(AssessmentRecord source : sources){
			result.max = maxIgnoringNaN(result.max, source.max);
			result.maxPercentile = maxIgnoringNaN(result.maxPercentile, source.maxPercentile);
			result.min = minIgnoringNaN(result.min, source.min);
			result.minPercentile = minIgnoringNaN(result.minPercentile, source.minPercentile);
			if(!Double.isNaN(source.mean)){
				meanAccum+=source.mean;
				meanCount++;
			}
			excludeAccum+=source.getExcluded();
		}
		// The mean is an unweighted average of the source means that are numbers (means 2, 4 and
		// NaN give 3); excluded averages over all sources.
		result.mean = (meanCount >0 ? meanAccum/meanCount : Double.NaN);
		result.excluded = excludeAccum/(double)sources.length; 
		return result;
	}
	
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
    private DecimalFormat numFormat = new DecimalFormat("#0.0");
	
	@Override
	public String toString() {
		return "Assessment on " + getEndDate() + " with " 
				+ numFormat.format(100*getExcluded()) + " (" 
				+ numFormat.format(100*excluded) +"%) " +
				"excluded "
				+ "values=["+ numFormat.format(min)+", "+ numFormat.format(minPercentile)+", "+ numFormat.format(getMean())+", "+ numFormat.format(getMaxPercentile())+", "+ numFormat.format(max)+"]";
	}
}
