/*
 * Sorts a voltage event into one of the shared EventClass constants below, using its duration and
 * residual voltage ratio. The checks run in order and the first match wins, so reordering them
 * changes how overlapping cases are classified.
 */
package com.melvanix.pq.standards;

public class EN50160S_1995_Standard {
    /**
     * 
     * @param durationInMilliSeconds event duration
     * @param resVoltage residual voltage level this is a ratio to nominal (1 = nominal, 0 = ground voltage)
     */
	public static EventClass getClassification(long durationInMilliSeconds, double resVoltage) {
		// Both bounds are exclusive, so a ratio of exactly 0.9 or 1.1 falls through to the later
		// checks.
		if (resVoltage < 1.1 && resVoltage > 0.9)
			return INSIGNIFICANT_EVENTCLASS;

		if (durationInMilliSeconds < 20)
			return INSIGNIFICANT_EVENTCLASS;
		
		if (resVoltage >= 1.1)
			return OVERVOLTAGE_EVENTCLASS;
		
		if (durationInMilliSeconds < 1000 && resVoltage < 0.01)
			return VERYSHORT_INTERRUPTION_EVENTCLASS;

		// 60 * 3000 is 180000 ms, or three minutes. For example, 500 ms at 0.005 was already taken
		// above as very short, while 60000 ms at 0.005 lands here.
		if (durationInMilliSeconds < 60 * 3000 && resVoltage < 0.01)
			return SHORT_INTERRUPTION_EVENTCLASS;

		if (resVoltage < 0.01)
			return LONG_INTERRUPTION_EVENTCLASS;
		
		// Only events that are not interruptions reach this check: 70000 ms at 0.5 is an under
		// voltage, and 5000 ms at 0.5 is a dip.
		if (durationInMilliSeconds >= 60 * 1000)
			return UNDERVOLTAGE_EVENTCLASS;
			
		return DIP_EVENTCLASS;
	}
	
    public final static EventClass DIP_EVENTCLASS = 
    	new EventClass("Dip");	                  
    public final static EventClass VERYSHORT_INTERRUPTION_EVENTCLASS = 
		new EventClass("Very Short Interruption");           
    public final static EventClass SHORT_INTERRUPTION_EVENTCLASS = 
    	new EventClass("Short Interruption");                  
    public final static EventClass LONG_INTERRUPTION_EVENTCLASS = 
    	new EventClass("Long Interruption");                   
    public final static EventClass INSIGNIFICANT_EVENTCLASS = 
    	new EventClass("Insignificant");                
    public final static EventClass UNDERVOLTAGE_EVENTCLASS = 
    	new EventClass("Under Voltage");  
    public static final EventClass OVERVOLTAGE_EVENTCLASS =			new EventClass("Over Voltage");
    public final static EventClass VOLTAGETRANSIENT_EVENTCLASS = 
    	new EventClass("Voltage Transient");
	
}
