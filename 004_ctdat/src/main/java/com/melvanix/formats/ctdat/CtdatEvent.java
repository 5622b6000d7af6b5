/*
 * Holds one event's parameter descriptions and values as parallel arrays and looks values up by
 * parameter name. Start and end dates come from named parameters holding milliseconds, and events
 * sort by start date.
 */
package com.melvanix.formats.ctdat;

import java.util.Date;

public class CtdatEvent implements Comparable<CtdatEvent> {
	
	
	public CtdatEvent() {};

	public String eventStorer;
	public String recorderName;
	public int recorderSessionID;

	public CtdatParameterDescription[] parameterDescriptions;
	public double[][]                  parameterValues;
	
	public String startDateParameter = "EVENTSTART..MAG.INST";
	public String endDateParameter = "EVENTEND..MAG.INST";

	public Date getStartDate() {
		double ms = getParameter(startDateParameter)[0];
		return new Date((long) ms);
	}
	
	public Date getEndDate() {
		// With no end parameter, the event ends when it starts.
		if(getParameterIndex(endDateParameter) == -1) {
			return getStartDate();
		}
		return new Date((long) getParameter(endDateParameter)[0]);
	}
	
	public boolean hasChannelDesignator() {
		int lastDot = eventStorer.lastIndexOf('.');
		// True when exactly one character follows the last dot, e.g. "A.B.3": length 5 minus index
		// 3 is 2.
		return eventStorer.length() - lastDot == 2;
	}
	
	public int getChannelDesignator() {
		if(!hasChannelDesignator()) {
			return -1;
		}
		int lastDot = eventStorer.lastIndexOf('.');
		return Integer.parseInt(eventStorer.substring(lastDot + 1));
	}


	public double[] getParameter(String title) {
		// An unknown title gives index -1 and so an ArrayIndexOutOfBoundsException.
		return parameterValues[getParameterIndex(title)];
	}
	
	private int getParameterIndex(String title) {
		for (int i = 0; i < parameterDescriptions.length; i++) {
			if(parameterDescriptions[i].parameterName.equals(title)) {
				return i;
			}
		}
		return -1;
	}

	public int compareTo(CtdatEvent other) {
		// Sort by start date
		return getStartDate().compareTo(other.getStartDate());
	}
	
	public java.lang.String toString() {
		return "Event on " + getStartDate() + " from " + eventStorer + " at " + getStartDate();
	};

}
