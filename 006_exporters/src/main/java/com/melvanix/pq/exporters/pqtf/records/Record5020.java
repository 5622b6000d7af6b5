/*
 * Holds iRMS and pRMS arrays for one element at one Timestamp, written as record type 5020 with
 * iRMS before pRMS.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

public class Record5020 extends BasePqtfRecord {

	public Timestamp timestamp;
	public byte elementId = -128;
	public double[] iRMS = new double[0];
	public double[] pRMS = new double[0];

	public Record5020() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(5020);
		out.writeByte(elementId);
		out.writeTimestamp(timestamp);
		out.writeFloats(4, iRMS);
		out.writeFloats(4, pRMS);
	}

	@Override
	public boolean isEmpty() {
		// Only iRMS is checked, so a record whose pRMS holds values still reports empty when iRMS
		// is empty or all NaN.
		return this.timestamp == null || !containsValue(iRMS);
	}
}
