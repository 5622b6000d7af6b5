/*
 * Reads a classpath resource named after a title into an array of ParameterQueryOptions. The file
 * starts with a "#PARAMS =" count line, followed by one section per parameter. Each section opens
 * with a line holding "<PARAMn", closes with one holding "/PARAMn>", and has nine quoted fields in
 * a fixed order. A missing resource or any failure gives an empty array. The reader and the last
 * raw line are fields shared by the parse methods during one call.
 */
package com.melvanix.pqswing.trendcharter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Parses a standard parameter query options file into a ParameterQueryOptions parameter
 *
 */
public class ParameterQueryOptionsFactory {
	private static final Logger LOG = Logger.getLogger(ParameterQueryOptionsFactory.class);

	private String pathPrefix;

	public ParameterQueryOptionsFactory(String folder) {
		// The resource is looked up as folder/title.properties through Class.getResourceAsStream,
		// so a folder without a leading '/' is relative to this class's package.
		pathPrefix = folder + "/";
	}

	private BufferedReader getInputReader(String title) {
		String resourceLocation = pathPrefix + title + ".properties";
		LOG.debug("Opening " + resourceLocation);
		InputStream in = this.getClass().getResourceAsStream(resourceLocation);
		if (in == null)
			return null;
		return new BufferedReader(new InputStreamReader(in));
	}

	private BufferedReader reader = null;
	private String currentLineWithCase;

	public ParameterQueryOptions[] createParameterQueryOptions(String title) {
		try {
			// open the resource file
			reader = getInputReader(title);
			if (reader == null) {
				return new ParameterQueryOptions[0];
			}
			String numParamsLine = getNextLine();
			// Lines are compared in upper case, so the marker matches whatever its case in the
			// file.
			if (!numParamsLine.startsWith("#PARAMS =")) {
				throw new IOException("#Params line not found");
			}
			// The count starts one character past "#PARAMS =" and the line's last character is
			// dropped, so "#PARAMS = 12;" gives 12.
			int numParams = Integer.parseInt(numParamsLine.substring(10, numParamsLine.length() - 1));
			ParameterQueryOptions[] parameters = new ParameterQueryOptions[numParams];
			for (int c = 0; c < numParams; c++) {
				parameters[c] = parseParameter(c);
			}
			reader.close();
			LOG.debug("Parameters parsed");
			return parameters;
		} catch (Exception ex) {
			LOG.warn("Creating Parameters for " + title, ex);
			if (reader != null)
				try {reader.close();} catch (IOException Ex) {}
			return new ParameterQueryOptions[0];
		}
	}

	private ParameterQueryOptions parseParameter(int paramNum) throws Exception {
		ParameterQueryOptions param = new ParameterQueryOptions();
		String paramStartLine = getNextLine();
		// Sections must come in order: parameter c needs "<PARAM" followed by c + 1.
		if (paramStartLine.indexOf("<PARAM" + (paramNum + 1)) < 0)
			throw new Exception("Invalid parameter section start");
		param.title = readParameter("NAME");
		param.axisUnit = readParameter("UNIT");
		String channelsString = readParameter("CHANNELS");
		// Each digit 1 to 8 found anywhere in the string turns on that channel, so "1,3,T" sets
		// channels 0 and 2, and the capital "T" sets hasTotal.
		for( int p=0; p<param.channels.length; p++ )
			if (channelsString.indexOf(""+(p+1)) >= 0 )
				param.channels[p] = true;
		param.hasTotal = channelsString.indexOf("T") >= 0;
		param.queryStorer = readParameter("STORER");
		param.legendTitle = readParameter("LEGEND");
		param.queryParameter = readParameter("PARAMETER");
		param.hasMinMax = readParameter("MINMAX").equalsIgnoreCase("YES");
		param.description = readParameter("DESCRIPTION");
		param.isVisible = readParameter("IMPLEMENTED").equalsIgnoreCase("YES");

		String paramEndLine = getNextLine();
		if (paramEndLine.indexOf("/PARAM" + (paramNum + 1) + ">") < 0)
			throw new Exception("Invalid series section end");
		return param;
	}

	/**
	 * Skip blank lines and return next line
	 */
	protected String getNextLine() throws IOException {
		// At the end of the file readLine returns null and the trim throws, which
		// createParameterQueryOptions catches.
		do {
			currentLineWithCase = reader.readLine().trim();
		} while (currentLineWithCase.length() == 0);
		// The raw line is kept in currentLineWithCase so that readParameter can return values in
		// their original case.
		return currentLineWithCase.toUpperCase();
	}

	private String readParameter(String name) throws Exception {
		String line = getNextLine();
		// The field name may appear anywhere in the line, and only its presence is checked.
		if (line.indexOf(name.toUpperCase()) < 0) {
			throw new Exception("Parameter not found: " + name);
		}
		return getParameterAsString(currentLineWithCase);
	}

	private String getParameterAsString(String line) {
		// Returns the text between the first and last double quote; a line with fewer than two
		// quotes makes substring throw.
		int firstQuote = line.indexOf('"') + 1;
		int lastQuote = line.lastIndexOf('"');
		return line.substring(firstQuote, lastQuote);
	}
}
