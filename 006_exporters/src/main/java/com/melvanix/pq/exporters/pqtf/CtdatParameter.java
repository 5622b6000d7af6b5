/*
 * Reads one parameter's description from a ctdat stream, then reads its records, turning raw
 * samples of the stored type into scaled doubles kept in values. The constructor must consume the
 * header before readRecord is called. Each readRecord call then consumes exactly
 * getRecordSizeInSourceStream() bytes and appends samplesPerRecord rows. The dataType byte drives
 * the size, maximum and decoding switches, which all cover the same six type constants.
 */
package com.melvanix.pq.exporters.pqtf;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CtdatParameter {
	public byte dataType;		// raw data type
	public double scale;		// Scale coeff for dataType->phys values
	public short numChannels;	// maximal number of channels in parameter
	public short samplesPerRecord;
	public String parameterName;
	public String parameterUnit;

	public List<double[]> values = new ArrayList<>();

	public CtdatParameter(DataInputStream source) throws IOException {
		super();
		dataType = source.readByte();
		// The type is checked before the rest of the header is read, so an unknown type fails here
		// rather than later in readValue. The reads below must keep the stream's field order.
		if (getSampleSize()==0)
			throw new IOException("Invalid data type");
		scale = source.readDouble();
		numChannels = source.readShort();
		samplesPerRecord = source.readShort();
		parameterName = source.readUTF();
		parameterUnit = source.readUTF();
	}
	
	public int getRecordSizeInSourceStream() {
		// Bytes one record takes in the stream. For example, INT16 with 3 channels and 4 samples
		// gives 2 * (3 * 4) = 24.
		return  getSampleSize() * (numChannels * samplesPerRecord);
	}

	public double getSampleMaximum() throws IOException {
		// Largest physical value the raw type can express. For example, INT16 with scale 0.01
		// gives 32767 * 0.01 = 327.67.
		return scale*getDataTypeMax();
	}

	private int getSampleSize() {
		/*
		 * Return raw sample size in bytes, 0 for an unknown type.
		 */
		switch (dataType) {
			case CtdatContent.DTYPE_INT16:
				return 2;
			case CtdatContent.DTYPE_INT32: 
				return 4;
			case CtdatContent.DTYPE_DOUBLE:
				return 8;
			case CtdatContent.DTYPE_INT64:
			case CtdatContent.DTYPE_TIMESTAMP:
				return 8;
			case CtdatContent.DTYPE_INT8:
				return 1;
			// Zero is the value the constructor tests to reject an unknown type.
			default: 
				return 0;
			}
	}

	public double getDataTypeMax() throws IOException {
		/*
		 * Return type maximum
		 */
		switch (dataType) {
			case CtdatContent.DTYPE_INT16:
				return Short.MAX_VALUE;
			case CtdatContent.DTYPE_INT32:
				return Integer.MAX_VALUE;
			case CtdatContent.DTYPE_DOUBLE:
				return Double.MAX_VALUE;
			case CtdatContent.DTYPE_INT64:
			case CtdatContent.DTYPE_TIMESTAMP:
				return Long.MAX_VALUE;
			case CtdatContent.DTYPE_INT8:
				return Byte.MAX_VALUE;
			default:
				throw new IOException("Bad element dataID (0)");
		}
	}

	public void readRecord(DataInputStream source) throws IOException {
		// Samples arrive channel by channel and are transposed into one row per sample. With 2
		// channels and 3 samples, the stream order c0s0, c0s1, c0s2, c1s0, c1s1, c1s2 fills
		// rowData[0..2][0] and then rowData[0..2][1].
		double[][] rowData = new double[samplesPerRecord][numChannels];
		for (int i=0; i<numChannels; ++i)
			for (int j=0; j<samplesPerRecord; ++j) {
				rowData[j][i] = readValue(source);
				rowData[j][i] *= scale;
			}
		// Each row becomes one entry in values: an array of numChannels scaled readings for one
		// sample.
		for (int j=0; j<samplesPerRecord; ++j)
			values.add(rowData[j]);
	}

	private double readValue(DataInputStream source) throws IOException {
		switch (dataType) {
			case CtdatContent.DTYPE_INT8:
				return source.readByte();
			case CtdatContent.DTYPE_INT16:
				return source.readShort();
			case CtdatContent.DTYPE_INT32:
				return source.readInt();
			// Timestamps are read as longs like INT64, so converting them to double loses
			// precision above 2^53.
			case CtdatContent.DTYPE_TIMESTAMP:
			case CtdatContent.DTYPE_INT64:
				return source.readLong();
			case CtdatContent.DTYPE_DOUBLE:
				return source.readDouble();
			default:
				throw new IOException("Unknown record type"+dataType);
		}
	}
	
	@Override
	public String toString() {
		return parameterName+" ("+numChannels+") Size="+getRecordSizeInSourceStream();
	}

}
