package com.melvanix.formats.ctdat;

import java.io.DataInputStream;
import java.io.IOException;

public class CtdatParameterDescription {
	public byte dataType;
	public double scale;
	public short numChannels;
	/** Number of samples per channel stored in one record.
	 */
	public short samplesPerRecord;
	public String parameterName;
	public String parameterUnit;
	
	@Override
	public String toString() {
		return parameterName + " (" + numChannels + ") Size=" + getRecordSizeInSourceStream();
	}

	// Following is for creating a parameterDescription for writing.
	CtdatParameterDescription() {}
	
	public CtdatParameterDescription(byte dType, int chans,
			String name, String unit, double scaling) {
		dataType = dType;
		numChannels = (short) chans;
		parameterName = name;
		parameterUnit = unit;
		samplesPerRecord = 1;
		scale = scaling;
	}

	public void readAndParse(DataInputStream source) throws IOException {
		dataType      = source.readByte();
		scale         = source.readDouble(); // Scale on data rec
		numChannels   = source.readShort(); // Elements on data rec
		samplesPerRecord = source.readShort();
		parameterName = source.readUTF();
		parameterUnit = source.readUTF();
	}

	public int getRecordSizeInSourceStream() {
		return getSampleSize() * numChannels * samplesPerRecord;
	}
	
	
	/***************************************************
	 ** getSampleMaximum() -
	 ** @returns the largest value that can be stored h in a single
	 **     sample, in scaled units (not DTYPE units).
	 ** @throws IOException 
	 ***************************************************/
	public double getSampleMaximum() throws IOException {
		return scale * getDataTypeMax();
	}
	
	private int getSampleSize() {
		switch (dataType) {
		case CtdatStreamParser.DTYPE_INT8:      return 1;
		case CtdatStreamParser.DTYPE_INT16:     return 2;
		case CtdatStreamParser.DTYPE_INT32:     return 4;
		case CtdatStreamParser.DTYPE_TIMESTAMP: return 8;
		case CtdatStreamParser.DTYPE_INT64:     return 8;
		case CtdatStreamParser.DTYPE_DOUBLE:    return 8;
		default: 
			return 0;
		}
	}


	/**
	 * @return
	 *    the largest value that can be stored h in a single sample, in DTYPE units
	 *    (not scaled units)
	 * @throws IOException 
	 */
	public double getDataTypeMax() throws IOException {
		switch (dataType) {
		case CtdatStreamParser.DTYPE_INT8:      return Byte.MAX_VALUE;
		case CtdatStreamParser.DTYPE_INT16:     return Short.MAX_VALUE;
		case CtdatStreamParser.DTYPE_INT32:     return Integer.MAX_VALUE;
		case CtdatStreamParser.DTYPE_TIMESTAMP: return Long.MAX_VALUE;
		case CtdatStreamParser.DTYPE_INT64:     return Long.MAX_VALUE;
		case CtdatStreamParser.DTYPE_DOUBLE:    return Double.MAX_VALUE;
		default: 
			throw new IOException("Bad element dataID (0)");
		}
	}
}
