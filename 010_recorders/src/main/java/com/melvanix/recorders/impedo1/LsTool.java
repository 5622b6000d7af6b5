package com.melvanix.recorders.impedo1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A wrapper class for iterating over results that contain files in a directory tree. This is implemented by 
 * performing a single remote command to 'find' all files in that tree, and then to iterate through the results.
 * The results are parsed to extract the file path and its size. The equivalent of GNU find->printf was used to 
 * obtain both simultaneously.
 * 
 **/
public class LsTool
{
	private ImpedoProtocol 	protocol;
	/**
	 * Stays null until doLs is called, so doLs must run before nextFile.
	 */
	private BufferedReader	lsReader;

	/** Name of the currently-pointed-at file */
	public String 	currentFilename;
	/** Size of the currently-pointed-at file */
	public long 	currentFileSize;

	public LsTool( ImpedoProtocol impedoProtocol )
	{
		protocol = impedoProtocol;
	}

	/**
	 * Scan the remote path.
	 * @param searchPath	top of tree to search
	 * @param fileFilter	filter for filename, can use * and ? as wildcards
	 * @throws IOException	if there was a problem connecting
	 */
	public void doLs(  String searchPath, String fileFilter ) throws IOException
	{
		// The filter is single-quoted so its * and ? reach find unexpanded. Each output line is
		// the path, one space, then the size in bytes.
		String script = "find "+ searchPath +" -name "+ shellQuote( fileFilter ) +" -printf \"%p %s\\n\""; 
		lsReader = new BufferedReader(new InputStreamReader( protocol.runScriptWithCompressedResult( script ) ) );
	}

	/** Wraps a value in single quotes so the shell passes it through as one literal argument. */
	private static String shellQuote( String value )
	{
		// Each embedded single quote closes the quoted run, adds an escaped quote and reopens it,
		// so it's becomes 'it'\''s'. A null value becomes the text null.
		return "'" + String.valueOf( value ).replace( "'", "'\\''" ) + "'";
	}

	/** Moves onto the next entry and parses its name and size.
	 * 
	 * @return	false when no more files readable.
	 * @throws IOException	if the stream is corrupted
	 */
	public boolean nextFile() throws IOException
	{
		String 	line = null;
		try
		{
			line = lsReader.readLine();
			if( line == null )
			{
				// The reader is closed once the listing is exhausted, so nextFile must not be
				// called again after it returns false.
				lsReader.close();
				return false;
			}
			// A line must split into exactly two space-separated tokens. Any other count is
			// treated as a corrupt stream.
			String[] tokens = line.split( " " );
			if( tokens.length != 2 )
			{
				throw new IOException( "More than 2 tokens in "+ line );
			}
			this.currentFilename 	= tokens[ 0 ] ;
			this.currentFileSize 	= Long.parseLong( tokens[ 1] ); 
		}
		catch( IOException e )
		{
			// Any read or token failure closes the stream before rethrowing, so the listing cannot
			// be resumed.
			lsReader.close();
			throw e;
		}
		return true;
	}
}
