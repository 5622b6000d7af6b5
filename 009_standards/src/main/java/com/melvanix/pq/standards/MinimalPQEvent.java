package com.melvanix.pq.standards;

import java.util.Date;

/** Represents dips and interruption events.
 * 
 */
public class MinimalPQEvent implements Comparable, IScatterPlotEvent {

	private Date startTime;
	private Date endTime;
	private EventClass classification;
	private double resVolts;

	/**
	 * Constructor.
	 * 
	 * @param startDate
	 *            start of the event
	 * @param enDate
	 *            end of the event
	 * @param resV
	 *            residual voltage ratio
	 * @param ec
	 *            classification of the event
	 */
	public MinimalPQEvent(Date startDate, Date enDate, double resV, EventClass ec) {
		// The dates are copied in and out, so callers cannot change the event's times.
		startTime = new Date(startDate.getTime());
		endTime = new Date(enDate.getTime());
		classification = ec;
		resVolts = resV;
	}

	/** The actual duration of the event, in milliseconds.
	 */
	public long getDuration() {
		// This is negative when enDate is before startDate.
		return endTime.getTime() - startTime.getTime();
	}

	public double getResidualVoltageRatio() {
		return resVolts;
	}


	/**
	 * String rep of object.
	 */
	public String toString() {
		return "PQ Event on " + startTime + ": " + classification + " (" +
			getClassification() + ") ";
	}

	public Date getStartDate() {
		return new Date(startTime.getTime());
	}

	public Date getEndDate() {
		return new Date(endTime.getTime());
	}
	
	/**
	 * Comparator to enable sorting by start time
	 * 
	 * @param o1
	 *            target object
	 * @return result
	 */
	public int compareTo(Object o1) {
		// Ordering is by start time only; the argument must be a MinimalPQEvent or a
		// ClassCastException is thrown.
		return this.startTime.compareTo(((MinimalPQEvent) o1).startTime);
	}

	public EventClass getClassification() {
		return classification;
	}
	
	public String getClassificationString() {
		// Throws NullPointerException when the event was built with a null class.
		return classification.getShortDescription();
	}
}
