/*
 * Holds current phasor magnitudes and angles for one element, written as record type 5030 after
 * the element id and timestamp.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

public class Record5030 extends BasePqtfRecord {

	public Timestamp timestamp;
	public byte elementId = -128;
	public double[] iMagnitude = new double[0];
	public double[] iAngle = new double[0];

	public Record5030() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(5030);
		out.writeByte(elementId);
		out.writeTimestamp(timestamp);
		out.writeFloats(4, iMagnitude);
		out.writeFloats(4, iAngle);
	}

	@Override
	public boolean isEmpty() {
		// Emptiness follows iMagnitude alone: a missing timestamp, or magnitudes such as {NaN,
		// NaN, NaN}, mark it empty whatever iAngle holds.
		return this.timestamp == null || !containsValue(iMagnitude);
	}
}
