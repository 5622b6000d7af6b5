/*
 * Describes one sensor input and writes it as record type 1010. The fields cover its type, units,
 * sampling, range, calibration, derivation sources and the names of its low and high status
 * states. The write order differs from the field order: date goes first, and calibration gain and
 * offset are written before the sensor range.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

public class Record1010 extends BasePqtfRecord {

	/**
	 * -128 is also the value isEmpty tests, so a sensor whose id is -128 always reports empty.
	 */
	public byte sensorId = -128;
	public int sensorType = Integer.MIN_VALUE;
	public int inputUnits = Integer.MIN_VALUE;
	public int samplesPerCycle = Integer.MIN_VALUE;
	public float sensorMin = Float.NaN;
	public float sensorMax = Float.NaN;
	public boolean derived = false;
	/**
	 * Defaults to an empty array rather than null, so writeByteArray gets an array even when no
	 * sources are set.
	 */
	public byte[] derivedSources = new byte[0];
	public double calibGain = Double.NaN;
	public double calibOffset = Double.NaN;
	public Date date;
	public byte statusDefaultState = -128;
	public String statusLowName;
	public String statusLowDescription;
	public String statusHighName;
	public String statusHighDescription;

	/**
	 * Codes meant for sensorType, which serializeToPqtf passes to writeByte. Every code listed
	 * here fits in a byte.
	 */
	public static final int SENSOR_TYPE_INSTRUMENT = 0;
	public static final int SENSOR_TYPE_VOLTAGE = 1;
	public static final int SENSOR_TYPE_POSPEAK = 2;
	public static final int SENSOR_TYPE_NEGPEAK = 3;
	public static final int SENSOR_TYPE_CURRENT = 4;
	public static final int SENSOR_TYPE_CURRENTTRANSDUCER = 5;
	public static final int SENSOR_TYPE_BREAKERSTATUS = 6;

	/**
	 * Codes meant for inputUnits, which is also written through writeByte.
	 */
	public static final int UNIT_VOLTAGE = 0;
	public static final int UNIT_CURRENT = 1;
	public static final int UNIT_LOGIC = 2;

	public Record1010() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(1010);
		out.writeDate(date);
		out.writeByte(sensorId);
		out.writeByte(sensorType);
		out.writeByte(inputUnits);
		out.writeInt(samplesPerCycle);
		out.writeFloat(calibGain);
		out.writeFloat(calibOffset);
		out.writeFloat(sensorMin);
		out.writeFloat(sensorMax);
		out.writeBoolean(derived);
		out.writeByteArray(derivedSources);
		out.writeByte(statusDefaultState);
		out.writeString(statusLowName);
		out.writeString(statusLowDescription);
		out.writeString(statusHighName);
		out.writeString(statusHighDescription);
	}

	@Override
	public boolean isEmpty() {
		return sensorId == -128;
	}
}
