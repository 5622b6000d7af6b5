package com.melvanix.ctdatstore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileType;

/* Exports/Imports data files of given collection of ctdat links as ZIP file (plain)
 * And can export extra recorder files (dump files!) as well
 * 
 * - Client adds ctdat link (range of data) to exporter
 * - Exporter collects all corresponding config files
 * - ...exporter writes archive to stream
 * - Importer reads archive and adds it to given store (given implementation)
 */

public class StoreArchiver {

	public StoreArchiver( ICtdatStore store ) {
		dataStore = store; 
	}
	
	private ICtdatStore dataStore;
	
	/**
	 * Every copy loop shares this buffer, so one archiver must not run two transfers at once.
	 */
	private byte[] transferBuffer = new byte[ 32 * 1024 ];
	
	private void exportCtdat( ZipOutputStream zipper, CtdatFileRef ctdat ) throws IOException {
		// The entry name is recorder/storer/file.ctdat, and importCtdat splits it on "/" to get
		// the three names back.
		ZipEntry entry = new ZipEntry( ctdat.getRecorderName() + "/" + ctdat.getStorerName() + "/" + ctdat.getFileName() + ".ctdat" );
		entry.setSize( ctdat.getFileSize() );
		try {
			zipper.putNextEntry( entry );
			InputStream i = dataStore.loadCtdat( ctdat );
			try {  
				int b;
				while( ( b = i.read( transferBuffer ) ) != -1 ) {
					zipper.write( transferBuffer, 0, b );
				}
			} finally {
				i.close();
			}
		} catch( ZipException ze ) {
			ze.printStackTrace();
			throw ze;
		}
	}

	private void exportFile( ZipOutputStream zipper, FileObject f ) throws IOException {
		// The two-level name parentFolder/file is the only shape importFile accepts.
		ZipEntry entry = new ZipEntry( f.getParent().getName().getBaseName() + "/" + f.getName().getBaseName() );
		entry.setSize( f.getContent().getSize() );
		zipper.putNextEntry( entry );
		InputStream i = new BufferedInputStream( f.getContent().getInputStream() );
		try {
			int b;
			while( ( b = i.read( transferBuffer ) ) != -1 ) {
				zipper.write( transferBuffer, 0, b );
			}
		} finally {
			i.close();
		}
	}

	private void exportConfig( ZipOutputStream zipper, ConfigFileRef config ) throws IOException {
		Properties props = dataStore.loadConfig( config );
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		props.store( os, "" );
		byte[] buf = os.toByteArray();
		
		// The name is recorder/sessionId.properties, for example "R1/42.properties". On import
		// only the recorder part is used.
		ZipEntry entry = new ZipEntry( config.getRecorderName() + "/" + config.getSessionId() + ".properties" );
		entry.setSize( buf.length );
		zipper.putNextEntry( entry );
		zipper.write( buf );
	}

	// add ctdats to some list to make export
	public void addForExport( Collection<CtdatFileRef> ctdats ) {
		for( CtdatFileRef ref : ctdats ) {
			ctdatsToExport.add( ref );
			// Each ctdat also queues its configuration. The set collapses duplicates.
			configsToExport.add( ref.getConfiguration() );
		}
	}

	// add some extra files (binary dumps) which are near to ctdats/config files
	// folder structure is similar to main store
	// Keyed by name: the store's file objects are not cached, so one file found twice (two sessions
	// of a recorder, "REV" and "rev") is two objects.
	private Map<FileName, FileObject> filesToExport = new HashMap<FileName, FileObject>(); 
	
	/**
	 * This only scans the folders of recorders whose configs are already queued, so call it after
	 * addForExport. The VFS extension has no dot ("dump", not ".dump") and is compared ignoring
	 * case.
	 */
	public void addRecorderFilesWithExtention( String endsWith ) throws IOException {
		for( ConfigFileRef config : configsToExport ) {
			for( FileObject child: dataStore.getFilesStore().baseFileObject.getChild( config.getRecorderName() ).getChildren() ) {
				if( child.getName().getExtension().equalsIgnoreCase( endsWith ) && 
					child.getType().equals( FileType.FILE ) ) {
					filesToExport.put( child.getName(), child );
				}
			}
		}
	}
	
	

	/* Returns estimated export size in bytes - ctdats size + extra files size
	 */
	public long extimateExportSize() throws IOException {
		long size = 0;
		for( CtdatFileRef element : ctdatsToExport )
			size += element.getFileSize();

		for( FileObject f : filesToExport.values() )
			size += f.getContent().getSize();
		return size;
	}

	private Set<ConfigFileRef> configsToExport = new HashSet<ConfigFileRef>();
	private Set<CtdatFileRef> ctdatsToExport = new HashSet<CtdatFileRef>();
	
	// Writes export content onto specified stream
	public void export( OutputStream destination ) throws IOException {
		ZipOutputStream zipper = new ZipOutputStream( destination );
		zipper.setLevel( 9 );
		zipper.setComment( "ctdatstore archive" );
		// first, config files
		for( ConfigFileRef config : configsToExport )
			exportConfig( zipper, config );

		// then, binary data files
		for( CtdatFileRef ctdat : ctdatsToExport )
			exportCtdat( zipper, ctdat );
		
		for( FileObject f : filesToExport.values() )
			exportFile( zipper, f );
		
		// Closing writes the ZIP central directory and also closes the destination stream.
		zipper.close();
	}
	
	/* Import of ctdat files; entries that fail to import are skipped
	 */
	public Collection<CtdatFileRef> importCtdats( InputStream in ) throws IOException {
		List<CtdatFileRef> imports = new ArrayList<CtdatFileRef>();
		ZipInputStream zipper = new ZipInputStream( in );
		try {
			for( ZipEntry entry = zipper.getNextEntry(); entry != null; entry = zipper.getNextEntry() ) {
				// Sizes read from a stream header are often -1 (unknown), so those entries are not
				// skipped here.
				if( entry.getSize() == 0 )
					continue;
				
				String path = entry.getName();
				if( path.endsWith( ".ctdat") ) {
					try {
						// Any failure drops only this entry. The returned list holds just the
						// ctdats that were imported.
						CtdatFileRef ctdat = importCtdat( path, zipper ); 
						imports.add( ctdat );
					} catch( Throwable ex ) {
					}
				}
			}
			return imports;
		} 
		finally {
			zipper.close();
		}
	}

	/** Import of files ends with specified extensions (because those could be big)
	 * 
	 * @param in
	 * @param endsWith
	 * @throws IOException
	 */
	public void importRecorderFiles( InputStream in, String[] endsWith ) throws IOException {
		ZipInputStream zipper = new ZipInputStream( in );
		try {
			for( ZipEntry entry = zipper.getNextEntry(); entry != null; entry = zipper.getNextEntry() ) {
				if( entry.getSize() == 0 )
					continue;
				
				String path = entry.getName();
				for( String ext : endsWith ) {
					if( path.endsWith( ext ) ) {
						importFile( path, zipper );
					}
				}
			}
		} finally {
			zipper.close();
		}
	}
	
	public Collection<ConfigFileRef> importConfigs( InputStream in ) throws IOException {
		List<ConfigFileRef> imports = new ArrayList<ConfigFileRef>();
		ZipInputStream zipper = new ZipInputStream( in );
		try {
			for( ZipEntry entry = zipper.getNextEntry(); entry != null; entry = zipper.getNextEntry() ) {
				if( entry.getSize() == 0 )
					continue;
				
				String path = entry.getName();
				if( path.endsWith( ".properties" ) ) {
					// Unlike importCtdats, one failing config aborts the whole import.
					ConfigFileRef config = importConfig( path, zipper );
					imports.add( config );
				}
			}
		} finally {
			zipper.close();
		}
		return imports;
	}
	
	private void importFile( String path, InputStream source ) throws IOException {
		String parts[] = path.split( "/" );
		// Only recorder/file paths are accepted. Any other depth is ignored without error.
		if( parts.length != 2 ) {
			return;
		}
		if( !isPlainName( parts[0] ) || !isPlainName( parts[1] ) ) {
			return;
		}
		
		FileObject recorderFolder = dataStore.getFilesStore().baseFileObject.
						getChild( parts[0] );
		recorderFolder.createFolder();
		FileObject destination = recorderFolder.resolveFile( parts[1] );
		// This keeps the resolved file inside the recorder folder.
		if( !recorderFolder.getName().isDescendent( destination.getName() ) ) {
			return;
		}
		System.out.println( destination );
		// Existing files are kept and never overwritten.
		if( destination.exists() )
			return;
		OutputStream dest = destination.getContent().getOutputStream();
		try {
			while( source.available() > 0 ) {
				int read = source.read( transferBuffer );
				if( read > 0 ) {
					dest.write( transferBuffer, 0,  read );
				}
			}
		} finally {
			dest.close();
		}
	}

	private ConfigFileRef importConfig( String path, ZipInputStream zipper ) throws IOException {
		Properties props = new Properties();
		// The load stops at the end of the current entry, because ZipInputStream reports end of
		// data per entry.
		props.load( zipper );
		
		String parts[] = path.split( "/" );
		if( !isPlainName( parts[0] ) ) {
			throw new IOException( "Invalid entry name: " + path );
		}
		// The session id in the entry name is not used. saveConfig gets only the recorder name and
		// the properties.
		return dataStore.saveConfig( parts[0], props );
	}

	private static boolean isPlainName( String name ) {
		// This rejects empty names, "." and "..", and backslashes. A "/" cannot occur, since
		// callers split on it.
		return name.length() > 0 && !name.equals( "." ) && !name.equals( ".." )
			&& name.indexOf( '\\' ) < 0;
	}

	private CtdatFileRef importCtdat( String path, InputStream source ) throws IOException {
		String parts[] = path.split( "/" );
		// Parts beyond the third are ignored: "a/b/c/d.ctdat" is saved as recorder a, storer b,
		// file c.
		if( parts.length < 3 || !isPlainName( parts[0] ) || !isPlainName( parts[1] ) || !isPlainName( parts[2] ) ) {
			throw new IOException( "Invalid entry name: " + path );
		}
		OutputStream dest = dataStore.saveCtdat( parts[0], parts[1], parts[2], false );
		try {
			while( source.available() > 0 ) {
				int read = source.read( transferBuffer );
				if( read > 0 ) {
					dest.write( transferBuffer, 0,  read );
				}
			}
			// The commit happens before the finally block closes dest.
			return dataStore.commitCtdatSave( dest );
		} finally {
			dest.close();
		}
	}
}
