/*
 * Carries RMS voltages for one element at one Timestamp, written as record type 5000 with the
 * element id ahead of the timestamp.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

public class Record5000 extends BasePqtfRecord {

	public Timestamp timestamp;
	public byte elementId = -128;
	public double[] vRMS = new double[0];

	public Record5000() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(5000);
		out.writeByte(elementId);
		out.writeTimestamp(timestamp);
		out.writeFloats(4, vRMS);
	}

	@Override
	public boolean isEmpty() {
		// Empty when the timestamp is missing or every vRMS value is NaN, including an empty
		// array. {NaN, 231.0} is not empty.
		return this.timestamp == null || !containsValue(vRMS);
	}
}
