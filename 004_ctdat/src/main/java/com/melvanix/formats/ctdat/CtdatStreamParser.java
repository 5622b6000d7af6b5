/*
 * Reads a ctdat binary stream from the public source field. readHeader decodes the header and the
 * parameter descriptions, and works out the record count and time span. assignCollectors then
 * picks one collector per parameter, and readData hands each record to those collectors in
 * parameter order. Calls must come in this order, since new collector slots hold null until
 * assignCollectors fills them.
 */
package com.melvanix.formats.ctdat;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class CtdatStreamParser {

	private static final Logger LOG = Logger.getLogger(CtdatStreamParser.class);

	public Date          startAt;         
	public Date          endAt;         
	public int           formatVersion;    
	public int           serialNumber;                
	public String        recorderName; // Only in version > 1                    
	public int           sessionID;    // Only in version > 1                 
	public long          samplingPeriod; // In microseconds                      
	
	/** Always initialized non-null - or you lose. */
	public int                  numParameters = 0;
	public CtdatParameterDescription[] parameterDescriptions = new CtdatParameterDescription[0];
	public CtdatDataCollector[]        collectors = new CtdatDataCollector[0];
	
	public byte  causeOfTermination; // only with events
	
	public DataInputStream source;
	private short dataID;
	public int numRecords;


	public java.lang.String toString() {
		return "Ctdat stream from " + startAt + " to " + endAt;
	};
	

	public void readHeader() throws IOException {
		verifyBORM();
		source.readShort(); // fileID			
		formatVersion = source.readByte();
		serialNumber  = source.readShort();
		if(formatVersion > 1) {
			recorderName = source.readUTF();
			sessionID    = source.readInt();
		}
		else {
			recorderName = "";
			sessionID    = 0;
		}

		verifyBORM();

		dataID = source.readShort();
		
		startAt = new Date(source.readLong());
		if(formatVersion > 1) {
			// Stored as milliseconds in a double, then multiplied by 1000 and truncated, e.g. 0.5
			// becomes 500.
			samplingPeriod = (long) (source.readDouble() * 1000);
		}
		// In version 1 of the file format the sampling period is only
		// stored for periodic records.
		else
		{
			samplingPeriod = (dataID == DATA_ID_PERIODIC_RECORD) ? (long) (source.readDouble() * 1000) : 0;
		}

		
		setNumParameters(source.readShort()); // numParameters
		int totalElementSize = 0;
		for (int i = 0; i < numParameters; i++) {
			parameterDescriptions[i].readAndParse(source);
			totalElementSize += parameterDescriptions[i].getRecordSizeInSourceStream();
		}
		verifyBORM();

		// Skip the event type of the data section
		source.readShort();
		// Relies on available() reporting every remaining byte; e.g. 1000 bytes with 48-byte
		// records give 20 records and 40 trailing bytes.
		numRecords = totalElementSize == 0 ? 0 : source.available() / totalElementSize; 
		
		int trailingBytes = source.available() - numRecords * totalElementSize;
		if(trailingBytes > 0 && trailingBytes != EVENTDATA_POSTSECTION_SIZE)
		{
			LOG.info(trailingBytes + " unexpected trailing bytes");
		}
		// A 17-byte tail is counted as one more record, so readData reaches the end record.
		if(dataID == DATA_ID_EVENT_RECORD && trailingBytes == EVENTDATA_POSTSECTION_SIZE) {
			numRecords++;
		}

		if(dataID == DATA_ID_EVENT_RECORD) {
			// Ends at the next GMT midnight, e.g. a start at 13:45 GMT gives 00:00 GMT the next
			// day; readData may overwrite this from the end record.
			endAt = startOfGMTDay(startAt, 1);
		}
		else {
			// Needs at least one parameter; e.g. 20 records of 10 samples at 500 microseconds span
			// 100 ms.
			endAt = new Date(startAt.getTime() + numRecords * parameterDescriptions[0].samplesPerRecord * samplingPeriod / 1000);
		}

		// Moves startAt back by the rest of one record, e.g. 10 samples at 500 microseconds shift
		// it 4 ms; endAt was computed before this shift.
		if(parameterDescriptions[0].samplesPerRecord > 1) {
			long dMillis = (parameterDescriptions[0].samplesPerRecord - 1) * samplingPeriod / 1000;
			startAt.setTime(startAt.getTime() - dMillis);
		}
		
	}

	// ==== Constants ============================
		
	// Stored as an unsigned int, but Java doesn't have unsigned
	public static final int BORM = 0x900DB0FD;
	
	/**
	 * One GMT calendar shared by every parser instance and by every call to startOfGMTDay.
	 */
	private static Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	
	/**
	 * Matches writeEndOfEvents: a zero long, an end-time long and a cause byte, 8 + 8 + 1.
	 */
	private static final int EVENTDATA_POSTSECTION_SIZE = 17;
	
	public static final short DATA_ID_PERIODIC_FILE                       = 0x40;
	public static final short DATA_ID_PERIODIC_RECORD                       = 0x41;
	public static final short DATA_ID_PERIODIC_DATA   = 0x42;
	public static final short DATA_ID_EVENT_FILE                    = 0x60;
	public static final short DATA_ID_EVENT_RECORD                    = 0x61;

	public static final byte DTYPE_INT8 =    8;
	public static final byte DTYPE_INT16 =   16;
	public static final byte DTYPE_INT32 =   32;
	
	public static final byte DTYPE_TIMESTAMP = 63;
	public static final byte DTYPE_INT64 =   64;
	public static final byte DTYPE_DOUBLE =  65;
	public static final byte DTYPE_UTFSTRING = 6;
	

	

	private Date startOfGMTDay(Date d, int dayOffset) {
		assert(d != null);
		cal.setTime(new Date(d.getTime()));
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.add(Calendar.DATE, dayOffset);
		return cal.getTime();
	}
	
	/**
	 * Replaces the arrays only when they are too small, so descriptions from an earlier header are
	 * reused and overwritten by readAndParse.
	 */
	private void setNumParameters(int n) {
		numParameters = n;
		if(parameterDescriptions.length < numParameters) {
			parameterDescriptions = new CtdatParameterDescription[numParameters];
			for (int i = 0; i < numParameters; i++) {
				parameterDescriptions[i] = new CtdatParameterDescription();
			}
		}
		if(collectors.length < numParameters) {
			collectors = new CtdatDataCollector[numParameters];
		}
		
	}
	
	private CtdatDataCollector getCollectorFor(
			Map<String, CtdatDataCollector> collectorMap,
			CtdatParameterDescription param) {
		// Without a map, or without an entry for the parameter's name, the parameter gets its own
		// DefaultCtdatCollector.
		if(collectorMap == null) return new DefaultCtdatCollector();
		CtdatDataCollector collector = collectorMap.get(param.parameterName);
		if(collector == null) collector = new DefaultCtdatCollector();
		return collector;
	}

	public void assignCollectors(
			Map<String, CtdatDataCollector> collectorMap) {
		for (int i = 0; i < numParameters; i++) {
			collectors[i] = getCollectorFor(collectorMap, parameterDescriptions[i]);
		}
	}

	
	// ==== readData ======================================================================
	
	/**
	 * Reads all records of the stream, handing each one to the collectors of
	 * the parameters. The collectors are always told when the stream has
	 * finished, and whether errors occurred.
	 */
	public void readData() throws IOException   {
		// Stays true unless every record is read, so any exception reaches the collectors as an
		// error.
		boolean gotErrors = true;
		
		try {
			for (int p = 0; p < numParameters; p++) {
				collectors[p].streamStarting(this, parameterDescriptions[p], source);
			}
			for (int r = 0; r < numRecords; r++) {
				if(dataID == DATA_ID_EVENT_RECORD) {
					// The record may instead be the end record; its leading long is peeked, and
					// the stream is rewound when it is not zero.
					source.mark(16);
					if(source.readLong() == 0) {
						LOG.info("Reading End of event file record");
						// An end record found before the last counted record cuts numRecords down
						// to the records already read.
						if(r != numRecords - 1) {
							LOG.error("EOF event record found too early - adjusting numRecords");
							numRecords = r;
						}
						endAt.setTime(source.readLong());
						causeOfTermination = source.readByte();
						break;
					}
					source.reset();
				}
				for (int p = 0; p < numParameters; p++) {
					collectors[p].readRecord(r);
				}
			}
			gotErrors = false;
		} 
		 finally {
			for (int p = 0; p < numParameters; p++) {
				collectors[p].streamFinished(gotErrors);
			}
		}
	}
	
	

	
	/**
	 * Reads four bytes as a signed int; the signed constant still matches bit for bit.
	 */
	private final void verifyBORM() throws IOException {
		int readBORM = source.readInt();
		if(readBORM != BORM) {
			throw new IOException("Expected BORM got " + readBORM);
		}
	}
}
