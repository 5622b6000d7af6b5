/*
 * Describes one measured element, such as a busbar, feeder or logic element, and writes it as
 * record type 1030. It holds per-channel names and descriptions, per-channel sensor id lists,
 * sensor ratios, a nominal value and frequency. elementId is written before elementType, although
 * it is declared after it.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

public class Record1030 extends BasePqtfRecord {

	public Date configDate;
	public byte elementType = -128;
	public static final byte ELEMENTTYPE_BUSBAR = 0;
	public static final byte ELEMENTTYPE_FEEDER = 1;
	public static final byte ELEMENTTYPE_LOGIC = 2;
	public byte elementId = -128;
	public byte topology = -128;
	public byte feederDirection = -128;
	public String elementName;
	public String elementDescription;
	/**
	 * Four-slot arrays that match the writeStrings(4, ...) calls. A slot left null reaches
	 * writeStrings as null.
	 */
	public String[] channelName = new String[4];
	public String[] channelDescription = new String[4];
	/**
	 * Ratios default to 1 rather than NaN. Each single value is passed to writeFloats together
	 * with a count of 4.
	 */
	public double sensorRatio1 = 1;
	public double sensorRatio2 = 1;
	public double nominal = Double.NaN;
	public double frequency = Double.NaN;
	/**
	 * One sensor-id list per channel. The loop writes one byte array per entry, so the number of
	 * entries here sets how many arrays appear before elementSensorIds.
	 */
	public byte[][] channelSensorIds = new byte[][] { new byte[0], new byte[0], new byte[0], new byte[0], };
	public byte[] elementSensorIds = new byte[0];
	public byte associatedBB = -128;

	public Record1030() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(1030);
		out.writeDate(configDate);
		out.writeByte(elementId);
		out.writeByte(elementType);
		out.writeByte(topology);
		out.writeByte(feederDirection);
		out.writeString(elementName);
		out.writeString(elementDescription);
		out.writeStrings(4, channelName);
		out.writeStrings(4, channelDescription);
		for (byte[] channelSensorId : channelSensorIds) {
			out.writeByteArray(channelSensorId);
		}
		out.writeByteArray(elementSensorIds);
		out.writeFloats(4, sensorRatio1);
		out.writeFloats(4, sensorRatio2);
		out.writeFloats(4, nominal);
		out.writeFloat(frequency);
		out.writeByte(associatedBB);
	}

	@Override
	public boolean isEmpty() {
		return configDate == null;
	}
}
