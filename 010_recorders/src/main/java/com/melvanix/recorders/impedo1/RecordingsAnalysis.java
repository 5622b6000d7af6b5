package com.melvanix.recorders.impedo1;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.ICtdatStore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

// After a refresh:
// getTotalRetrievableBytes() -- the size of files that can be retrieved from the impedo
// getTotalRemoteBytes() -- the size of all files on the impedo
public class RecordingsAnalysis
{
	private static final Logger LOG = Logger.getLogger( RecordingsAnalysis.class );
	private ICtdatStore dataSource;
	private DuTool duTool;

	public RecordingsAnalysis(ICtdatStore ds, ImpedoProtocol impedoProtocol)
	{
		dataSource	= ds;
		duTool 		= new DuTool( impedoProtocol );
	}

	/** The storers and their local sizes as defined by the data in the database */	
	private Map<String,Long> dbStorerSizeMap = new HashMap<String,Long>(); 
	// The storers and their sizes just obtained from the Impedo
	public Map<String,Long> impedoStorerSizeMap = new HashMap<String,Long>(); 

	/** Count of the remote bytes involved in the call to {@link #refreshRecordingsInfo(String, Date)} */
	public long getTotalRemoteBytes()
	{
		return getTotalSizeInMap( impedoStorerSizeMap );
	}
	
	/**
	 * @param storers storer names
	 * @return size of data on the impedo file system
	 */
	public long getRemoteSize( String[] storers )
	{
		long total = 0;
		for( int i = 0; i < storers.length; i++ )
		{
			if( impedoStorerSizeMap.containsKey( storers[ i ].toUpperCase() ) )
			{
				total += impedoStorerSizeMap.get( storers[ i ].toUpperCase() ).longValue();
			}
		}
		return total;
	}
	
	/** Returns the remotely available bytes across the entire database, if {@link #refreshRecordingsInfo(String, Date)} 
	 * was previously called so that the values have been obtained from the Impedo. */
	public long getTotalRetrievableBytes()
	{
		// Compares whole-map totals, including storers present on only one side. The result is
		// clamped to 0 when local exceeds remote.
		long net = getTotalSizeInMap( impedoStorerSizeMap ) - getTotalSizeInMap( dbStorerSizeMap );
		return net < 0 ? 0 : net;
	}
	
	/**
	 * @param storers storer names
	 * @return the number of bytes on the remote system likely to be missing locally
	 */
	public long getRetrievableBytes( String[] storers )
	{
		long total = 0;
		for( int i = 0; i < storers.length; i++ )
		{
			total += getSizeOfStorerFilesFromMap( dbStorerSizeMap, storers[ i ] );
		}
		// For example, 500 remote and 700 local bytes give 0, not -200.
		long net = getRemoteSize( storers ) - total;
		return net < 0 ? 0 : net;
	}
	
	/** Refreshes the recordings information obtained */
	public void refreshRecordingsInfo( String meterPoint, Date dataAvailableFrom )
	throws Exception
	{
		// Local sizes are rebuilt first so the debug line below compares against current database
		// totals.
		refreshRetrievedRecordings( meterPoint, dataAvailableFrom );
		// Cleared first so storers no longer present remotely drop out of the totals.
		impedoStorerSizeMap.clear();
		duTool.doDu( "/home/xxx" );
		String[] storers = duTool.getAllStorers( "/home/xxx/" );
		for( int i = 0; i < storers.length; i++ )
		{
			long bytesInImpedo = duTool.getSizeOfEntriesContaining( storers[ i ] );
			impedoStorerSizeMap.put( storers[ i ].toUpperCase(), new Long( bytesInImpedo ) );
			LOG.debug( "Sizes of "+ storers[ i ] +" local="+getSizeOfStorerFilesFromMap( dbStorerSizeMap, storers[ i ] ) + " impedo="+bytesInImpedo );
		}
	}
	
	private void refreshRetrievedRecordings( String meterPoint, Date  from )
	throws Exception
	{
		dbStorerSizeMap.clear();
		for( CtdatFileRef element: dataSource.findCtdats( meterPoint, from, null ) )
		{
			// Files of one storer accumulate. For example, 100 and 250 bytes give 350.
			long total = getSizeOfStorerFilesFromMap( dbStorerSizeMap, element.getStorerName() );
			dbStorerSizeMap.put( element.getStorerName().toUpperCase(), new Long( total + element.getFileSize() ) );
		}
	}
	
	private long getTotalSizeInMap( Map<String,Long> sourceMap )
	{
		long total = 0;
		for( long l: sourceMap.values() ) total += l;
		return total;
	}

	private long getSizeOfStorerFilesFromMap( Map<String,Long> sourceMap, String storer )
	{
		if( ! sourceMap.containsKey( storer.toUpperCase() )  ) return 0;
		return sourceMap.get( storer.toUpperCase() ).longValue();
	}
}
