/*
 * Writes a ctdat stream in the layout CtdatStreamParser reads. Call setOutputStream first, then
 * writeHeader, then appendData, and for event streams writeEndOfEvents last. The header values and
 * the samples come from public fields the caller fills beforehand; samples is indexed
 * [record][parameter][channel][sample] and must hold numRecords records.
 */
package com.melvanix.formats.ctdat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.log4j.Logger;

public class CtdatStreamWriter {

	private static final Logger LOG = Logger.getLogger(CtdatStreamWriter.class);

	public Date          startAt;         
	private short fileID = 0;
	/**
	 * Fixed at 2, so the header always carries the recorder name and session ID.
	 */
	private byte formatVersion = 2;
	public int serialNumber;
	public String        recorderName;
	public int           sessionID;    
	public long samplingPeriodMillis; // In milliseconds                      
	
	/** Always initialized non-null - or you lose. */
	public CtdatParameterDescription[] parameterDescriptions = new CtdatParameterDescription[0];
	
	/**
	 * Written after the last header marker; the parser reads and skips it.
	 */
	public short   eventType  = 0; // data ID for event data
	public byte  causeOfTermination; // only with events
	
	private DataOutputStream dest;
	public short dataID;

	public int numRecords;
	public double[][][][] samples;


	public CtdatStreamWriter(CtdatParameterDescription[] params) {
		parameterDescriptions = params;	
	}


	@Override
	public String toString() {
		return "Ctdat stream from " + startAt;
	};
	

	/**
	 * Same field order as CtdatParameterDescription.readAndParse.
	 */
	private void writeParameterDescription(CtdatParameterDescription param) throws IOException {
		dest.writeByte(param.dataType);
		dest.writeDouble(param.scale);
		dest.writeShort(param.numChannels);
		dest.writeShort(param.samplesPerRecord);
		dest.writeUTF(param.parameterName);
		dest.writeUTF(param.parameterUnit);
	}


	public void setOutputStream(OutputStream os) {
		dest = new DataOutputStream(os);
	}

	public void writeHeader() throws IOException {
		writeBORM();
		dest.writeShort(fileID);
		dest.writeByte(formatVersion);
		dest.writeShort(serialNumber);
		if(formatVersion > 1) {
			dest.writeUTF(recorderName);
			dest.writeInt(sessionID);
		}

		writeBORM();
		dest.writeShort(dataID);
		
		dest.writeLong(startAt.getTime());
		// The parser multiplies this by 1000 to get microseconds.
		dest.writeDouble(samplingPeriodMillis);
		
		// writeShort keeps only the low 16 bits of the count.
		dest.writeShort(parameterDescriptions.length);
		for (int i = 0; i < parameterDescriptions.length; i++) {
			writeParameterDescription(parameterDescriptions[i]);
		}
		writeBORM();


		// Write the section 'eventType'
		dest.writeShort(eventType);
		
	}
	
	// ==== appendData ======================================================================
	
	public void appendData() throws IOException {
		for (int r = 0; r < numRecords; r++) {
			for (int p = 0; p < parameterDescriptions.length; p++) {
				CtdatParameterDescription param = parameterDescriptions[p];
				for (int c = 0; c < param.numChannels; c++) {
					for (int s = 0; s < param.samplesPerRecord; s++) {
						switch(param.dataType) {
						case CtdatStreamParser.DTYPE_INT8:
							// Each value is divided by the scale, and the cast truncates toward
							// zero, e.g. 2.5 with scale 0.5 gives 5, and 3 with scale 2 gives 1.
							dest.writeByte((byte) (samples[r][p][c][s] / param.scale));
							break;
						case CtdatStreamParser.DTYPE_INT16: 
							dest.writeShort((short) (samples[r][p][c][s] / param.scale));
							break;
						case CtdatStreamParser.DTYPE_INT32: 
							dest.writeInt((int) (samples[r][p][c][s] / param.scale));
							break;
						case CtdatStreamParser.DTYPE_INT64:
						case CtdatStreamParser.DTYPE_TIMESTAMP: 
							dest.writeLong((long) (samples[r][p][c][s] / param.scale));
							break;
						case CtdatStreamParser.DTYPE_DOUBLE:
							dest.writeDouble(samples[r][p][c][s] / param.scale);
							break;
						// An unknown type logs an error and writes no bytes for that value.
						default: LOG.error("Unknown data type " + param.dataType);
						}
					}
				}
			}
		}
	}

	public void writeEndOfEvents(Date endTime, byte terminationCause) throws IOException  {
		// readData tests for this zero long to recognise the end record, so it must follow
		// appendData.
		dest.writeLong(0);
		dest.writeLong(endTime.getTime());
		dest.writeByte(terminationCause);
	}
	

	private void writeBORM() throws IOException {
		dest.writeInt(CtdatStreamParser.BORM);		
	}

}
