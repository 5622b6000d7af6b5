package com.melvanix.pq.standards;

/** Representation of a kind of event type. This class is largely
 * implemented in order to see a connections between various
 * definitions and means of classifying events in the standards.
 *  
 */
public class EventClass implements Comparable<EventClass> {
	private String description;
	
	public EventClass(String classDescription) {
		description = classDescription;
	}
	
	/** A (short, human readable) description of the event. 
	 *  English only for now. The description may be (possibly heavily)
	 *  standard dependent.
	 */
	public String getShortDescription() {
		return description;
	}
	
	public String toString() {
		return getShortDescription();
	}

	/** Compares based solely on the string description! */
	public int compareTo(EventClass o) {
		// Ordering and equality use only the description, so classes from different standards with
		// the same text, such as "Insignificant", are equal.
		return description.compareTo(o.description);
	}

	/** Based solely on the string description, consistent with equals. */
	public int hashCode() {
		return description.hashCode();
	}

	/** Again based solely on the string description.*/
	public boolean equals(Object o) {
		// A non-EventClass argument throws ClassCastException.
		return description.equals(((EventClass)o).description);		
	}
	
	
}
