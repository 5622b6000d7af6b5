/*
 * Holds one trigger and recording configuration for an element. It includes the event type,
 * trigger enables, two threshold parameter blocks and a timed trigger schedule. It also has
 * windows, enable flags and harmonic lists for waveform, cycle, 3-second, 10-minute and statistics
 * recording. serializeToPqtf writes all of this as record type 2000, strictly in the sequence of
 * its calls, which does not follow declaration order inside the parameter blocks. isEmpty looks
 * only at activationDate.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

public class Record2000 extends BasePqtfRecord {

	public Date activationDate;
	public int eventType = Integer.MIN_VALUE;
	/**
	 * Codes 1 through 20 meant for eventType. eventType itself starts at Integer.MIN_VALUE, which
	 * matches none of them until assigned.
	 */
	public static int EVENTTYPE_Manual_Trigger = 1;
	public static int EVENTTYPE_Internal_Clock_Trigger = 2;
	public static int EVENTTYPE_Breaker_Status_Change = 3;
	public static int EVENTTYPE_Voltage_Interruption_Dip_Swell = 4;
	public static int EVENTTYPE_Voltage_Transient = 5;
	public static int EVENTTYPE_Rapid_Voltage_Change = 6;
	public static int EVENTTYPE_Under_Frequency = 7;
	public static int EVENTTYPE_Current_Inrush = 8;
	public static int EVENTTYPE_Rapid_Current_Change = 9;
	public static int EVENTTYPE_Harmonic_Distortions = 10;
	public static int EVENTTYPE_Unbalance = 11;
	public static int EVENTTYPE_3_Sec_Trend_Activation = 12;
	public static int EVENTTYPE_10_Min_Trend_Activation = 13;
	public static int EVENTTYPE_PQ_Statistics_Activation = 14;
	public static int EVENTTYPE_Vecto_Phasor = 15;
	public static int EVENTTYPE_MAINS_POWER = 16;
	public static int EVENTTYPE_INSTRUMENT_POWER = 17;
	public static int EVENTTYPE_CLOCK_SYNC = 18;
	public static int EVENTTYPE_USER_LOGON = 19;
	public static int EVENTTYPE_RECORDER_START = 20;
	public byte elementId = -128;
	/**
	 * Unlike the three trigger flags, enable defaults to true, so the configuration is written as
	 * enabled unless it is cleared.
	 */
	public boolean enable = true;
	public boolean triggerBusbar = false;
	public boolean triggerInstrument = false;
	public boolean triggerRemote = false;

	// parameter 0
	public String paramDescription0;
	/**
	 * Each parameter block is written as description, declared value, upper threshold, lower
	 * threshold, moving flag and window size. Only then come the moving upper and lower limits,
	 * even though the limits are declared before the flag.
	 */
	public double declared0 = Double.NaN;
	public double upperThreshold0 = Double.NaN;
	public double lowerThreshold0 = Double.NaN;
	public double movingUpperLimit0 = Double.NaN;
	public double movingLowerLimit0 = Double.NaN;
	/**
	 * A byte defaulting to -128 rather than a boolean, and written with writeByte.
	 */
	public byte moving0 = -128;
	public int movingWindowSize0 = Integer.MIN_VALUE;

	// parameter 1
	public String paramDescription1;
	/**
	 * Same layout as parameter 0, written directly after the first block.
	 */
	public double declared1 = Double.NaN;
	public double upperThreshold1 = Double.NaN;
	public double lowerThreshold1 = Double.NaN;
	public double movingUpperLimit1 = Double.NaN;
	public double movingLowerLimit1 = Double.NaN;
	public byte moving1 = -128;
	public int movingWindowSize1 = Integer.MIN_VALUE;

	/**
	 * Timed trigger schedule of start date, interval value and count. numTriggers defaults to 0,
	 * not Integer.MIN_VALUE, so an unused schedule writes a zero count.
	 */
	public Date triggerStart;
	public double triggerIntervalSeconds = Double.NaN;
	public int numTriggers = 0;

	/**
	 * In each window group, the three float values (pre, post, max) are written before that
	 * group's boolean enables.
	 */
	public double wavePre = Double.NaN;
	public double wavePost = Double.NaN;
	public double waveMax = Double.NaN;
	public boolean waveEnableV = false;
	public boolean waveEnableI = false;
	public boolean waveEnablePeaks = false;

	public double cyclePre = Double.NaN;
	public double cyclePost = Double.NaN;
	public double cycleMax = Double.NaN;
	public boolean cycleEnableVrms = false;
	public boolean cycleEnableIrms = false;
	public boolean cycleEnableV1 = false;
	public boolean cycleEnableI1 = false;
	public boolean cycleEnablePeaks = false;

	public double sec3Pre = Double.NaN;
	public double sec3Post = Double.NaN;
	public double sec3Max = Double.NaN;
	public boolean sec3EnableVrms = false;
	public boolean sec3EnableIrms = false;
	/**
	 * Harmonic lists default to empty arrays and go through writeFloatArray, which receives the
	 * whole array. The parameter values use fixed-count writeFloats calls instead.
	 */
	public double[] sec3VHarms = new double[0];
	public double[] sec3IHarms = new double[0];

	public boolean min10EnableVrmsMinMax = false;
	public boolean min10EnableIrmsMinMax = false;
	public double[] min10VHarmsMinMax = new double[0];
	public double[] min10IHarmsMinMax = new double[0];

	/**
	 * In this group the frequency enable is written first, ahead of the 10-minute RMS enables and
	 * harmonic arrays.
	 */
	public boolean sec10EnableFreq = false;
	public boolean min10EnableVrms = false;
	public boolean min10EnableIrms = false;
	public double[] min10VHarms = new double[0];
	public double[] min10IHarms = new double[0];

	/**
	 * These statistics flags and lists are the last values written, and the body ends with
	 * statsMin10IHarms.
	 */
	public boolean stats3SecEnableV = false;
	public boolean stats3SecEnableI = false;
	public boolean statsMin10EnableV = false;
	public boolean statsMin10EnableI = false;
	public double[] statsMin10VHarms = new double[0];
	public double[] statsMin10IHarms = new double[0];

	public Record2000() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(2000);
		out.writeDate(activationDate);
		out.writeInt(eventType);
		out.writeByte(elementId);
		// The four trigger booleans follow the element id in the order enable, busbar, instrument,
		// remote.
		out.writeBoolean(enable);
		out.writeBoolean(triggerBusbar);
		out.writeBoolean(triggerInstrument);
		out.writeBoolean(triggerRemote);
		out.writeString(paramDescription0);
		// declared0 is a single double passed to writeFloats with a count of 4, as are the
		// thresholds and moving limits below.
		out.writeFloats(4, declared0);
		out.writeFloats(4, upperThreshold0);
		out.writeFloats(4, lowerThreshold0);
		out.writeByte(moving0);
		out.writeInt(movingWindowSize0);
		out.writeFloats(4, movingUpperLimit0);
		out.writeFloats(4, movingLowerLimit0);
		out.writeString(paramDescription1);
		out.writeFloats(4, declared1);
		out.writeFloats(4, upperThreshold1);
		out.writeFloats(4, lowerThreshold1);
		out.writeByte(moving1);
		out.writeInt(movingWindowSize1);
		out.writeFloats(4, movingUpperLimit1);
		out.writeFloats(4, movingLowerLimit1);
		out.writeDate(triggerStart);
		out.writeFloat(triggerIntervalSeconds);
		// The count is written as an int even when it is left at its default of 0.
		out.writeInt(numTriggers);
		out.writeFloat(wavePre);
		out.writeFloat(wavePost);
		out.writeFloat(waveMax);
		out.writeBoolean(waveEnableV);
		out.writeBoolean(waveEnableI);
		out.writeBoolean(waveEnablePeaks);
		out.writeFloat(cyclePre);
		out.writeFloat(cyclePost);
		out.writeFloat(cycleMax);
		out.writeBoolean(cycleEnableVrms);
		out.writeBoolean(cycleEnableIrms);
		out.writeBoolean(cycleEnableV1);
		out.writeBoolean(cycleEnableI1);
		out.writeBoolean(cycleEnablePeaks);
		out.writeFloat(sec3Pre);
		out.writeFloat(sec3Post);
		out.writeFloat(sec3Max);
		out.writeBoolean(sec3EnableVrms);
		out.writeBoolean(sec3EnableIrms);
		out.writeFloatArray(sec3VHarms);
		out.writeFloatArray(sec3IHarms);
		out.writeBoolean(min10EnableVrmsMinMax);
		out.writeBoolean(min10EnableIrmsMinMax);
		out.writeFloatArray(min10VHarmsMinMax);
		out.writeFloatArray(min10IHarmsMinMax);
		out.writeBoolean(sec10EnableFreq);
		out.writeBoolean(min10EnableVrms);
		out.writeBoolean(min10EnableIrms);
		out.writeFloatArray(min10VHarms);
		out.writeFloatArray(min10IHarms);
		out.writeBoolean(stats3SecEnableV);
		out.writeBoolean(stats3SecEnableI);
		out.writeBoolean(statsMin10EnableV);
		out.writeBoolean(statsMin10EnableI);
		out.writeFloatArray(statsMin10VHarms);
		out.writeFloatArray(statsMin10IHarms);
	}

	@Override
	public boolean isEmpty() {
		// Only activationDate decides emptiness: a fully configured record without it still
		// reports empty.
		return activationDate == null;
	}
}
