/*
 * Holds instrument identity, manufacture and firmware data, input counts and calibration details,
 * and writes them as record type 1000. The written layout follows the sequence of write calls in
 * serializeToPqtf, so reordering those calls changes the record.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

public class Record1000 extends BasePqtfRecord {

	public Date date;
	public Date dateOfManufacture;
	public String manufacturer;
	public String firmwareVersion;
	public double hwVersion = Double.NaN;
	public double osVersion = Double.NaN;
	public double appVersion = Double.NaN;
	/**
	 * Each input count starts at -128, the lowest byte value, and is passed to writeByte unchanged
	 * if never assigned.
	 */
	public byte numVInputs = -128;
	public byte numPosPeakInputs = -128;
	public byte numNegPeakInputs = -128;
	public byte numIInputs = -128;
	public byte numITInputs = -128;
	public byte numSInputs = -128;
	public Date calibDate;
	public String username;
	public int userId = Integer.MIN_VALUE;
	public String calibCertificate;
	public String calibCertificateId;

	public Record1000() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(1000);
		out.writeDate(date);
		out.writeDate(dateOfManufacture);
		out.writeString(manufacturer);
		out.writeString(firmwareVersion);
		out.writeFloat(hwVersion);
		out.writeFloat(osVersion);
		out.writeFloat(appVersion);
		out.writeByte(numVInputs);
		out.writeByte(numPosPeakInputs);
		out.writeByte(numNegPeakInputs);
		out.writeByte(numIInputs);
		out.writeByte(numITInputs);
		out.writeByte(numSInputs);
		out.writeDate(calibDate);
		out.writeString(username);
		out.writeInt(userId);
		out.writeString(calibCertificate);
		out.writeString(calibCertificateId);
	}

	@Override
	public boolean isEmpty() {
		// Only the date decides emptiness: a record with every other field filled but no date
		// still reports empty.
		return date == null;
	}
}
