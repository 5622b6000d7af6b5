/*
 * Defines classification regions as ScatterPlotEventClass polygons over duration in milliseconds
 * and residual voltage ratio, plus static lookups for supply limits. getScatterPlotCategory tests
 * a point against scatterPlotEventTypes in array order and returns the first class whose
 * fallsWithin accepts it, so overlaps between regions are settled by that order. The Y dip and
 * Insignificant classes override the plain bounding-box test to carve out their shapes. The
 * membership sets rely on EventClass equality, which compares descriptions only.
 */
package com.melvanix.pq.standards;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Domain knowledge (classifications/definitions according to the 2003 
 * edition of NRS-048-6) encapsulated in this class
 */
public class NRS048_2003_Standard {
	/**
	 * Stands in as an open upper ratio bound for the swell, over-voltage and insignificant
	 * regions; a ratio at or above it matches none of them.
	 */
	private static double MAX_DEVIATION = 10000.0;
	
	/**
	 * Corners pair up by index as (duration, ratio); since fallsWithin checks the bounding box
	 * with exclusive upper edges, this accepts 150 <= dt < 600 and 0.4 <= r < 0.8.
	 */
	public static final ScatterPlotEventClass DIP_S_EVENTCLASS =	
			new ScatterPlotEventClass("Dip type S", 
					new long[]{150,600,600,150},
					new double[]{0.8,0.8,0.4,0.4});
	public static final ScatterPlotEventClass DIP_T_EVENTCLASS =  
			new ScatterPlotEventClass("Dip type T", 
					new long[]{20,600,600,20},
					new double[]{0.4,0.4,0,0});
	
	/**
	 * Example: 100 ms at 0.65 misses S (needs at least 150 ms) and T (needs a ratio below 0.4),
	 * then lands here.
	 */
	public static final ScatterPlotEventClass DIP_X1_EVENTCLASS =	
                new ScatterPlotEventClass("Dip type X1", 
                		new long[]{20,150,150,20},
                		new double[]{0.7,0.7,0.6,0.6});
	public static final ScatterPlotEventClass DIP_X2_EVENTCLASS =	
                new ScatterPlotEventClass("Dip type X2", 
                		new long[]{20,150,150,20},
                		new double[]{0.6,0.6,0.4,0.4});
	
	public static final ScatterPlotEventClass DIP_Z1_EVENTCLASS =				
                new ScatterPlotEventClass("Dip type Z1", 
                		new long[]{600,3000,3000,600},
                		new double[]{0.85,0.85,0.7,0.7});
	public static final ScatterPlotEventClass DIP_Z2_EVENTCLASS =				
                new ScatterPlotEventClass("Dip type Z2", 
                		new long[]{600,3000,3000,600},
                		new double[]{0.7,0.7,0,0});
	
	// Stepped polygon: the bounding box check is narrowed by excluding the lower steps
	public static final ScatterPlotEventClass DIP_Y_EVENTCLASS =	
             new ScatterPlotEventClass("Dip type Y", 
                		new long[]{20,3000,3000,600,600,150,150,20},
                		new double[]{0.9,0.9,0.85,0.85,0.8,0.8,0.7,0.7}) {
                			// The bounding box alone would cover 20 to 3000 ms and 0.7 to 0.9,
                			// overlapping the S and Z1 regions; the two checks below cut away
                			// those lower steps.
                			public boolean fallsWithin(long dt, double d) {
                				if (! super.fallsWithin(dt, d) ) return false;

                // Example: 700 ms at 0.82 is inside the box but rejected here, leaving it for Z1.
                if (dt >= 600 && d < 0.85) return false;
                if (dt >= 150 && d < 0.8) return false;				
				return true;
			}
		};
	
	public static final ScatterPlotEventClass UNDERVOLTAGE_EVENTCLASS = 	
new ScatterPlotEventClass("Under-voltage",
			new long[]{3000,Long.MAX_VALUE,Long.MAX_VALUE,3000}, 
				new double[]{0.85,0.85,0.1,0.1});
  
	/**
	 * Listed last in scatterPlotEventTypes, after under-voltage, which covers ratios from 0.1 up,
	 * so only ratios below 0.1 reach this region.
	 */
	public static final ScatterPlotEventClass INTERRUPTION_EVENTCLASS =
new ScatterPlotEventClass("Interruption", 
				new long[]{3000,Long.MAX_VALUE,Long.MAX_VALUE,3000}, 
				new double[]{+0.1,0.1,0.0,0.0});
	/**
	 * 3000 to 60000 ms matches the cut that getInterruptionCategory uses at or above the HV level.
	 */
	public static final ScatterPlotEventClass MOMENTARY_INTERRUPTION_EVENTCLASS =
new ScatterPlotEventClass("Interruption (Momentary)", 
				new long[]{3000,60000,60000,3000}, 
				new double[]{0.1,0.1,0.0,0.0});
	
	public static final ScatterPlotEventClass SUSTAINED_INTERRUPTION_EVENTCLASS =
new ScatterPlotEventClass("Interruption (Sustained)", 
				new long[]{60000,Long.MAX_VALUE,Long.MAX_VALUE,60000}, 
				new double[]{0.1,0.1,0.0,0.0});

	/**
	 * Its box spans 20 to 3000 ms and ratios from 1.1 up to MAX_DEVIATION; over-voltage takes 3000
	 * ms and longer.
	 */
	public static final ScatterPlotEventClass SWELL_EVENTCLASS =
new ScatterPlotEventClass("Voltage Swell", 
				new long[]{20	,3000,3000,	20}, 
				new double[]{MAX_DEVIATION		,MAX_DEVIATION		,1.1				,1.1}
			);
	/**
	 * A plain EventClass without a polygon, so getScatterPlotCategory never returns it.
	 */
	public static final EventClass VOLTAGE_TRANSIENT_EVENTCLASS =
new EventClass("Voltage Transient");
	
	public static final ScatterPlotEventClass OVERVOLTAGE_EVENTCLASS =
                new ScatterPlotEventClass("Over-voltage", 
							new long[]{3000,Long.MAX_VALUE,Long.MAX_VALUE,3000}, 
							new double[]{MAX_DEVIATION,MAX_DEVIATION,1.1,1.1});

	// Everything shorter than 20 ms, or within the normal voltage band
	public static final ScatterPlotEventClass INSIGNIFICANT_EVENTCLASS =
		new ScatterPlotEventClass("Insignificant", 
						new long[]{0	,20	,20      ,Long.MAX_VALUE	, Long.MAX_VALUE,3000     ,3000	,20			,20,	0}, 
						new double[]{MAX_DEVIATION,MAX_DEVIATION	,1.1,1.1		      ,0.85			,0.85,0.9		,0.9,	Double.MIN_VALUE,	Double.MIN_VALUE}) {
				// Every event under 20 ms is insignificant whatever its ratio, because no earlier
				// region starts below 20 ms.
				public boolean fallsWithin(long dt, double r) {
					if (dt < 20) return true;
					// A ratio of exactly 1.1 passes this check, but swell or over-voltage claim it
					// first because they come earlier in the array.
					if (r > 1.1) return false;
					if (r < 0.85 && dt >= 3000) return false;
					// Below 3000 ms the normal band starts at 0.9, and from 3000 ms it starts at
					// 0.85, matching the stepped corners above.
					if (r < 0.9 && dt < 3000) return false;
					return true;
				}

			};

	private static ScatterPlotEventClass[] officialDipEvents = 
		new ScatterPlotEventClass[]{
		DIP_S_EVENTCLASS, DIP_T_EVENTCLASS, DIP_X1_EVENTCLASS, DIP_X2_EVENTCLASS,
		DIP_Y_EVENTCLASS, DIP_Z1_EVENTCLASS, DIP_Z2_EVENTCLASS, SWELL_EVENTCLASS
	};
	/**
	 * Built from an array only for this set; wrapped as unmodifiable, so callers cannot add
	 * classes.
	 */
	public static Set<EventClass> OFFICIAL_DIP_EVENTS = 
		Collections.unmodifiableSet(new HashSet<EventClass>(	Arrays.asList(officialDipEvents)));
		

	private static ScatterPlotEventClass[] officialInterruptionEvents = 
		new ScatterPlotEventClass[]{
				SUSTAINED_INTERRUPTION_EVENTCLASS, MOMENTARY_INTERRUPTION_EVENTCLASS
			};
	public static Set<EventClass> OFFICIAL_INTERRUPTION_EVENTS = 
		Collections.unmodifiableSet(
			new HashSet<EventClass>(
				Arrays.asList(officialInterruptionEvents)));
		
	
	/**
	 * contains() works by description, so any EventClass with the same text, such as "Dip type S",
	 * counts as flaggable.
	 */
	public static Set<EventClass> FLAGGABLE_EVENTS = 
		Collections.unmodifiableSet(
			new HashSet<EventClass>(
					Arrays.asList(new EventClass[] {
		DIP_S_EVENTCLASS, DIP_T_EVENTCLASS, DIP_X1_EVENTCLASS, DIP_X2_EVENTCLASS, DIP_Y_EVENTCLASS, DIP_Z1_EVENTCLASS, DIP_Z2_EVENTCLASS,
	            INTERRUPTION_EVENTCLASS, MOMENTARY_INTERRUPTION_EVENTCLASS, SUSTAINED_INTERRUPTION_EVENTCLASS
			})));
		

	/** The published scatterplot categories, in order of precedence (the first matching category wins).*/
	public static ScatterPlotEventClass[] scatterPlotEventTypes = new ScatterPlotEventClass[] {
			DIP_S_EVENTCLASS, DIP_T_EVENTCLASS, DIP_X1_EVENTCLASS, DIP_X2_EVENTCLASS, DIP_Y_EVENTCLASS, DIP_Z1_EVENTCLASS, DIP_Z2_EVENTCLASS, 
			SWELL_EVENTCLASS, UNDERVOLTAGE_EVENTCLASS, OVERVOLTAGE_EVENTCLASS, INSIGNIFICANT_EVENTCLASS, INTERRUPTION_EVENTCLASS 
	};
		
	/**
	 * Returns null when no region accepts the point: for example, 100 ms at a ratio of 20000 fails
	 * the swell bound at MAX_DEVIATION and is rejected by the insignificant check for being above
	 * 1.1.
	 */
	public static ScatterPlotEventClass getScatterPlotCategory(long dt, double r) {
		for (ScatterPlotEventClass spec : scatterPlotEventTypes) {
			if (spec.fallsWithin(dt, r)) return spec;
		}
		return null;
	}

	// Voltage levels
	public static double EHV_NETWORK_VOLTAGE_LEVEL = 220000.0;
	/**
	 * Used by getInterruptionCategory to choose the momentary period.
	 */
	public static double HV_NETWORK_VOLTAGE_LEVEL = 44000.0;
	public static double MV_NETWORK_VOLTAGE_LEVEL = 1000.0;	
	
	public static final double FLICKER_COMPATIBILITY_LEVEL = 1.0;
	
	public static final double THD_COMPATIBILITY_LEVEL = 8.0;

	/**
	 * Interruption category, or null if the event is not an interruption.
	 * Networks below the HV level use a longer momentary period.
	 */
	public static ScatterPlotEventClass getInterruptionCategory(long dt, double r, double networkVoltage) {
		// This threshold of 0.15 is looser than the 0.1 ratio bound of the interruption polygons,
		// so both methods can disagree for ratios from 0.1 to 0.15.
		if (r > 0.15) return null;
		if (dt < 3000) return null;

		// Example: 120000 ms on an 11000 V network is momentary (under 300000 ms), while the same
		// event at 132000 V is sustained (60000 ms or more).
		if (networkVoltage < HV_NETWORK_VOLTAGE_LEVEL) {
			return dt < 300000 ? MOMENTARY_INTERRUPTION_EVENTCLASS : SUSTAINED_INTERRUPTION_EVENTCLASS;
		}
		return dt < 60000 ? MOMENTARY_INTERRUPTION_EVENTCLASS : 
			SUSTAINED_INTERRUPTION_EVENTCLASS;
		
	}
		
	/** The maximum deviation ratio for the compatibility level of a supply voltage.
	 */
	public static double getMagnitudeCompatibilityDeviationRatio(double inVolts) {
		// Supplies at 500 V or more get the tighter ratio.
		return inVolts >= 500.0 ? .05 : 0.1;
	}

	/** The maximum deviation ratio for emission limits.
	 */
	public static double getMagnitudeLimitDeviationRatio(double inVolts) {
		return inVolts >= 500.0 ? .1: 0.15;
	}


	/** Limits for network voltages at the Network's side of the POC
	 * 
	 */
	public static double getMagnitudeMaxVoltage(double inVolts) {
		// Below 500 V the limit ratio is 0.15, so 230 V gives 264.5 V.
		if (inVolts < 500) return inVolts * (1.0 + getMagnitudeLimitDeviationRatio(inVolts));
		// From 500 V the limit ratio is 0.1, so 11000 V gives 12100 V.
		if (inVolts <= 44000.0) return inVolts * 1.1;
		// From here up to 400000 V a tabulated maximum is returned instead of a ratio, e.g. 132000
		// V maps to 145000 V.
		if (inVolts <= 66000) return 72500;
		if (inVolts <= 88000) return 100000;
		if (inVolts <= 132000.0) return 145000.0;
		if (inVolts <= 220000.0) return 245000.0;
		if (inVolts <= 275000.0) return 300000;
		if (inVolts <= 400000.0) return 420000;
		// Above 400000 V the ratio is 0.1 again, so 765000 V gives 841500 V.
		return inVolts * (1.0 + getMagnitudeLimitDeviationRatio(inVolts));
	}

	/**
	 * A ratio of 0.98 is used when the caller passes true, and 0.9 otherwise.
	 */
	public static double getRequiredAvailabilityRatio(boolean isAnInvestigation) {
		return isAnInvestigation ? .98 : .9 ;
	}

	public static double getUnbalanceCompatibilityLevel(boolean customersMostlyThreePhase ) {
		return customersMostlyThreePhase ? 2.0 : 3.0;	
	}

	public static double getRequiredFrequencyPercentileToRetain(boolean isAnIsland ) {
		return isAnIsland ? .95 : .995;
	}

	public static double getFrequencyCompatibilityRatio(boolean isAnIsland) {
		return isAnIsland ? 0.025 : 0.02;
	}
	
	/**
	 * The island case allows the wider ratio, both here and in getFrequencyCompatibilityRatio.
	 */
	public static double getFrequencyLimitRatio(boolean isAnIsland) {
		return isAnIsland ? 0.05 : 0.025;
	}

	/**
	 * The compatibility levels
	 */
	public static final double[] HARMONIC_COMPATIBILITY_LEVELS = new double[] {
		100, 100, // dc and fundamental
		2,		5, // 2, 3
		1, 	6, // 4, 5
		0.5,5, // 6, 7
		0.5,1.5, // 8, 9
		0.5,3.5, // 10, 11
		0.458,3,
		0.429,2.303,
		0.406,2,
		0.389,1.761,
		0.375,0.2,
		0.364,1.408,
		0.354,1.274,
		0.346,0.2,
		0.339,1.061,
		0.333,0.975,
		0.328,0.2,
		0.324,0.833,
		0.319,0.773,
		0.316,0.2,
		0.313,0.671,
		0.310,0.627,
		0.307,4.2,
		0.304,0.551,
		0.302,0.518,
		0.300

	};
}
