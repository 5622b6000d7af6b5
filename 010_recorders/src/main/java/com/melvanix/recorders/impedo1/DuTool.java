/*
 * Runs "du -p" on the device for one path and keeps each output line as a size and path pair,
 * skipping the line for the path itself. The size and listing methods read only that stored list,
 * so doDu must run first, and each call replaces the previous result.
 */
package com.melvanix.recorders.impedo1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DuTool {

	private ImpedoProtocol protocol;

	public DuTool(ImpedoProtocol impedoProtocol) {
		this.protocol = impedoProtocol;
	}

	public void doDu(String searchPath) throws IOException {
		String script = "du -p " + searchPath;
		BufferedReader lsReader = new BufferedReader(new InputStreamReader(protocol.runScript(script)));
		try {
			lines.clear();
			String line = lsReader.readLine();
			while (line != null) {
				line = line.trim();
				// Splitting on a single whitespace character turns runs of spaces into extra
				// tokens, which aborts with an IOException and leaves lines partly filled.
				String[] tokens = line.split("\\s");
				if (tokens.length != 2)
					throw new IOException("More than 2 tokens in " + line);
				if (!tokens[1].equals(searchPath)) lines.add(tokens);
				line = lsReader.readLine();
			}
		} finally {
			lsReader.close();
		}
	}

	private List<String[]> lines = new ArrayList<String[]>();

	private static int BASE_FOLDER_SIZE = 4096;
	
	/**
	 * Subtracts 4096 per matching entry: a listed 8192 adds 4096.
	 */
	public long getSizeOfEntriesContaining(String searchFor) {
		long bytes = 0;
		for (String[] elements : lines)
			if (elements[1].indexOf(searchFor) >= 0) {
				bytes += Long.parseLong(elements[0]) - BASE_FOLDER_SIZE;
			}
		return bytes;
	}

	public String[] getAllStorers(String prefixToRemove) {
		String[] allStorers = new String[lines.size()];
		int i = 0;
		for (String[] elements : lines) allStorers[i++] = elements[1].trim().replaceAll(prefixToRemove, "");
		return allStorers;
	}

}
