/*
 * Judges measured values against a required limit and reports what share of periods comply, fail
 * or cannot be judged. assess rates one AssessmentRecord: a period shorter than minimumPeriod, or
 * too many excluded samples, makes it unknown; otherwise the measurement is compared with the
 * limit. The assessMin, assessMax and percentile methods build a fresh evaluation with the same
 * settings for each record, assess each with the chosen statistic, and assessAll then merges them
 * by averaging ratios and widening the date and value ranges.
 */
package com.melvanix.pq.query.assessment;

import java.text.DecimalFormat;
import java.util.Date;

public class AssessmentEvaluation implements Cloneable{
	
	public AssessmentEvaluation(String title, double required, boolean lowerIsBetter, double availability, long reqPeriod){
		this.title = title;
		this.requiredAssessment = required;
		this.requiredAvailability = availability;
		this.minimumPeriod = reqPeriod;
		this.assessmentsShouldBeLower = lowerIsBetter;
	}
	
	
	/**
	 * True means values at or below requiredAssessment comply; false means values at or above it
	 * comply.
	 */
	protected boolean assessmentsShouldBeLower = false;
	protected long minimumPeriod = 0L;
	protected double requiredAssessment = Double.NaN;
	/**
	 * With 0.95 a record has enough data only while its excluded ratio is below 0.05.
	 */
	protected double requiredAvailability = 1.00;
	protected String title = "";
	
	protected Date startDate;
	protected Date endDate;
	
	/**
	 * A NaN measurement or NaN limit makes both comparisons false, so it never complies.
	 */
	protected boolean evaluateMeasurement(double measurement){
		return this.assessmentsShouldBeLower ? (measurement <= requiredAssessment ) : (measurement >= requiredAssessment);
	}
	
	/**
	 * A single record gets one of three outcomes: unknown (1, 0), compliant (0, 1) or
	 * non-compliant (0, 0); the non-compliant share is the remainder from getNonComplianceRatio.
	 */
	protected void setRatios(boolean enoughData, boolean requiredMet){
		this.unknownComplianceRatio = enoughData ? 0.0 : 1.00;
		this.complianceRatio = enoughData ? (requiredMet ? 1.0 : 0.0) : 0.0;
	}
		
	protected double minAssessment = Double.NaN;
	protected double maxAssessment = Double.NaN;
	protected double unknownComplianceRatio = 0.0;
	protected double complianceRatio = 0.0;
	
	
	protected long getDuration(){
		return endDate.getTime()-startDate.getTime();
	}

	public double getComplianceRatio() {
		return complianceRatio;
	}


	public double getNonComplianceRatio() {
		return 1.0-complianceRatio-unknownComplianceRatio;
	}


	public double getUnknownComplianceRatio() {
		return unknownComplianceRatio;
	}

	
	protected void setEndDate(Date end){
		this.endDate = new Date(end.getTime());
	}
	
	protected void setStartDate(Date start){
		this.startDate = new Date(start.getTime());
	}
	
	public Date getStartDate() {
		return new Date(startDate.getTime());
	}

	public Date getEndDate() {
		return new Date(endDate.getTime());
	}

	/**
	 * The worst value is the maximum when lower is better and the minimum otherwise; NaN if
	 * nothing was assessed.
	 */
	public Double getWorstAssessment() {
		return new Double(this.assessmentsShouldBeLower ? maxAssessment : minAssessment);
	}


	public Double getRequiredAssessment() {
		return new Double(requiredAssessment);
	}


	public String getTitle() {
		return title;
	}
	
	/**
	 * Each record gets its own evaluation, so its single outcome can be averaged by assessAll;
	 * this object's fields are then overwritten with the merged result.
	 */
	public void assessMaxPercentile(AssessmentRecord[] evals){
		AssessmentEvaluation[] tempEvals = new AssessmentEvaluation[evals.length];
		for(int i = 0; i < evals.length; i++){
			tempEvals[i] = new AssessmentEvaluation(title, requiredAssessment, assessmentsShouldBeLower, requiredAvailability, minimumPeriod);
			tempEvals[i].assess(evals[i], evals[i].getMaxPercentile());
		}
		assessAll(tempEvals);
	}

	public void assessMinPercentile(AssessmentRecord[] evals){
		AssessmentEvaluation[] tempEvals = new AssessmentEvaluation[evals.length];
		for(int i = 0; i < evals.length; i++){
			tempEvals[i] = new AssessmentEvaluation(title, requiredAssessment, assessmentsShouldBeLower, requiredAvailability, minimumPeriod);
			tempEvals[i].assess(evals[i], evals[i].getMinPercentile());
		}
		assessAll(tempEvals);
	}

	public void assessMax(AssessmentRecord[] evals){
		AssessmentEvaluation[] tempEvals = new AssessmentEvaluation[evals.length];
		for(int i = 0; i < evals.length; i++){
			tempEvals[i] = new AssessmentEvaluation(title, requiredAssessment, assessmentsShouldBeLower, requiredAvailability, minimumPeriod);
			tempEvals[i].assess(evals[i], evals[i].getMax());
		}
		assessAll(tempEvals);
	}

	public void assessMin(AssessmentRecord[] evals){
		AssessmentEvaluation[] tempEvals = new AssessmentEvaluation[evals.length];
		for(int i = 0; i < evals.length; i++){
			tempEvals[i] = new AssessmentEvaluation(title, requiredAssessment, assessmentsShouldBeLower, requiredAvailability, minimumPeriod);
			tempEvals[i].assess(evals[i], evals[i].getMin());
		}
		assessAll(tempEvals);
	}
	
	public void assess(AssessmentRecord ar, double measurement){
		setStartDate(ar.getStartDate());
		setEndDate(ar.getEndDate());
		this.maxAssessment = measurement;
		this.minAssessment = measurement;
		// A record spanning less than minimumPeriod is fully unknown, whatever its data.
		if(getDuration()<this.minimumPeriod){
			setRatios(false, false);
		}else{
			// Example: with requiredAvailability 0.9, excluded 0.05 is below the 0.1 limit and is
			// judged; excluded 0.2 is not, so the record is unknown.
			setRatios(ar.getExcluded()<(1.0-requiredAvailability), evaluateMeasurement(measurement));
		}
	}
	
	public void assessAll(AssessmentEvaluation[] evals){
		// The sentinels let the first record replace every bound; min and max turn back into NaN
		// below if no record supplied a number.
		unknownComplianceRatio = 0.0;
		complianceRatio = 0.0;
		this.minAssessment = Double.MAX_VALUE;
		this.maxAssessment = -Double.MAX_VALUE;
		this.startDate = new Date(Long.MAX_VALUE);
		this.endDate = new Date(0);
		for(int i = 0; i < evals.length; i++){
			this.startDate.setTime(Math.min(this.startDate.getTime(), evals[i].startDate.getTime()));
			this.endDate.setTime(Math.max(this.endDate.getTime(), evals[i].endDate.getTime()));
			this.minAssessment = minIgnoringNaN(this.minAssessment, evals[i].minAssessment);
			this.maxAssessment = maxIgnoringNaN(this.maxAssessment, evals[i].maxAssessment);
			this.unknownComplianceRatio+=evals[i].unknownComplianceRatio;
			this.complianceRatio+=evals[i].complianceRatio;
			
		}
		if(this.minAssessment == Double.MAX_VALUE)
			this.minAssessment = Double.NaN;
		if(this.maxAssessment == -Double.MAX_VALUE)
			this.maxAssessment = Double.NaN;
		// Every record counts equally, whatever its length: outcomes compliant, compliant, unknown
		// give compliance 2/3, unknown 1/3, non-compliance 0. With an empty array, 0/0 makes both
		// ratios NaN and the dates stay at their sentinels.
		this.unknownComplianceRatio/=(double)evals.length;
		this.complianceRatio/=(double)evals.length;
	}

	
	/**
	 * NaN counts as missing: the other value is returned, and NaN results only if both are NaN.
	 */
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

	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
    private DecimalFormat numFormat = new DecimalFormat("#0.0");
	@Override
	public String toString() {
		return getTitle()+" on " + getEndDate() + " with "
				+ "Compliance=" + numFormat.format(100*getComplianceRatio())
				+ " NonCompliance=" + numFormat.format(100*getNonComplianceRatio())
				+ " Unknown=" + numFormat.format(100*getUnknownComplianceRatio())
				+ " Worst value=" + numFormat.format(getWorstAssessment())
				+ " Required value=" + numFormat.format(requiredAssessment);
	}
}
