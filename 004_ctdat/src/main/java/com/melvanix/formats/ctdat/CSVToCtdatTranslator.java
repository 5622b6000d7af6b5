/*
 * Converts comma-separated text into a ctdat stream in two calls. read fills the public
 * CtdatStreamWriter with the header fields, the parameter descriptions and every sample. write
 * then streams all of it out, so read must run first: until then the writer has no descriptions
 * and no start time. The input has six title/value lines, six column-header lines describing the
 * parameters, and then one data line per record.
 */
package com.melvanix.formats.ctdat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CSVToCtdatTranslator {
	
	private BufferedReader reader;

	/**
	 * Only the header readers call this, hence the message; reaching end of input here means the
	 * header is cut short.
	 */
	private String[] readCSVLine() throws IOException {
		String line = reader.readLine();
		if(line == null) {
			throw new IOException("Unexpected end of CSV file in header");
		}
		// A plain split with no quote handling; Java drops trailing empty fields, so "Title,"
		// yields one part and fails the two-part check.
		return line.split(",");
	}
	
	/**
	 * Expects exactly a title and one value, e.g. "Serial,1234" returns "1234"; a wrong title or
	 * an extra column throws.
	 */
	private String readHeaderLine(String expectedTitle) throws IOException {
		String[] parts = readCSVLine();
		if(parts.length != 2) {
			throw new IOException("Expected line " + expectedTitle + " not found");
		}
		if(! parts[0].equals(expectedTitle)) {
			throw new IOException("Cannot find " + expectedTitle + " in line" + parts[0]);
		}
		return parts[1];
	}
	
	private String[] readColumnHeaderLine(String expectedTitle) throws IOException {
		String[] parts = readCSVLine();
		if(! parts[0].equals(expectedTitle)) {
			throw new IOException("Cannot find " + expectedTitle + " in line" + parts[0]);
		}
		if(parts.length < 3) {
			throw new IOException("Column header lines must have at least 3 columns");
		}
		// Drops the title and the column after it, e.g. "Scale,x,0.1,0.5" returns {"0.1","0.5"},
		// so index i means the same parameter in every column-header line.
		String[] dataCols = new String[parts.length - 2];
		System.arraycopy(parts, 2, dataCols, 0, dataCols.length);
		return dataCols;
	}


	public CtdatStreamWriter ctdatWriter = new CtdatStreamWriter(null);

	public void read(InputStream csv) throws IOException {
		reader = new BufferedReader(new InputStreamReader(csv));
		ctdatWriter.dataID = CtdatStreamParser.DATA_ID_PERIODIC_FILE;
		ctdatWriter.eventType = CtdatStreamParser.DATA_ID_EVENT_RECORD;
		readHeaderLine("Title");
		readHeaderLine("File Version");
		ctdatWriter.recorderName = readHeaderLine("RecorderName");
		ctdatWriter.serialNumber = Integer.parseInt(readHeaderLine("Serial"));
		ctdatWriter.sessionID = Integer.parseInt(readHeaderLine("SessionID"));
		// Integer division by 1000, e.g. 500000 becomes 500; the writer stores this as
		// milliseconds.
		ctdatWriter.samplingPeriodMillis = Long.parseLong(readHeaderLine("Sampling Period"))/1000;
		
		// Now come the parameter headers.
		String[] paramNumbers = readColumnHeaderLine("Parameter Number");
		String[] paramNames = readColumnHeaderLine("Parameter Name");
		String[] paramUnits = readColumnHeaderLine("Parameter Unit");
		String[] paramChannels = readColumnHeaderLine("Channel");
		String[] paramScale = readColumnHeaderLine("Scale");
		String[] paramBytes = readColumnHeaderLine("Bytes");
		
		// Now fill the parameter descriptions.
		int maxParamNumber = Integer.parseInt(paramNumbers[paramNumbers.length - 1]);
		// The ctdat header stores the parameter count as a short.
		if(maxParamNumber < 0 || maxParamNumber >= Short.MAX_VALUE) {
			throw new IOException("Parameter number out of range: " + maxParamNumber);
		}
		// Sized by the last parameter number, so the list must end with its largest number;
		// numbers not listed keep a blank description with zero channels.
		ctdatWriter.parameterDescriptions = new CtdatParameterDescription[maxParamNumber + 1];
		for (int i = 0; i < ctdatWriter.parameterDescriptions.length; i++) {
			ctdatWriter.parameterDescriptions[i] = new CtdatParameterDescription(); 
		}
		// Loops over names, so every other column-header line needs at least as many entries.
		for (int i = 0; i < paramNames.length; i++) {
			CtdatParameterDescription header = ctdatWriter.parameterDescriptions[Integer.parseInt(paramNumbers[i])];
			header.parameterName = paramNames[i];
			header.parameterUnit = paramUnits[i];
			// The column holds one less than the channel count, e.g. 2 gives 3 channels.
			header.numChannels = (short) (1 + Integer.parseInt(paramChannels[i]));
			header.scale = Double.parseDouble(paramScale[i]);
			// Only a byte count of 2 selects 16-bit storage; any other count becomes 32-bit.
			header.dataType = Integer.parseInt(paramBytes[i]) == 2 ? CtdatStreamParser.DTYPE_INT16 : CtdatStreamParser.DTYPE_INT32;
			header.samplesPerRecord = 1;
		}
		
		// Now do the samples
		List<double[][][]> allRecords = new ArrayList<double[][][]>();
		// Set from the first data line's date; stays null when no data lines follow.
		ctdatWriter.startAt = null;
		String samplesLine;
		while((samplesLine = reader.readLine()) != null) {
			double[][][] sample = extractSample(samplesLine);
			if(ctdatWriter.startAt == null) {
				ctdatWriter.startAt = lastReadSample;
			}
			allRecords.add(sample);
		}
		ctdatWriter.numRecords = allRecords.size();
		ctdatWriter.samples = new double[allRecords.size()][][][];
		for (int record = 0; record < ctdatWriter.samples.length; record++) {
			ctdatWriter.samples[record] = allRecords.get(record);
		}
	}
	
	public void write(OutputStream os) throws IOException {
		ctdatWriter.setOutputStream(os);
		ctdatWriter.writeHeader();
		ctdatWriter.appendData();
	}
	
	
	/**
	 * Date of the latest data line, left here by extractSample for read to pick up.
	 */
	private Date lastReadSample;

	private double[][][] extractSample(String line) throws IOException {
		String[] parts = line.split(",");
		
		try {
			lastReadSample = CtdatToCSVTranslator.DATEFORMATTER.parse(parts[1]);
		} catch (ParseException e) {
			throw new IOException("Cannot parse date in line: " + line);
		}
		
		// One entry per parameter slot, blank ones included; a blank slot has zero channels and
		// uses no columns, so slots with 1 and 2 channels read columns 2, 3 and 4 in order.
		double[][][] samples = new double[ctdatWriter.parameterDescriptions.length][][];
		int currentPart = 2;
		for (int param = 0; param < samples.length; param++) {
			samples[param] = new double[ctdatWriter.parameterDescriptions[param].numChannels][1];
			for (int channel = 0; channel < samples[param].length; channel++) {
				samples[param][channel][0] = Double.parseDouble(parts[currentPart++]);
			}
		}
		return samples;
	}

}
