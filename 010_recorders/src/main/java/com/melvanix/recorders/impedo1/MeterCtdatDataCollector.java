/*
 * Gathers every sample of a CTDAT stream into one in-memory array per channel, sized for all
 * records, and fills it one record at a time.
 */
package com.melvanix.recorders.impedo1;

import com.melvanix.formats.ctdat.CtdatParameterDescription;
import com.melvanix.formats.ctdat.CtdatStreamParser;
import com.melvanix.formats.ctdat.DefaultCtdatCollector;

import java.io.DataInputStream;
import java.io.IOException;

public class MeterCtdatDataCollector 
extends DefaultCtdatCollector
{
	@Override
	public void streamStarting( CtdatStreamParser parser, CtdatParameterDescription parameterDescription, DataInputStream sourceStream )
	{
		super.streamStarting( parser, parameterDescription, sourceStream );
		// The array is built only on the first stream; later streams reuse it, so its size stays
		// set by the first header.
		if( values == null ) values = new double[ header.numChannels ][ getNumSamples() ];
	}

	public void readRecord( int recNum )
	throws IOException
	{
		// Record recNum starts at sample recNum*samplesPerRecord; with 32 samples per record,
		// record 2 starts at sample 64.
		readAllChannels( values, recNum*header.samplesPerRecord );
	}

	protected int getNumSamples()
	{
		return baseParser.numRecords * header.samplesPerRecord;
	}

	public double[][] values = null;
}
