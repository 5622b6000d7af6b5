/*
 * Reads one meter point's trend data over whole days and reduces it to series bucketed by PERIOD.
 * The constructor widens the range from midnight of the first day to midnight after the last.
 * assess registers eight parameter queries, runs them in one queryByMeterPoint call, groups each
 * channel's samples into buckets, and reduces each bucket to the average of channel 0 or the
 * maximum over channels 0 to 2. The public maps are null until assess runs, and maxDemandDate is
 * the bucket with the highest kVASamples value.
 */
package com.melvanix.pq.query.assessment;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.formats.ctdat.CtdatValuesFacade;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.time.DateUtils;

public class ConsumptionAssessor {


	public ConsumptionAssessor(ICtdatStore ds, String meterPoint, Date firstDay, Date lastDay){
		if(lastDay.before(firstDay))
			throw new IllegalArgumentException("End Date may not be before Start Date");
		this.query = new QueryByMeterPoint(ds);
		// Example: a first day of day 1 at 14:20 and a last day of day 3 at 09:00 give an interval
		// from day 1 00:00 to day 4 00:00.
		interval = new IntervalAtPosition(meterPoint, DateUtils.truncate(firstDay, Calendar.DAY_OF_MONTH), DateUtils.addDays(DateUtils.truncate(lastDay, Calendar.DAY_OF_MONTH), 1));
		query.setMeterPointTimeInterval(interval);
	}
	
	public IntervalAtPosition interval;
	private static long TEN_MINUTES = 10*60*1000;
	/**
	 * 3 × 10 minutes = 1,800,000 ms.
	 */
	public static long PERIOD = 3*TEN_MINUTES;

	public Map<Date,Double> pqFlags;
	public Map<Date,Double> wattSamples;
	public Map<Date,Double> kVASamples;
	public Map<Date,Double> varSamples;
	public Map<Date,Double> pfSamples;
	public Map<Date,Double> crestSamples;
	public Map<Date,Double> iSamples;
	public Map<Date,Double> iUnbalanceSamples;
	public Date maxDemandDate;

	private QueryByMeterPoint query;

	public void assess(){
		CtdatValuesFacade facadeExclusionFlagSamples = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams.Derived", "IECCONFORMANCE..FLAG.BOOL"));
		CtdatValuesFacade facadeKVA = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams.Derived", "S.ALL.MAG.TOTAL"));
		CtdatValuesFacade facadeWatt = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams.Derived", "P.ALL.MAG.TOTAL"));
		CtdatValuesFacade facadeVAR = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams.Derived", "Q.ALL.MAG.TOTAL"));
		CtdatValuesFacade facadePf = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams.Derived", "S.ALL.PF.TOTAL"));
		CtdatValuesFacade facadeCrest = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams", "CRESTFACTOR.ALL.MAG.RMS"));
		CtdatValuesFacade facadeI = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams", "I.ALL.MAG.RMS"));
		CtdatValuesFacade facadeIunbalance = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams", "IUNBALANCE.1.MAG.RMS"));
		
		// The facades are built on the query handles first and are read only after this single
		// run.
		this.query.queryByMeterPoint();
		
		this.pqFlags = max(
				group(facadeExclusionFlagSamples,0),
				group(facadeExclusionFlagSamples,1),
				group(facadeExclusionFlagSamples,2));
		
		this.kVASamples = average(group(facadeKVA, 0));
		this.wattSamples = average(group(facadeWatt, 0));
		this.varSamples = average(group(facadeVAR, 0));
		this.pfSamples = average(group(facadePf, 0));
		this.crestSamples = max(
				group(facadeCrest,0),
				group(facadeCrest,1),
				group(facadeCrest,2));
		this.iSamples = max(
				group(facadeI,0),
				group(facadeI,1),
				group(facadeI,2));
		this.iUnbalanceSamples = average(group(facadeIunbalance,0));
		this.maxDemandDate = getDateOfMax(kVASamples);
	}
	
	
	private Date getDateOfMax(Map<Date, Double> samples){
		Entry<Date, Double> max = null;
		for(Entry<Date, Double> entry : samples.entrySet()){
			// A tie keeps whichever entry the HashMap yields first; an empty map gives null.
			if(max == null || entry.getValue()>max.getValue())
				max = entry;
		}
		return max==null ? null : max.getKey();
	}
	
	public double accum(Map<Date,Double> source){
		double accum = 0.0;
		for(double val : source.values()){
			accum+=val;
		}
		return accum;
	}
	
	/**
	 * Bucket dates come only from source0; source1 and source2 must hold a list for each of those
	 * dates.
	 */
	private Map<Date,Double> max(Map<Date, List<Double>> source0, Map<Date, List<Double>> source1, Map<Date, List<Double>> source2){
		Map<Date,Double> result = new HashMap<Date, Double>();
		for(Date date: source0.keySet()){
			double max = Double.NEGATIVE_INFINITY;
			for(double val : source0.get(date)){
				if(val>max) max = val;
			}
			for(double val : source1.get(date)){
				if(val>max) max = val;
			}
			for(double val : source2.get(date)){
				if(val>max) max = val;
			}
			result.put(date, max);
		}
		return result;
	}
	
	private Map<Date,Double> average(Map<Date, List<Double>> source){
		Map<Date,Double> result = new HashMap<Date, Double>();
		for(Date date: source.keySet()){
			double accum = 0.0;
			List<Double> values = source.get(date);
			for(double val : values){
				accum+=val;
			}
			// The list is never empty, because group creates a list only when it adds a value to
			// it.
			result.put(date, accum/values.size());
		}
		return result;
	}
	
	private Map<Date,List<Double>> group(CtdatValuesFacade source, int channel){
		// allTimes holds the timestamps of all sections end to end; offset marks where the current
		// section's times start and advances by that section's channel-0 sample count, even when
		// this channel is absent.
		double [] allTimes = source.getCombinedTimeValues();
		Map<Date,List<Double>> grouped = new HashMap<Date, List<Double>>();
		// Section by section, so a section without this channel adds nothing and each value keeps
		// its own section's time.
		int offset = 0;
		for(CtdatParameterValues section : source.getSections()){
			if(channel < section.getNumChannels()){
				double [] allValues = section.samples[channel];
				for(int i = 0; i < allValues.length; i++){
					Date sampleDate = new Date((long)allTimes[offset + i]);
					Date date = findNewDate(sampleDate);
					// The window is open at the start and closed at the end: a sample rounding to
					// midnight of the first day is dropped, while one rounding to the final
					// midnight is kept.
					if(date.after(interval.getStartDate())
							&& !date.after(interval.getEndDate())){
						if(!grouped.containsKey(date)){
							grouped.put(date, new ArrayList<Double>());
						}
						grouped.get(date).add(allValues[i]);
					}
				}
			}
			offset += section.samples[0].length;
		}
		return grouped;
	}	
	
	// Moves the time forward in ten-minute steps until it lands on a PERIOD boundary
	private Date findNewDate(Date d){
		// Boundaries are multiples of PERIOD in epoch milliseconds, and input times must be whole
		// multiples of ten minutes for the loop to stop; 10:10 steps to 10:20 and then 10:30,
		// while 10:30 stays.
		long t = d.getTime();
		while(t%(PERIOD)!=0){
			t+=TEN_MINUTES;
		}
		return new Date(t);
	}
	
	
	/**
	 * Steps backwards from `from` by sampleRate: i=0 looks up `from` itself. With PERIOD and 3
	 * samples it needs `from`, 30 and 60 minutes earlier, and it returns null as soon as one is
	 * missing.
	 */
	public static double[] findSourceSamples(Map<Date,Double> candidates, Date from, long sampleRate, int numSamples){
		double[] values = new double[numSamples];
		for(int i = 0; i < numSamples; i++){
			Date searchFor = new Date(from.getTime()-i*sampleRate);
			if(!candidates.containsKey(searchFor))
				return null;
			values[i] = candidates.get(searchFor);
		}
		return values;
	}	
}
