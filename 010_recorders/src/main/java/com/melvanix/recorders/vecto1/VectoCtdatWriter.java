/*
 * Converts the parsed contents of one recorder file into ctdat streams and saves them through a
 * CtdatImportHelper built on the given store. saveAll saves the configuration first, then trends,
 * dips, transients and system events. Each stream kind groups its items by day with a DayBinner.
 * For each day it refills the size fields of a reused writer (startAt, numRecords, samples) and
 * hands it to helper.saveIt. Because writers are reused across days and sections, every loop
 * overwrites all of these fields before saving.
 */
package com.melvanix.recorders.vecto1;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterDescription;
import com.melvanix.formats.ctdat.CtdatStreamParser;
import com.melvanix.formats.ctdat.CtdatStreamWriter;
import com.melvanix.recorders.provo2.CtdatImportHelper;
import com.melvanix.util.time.DateUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class VectoCtdatWriter {
	private static final Logger LOG = Logger.getLogger(VectoCtdatWriter.class);
	
	private VectoRevFileContents revContents;
	private CtdatImportHelper helper;
	
	/**
	 * saveConfiguration runs first, so helper.config starts a new session at the configuration
	 * date before any stream is saved.
	 */
	public void saveAll(String meterPointName, String meterPointDescription) throws IOException{
		saveConfiguration(meterPointName, meterPointDescription);
		saveTrends();
		saveDips();
		saveTransients();
		saveSystemEvents();
	}
	
	public VectoCtdatWriter(ICtdatStore ds, VectoRevFileContents rev){
		helper = new CtdatImportHelper(ds);
		revContents = rev;
	}

	private boolean append = false;
	/**
	 * Must give the same count, in the same order, as the descriptions set in saveTrends and the
	 * slots filled by writeTrendSample; THD takes two slots (odd and even). For example, RMS and
	 * THD on gives 3.
	 */
	public int getNumStorerTrendParams(){
		int numParams = 0;
		if (revContents.config.trendRmsOn)
			numParams += 1;
		if (revContents.config.trendPhasorsOn)
			numParams += 1;
		if (revContents.config.trendTHDOn)
			numParams += 2;
		if (revContents.config.trendUnbalanceOn)
			numParams += 1;
		return numParams;
	}

	/**
	 * The second argument matches the rows each value holds: three per-phase rows here, and one
	 * row for unbalance.
	 */
	private CtdatParameterDescription vRMSParameter = new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 3, "V.ALL.MAG.RMS", "VOLT", 0.01d);
	private CtdatParameterDescription vPhasorParameter = new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 3, "V.1.MAG.RMS", "VOLT", 0.01d);
	private CtdatParameterDescription vTHDOddParameter = new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 3, "VTHD.ODD.MAG.RMS", "PERCENT", 0.01d);
	private CtdatParameterDescription vTHDEvenParameter = new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT16, 3, "VTHD.EVEN.MAG.RMS", "PERCENT", 0.01d);
	private CtdatParameterDescription vUnbalanceParameter = new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT16, 1, "VUNBALANCE.1.MAG.RMS", "PERCENT", 0.1d);	
	/**
	 * Builds one writer for the enabled averaged parameters and one for the enabled harmonics. It
	 * bins samples by their end time, splits each day into runs of evenly spaced samples, and
	 * saves each run as its own file pair.
	 */
	public void saveTrends() throws IOException{
		if (revContents.trendSamples.isEmpty())
			return;

		// create trend writer
		CtdatStreamWriter trendStorerWriter = helper.createWriter(new CtdatParameterDescription[getNumStorerTrendParams()], revContents.serialNumber);
		int trendParamNum = 0;
		if (revContents.config.trendRmsOn)
			trendStorerWriter.parameterDescriptions[trendParamNum++] = vRMSParameter;
		if (revContents.config.trendPhasorsOn)
			trendStorerWriter.parameterDescriptions[trendParamNum++] = vPhasorParameter;
		if (revContents.config.trendTHDOn){
			trendStorerWriter.parameterDescriptions[trendParamNum++] = vTHDOddParameter;
			trendStorerWriter.parameterDescriptions[trendParamNum++] = vTHDEvenParameter;
		}
		if (revContents.config.trendUnbalanceOn)
			trendStorerWriter.parameterDescriptions[trendParamNum++] = vUnbalanceParameter;
		
		// create harmonics writer
		CtdatStreamWriter harmonicsStorerWriter = helper.createWriter(new CtdatParameterDescription[revContents.config.getNumHarmonics()], revContents.serialNumber);
		int hNum = 0;
		for (int h=0; h<revContents.config.harmonicOn.length; h++)
			if (revContents.config.harmonicOn[h])
				harmonicsStorerWriter.parameterDescriptions[hNum++] = new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 3, "V."+h+".MAG.RMS", "VOLT", 0.01d);

		// split to daily segments 
		CtdatImportHelper.DayBinner<VectoTrendSample> binner = new CtdatImportHelper.DayBinner<VectoTrendSample>();
		for(VectoTrendSample sample : revContents.trendSamples)
			binner.add(sample, sample.endsAt);
		
		// save by day
		for (Date day : binner.getDates()){
			List<VectoTrendSample> todaysSamples = binner.getContentsOfDate(day);
			// A sample stays in the current section while its gap from the previous one is within
			// 10 s of trendInterval.
			List<List<VectoTrendSample>> sections = groupTrendSamples(todaysSamples, 10000L);
			
			for (List<VectoTrendSample> sectionSamples : sections){
				saveTrends(sectionSamples, trendStorerWriter, harmonicsStorerWriter);
			}
		}
	}
	
	/**
	 * Shared by all three per-phase impulse writers.
	 */
	private CtdatParameterDescription[] transientParameters = new CtdatParameterDescription[]{
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_TIMESTAMP, 1, "EVENTSTART..MAG.INST", "JAVADATE", 1d),
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 1, "VPOSPEAKABS..MAG.INST", "VOLT", 0.1d),
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 1, "VNEGPEAKABS..MAG.INST", "VOLT", 0.1d)
	};
	
	public void saveTransients() throws IOException{
		if (revContents.transientEvents.isEmpty())
			return;
		
		// split to daily segments
		CtdatImportHelper.DayBinner<VectoFastTransient> binner = new CtdatImportHelper.DayBinner<VectoFastTransient>();
		for (VectoFastTransient spike : revContents.transientEvents)
			binner.add(spike, spike.at);
		
		// create impulse list writers, one per phase
		CtdatStreamWriter[] eventListWriter = new CtdatStreamWriter[3];
		for (int phase = 0; phase < eventListWriter.length; phase++){
			eventListWriter[phase] = helper.createWriter(transientParameters, revContents.serialNumber);
		}

		for (Date today : binner.getDates()){
			List<VectoFastTransient> todayEvents = binner.getContentsOfDate(today);
			
			for (int phase = 0; phase < eventListWriter.length; phase++){
				// complete size parameters for phase impulses events list
				eventListWriter[phase].dataID = CtdatStreamParser.DATA_ID_EVENT_FILE;
				// Every phase takes the day's first event time, even if that event is below
				// trigger on this phase.
				eventListWriter[phase].startAt = todayEvents.get(0).at;
				eventListWriter[phase].samplingPeriodMillis = 0L;
				// Uses the same trigger level as the filter below (skip when below, count when at
				// or above), so exactly numRecords rows get filled.
				eventListWriter[phase].numRecords = countTransientsOnSinglePhase(todayEvents, phase);
				eventListWriter[phase].samples = new double[eventListWriter[phase].numRecords][eventListWriter[phase].parameterDescriptions.length][][];
			}
			
			// write event parameters
			int[] eventCountPerPhase = new int[eventListWriter.length];
			for (VectoFastTransient event : todayEvents){
				LOG.debug("Converting transient " + event);
				for (int phase = 0; phase < eventListWriter.length; phase++){
					// select by maximal voltage
					if (event.vPeak[phase] < (revContents.config.impulseTriggerVolts * revContents.config.vtRatio))
						continue;
					
					// The event time is stored as epoch milliseconds in a double.
					eventListWriter[phase].samples[eventCountPerPhase[phase]][0] = new double[][]{{event.at.getTime()}};
					eventListWriter[phase].samples[eventCountPerPhase[phase]][1] = new double[][]{{event.vPeak[phase]}};
					// The negative peak column stores the negated positive peak of the same phase.
					eventListWriter[phase].samples[eventCountPerPhase[phase]][2] = new double[][]{{-event.vPeak[phase]}};
					
					eventCountPerPhase[phase]++;
				}
			}
			
			// write to ctdat
			for (int phase = 0; phase < eventListWriter.length; phase++){
				// Phases with no impulse that day get no file; titles are "Event.Impulse.0" to
				// "Event.Impulse.2".
				if (eventCountPerPhase[phase] > 0)
					helper.saveIt(eventListWriter[phase], "Event.Impulse."+phase, today);
			}
		}
	}
	
	CtdatParameterDescription[] systemEventParameters = {
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_TIMESTAMP, 1, "EVENTSTART..MAG.INST", "JAVADATE", 1d),
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT16, 1, "EVENTTYPE..ENUM.INST", "EVENTTYPEID", 1d),
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 1, "PERIOD..MAG.ACCUM", "SECONDS", 1d)
	};
	public void saveSystemEvents() throws IOException{
		CtdatImportHelper.DayBinner<Object> binner = new CtdatImportHelper.DayBinner<Object>();
		// The configuration date is binned as a Date object itself, which is how the loop below
		// tells it apart from the event types.
		binner.add(revContents.config.configDate, revContents.config.configDate);
		// Mains failures are binned by their end time, yet both their start and end records are
		// written into that day.
		for (VectoEventMainsFail event : revContents.mainsFailEvents)
			binner.add(event, event.endAt);
		for (VectoEventClockSync event : revContents.clockSyncEvents)
			binner.add(event, event.startAt);
		
		CtdatStreamWriter writer = helper.createWriter(systemEventParameters, revContents.serialNumber);
		writer.dataID = CtdatStreamParser.DATA_ID_EVENT_FILE;
		writer.samplingPeriodMillis = 0L;
		for (Date today : binner.getDates()){
			List<Object> todayEvents = binner.getContentsOfDate(today);

			// Unlike dips and transients, startAt is the day key itself rather than the first
			// event's time.
			writer.startAt = today;
			// Counted with the same rule as the loop below (two records per mains failure), so the
			// array is filled exactly.
			writer.numRecords = countNumSystemEvents(todayEvents);
			writer.samples = new double[writer.numRecords][writer.parameterDescriptions.length][][];

			// write event parameters
			int eventNum = 0;
			for (Object o : todayEvents){
				if (o instanceof Date){
					// write config change event
					Date eventDate = (Date)o;
					
					writer.samples[eventNum][0] = new double[][]{{eventDate.getTime()}};
					writer.samples[eventNum][1] = new double[][]{{2.0}};
					writer.samples[eventNum][2] = new double[][]{{0.0}};

					eventNum++;
				}else if (o instanceof VectoEventClockSync){
					VectoEventClockSync event = (VectoEventClockSync)o;
					writer.samples[eventNum][0] = new double[][]{{event.startAt.getTime()}};
					writer.samples[eventNum][1] = new double[][]{{4.0}};
					// For a clock sync, the adjustment goes into the PERIOD column; the other
					// record types write 0 there.
					writer.samples[eventNum][2] = new double[][]{{event.adjustmentInSeconds}};
					eventNum++;
				}else if (o instanceof VectoEventMainsFail){
					VectoEventMainsFail event = (VectoEventMainsFail)o;
					
					// main fail start event
					writer.samples[eventNum][0] = new double[][]{{event.startAt.getTime()}};
					writer.samples[eventNum][1] = new double[][]{{5.0}};
					writer.samples[eventNum][2] = new double[][]{{0.0}};
					eventNum++;

					// main fail end event
					writer.samples[eventNum][0] = new double[][]{{event.endAt.getTime()}};
					writer.samples[eventNum][1] = new double[][]{{0.0}};
					writer.samples[eventNum][2] = new double[][]{{0.0}};
					eventNum++;
				}
			}

			if (eventNum > 0)
				helper.saveIt(writer, "Event.System", today);
		}
	}
	
	/**
	 * Counts two for a mains failure and one for anything else, e.g. [Date, mains fail, clock
	 * sync] gives 4.
	 */
	private int countNumSystemEvents(List<Object> events){
		int count = 0;
		for (Object o : events){
			if (o instanceof VectoEventMainsFail)
				count += 2;
			else
				count++;	
		}
		return count;
	}
	
	public CtdatParameterDescription[] dipListParameters = {
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_TIMESTAMP, 1, "EVENTSTART..MAG.INST", "JAVADATE", 1d),
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_TIMESTAMP, 1, "EVENTEND..MAG.INST", "JAVADATE", 1d),
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 1, "V.ALL.MAG.PRE", "VOLT", 0.01d),
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 1, "V.ALL.MAG.MIN", "VOLT", 0.01d),
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 1, "V.ALL.MAG.MAX", "VOLT", 0.01d),
	};
	/**
	 * Bins dips by end time and writes one list per phase per day. It also writes a cycle RMS
	 * trend file for each dip, whether or not any phase qualified.
	 */
	public void saveDips() throws IOException{
		if (revContents.dipEvents.isEmpty())
			return;
		
		// split to daily segments
		CtdatImportHelper.DayBinner<VectoDipSurge> binner = new CtdatImportHelper.DayBinner<VectoDipSurge>();
		for (VectoDipSurge dip : revContents.dipEvents)
			binner.add(dip, dip.endAt);
		
		// create dip list writers, one per phase
		CtdatStreamWriter[] dipListWriter = new CtdatStreamWriter[3];
		for (int d=0; d<dipListWriter.length; d++){
			dipListWriter[d] = helper.createWriter(dipListParameters, revContents.serialNumber);
		}

		for (Date today : binner.getDates()){
			List<VectoDipSurge> todayEvents = binner.getContentsOfDate(today);
			
			for (int s=0; s<dipListWriter.length; s++){
				// complete size parameters for phase dips events list
				dipListWriter[s].dataID = CtdatStreamParser.DATA_ID_EVENT_FILE;
				// Every phase's list starts at the first binned dip's start time.
				dipListWriter[s].startAt = todayEvents.get(0).startAt;
				dipListWriter[s].samplingPeriodMillis = 0L;
				dipListWriter[s].numRecords = countSinglePhaseDips(todayEvents, s);
				dipListWriter[s].samples = new double[dipListWriter[s].numRecords][dipListWriter[s].parameterDescriptions.length][][];
			}
			
			// write event parameters
			int[] eventNum = new int[dipListWriter.length];
			for (VectoDipSurge dip : todayEvents){
				for (int d=0; d<dipListWriter.length; d++){
					// Deviation from the declared primary voltage in percent, e.g. min 207 V at
					// 230 V declared gives 90 - 100 = -10.
					double minPerc = 100 * dip.minRMS[d] / revContents.config.getVdeclaredPrimary() - 100;
					double maxPerc = 100 * dip.maxRMS[d] / revContents.config.getVdeclaredPrimary() - 100;
					
					// A phase is listed only when its minimum reaches the lower trigger or its
					// maximum reaches the upper one. This is the same rule countSinglePhaseDips
					// uses to size the array, so both must change together.
					if (minPerc > revContents.config.dipLowerTrigger && maxPerc < revContents.config.dipUpperTrigger)
						continue;  // nice try without cigar
					
					dipListWriter[d].samples[eventNum[d]][0] = new double[][]{{dip.startAt.getTime()}};
					dipListWriter[d].samples[eventNum[d]][1] = new double[][]{{dip.endAt.getTime()}};
					
					dipListWriter[d].samples[eventNum[d]][2] = new double[][]{{dip.preRMS[d]}};
					dipListWriter[d].samples[eventNum[d]][3] = new double[][]{{dip.minRMS[d]}};
					dipListWriter[d].samples[eventNum[d]][4] = new double[][]{{dip.maxRMS[d]}};
					
					eventNum[d]++;
				}
				
				writeDipTrend(dip);
			}
			
			// write to ctdat
			for (int d=0; d<dipListWriter.length; d++){
				if (eventNum[d] > 0)
					helper.saveIt(dipListWriter[d], "Event.Dip."+d, today);
			}
		}
	}
	
	/**
	 * Each record holds two three-phase values, and writeDipTrend fills them from two consecutive
	 * source samples.
	 */
	private CtdatParameterDescription[] dipTrendParameters = {
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 3, "VINTERIM.ALL.MAG.RMS", "VOLT", 0.01d),
			new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 3, "V.ALL.MAG.RMS", "VOLT", 0.01d)
	}; 
	
	/**
	 * Pairs the dip's RMS samples two per record, padded with the pre-dip voltage. With 6 samples,
	 * numPreSamples is 2 and there are 4 records: record 0 holds the pre-dip value twice, and
	 * records 1 to 3 hold samples 0-1, 2-3 and 4-5. With 5 samples there are 3 records: record 0
	 * holds the pre-dip value and sample 0, then samples 1-2 and 3-4.
	 */
	private void writeDipTrend(VectoDipSurge dip) throws IOException{
		if (dip.getNumTrendSamples() < 1)
			return;
		
		CtdatStreamWriter dipTrendWriter = helper.createWriter(dipTrendParameters, revContents.serialNumber);
		// One mains cycle in milliseconds, e.g. 20 at a frequency of 50.
		dipTrendWriter.samplingPeriodMillis = 1000 / revContents.config.frequency;
		int numPreSamples = dip.getNumTrendSamples() % 2 == 0 ? 2 : 1;
		// With two pre-samples the start moves back half a period (10 ms at 50), so the padded
		// first record lines up before the dip; with one pre-sample the offset is 0.
		dipTrendWriter.startAt = DateUtils.cloneDateWithOffset(dip.startAt, (1-numPreSamples)* (dipTrendWriter.samplingPeriodMillis/2));
		dipTrendWriter.numRecords = (numPreSamples + dip.getNumTrendSamples()) / 2;
		LOG.debug("Converting dip " + dip + " numRecords=" + dipTrendWriter.numRecords + " vDecl=" + revContents.config.declaredV);
		dipTrendWriter.samples = new double[dipTrendWriter.numRecords][dipTrendWriter.parameterDescriptions.length][][];
		
		double[] vPrimaryPreDip = getRealisticPreDipVoltage(dip);

		dipTrendWriter.samples[0][0] = new double[][]{{vPrimaryPreDip[0]}, {vPrimaryPreDip[1]}, {vPrimaryPreDip[2]}};
		int sourceSampleNum = 0;
		// With two pre-samples both slots of record 0 point to the same array object.
		dipTrendWriter.samples[0][1] = (numPreSamples == 2) ? dipTrendWriter.samples[0][0] : convertSampleToCtdatFormat(dip.vRMSSamples, sourceSampleNum++);
		
		for (int s=1; s<dipTrendWriter.numRecords; s++){
			dipTrendWriter.samples[s][0] = convertSampleToCtdatFormat(dip.vRMSSamples, sourceSampleNum++);
			// Falls back to the pre-dip value if the source samples run out before the last slot.
			dipTrendWriter.samples[s][1] = (sourceSampleNum < dip.vRMSSamples[0].length) ? convertSampleToCtdatFormat(dip.vRMSSamples, sourceSampleNum++) : dipTrendWriter.samples[0][0];
		}
		
		// The title is the start time in milliseconds, so two dips with the same computed start
		// share a title.
		helper.saveIt(dipTrendWriter, "Storer.Cycle.RMS", ""+dipTrendWriter.startAt.getTime());
	}
	
	/**
	 * Takes column sampleNum from each of the three phase rows as a 3x1 value.
	 */
	private double[][] convertSampleToCtdatFormat(double[][] samples, int sampleNum){
		return new double[][] {{samples[0][sampleNum]}, {samples[1][sampleNum]}, {samples[2][sampleNum]}};
	}

	/**
	 * Judges only phase 0. Within 10% of declared, e.g. 250 V at 230 V (about 8.7%), it returns
	 * the dip's own preRMS array. At 260 V (about 13%) it returns the declared primary voltage for
	 * every phase.
	 */
	private double[] getRealisticPreDipVoltage(VectoDipSurge dip) {
		double preDeviation = Math.abs(1 - dip.preRMS[0] / revContents.config.getVdeclaredPrimary());
		if (preDeviation < 0.1)
			return dip.preRMS;
		
		double[] pre = new double[dip.preRMS.length];
		for (int i=0; i<pre.length; i++)
			pre[i] = revContents.config.getVdeclaredPrimary();
		return pre;
	}

	/**
	 * Must give the same count as the filter in saveDips for the same phase, or rows end up
	 * unfilled or the index overflows.
	 */
	private int countSinglePhaseDips(List<VectoDipSurge> dips, int phase) {
		int count = 0;
		for (VectoDipSurge dip : dips){
			double minPerc = 100 * dip.minRMS[phase] / revContents.config.getVdeclaredPrimary() - 100;
			double maxPerc = 100 * dip.maxRMS[phase] / revContents.config.getVdeclaredPrimary() - 100;
			if (!(minPerc <= revContents.config.dipLowerTrigger) && !(maxPerc >= revContents.config.dipUpperTrigger))
				continue;  // nice try without cigar
			
			count++;
		}
		
		return count;
	}

	/**
	 * The trigger level is impulseTriggerVolts scaled by vtRatio, the same one saveTransients
	 * applies.
	 */
	private int countTransientsOnSinglePhase(List<VectoFastTransient> events, int phase){
		int count = 0;
		double triggerLevel = revContents.config.impulseTriggerVolts * revContents.config.vtRatio;
		
		for (VectoFastTransient event : events)
			if (event.vPeak[phase] >= triggerLevel)
				count++;

		return count;
	}

	/**
	 * Fills both writers for one contiguous run: the start is the first sample's end time, the
	 * period is trendInterval, and there is one record per sample. Harmonic rows are always built
	 * but only saved when trendHarmonicsOn is set.
	 */
	private void saveTrends(List<VectoTrendSample> trendSamples, CtdatStreamWriter trendWriter, CtdatStreamWriter harmonicTrendWriter) throws IOException{
		if (trendSamples.isEmpty())
			return;
		
		// complete size parameters and allocate arrays
		harmonicTrendWriter.startAt = trendWriter.startAt = trendSamples.get(0).endsAt;
		harmonicTrendWriter.samplingPeriodMillis = trendWriter.samplingPeriodMillis = revContents.config.trendInterval;
		harmonicTrendWriter.numRecords    = trendWriter.numRecords    = trendSamples.size();
		trendWriter.samples = new double[trendWriter.numRecords][trendWriter.parameterDescriptions.length][][];
		harmonicTrendWriter.samples = new double[harmonicTrendWriter.numRecords][harmonicTrendWriter.parameterDescriptions.length][][];
		int sampleNum = 0;
		for (VectoTrendSample element : trendSamples){
			writeTrendSample(element, trendWriter.samples[sampleNum]);
			writeHarmonicSample(element, harmonicTrendWriter.samples[sampleNum]);
			sampleNum++;
		}

		LOG.debug("Saving trend: Samples=" + sampleNum + " increm=" + append);
		
		// Both files of a run share this title, the start time in milliseconds.
		String fileTitle = "" + trendWriter.startAt.getTime();
		helper.saveIt(trendWriter, "Storer.Trend.AveParams", fileTitle);
		if (revContents.config.trendHarmonicsOn)
			helper.saveIt(harmonicTrendWriter, "Storer.Trend.AveVHarms", fileTitle);
	}

	/**
	 * Slot order must match the descriptions set in saveTrends. Returns the index of the last slot
	 * written, or -1 when no parameter is enabled.
	 */
	private int writeTrendSample(VectoTrendSample element, double[][][] destination){
		int paramNum = 0;
		if (revContents.config.trendRmsOn)
			destination[paramNum++] = new double[][]{{element.vRMS[0]}, {element.vRMS[1]}, {element.vRMS[2]}};
		if (revContents.config.trendPhasorsOn)
			destination[paramNum++] = new double[][]{{element.vFundamental[0]}, {element.vFundamental[1]}, {element.vFundamental[2]}};
		if (revContents.config.trendTHDOn){
			destination[paramNum++] = new double[][]{{element.vTHD[0]}, {element.vTHD[1]}, {element.vTHD[2]}};
			// The even THD slot is always written as zeros.
			destination[paramNum++] = new double[][]{{0}, {0}, {0}};
		}
		if (revContents.config.trendUnbalanceOn)
			destination[paramNum++] = new double[][]{{element.unbalance}};
		return paramNum - 1;
	}

	/**
	 * Walks the sample's harmonics and keeps those enabled in harmonicOn, in the same order the
	 * descriptions were built. Returns the last index written, or -1.
	 */
	private int writeHarmonicSample(VectoTrendSample sample, double[][][] destination){
		int paramNum = 0;
		for (int h=0; h<sample.vHarmonics.length; h++)
			if (revContents.config.harmonicOn[h])
				destination[paramNum++] = new double[][]{{sample.vHarmonics[h][0]}, {sample.vHarmonics[h][1]}, {sample.vHarmonics[h][2]}};
		return paramNum - 1;
	}


	/**
	 * Prints at least one and at most two decimals, e.g. 3 gives "3.0" and 1.25 gives "1.25".
	 */
	private DecimalFormat firmwareVersionFormatter = new DecimalFormat("0.0#"); 
	public void saveConfiguration(String meterPointName, String meterPointDescription) throws IOException{
		helper.config.startNewSession(revContents.config.configDate);
		
		helper.config.recorderName = revContents.getRecorderName();
		
		revContents.config.exportConfiguration(helper.config);
		
		helper.config.firmwareVersion = firmwareVersionFormatter.format(revContents.hwVersion/10) + "." + firmwareVersionFormatter.format(revContents.occamVersion);
		helper.config.meterpointName = meterPointName;
		helper.config.meterpointDescription = meterPointDescription;
		
		// The saved properties combine the configuration template and the calibration in one set.
		Properties configProps = new Properties();
		revContents.config.extractConfigTemplate().exportAsProperties(configProps);
		revContents.calib.exportAsConfiguration(configProps);
		helper.saveConfig(configProps);
	}
	
	/**
	 * Starts a new section whenever the gap between consecutive samples differs from trendInterval
	 * by 10 s or more. With a 600000 ms interval, a gap of 600000 keeps the section, while a gap
	 * of 1200000 starts a new one.
	 */
	private List<List<VectoTrendSample>> groupTrendSamples(List<VectoTrendSample> source, long toleranceMillis){
		List<List<VectoTrendSample>> sections = new ArrayList<List<VectoTrendSample>>();
		VectoTrendSample previousSample = null;
		List<VectoTrendSample> sampleSection = new ArrayList<VectoTrendSample>();
		for (VectoTrendSample sample : source){
			if (previousSample == null){
				sampleSection.add(sample);
			}else{
				long dt = sample.endsAt.getTime() - previousSample.endsAt.getTime();
				long diff = dt - revContents.config.trendInterval;
				if (Math.abs(diff) < toleranceMillis){
					sampleSection.add(sample);
				}else{
					sections.add(sampleSection);
					sampleSection = new ArrayList<VectoTrendSample>();
					sampleSection.add(sample);
				}
			}
			previousSample = sample;
		}
		// The last section is empty only when source is empty.
		if (!sampleSection.isEmpty())
			sections.add(sampleSection);
		
		return sections;
	}
}
