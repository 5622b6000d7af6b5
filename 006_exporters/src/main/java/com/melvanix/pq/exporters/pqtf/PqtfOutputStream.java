/*
 * Adds pqtf field encodings on top of DataOutputStream: record headers, dates as epoch seconds,
 * timestamps as seconds plus a float fraction, UTF strings, and fixed-count or length-prefixed
 * arrays of floats, strings and bytes. The fixed-count array writers emit n entries, cutting
 * longer inputs and padding shorter or null ones with the type's null encoding.
 */
package com.melvanix.pq.exporters.pqtf;

import com.melvanix.pq.exporters.pqtf.records.Timestamp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Stream to write to pqtf
 *
 */
public class PqtfOutputStream extends DataOutputStream {

	public PqtfOutputStream(OutputStream out) {
		super(out);
	}

	/**
     * Сериализует заголовок записи
     */
	public void writeRecordHeader(int recordId) throws IOException {
		// Each record header is eight bytes: a fixed int marker followed by the record id.
		writeInt(-1515870975);
		writeInt(recordId);
	}

	public void writeDate(Date d) throws IOException {
		// Writes whole seconds since the epoch, cast to an int. A null date is written as
		// Integer.MIN_VALUE.
		writeInt(d == null ? Integer.MIN_VALUE : (int)(d.getTime()/1000L));
	}

	public void writeTimestamp(Timestamp t) throws IOException {
		writeDate(t == null ? null : t.date);
		// The millisecond part dropped by writeDate is added back as a fraction. A getTime() of
		// 1500 writes 1 and then offsetSeconds + 0.5. A null timestamp writes MIN_VALUE and then
		// NaN.
		float f = t == null ? Float.NaN : (float)(t.offsetSeconds + t.date.getTime()%1000L/1000.);
		writeFloat(f);
	}

	public void writeTimestamps(int n, Timestamp[] values) throws IOException {
		if (values == null)
			values=new Timestamp[0];
		// Only the first n values are written. For n = 4 with two values, two null timestamps fill
		// the rest.
		for (int i=0; i<Math.min(values.length, n); i++)
			writeTimestamp(values[i]);
		for (int i=0; i<Math.max(0,n-values.length); i++)
			writeTimestamp(null);
	}

	public void writeString(String s) throws IOException {
		// Null is written as an empty string.
		writeUTF(s == null ? "" : s);
	}

	public void writeFloats(int num, double val) throws IOException {
		for (int i=0; i<num; i++)
			writeFloat((float) val);
	}

	public void writeStrings(int num, String val) throws IOException {
		for (int i=0; i<num; i++)
			writeString(val);
	}

	public void writeStrings(int n, String[] values) throws IOException {
		if (values == null)
			values = new String[0];
		for (int i=0; i<Math.min(values.length, n); i++)
			writeString(values[i]);
		// Padding uses empty strings, matching how a null string is written.
		writeStrings(Math.max(0, n-values.length), "");
	}

	public void writeFloat(double d) throws IOException {
		writeFloat((float)d);
	}

	public void writeFloats(int n, double[] values) throws IOException {
		if (values == null)
			values=new double[0];
		for (int i=0; i<Math.min(values.length, n); i++)
			writeFloat((float)values[i]);
		// Missing floats are padded with NaN.
		writeFloats(Math.max(0,n-values.length), Double.NaN);
	}

	public void writeFloatArray(double[] d) throws IOException {
		if (d == null)
			d = new double[0];
		// Unlike the fixed-count writers, this array carries its length as a leading short. A null
		// array writes a zero length and no elements.
		writeShort(d.length);
		for (double dd : d)
			writeFloat(dd);
	}

	public void writeByteArray(byte[] data) throws IOException {
		if (data == null)
			data = new byte[0];
		// Same length-prefixed layout as writeFloatArray, with single bytes as the elements.
		writeShort(data.length);
		for (byte b : data)
			writeByte(b);
	}

}
