package com.melvanix.recorders.provo2;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.recorders.vecto1.RetrievalState;
import com.melvanix.recorders.vecto1.StoredRecord;
import com.melvanix.recorders.vecto1.StoredRecordFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/** Fetches and processes data from physical ProVo2 substation analyser. 
 * 
 * To speed up subsequent retrievals, we save state between them, such as partial
 * records that overlap the point between one retrieval and next. The means to save 
 * this information is not specified here: please fetch it to a {@link Properties}
 * object using {@link getStateProperties}.
 * 
 *  The responsibility to save it between runs is on the caller of {@link retrieveAll}
 *  method. The state data must be constructed from the {@link Properties} object passed
 *  in the constructor.
 *
 */
class RetrievalService {
	private static final Logger LOG = Logger.getLogger(RetrievalService.class);
	private ICtdatStore dataSource;
	/** Object that stores all state. */
	public RetrievalState state;
	
	public RetrievalService(ICtdatStore ds, Properties stateData, ProvoCommsSession provoSession) {
		dataSource = ds;
		session = provoSession;
		
		// Reads session.contents, so the session must already have contents before construction.
		this.state = new RetrievalState(this.session.contents.getRecorderName());
		this.state.load(stateData, provoSession.contents.getRecorderName(), provoSession.contents.config.configDate);
	}
	
	private List<StoredRecord> records = new ArrayList<StoredRecord>();
	private ProvoCommsSession session;
	private int SAFETY_BUFFER = 10;
	
	/** @return current date if retrieval just happened, or date of previous retrieval
	 */
	public Date getDateOfMostRecentRetrieval() {
		return new Date(state.retrieveDate.getTime());
	}

	/** 
	 * @return number of 16-bit words of data that has been collected since
	 * the last retrieve, capped at the memory size of the recorder.
	 */
	public int getUnretrievedStorageSize() {
		// Truncated to int. The result is negative if the saved position is ahead of the recorder.
		int toGo = (int) (session.contents.status.getStoragePosition() - state.lastRetrievePosition);
		return Math.min(toGo, session.contents.status.memSize); 
	}
	
	/** Returns if there's enough space in memory buffer to continue retrievals of 
	 * recorded data. Returns false if: the state is invalid or corrupted, previous 
	 * retrieval didn't catch up etc. */
	private boolean canRetrieveIncrementally() {
		if (!state.isValid())  
			return false;
		
		// the places where retrievals are not allowed:
		//            :                 last          memory     current
		// a)======---:-------------------:--------------:---------:
		// b)     ====:-------------------:--------------:---------:
		// c)         :======-------------:--------------:---------:
		// d)         :     =======-------:--------------:---------:
		
		int diff = (int) (session.contents.status.getStoragePosition() - state.lastRetrievePosition);
		// For example, memSize 1000 and SAFETY_BUFFER 10 allow at most 990 unretrieved words.
		// Beyond that, the oldest of them may already be overwritten.
		return diff <= session.contents.status.memSize - SAFETY_BUFFER;
	}
	
	private long getStartPosition() {  
		// if incremental retrieval is on - start from what was previously retrieved at the most
		// if incremental retrieval otherwise - what has not been overwritten yet
		int retrieveAllPosition = (int) (session.contents.status.getStoragePosition() - session.contents.status.memSize);
		// when starting for the first time - start not from negative position - retrieve from beginning
		retrieveAllPosition = Math.max(retrieveAllPosition, 0);
		// if we start not from beginning - add safety buffers
		if (retrieveAllPosition > 0)  // if there are records to retrieve - give it a buffer: round up by buffer size
			retrieveAllPosition += SAFETY_BUFFER;
		
		if (!state.isValid())  // retrieve only data that is in memory: what was overwritten is lost
			return retrieveAllPosition;
		else  // add the events that haven't been retrieved on previous run
			return Math.max(retrieveAllPosition, state.lastRetrievePosition);
	}
	
	/** Retrieves all data from the recorder and puts it to storage 
	 * 
	 * @return number of 16-bit words of data that has been retrieved
	 */
	public long retrieveAll() throws IOException {
		aborted = false;
		session.readMeters();
		
		state.validate(session.contents.getRecorderName(), session.contents.config.configDate);
		boolean incremental = canRetrieveIncrementally();
		
		// Slots are cleared before getStartPosition, which still decides the start from state
		// validity alone.
		if (!incremental)
			// non-incremental retrieve may have overwritten previous stored slot contents
			state.deleteSlotContents();

		long startRetrievalAt = getStartPosition();
		
		try {
			// records holds only this run's records. Earlier partial records come in through
			// state.savedRecords instead.
			records.clear();
			session.contents.deleteAllRecordings();

			// The finally block saves and updates state even when this throws or is aborted. The
			// exception still propagates afterwards.
			retrieveAsRecords(startRetrievalAt, state.savedRecords);
        } finally {
        	// try to save what we managed to retrieve
        	extractRepContents();
        	writeToRecordingsStore();
        	updateState();
        }

        return state.lastRetrievePosition - startRetrievalAt;
	}
	
	/**
	 * Reads the memory of the recorder, groups words into Records and adds them to {@link #records}.
	 * This method modifies {@link #state} object: fields {@link #state.retrieveDate} and {@link #state.lastRetrievePosition}.
	 * 
	 * @param startRetrievalAt
	 *            storage position to start the retrieval from
	 * @param existingRecords
	 *            incomplete records among them from previous retrievals
	 * @throws IOException
	 */
	private void retrieveAsRecords(long startRetrievalAt, StoredRecord[] existingRecords) throws IOException {
    	StoredRecordFactory srf = new StoredRecordFactory(startRetrievalAt, existingRecords);
    	// Advanced after each section, so after a failure it holds the position actually reached.
    	state.lastRetrievePosition = startRetrievalAt;

    	try {
			// retrieve all data as words-with-timestamp
			while (!aborted && state.lastRetrievePosition < session.contents.status.getStoragePosition()) {
                int[] data = session.requestStorageSection(state.lastRetrievePosition, session.contents.status);
                LOG.debug("Retrieved " + data.length + " words from " + state.lastRetrievePosition);
                
                records.addAll(srf.newData(data));

                state.lastRetrievePosition += data.length;
            }
        } finally {
        	// flush and process the stored records
            records.addAll(srf.finish());
        	state.retrieveDate = new Date();
        }
	}
	
	/** Converts the saved byte arrays of {@link #records} into REP file contents.
	 */
	private ProvoRepFileContents extractRepContents() {
    	ProvoRepFactory factory = new ProvoRepFactory();
    	// the below reference can be used to merge the REP file with the data read before:
    	factory.repContents = session.contents;
    	
    	factory.extractEvents(records);
    	return factory.repContents;
	}

	/** Takes Recorder's data and stores it into a destination datastore.
	 */
	private void writeToRecordingsStore() throws IOException  {
    	ProvoCtdatWriter writer = new ProvoCtdatWriter(dataSource, session.contents);
    	writer.saveAll(session.contents.config.getMeterPointName(session.contents.getRecorderName()), session.contents.config.description);
	}

	/** Based on records found in this retrieval, updates {@link RetrievalState#savedRecords}.
	 * For records that started (i.e. they were first slot fragment) save them if the slots are
	 * still empty OR if new records has newer index than existing one already in the slot.
	 * This ensures that records that started properly are kept because they have all timestamps
	 * necessary to save REP file out of them.
	 */
	private void updateState() {
		// here in addition we need to keep track of records that have _not_ completed
		// yet because the next retrieval will need them
		
		// discard records that were already on the retrieval slots before 
		// we started reading, since they has been overwritten
		state.deleteSlotContents();
		
		for (StoredRecord candidate: records) {
			// Only started but unfinished records are kept for the next run. Records with no start
			// are dropped.
			if (! candidate.startsProperly())
				continue;
			if (candidate.isComplete())
				continue;

			StoredRecord savedRecord = state.savedRecords[candidate.getSlot()];
			// A higher index replaces the slot; an equal index keeps the existing record.
			if (savedRecord == null || candidate.getIndex() > savedRecord.getIndex())
				// replace by more recent event, or just save the slot
				state.saveRecord(candidate);
		}
		
		state.configDate = session.contents.config.configDate;
		state.recorderName = session.contents.getRecorderName();
	}
	
	public Properties getStateProperties() {
		return this.state.asProperties();
	}
	/**
	 * Whether operation was interrupted
	 */
	private volatile boolean aborted = false;

	/**
	 * Interrupts operation
	 */
	public void abort() {
		// Takes effect at the next loop check in retrieveAsRecords.
		aborted = true;
	}
}
