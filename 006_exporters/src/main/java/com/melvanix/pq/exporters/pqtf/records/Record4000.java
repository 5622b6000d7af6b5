/*
 * Summarises one detected event on an element and writes it as record type 4000. It holds type,
 * originating trigger, duration, final breaker status, entry and exit values, and per-channel min
 * and max values with Timestamps and thresholds for two parameters. Of the records here, only this
 * one repeats the inherited instrumentType and instrumentSerialnumber inside its body. setContext
 * must therefore run before serialization for those slots to hold anything but Integer.MIN_VALUE.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

public class Record4000 extends BasePqtfRecord {
	public Timestamp start;
	/**
	 * Held as an int; serializeToPqtf passes it to writeByte, as the other records do with their
	 * byte elementId.
	 */
	public int elementId = Integer.MIN_VALUE;
	public int eventType = Integer.MIN_VALUE;
	public int originalEventTrigger = Integer.MIN_VALUE;
	public double duration = Double.NaN;
	public byte breakerFinalStatus = -128;
	public boolean singlePhase = false;
	public byte channelNumber = -128;
	/**
	 * Four slots, one per channel, each preset to NaN so that unfilled channels stay NaN. Each
	 * array is written with writeFloats(4, ...).
	 */
	public double[] min0 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
	public double[] max0 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
	public double[] upperThreshold0 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
	public double[] lowerThreshold0 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };

	/**
	 * Timestamp slots start as null and are written with writeTimestamps(4, ...), min stamps
	 * before max stamps.
	 */
	public Timestamp[] minTimeStamps0 = new Timestamp[] { null, null, null, null };
	public Timestamp[] maxTimeStamps0 = new Timestamp[] { null, null, null, null };

	public double[] min1 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
	public double[] max1 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
	public double[] upperThreshold1 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
	public double[] lowerThreshold1 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };

	public Timestamp[] minTimeStamps1 = new Timestamp[] { null, null, null, null };
	public Timestamp[] maxTimeStamps1 = new Timestamp[] { null, null, null, null };

	public double[] entryValues = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
	public double[] exitValues = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };

	public Record4000() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(4000);
		out.writeTimestamp(start);
		out.writeByte(elementId);
		out.writeInt(eventType);
		// Inherited context fields, written mid-record between the event type and the single-phase
		// flag.
		out.writeInt(instrumentType);
		out.writeInt(instrumentSerialnumber);
		out.writeBoolean(singlePhase);
		out.writeByte(channelNumber);
		out.writeInt(originalEventTrigger);
		out.writeFloat(duration);
		out.writeByte(breakerFinalStatus);
		// Parameter 0's four value arrays and two timestamp arrays form one block. The same six
		// arrays follow for parameter 1, and then the entry and exit values.
		out.writeFloats(4, min0);
		out.writeFloats(4, max0);
		out.writeFloats(4, upperThreshold0);
		out.writeFloats(4, lowerThreshold0);
		out.writeTimestamps(4, minTimeStamps0);
		out.writeTimestamps(4, maxTimeStamps0);
		out.writeFloats(4, min1);
		out.writeFloats(4, max1);
		out.writeFloats(4, upperThreshold1);
		out.writeFloats(4, lowerThreshold1);
		out.writeTimestamps(4, minTimeStamps1);
		out.writeTimestamps(4, maxTimeStamps1);
		out.writeFloats(4, entryValues);
		out.writeFloats(4, exitValues);
	}

	@Override
	public boolean isEmpty() {
		// Only start decides emptiness, so arrays that are entirely NaN do not make the record
		// empty.
		return start == null;
	}

}
