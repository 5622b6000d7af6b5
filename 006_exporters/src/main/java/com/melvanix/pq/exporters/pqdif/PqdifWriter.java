package com.melvanix.pq.exporters.pqdif;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * PQDIF has some different data types than Java does. 
 * This class provides resources for writing DIF-formatted data to an output stream. 
 * 
 * 
 */
public class PqdifWriter {
	/**
	 * Scratch buffer reused by every writeREAL8 call on this writer.
	 */
	private ByteArrayOutputStream tmpFloatBA = new ByteArrayOutputStream();
	private DataOutputStream tmpFloatD = new DataOutputStream(tmpFloatBA);
	public DataOutputStream out;
	public int size = 0;
	
	public PqdifWriter (OutputStream outStream) {
		out = new DataOutputStream(outStream);
		size = 0;
	}

	/* the PqdifWriter class implements the data elements of a PQDIF record
	 * (little endian byte order)
	 */
	public void writeBOOL1(OutputStream os, boolean b) throws IOException {
		if (b) writeINT1(os, 1); else writeINT1(os, 0);
	}
	public void writeBOOL2(OutputStream os, boolean b) throws IOException {
		if (b) writeINT2(os, 1); else writeINT2(os, 0);
	}
	public void writeBOOL4(OutputStream os, boolean b) throws IOException {
		if (b) writeINT4(os, 1); else writeINT4(os, 0);
	}
	public void writeINT1(OutputStream os, int i) throws IOException {
		// OutputStream.write(int) keeps only the low 8 bits.
		os.write(i);
	}
	public void writeINT2(OutputStream os, int i) throws IOException {
		// Low byte first. Example: 258 is written as bytes 2, 1.
		os.write(i);
		os.write(i >> 8);
	}
	public void writeINT4(OutputStream os, int i) throws IOException {
		os.write(i);
		os.write(i >> 8);
		os.write(i >> 16);
		os.write(i >> 24);
	}
	public void writeREAL4(OutputStream os, double d) throws IOException {
		writeINT4(os, Float.floatToIntBits((float) d)); // This may lose precision in converting to float
	}
	
	/**
	 * This method writes a double in little endian (least significant byte first) order
	 * @param os The data will be written to this output stream
	 * @param d The high precision floating point number
	 * @throws IOException
	 */
	public void writeREAL8(OutputStream os, double d) throws IOException {
		// DataOutputStream writes big-endian, so the eight bytes are emitted in reverse to get
		// little-endian order.
		tmpFloatBA.reset();
		tmpFloatD.writeDouble(d);
		byte[] b = tmpFloatBA.toByteArray();
		for (int i=b.length-1;i>=0;i--) {
			os.write(b[i]);
		}
		b = null;
	}
	/**
	 * This method writes a CHAR1 data type: one byte per character, using the US-ASCII code page.
	 * 
	 * @param os The data will be written to this output stream
	 * @param s An Ascii string to write
	 * @throws IOException
	 */
	public void writeCHAR1(OutputStream os, String s) throws IOException {
		// Characters outside US-ASCII become '?'. No terminator or length is written.
		byte[] b = s.getBytes("US-ASCII");
		os.write(b);
	}
	/**
	 * This method writes a TIMESTAMP to the data output stream. 
	 * TIMESTAMP is the data type for a precise point in time, in UTC.
	 * @param os The data will be written to this output stream
	 * @param date The date is written as a day count (25569 is 1 January 1970) followed by the seconds since midnight.
	 * @throws IOException
	 */
	public void writeTIMESTAMP(OutputStream os, Date date) throws IOException {
		// Example: 90,061,000 ms gives days 1, written as 25570, and sec 3661.0. Division
		// truncates toward zero, so dates before 1970 give a negative seconds value.
		int days = (int) (date.getTime() / 1000 / 60 / 60 / 24);
		double sec = (date.getTime() / 1000.0) - (60 * 60 * 24 * days);
		writeINT4(os, 25569 + days); 
		writeREAL8(os, sec);
	}
	
	/**
	 * This method writes a GUID (Globally Unique Identifier) to the PQDIF stream
	 * @param os The data will be written to this output stream
	 * @param guid The globally unique identifier to write.
	 * @throws IOException
	 */
	public void writeGUID(OutputStream os, GUID guid) throws IOException {
		// Multi-byte fields are little-endian; the eight data4 bytes are written in array order.
		writeINT4(os, guid.data1);
		writeINT2(os, guid.data2);
		writeINT2(os, guid.data3);
		for (int i=0;i<8;i++) {
			writeINT1(os, guid.data4[i]);
		}
	}
}
