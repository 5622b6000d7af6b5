package com.melvanix.recorders.provo2;

import com.melvanix.ctdatstore.CtdatFilesStore;
import com.melvanix.ctdatstore.ICtdatStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.vfs.FileObject;
import org.apache.log4j.Logger;

/** 
 * Converts reading of memory in Provo devices to CTdat-ish format with minimum 
 * parsing and writes the data to storage. The smart import of data to CTdat happens later.
 */
public class VectoProvoNativeRetrievalService {
	private static final Logger LOG = Logger.getLogger(VectoProvoNativeRetrievalService.class);
	private IRecorderRetrievalFacade retrievalFacade;
	
	private ICtdatStore dataStore;
	private RepRevFileInfo reFile;
	
	public VectoProvoNativeRetrievalService(ICtdatStore ds, IRecorderRetrievalFacade recorderInfo) {
		dataStore = ds;
		retrievalFacade = recorderInfo;
	}

	/**
	 * Update information about the file the recorder data is stored to.
	 * @throws IOException 
	 */
	public void refresh() throws IOException {
		// Searches again, so a file that is no longer appendable is dropped and null is possible.
		reFile = this.findCurrentRe();
	}
	
	/**
	 * @return date of last write to current REP file, or null if no such file
	 * @throws IOException 
	 */
	public Date getDateOfMostRecentRetrieval() throws IOException {
		if (reFile == null)
			reFile = this.findCurrentRe();
		if (! this.isCurrentRepValid())
			return null;
		
		return reFile.getDate();
	}
	
	private boolean isCurrentRepValid() {
		return reFile != null && reFile.valid();
	}
	
	/**
	 * Returns a size of what has not yet been saved
	 * @throws IOException 
	 */
	public int getUnretrievedStorageSize() throws IOException {
		if (reFile == null)
			reFile = this.findCurrentRe();

		if (! this.isCurrentRepValid())
			return (int) retrievalFacade.getCurrentStoragePosition();

		// (in 16-bit words) the size of what needs to be retrieved, except for those records
		// that might have been overwritten
		return (int) (retrievalFacade.getCurrentStoragePosition() - reFile.getCurrentPosition());
	}
	
	private String getRepFileNameStart() {
		return RepRevFileInfo.getFileNameStart(retrievalFacade.getRecorderName(), retrievalFacade.getConfigDate());
	}
	
	private RepRevFileInfo findCurrentRe() throws IOException {
		// pick the first file that looks like it has the right name
		// and is appendable with the current position
		
		CtdatFilesStore filesStore = dataStore.getFilesStore();
		// The first candidate in the order findRecorderFiles returns wins. It must hold its full
		// header and end inside the recorder's retained range.
		for (FileObject fo : filesStore.findRecorderFiles(retrievalFacade.getRecorderName(), this.getRepFileNameStart())) {
			RepRevFileInfo reCandidate = new RepRevFileInfo(fo);
			if (reCandidate.valid() && 
				reCandidate.canAppend(retrievalFacade.getEarliestStoragePosition(), 
							retrievalFacade.getCurrentStoragePosition())) {
				return reCandidate;
			}
		}
		
		return null;
	}

	private void createReFile(long position) throws IOException {
		// The header is built first because its length is part of the file name.
		byte[] header = retrievalFacade.getHeader();
		
		String filename = RepRevFileInfo.getFileName(retrievalFacade.getRecorderName(), retrievalFacade.getConfigDate(), header.length, position, retrievalFacade.getREFileSuffix());
		reFile = new RepRevFileInfo(dataStore.getFilesStore().openRecorderFile(retrievalFacade.getRecorderName(), filename));
		
		// write the header to file
		OutputStream os = reFile.getOutputStream(false);
		try {
			os.write(header);
		} finally {
			os.close();
		}
	}

	private void prepareRetrieveDestination() throws IOException {
		// if there's no suitable file yet, create one
		if (reFile == null || !reFile.canAppend(retrievalFacade.getEarliestStoragePosition(),
				retrievalFacade.getCurrentStoragePosition()))
			reFile = this.findCurrentRe();
		if (reFile == null)
			this.createReFile(retrievalFacade.getEarliestStoragePosition());
	}
	
	/** Retrieves all data from the recorder and puts it to storage 
	 * 
	 * @return number of 16-bit words of data that has been retrieved
	 */
	public int retrieveAll() throws IOException {
		aborted = false;
		retrieving = true;
		// Positions are refreshed first so that file selection uses the recorder's current range.
		retrievalFacade.refreshPosition();
		
		this.prepareRetrieveDestination();
		
		try {
			// retrieve all data into the file
			return retrieveToNative();
		} finally {
			// convert whatever we have to CTdat
        	convertReFile(dataStore, retrievalFacade, reFile);
        	retrieving = false;
        }
	}
	
	/**
	 * This method is synchronized on the class, because a REP file may be
	 * converted from more than one retrieval service at a time
	 */
	private static synchronized void convertReFile(ICtdatStore dataStore, 
			IRecorderRetrievalFacade retrievalFacade,
			RepRevFileInfo reFile) throws IOException {
		retrievalFacade.importRe(dataStore, reFile.getInputStream());
	}
	
	/**
	 * Whether data is being retrieved from recorder right now
	 */
	private boolean retrieving = false;

	/**
	 * Number of records retrieved in last operation
	 */
	private int retrievedRecords = 0;	

	/** Retrieves all data and saves it into REP file
	 * 
	 * @return number of 16-bit words of data that has been retrieved
	 */
	private int retrieveToNative() throws IOException {
		retrievedRecords = 0;
		LittleEndianDataOutputStream destination = reFile.getOutputStream(true);
    	try {
	    	// Resumes where the file ends, derived from its size, so no separate position is
	    	// stored.
	    	long lastRetrievePosition = reFile.getCurrentPosition();
			// retrieve all data into file
			while (!aborted && lastRetrievePosition < retrievalFacade.getCurrentStoragePosition()) {
				int[] data = retrievalFacade.getRecordings(lastRetrievePosition);
                // Counts 16-bit words, the same value the method returns.
                retrievedRecords += data.length;
				lastRetrievePosition += data.length;
				// save
				for (int i: data) {
					destination.writeShort(i);
				}
				// the file size then determines the position: see RepRevFileInfo.getCurrentPosition()
				destination.flush();
            }
        } finally {
        	destination.close();
        }
    	return retrievedRecords;
	}
	
	/**
	 * @return Whether data is being retrieved from recorder right now
	 */
	public boolean isRetrieving() {
		return retrieving;
	}

	/**
	 * @return number of records retrieved during the most recent 
	 * retrieve operation
	 */
	public int getNumRetrievedRecords() {
		return retrievedRecords;
	}
	
	/**
	 * Whether operation was interrupted
	 */
	private volatile boolean aborted = false;

	/**
	 * Interrupts operation
	 */
	public void abort() {
		// Checked only between sections in retrieveToNative.
		aborted = true;
	}
}
