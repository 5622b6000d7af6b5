package com.melvanix.pq.standards;

public class NRS048_1996_Standard  {

	public static final EventClass DIP_S_EVENTCLASS =	
		new EventClass("Dip type S");
	public static final EventClass DIP_T_EVENTCLASS =  
		new EventClass("Dip type T");
	public static final EventClass DIP_X_EVENTCLASS =	
                new EventClass("Dip type X");
	public static final EventClass DIP_Y_EVENTCLASS =	
                new EventClass("Dip type Y");
	public static final EventClass DIP_Z_EVENTCLASS =				
                new EventClass("Dip type Z");
	public static final EventClass INSIGNIFICANT_EVENTCLASS =		
                new EventClass("Insignificant");
	public static final EventClass INTERRUPTION_EVENTCLASS =			
                new EventClass("Interruption");
	public static final EventClass SURGE_EVENTCLASS =				
                new EventClass("Swell");
	public static final EventClass REGULATION_EVENTCLASS =			
                new EventClass("Regulation");


	/**
	 * Dip type categories according to NRS-048-6
	 * @param r The residual voltage ratio to nominal
	 * @param dt The duration of the dip in milliseconds
	 */
	public static EventClass getDipType(double r, double dt) {

			// The order of the checks decides overlapping regions. Example: r 0.5 and dt 200 falls
			// through to type S, while r 0.2 and dt 700 is type Z, because Z is checked before T.
			if (r > 0.9 && r < 1.1)
				return INSIGNIFICANT_EVENTCLASS;
			
			if ( dt < 20.0) 
				return INSIGNIFICANT_EVENTCLASS;
		
			// Only a rise to at least 1.1 counts as a swell
		        if (r >= 1.1) return SURGE_EVENTCLASS;
			
			// Only events of at least 3000 ms reach Interruption or Regulation. Shorter ones,
			// however deep, end up as dips.
			if( dt >= 3000 && r <= 0.01) {
				return INTERRUPTION_EVENTCLASS;
			}

			if (dt >= 3000) return REGULATION_EVENTCLASS;
			
			// A dip of some kind
		if (r > 0.8) return DIP_Y_EVENTCLASS;
			
		if (dt >= 600) return DIP_Z_EVENTCLASS;

		// Reached only for dt below 600, so T is the deep, short corner.
		if (r < 0.4) return DIP_T_EVENTCLASS;
		
		if (dt >= 150) return DIP_S_EVENTCLASS;

		return DIP_X_EVENTCLASS;
	}

}// class
