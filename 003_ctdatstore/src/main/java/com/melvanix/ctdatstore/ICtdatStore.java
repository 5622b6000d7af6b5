/*
 * Defines a store of recordings that holds two kinds of content: configuration property files and
 * ctdat data files, looked up by recorder name, storer name, file name, session id or date range.
 * Content is read as Properties or as a raw stream, and written back through these same methods.
 */
package com.melvanix.ctdatstore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public interface ICtdatStore {

	void activate() throws IOException;
	void close();

	//--- content of files in the store
	Properties loadConfig(ConfigFileRef config) throws IOException;
	/**
	 * The caller must close the returned stream. StoreArchiver closes it after copying the bytes
	 * into its archive.
	 */
	InputStream loadCtdat(CtdatFileRef ctdat) throws IOException;

	List<ConfigFileRef> findConfigsWithoutRecordings( String recorderName, String storerName );
	void delete( Collection<? extends Object> refs ) throws IOException;

	//--- links in store without content
	CtdatFileRef findCtdat( String recorderName, String storerName, String fileName );
	List<CtdatFileRef> findCtdats( String recorderName, String storerName, Date from, Date to );
	List<CtdatFileRef> findCtdatsViaWildcardStorer( String recorderName, String storerName, Date from, Date to );
	List<CtdatFileRef> findCtdats( String recorderName, Date from, Date to );
	
	CtdatFileRef findMostRecentCtdat( String recorderName, String storerName );
	CtdatFileRef findMostRecentCtdat( String recorderName );

	ConfigFileRef findConfig( String recorderName, int sessionId );
	List<ConfigFileRef> findConfigs( String recorderName, Date from, Date to );
	
	List<String> findAllDistinctMeterPoints();
	Collection<String> findAllDistinctRecorders();
	
	void refreshFromSource( String recorderName ) throws IOException;
	
	//--- save
	ConfigFileRef saveConfig( String recorderName, Properties props ) throws IOException;
	/**
	 * Saving a ctdat takes two calls. First write the data to the stream returned here. Then pass
	 * that same stream to commitCtdatSave to get its reference. StoreArchiver closes the stream
	 * only after commitCtdatSave returns.
	 */
	OutputStream saveCtdat( String recorderName, String storerName, String fileName, boolean replaceExisting ) throws IOException;
	CtdatFileRef commitCtdatSave( OutputStream dest ) throws IOException;

	/**
	 * StoreArchiver reads and creates recorder folders directly under this store's baseFileObject,
	 * one per recorder name.
	 */
	CtdatFilesStore getFilesStore();

}
