package com.melvanix.pq.standards;

import com.melvanix.util.time.TimeInterval;

/** Abstract representation of a power quality event.
 */

public interface IPowerQualityEvent extends TimeInterval {
	
	/** A classification for the event, as done according to one (or more) 
	 *  Power Quality standards. 
	 */
	public EventClass getClassification();
	
	
	
}
