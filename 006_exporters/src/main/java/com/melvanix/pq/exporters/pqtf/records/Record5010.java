/*
 * Holds voltage phasor magnitudes and angles plus the cycle frequency for one element at one
 * Timestamp, written as record type 5010.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

public class Record5010 extends BasePqtfRecord {

	public Timestamp timestamp;
	public byte elementId = -128;
	public double[] vMagnitude = new double[0];
	public double[] vAngle = new double[0];
	public double cycleFrequency = Double.NaN;

	public Record5010() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(5010);
		out.writeByte(elementId);
		out.writeTimestamp(timestamp);
		out.writeFloats(4, vMagnitude);
		out.writeFloats(4, vAngle);
		out.writeFloat(cycleFrequency);
	}

	@Override
	public boolean isEmpty() {
		// Only the magnitudes are checked: if they are all NaN the record is empty, even when
		// angles or frequency are set.
		return this.timestamp == null || !containsValue(vMagnitude);
	}
}
