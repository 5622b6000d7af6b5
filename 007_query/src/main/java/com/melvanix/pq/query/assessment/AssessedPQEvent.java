/*
 * Holds one classified power-quality event: its start and end times, residual voltage ratio,
 * affected phases and event class. Dates are copied in the constructor and in the date getters, so
 * the stored times cannot be changed from outside, and events sort by start time.
 */
package com.melvanix.pq.query.assessment;

import com.melvanix.pq.standards.EventClass;

import java.util.Date;

public class AssessedPQEvent implements Comparable<AssessedPQEvent>{


	public AssessedPQEvent(Date start, Date end, double resVolt, String phases,EventClass cl){
		this.startTime = new Date(start.getTime());
		this.endTime = new Date(end.getTime());
		this.classification = cl;
		this.resVolts = resVolt;
		this.phases = phases;
	}
	private Date startTime;
	private Date endTime;
	private EventClass classification;
	private double resVolts;
	private String phases;

	public String getPhases() {
		return phases;
	}

	/**
	 * Milliseconds from start to end; it is negative if the end passed to the constructor was
	 * earlier than the start.
	 */
	public long getDuration(){
		return endTime.getTime()-startTime.getTime();
	}
	
	public double getResidualVoltageRatio() {
		return resVolts;
	}
	
	@Override
	public String toString() {
		return "PQ Event on "+startTime+ ": "+ classification + " ("+getClassification()+") ";
	}
	
	public Date getStartDate(){
		return new Date(startTime.getTime());
	}
	
	public Date getEndDate(){
		return new Date(endTime.getTime());
	}
	
	public int compareTo(AssessedPQEvent o) {
		return startTime.compareTo(o.startTime);
	}
	
	public EventClass getClassification(){
		return classification;
	}

	public String getClassificationString() {
		return classification.getShortDescription();
	}
	}
