/*
 * Receives one parameter's data from CtdatStreamParser.readData: streamStarting once, readRecord
 * for each record, then streamFinished even after errors.
 */
package com.melvanix.formats.ctdat;

import java.io.DataInputStream;
import java.io.IOException;

public interface CtdatDataCollector {

	public abstract void streamStarting(CtdatStreamParser parser,
			CtdatParameterDescription parameterDescription,
			DataInputStream source);

	public abstract void readRecord(int recordNumber) throws IOException;

	public abstract void streamFinished(boolean gotErrors);

}
