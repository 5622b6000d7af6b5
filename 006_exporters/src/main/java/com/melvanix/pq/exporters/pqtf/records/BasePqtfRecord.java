/*
 * Abstract base for records that write their fields, in a fixed order, to a PqtfOutputStream.
 * Subclasses supply serializeToPqtf for the body and isEmpty to test their key field, while
 * setContext fills the four shared context fields.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.io.Serializable;

public abstract class BasePqtfRecord implements Serializable {
	public double formatVersion = Double.NaN;
	public int instrumentType = Integer.MIN_VALUE;
	public int instrumentSerialnumber = Integer.MIN_VALUE;
	public int configurationId = Integer.MIN_VALUE;

	public void setContext(double formatVersion, int instrumentType, int instrumentSerialnumber, int configurationID) {
		this.formatVersion = formatVersion;
		this.instrumentType = instrumentType;
		this.instrumentSerialnumber = instrumentSerialnumber;
		this.configurationId = configurationID;
	}

	/**
	 * Writes version, type, serial number and configuration in that order. If setContext was never
	 * called, the NaN and Integer.MIN_VALUE defaults are what gets passed to the stream.
	 */
	public void serializeFileHeader(final PqtfOutputStream out) throws IOException {
		out.writeFloat(formatVersion);
		out.writeInt(instrumentType);
		out.writeInt(instrumentSerialnumber);
		out.writeInt(configurationId);
	}

	public abstract boolean isEmpty();

	public abstract void serializeToPqtf(PqtfOutputStream out) throws IOException;

	/**
	 * Returns true at the first non-NaN element, so {NaN, 230.1} gives true. An empty or all-NaN
	 * array gives false, and a null array throws NullPointerException in the loop.
	 */
	protected boolean containsValue(double[] values) {
		for (double value : values) {
			if (!Double.isNaN(value)) {
				return true;
			}
		}
		return false;
	}
}
