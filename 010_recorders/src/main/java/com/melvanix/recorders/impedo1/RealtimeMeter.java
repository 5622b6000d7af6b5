/*
 * Fetches a realtime reading block through the protocol, parses it as a CTDAT stream and lets
 * callers look up each parameter's sample array or full-scale value by name.
 */
package com.melvanix.recorders.impedo1;

import com.melvanix.formats.ctdat.CtdatStreamParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class RealtimeMeter 
{
	public CtdatStreamParser parser = new CtdatStreamParser();
	private ImpedoProtocol protocol;
	private int id;
	private ByteArrayInputStream byteInputStream = null;

	RealtimeMeter( ImpedoProtocol protocol, int id )
	{
		this.protocol = protocol;
		this.id = id;
	}

	public void refresh()
	throws IOException
	{
		// The first refresh builds the stream, reads the header and attaches one collector per
		// parameter; later refreshes rewind that same stream to its start and read the header
		// again.
		if( byteInputStream == null )
		{
			byte[] data = protocol.getRealtimeReadings( id );
			// Only the first realtimeDataSize bytes are parsed.
			byteInputStream = new ByteArrayInputStream( data, 0, protocol.realtimeDataSize );
			parser.source = new DataInputStream( byteInputStream );
			parser.readHeader();
			for( int i = 0; i < parser.numParameters; i++ )
			{
				parser.collectors[ i ] = new MeterCtdatDataCollector();
			}
		}
		else
		{
			protocol.getRealtimeReadings( id );
			byteInputStream.reset();
			parser.readHeader();
		}
		parser.readData();
	}

	public double[][] getReading( String parameterName )
	throws Exception
	{
		for( int i = 0; i < parser.numParameters; i++ )
		{
			if( parameterName.equals( parser.parameterDescriptions[ i ].parameterName ) )
			{
				return ((MeterCtdatDataCollector)parser.collectors[ i ]).values;
			}
		}
		// Null when no parameter has that name; getFullScale returns 0 in the same case.
		return null;
	}

	public double getFullScale( String parameterName )
	throws Exception
	{
		for( int i = 0; i < parser.numParameters; i++ )
		{
			if( parameterName.equals( parser.parameterDescriptions[ i ].parameterName ) )
			{
				return parser.parameterDescriptions[ i ].getSampleMaximum();
			}
		}
		return 0;
	}
	
}
