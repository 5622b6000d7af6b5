package com.melvanix.pq.exporters.pqtf;

import com.melvanix.pq.exporters.pqtf.records.Timestamp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Storage of .ctdat files content. It could be fed by a file input stream.
 *
 */
public class CtdatContent {

	/*
	 * Contents abstract variables
	 */
	public int formatVersion;
	/**
	 * Read as a signed 16-bit value, so header values above 32767 come out negative.
	 */
	public int serialNumber;
	public List<CtdatParameter> params = new ArrayList<>();
	public Date startAt;
	/**
	 * Note that it is equal to 0 for event files and an interval between
	 * samples in periodic files
	 */	
	public double samplingPeriod;
	/**
	 * Really available in formatVersion > 1
	 */
	public String recorderName;
	/**
	 * Really available in formatVersion > 1
	 */
	public int sessionID;

	public String sourceName;
	public String sourceStorer;

	/*
	 * contents internal variables
	 */
	private DataInputStream source;
	public short dataID;

	public static final int EVENTDATA_POSTSECTION_SIZE = 17;

	public static final int BORM = 0x900DB0FD;
	public static final short 
		DATA_ID_PERIODIC_FILE = 0x40,
		DATA_ID_PERIODIC_RECORD = 0x41,
		DATA_ID_PERIODIC_DATA = 0x42,
		DATA_ID_EVENT_FILE = 0x60,
		DATA_ID_EVENT_RECORD = 0x61;
	
	public static final byte
		DTYPE_INT8 = 0x08,
		DTYPE_INT16 = 0x10,
		DTYPE_INT32 = 0x20,
		DTYPE_TIMESTAMP = 0x3F,
		DTYPE_INT64 = 0x40,
		DTYPE_DOUBLE = 0x41,
		DTYPE_UTFSTRING = 0x06;	
		
	public CtdatContent(String fileName, String subfolder) {
		// chomp removes one trailing ".ctdat" if present: "site.ctdat" becomes "site".
		this.sourceName = StringUtils.chomp(fileName, ".ctdat");
		this.sourceStorer = subfolder;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CtdatContent))
			return false;

		CtdatContent c = (CtdatContent) o;

		// Only meaningful after read(): startAt is dereferenced, so a null startAt throws.
		return StringUtils.equals(sourceName, c.sourceName) && StringUtils.equals(sourceStorer, c.sourceStorer)
				&& StringUtils.equals(recorderName, c.recorderName) && sessionID == c.sessionID
				&& startAt.equals(c.startAt);
	}

	@Override
	public String toString() {
		return "Ctdat content from " + recorderName + ": " + params.size() + "x" + getNumSamples() + " samples from "
				+ startAt;
	}
	
	/**
	 * Returns parameter object by name, null in case of no parameter with such name found.
	 * @param title
	 * @return
	 */
	public CtdatParameter getParameter(String title) {
		for (CtdatParameter candidate: params) {
			if(candidate.parameterName.equalsIgnoreCase(title))
				return candidate;
		}
	
		return null;
	}

	/**
	 * Returns values of given trend by its name
	 * @param parameter
	 * @param sampleNum
	 * @return
	 */
	public double[] getValues(String parameter, int sampleNum) {
		CtdatParameter param = getParameter(parameter);
		if (param == null)
			return new double[0];
		
		if (sampleNum >= param.values.size()) {
			return new double[0];
		}
		
		return param.values.get(sampleNum);
	}

	/**
	 * Returns count of stored rows, 0 if there are no parameters
	 * @return
	 */
	public int getNumSamples() {
		if (params.isEmpty())
			return 0;
		
		// The last parameter is read last in each row, so after a stream that ends mid-row its
		// count equals the complete rows; earlier parameters may hold one more value.
		return params.get(params.size() - 1).values.size();
	}

	/**
	 * Returns date of sample from list
	 * @param sampleNum
	 * @return
	 */
	public Date getSampleDate(int sampleNum) {
		// samplingPeriod is in milliseconds. Sample 3 of a 10-minute trend (600000) lies 1800000
		// ms after start. The product is truncated to long.
		return new Date(startAt.getTime() + (long)(sampleNum * samplingPeriod));
	}
	
	/**
	 * Event files end at the next UTC midnight counted in epoch days, not local time: a start at
	 * 129600000 ms ends at 172800000. Periodic files end one period after the last sample.
	 */
	public Date getEndDate() {
		// event files end at the start of the next day
		return isEvents() ? new Date((startAt.getTime() / 86400000L + 1) * 86400000L)
													: getSampleDate(getNumSamples());

	}	

	/**
	 * Returns PQTF Timestamp of the sample, offset from the start by the sampling period.
	 * For event files (samplingPeriod = 0) this is the start time.
	 * @param sampleNum
	 * @return
	 */
	public Timestamp getSampleTimestamp(int sampleNum) {
		// The offset is in seconds: sample 4 at 20 ms gives 0.08.
		return new Timestamp(startAt, sampleNum * samplingPeriod / 1000.0);
	}
	
	/*
	 * sampling period helpers
	 */

	public boolean is10MinTrend() {
		// Periods are in milliseconds. 10-minute trends must match exactly, while the other kinds
		// accept a band.
		return samplingPeriod == 600_000;
	}

	public boolean is10SecTrend() {
		return samplingPeriod > 9000 && samplingPeriod < 11000;
	}
	
	/**
	 * Cycles at 50 Hz (20 ms) and 60 Hz (about 16.67 ms) both fall inside this band.
	 */
	public boolean isCycleTrend() {
		return samplingPeriod > 10 && samplingPeriod < 30;
	}
	
	public boolean isWaveformTrend() {
		return samplingPeriod > 0 && samplingPeriod < 1;
	}	
	
	public boolean is3SecTrend() {
		return samplingPeriod > 2000 && samplingPeriod < 4000;
	}
	
	public boolean isEvents() {
		return samplingPeriod == 0;
	}
	
	/*
	 * reader implementation
	 */
	
	/**
	 * 
	 * @param in Source input stream of CTDAT file
	 * @throws IOException
	 */
	public void read(InputStream in) throws IOException {
		// The layout is BORM, file type, version, serial, name and session when version > 1, BORM,
		// data header, parameter descriptors, BORM, then rows until end of stream. params is reset
		// and the other fields are overwritten.
		source = new DataInputStream(in);
		params.clear();

		/* checking borm for file begin */
		verifyBORM();

		/* file type, not used */
		source.readShort();

		formatVersion = source.readByte();
		serialNumber = source.readShort();

		// Files of version 1 and below carry no name or session, so recorderName becomes "" and
		// sessionID 0.
		if (formatVersion > 1) {
			recorderName = source.readUTF();
			sessionID = source.readInt();
		} else {
			recorderName = "";
			sessionID = 0;
		}

		verifyBORM();

		/* reading data header */
		dataID = source.readShort();
		startAt = new Date(source.readLong());

		// Version 1 stores a period only for periodic records, so other files get 0 and isEvents()
		// holds.
		if (formatVersion > 1) {
			/* Here arrives the sampling period, the way to distinguish events */
			samplingPeriod = source.readDouble();
		} else {
			/* Version 1 stores the sampling period for periodic records only */
			samplingPeriod = dataID == DATA_ID_PERIODIC_RECORD ? source.readDouble() : 0;
		}

		int numParameters = source.readShort();

		/* reading parameters body */
		for (int i = 0; i < numParameters; i++) {
			CtdatParameter pd = new CtdatParameter(source);
			params.add(pd);
		}

		verifyBORM();

		/* falling down to parameter values */
		source.readShort();

		// Rows are read one parameter at a time until EOFException ends the loop. A stream ending
		// mid-row leaves earlier parameters one value ahead (see getNumSamples). Other
		// IOExceptions propagate.
		try {
			do {
				for (CtdatParameter param : params) {
					param.readRecord(source);
				}
			} while (true);
		} catch (EOFException ex) {
			// we are done here, let's return to caller
		}
	}

	/**
	 * Extracts serial number parsing it from the recorder name
	 * @return
	 */
	public int extractSerialNumber() {
		return extractSerialNumber(recorderName);
	}

	/**
	 * Extracts serial number from recorder name common to all components of system.
	 * @param recName Recorder name in format "%RECTYPE%%SEPARATOR%%SERIAL%"
	 * @return
	 */
	public static int extractSerialNumber(String recName) {
		// This expects a non-digit prefix: "imp-123" splits to ["", "123"] and yields 123. A name
		// starting with a digit yields its second number, and a name without digits throws.
		String[] serialParts = recName.split("\\D+");
		return Integer.parseInt(serialParts[1]);
	}

	/**
	 * Validates the record beginning by given constant
	 */
	private final void verifyBORM() throws IOException {
		// The marker is read as a signed int, and the message shows a mismatch in decimal.
		int readBORM = source.readInt();

		if (readBORM != BORM) {
			throw new IOException("Expected BORM got " + readBORM);
		}
	}
}
