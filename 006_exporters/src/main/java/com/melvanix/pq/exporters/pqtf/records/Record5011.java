/*
 * Holds only the cycle frequency of one element at one Timestamp, written as record type 5011 with
 * the element id first.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

public class Record5011 extends BasePqtfRecord {

	public Timestamp timestamp;
	public byte elementId = -128;
	public double cycleFrequency = Double.NaN;

	public Record5011() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(5011);
		out.writeByte(elementId);
		out.writeTimestamp(timestamp);
		out.writeFloat(cycleFrequency);
	}

	@Override
	public boolean isEmpty() {
		// A NaN frequency or a missing timestamp makes it empty, since frequency is its only
		// value.
		return this.timestamp == null || Double.isNaN(cycleFrequency);
	}
}
