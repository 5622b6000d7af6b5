/*
 * Counts the events of one class over a period and sums their durations; setPeriod sets the period
 * and its excluded and discarded ratios together.
 */
package com.melvanix.pq.query.assessment;

import com.melvanix.pq.standards.EventClass;

import java.text.DecimalFormat;
import java.util.Date;

public class EventCountRecord implements Cloneable{
	protected Date startDate;
	protected Date endDate;
	
	public EventCountRecord(EventClass desiredCategory){
		this.eventClass= desiredCategory;
	}
	
	public void setEndDate(java.util.Date end){
		this.endDate = new Date(end.getTime());
	}
	
	public long getTotalDuration() {
		return totalDuration;
	}

	public EventClass getEventClass() {
		return eventClass;
	}
	
	public String getEventClassDescription() {
		return eventClass.getShortDescription();
	}

	public void setStartDate(java.util.Date start){
		this.startDate = new Date(start.getTime());
	}
	
	public double getDiscarded() {
		return discarded ;
	}
	
	public int getNumEvents() {
		return numEvents ;
	}

	public Date getStartDate() {
		return new Date(startDate.getTime());
	}

	public Date getEndDate() {
		return new Date(endDate.getTime());
	}
	
	public double getExcluded(){
		return excluded;
	}

	protected double excluded = 0.0;
	protected double discarded = 0.0;
	protected int numEvents = 0;
	private long totalDuration = 0L;
	protected EventClass eventClass = null;

	/**
	 * Only an event equal to the tracked class is counted, returning true; null or any other class
	 * leaves the counters unchanged and returns false.
	 */
	public boolean count(EventClass event, long durationMillis) {
		if(event == null) return false;
		if(!event.equals(eventClass)) return false;
		numEvents++;
		totalDuration+=durationMillis;
		return true;
	}
	
	/**
	 * The copy holds the same Date and EventClass objects as the original, while its numeric
	 * counters change independently.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
    private DecimalFormat numFormat = new DecimalFormat("#0.0");
	
	@Override
	public String toString() {
		return "Event Assessment on " + getEndDate() + " with " 
				+ numFormat.format(100*getExcluded()) + " (" 
				+ numFormat.format(100*getDiscarded()) +"%) " +
				
				"excluded measurments. " + "numEvents="
				+numEvents + " category="+eventClass;
	}

	/**
	 * Stores copies of both dates; the ratios are taken as given, with no range check.
	 */
	public void setPeriod(java.util.Date compStartTime, java.util.Date compEndTime,
			double excludedRatio, double discardedRatio) {
		this.setStartDate(compStartTime);
		this.setEndDate(compEndTime);
		this.excluded = excludedRatio;
		this.discarded = discardedRatio;
	}


}
