/*
 * Runs one retrieval session against an Impedo recorder over a given transport. It reads the
 * recorder info, logs in with the schedule's password, fetches and stores the settings, optionally
 * syncs the clock, retrieves all retrievable bytes and ends the session. Progress goes to the
 * shared JobStatus. The retriever field is non-null only while retrieval runs, and refresh and
 * stop both check it.
 */
package com.melvanix.autoretriever.model;

import com.melvanix.autoretriever.model.pqrm.PqrmContext;
import com.melvanix.comms.transports.Transport;
import com.melvanix.recorders.impedo1.CommsSession;
import com.melvanix.recorders.impedo1.ImpedoProtocol;
import com.melvanix.recorders.impedo1.RetrievalService;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * 
 * This job logs in to an Impedo recorder, optionally syncs its clock
 * and retrieves all retrievable data.
 * 
 */

public class ImpedoRetrieveJob extends RecorderCommsJob 
{

	private static Logger CLOCK_LOGGER = Logger.getLogger("clocks");


	private boolean syncClockIfNecessary;
	private CommsSession session;
	private RetrievalService retriever;

	public ImpedoRetrieveJob(boolean doClockSync) {
		syncClockIfNecessary = doClockSync;
	}

	/**
	 * Read once when the job is constructed. The value is in seconds, the same unit as clockLag in
	 * syncClock.
	 */
	private long maxClockLag=PqrmContext.singleton.globalPreferencesStore.getPreferences().tolerableClockDifference;


	@Override
	protected void doRecorderStuff(Transport t) throws Exception 
	{
		// Cleared first so that a refresh or stop during login does not act on a retriever left
		// from an earlier run.
		retriever = null;

		session=new CommsSession(data,t,new ImpedoProtocol(t));

		session.protocol.refreshInfo();
		status.setRecorder(session.protocol.recorderName);
		MDC.put("recorder", session.protocol.recorderName);

		status.setStatus("Logging in");
		// A failed login aborts the job with an IOException before any settings are read.
		if(!session.doLogin(status.getSchedule().getPassword(), CommsSession.ACCESS_CONFIG)) throw new IOException("Cannot log in with default password");

		status.setStatus("Retrieving settings");
		session.retrieveSettings();
		// Stored first, so the recordings retrieved below are listed under the meter point.
		data.saveConfig(session.protocol.recorderName, session.settings);
		status.setMeterPoint(session.configSettings.meterpointName);
		MDC.put("meterpoint", session.configSettings.meterpointName);

		if(syncClockIfNecessary)
		  syncClock();
		  
		retrieve();
		session.protocol.endSession();

	}


	private void syncClock() throws IOException 
	{

	  session.protocol.getClocks();
	  // The lag is in whole seconds and is positive when the system clock is ahead of the
	  // recorder. For example, 90,500 ms ahead gives 90.
	  long clockLag=(session.protocol.systemTime.getTime()-session.protocol.impedoTime.getTime())/1000;
	  status.setClockLag(clockLag);
	  MDC.put("clocklag", clockLag);
	  boolean syncedClock=false;
	  // Syncs when the lag exceeds the tolerance in either direction, or when secsTillSyncDone is
	  // zero.
	  if(Math.abs(clockLag)>maxClockLag || session.protocol.secsTillSyncDone==0)
	  {
	    // Sync clock
	    syncedClock=session.protocol.syncClock(true);
	    if(!syncedClock)
	    {
	      LOG.warn("Cannot sync clock of "+status.getRecorder());
	      CLOCK_LOGGER.warn("Recorder wont accept sync command");
	    }
	  }
	  // Written on the clocks logger on every call, including when no sync was attempted.
	  CLOCK_LOGGER.info(syncedClock?"Clock synced":"Clock not synced");
	}

	private long toRetrieve;

	private void retrieve() throws Exception {
		status.setStatus("Retrieving");
		retriever = new RetrievalService(data,session.protocol);
		session.refreshRecordingsInfo();
		// This total is the scale used by refresh to turn progress into a byte count.
		toRetrieve = session.recordingsInfo.getTotalRetrievableBytes();
		try {
			retriever.retrieveAll(toRetrieve);
		} finally {
			// The final refresh records progress even when retrieveAll throws. The field is
			// cleared afterwards so later refresh or stop calls do nothing.
			refresh();
			retriever = null;
		}
	}

	@Override
	public void refresh() {
		// Copied to a local so that the null check and the use see the same reference while
		// retrieve may clear the field.
		RetrievalService current = retriever;
		if (current == null) return;
		// Progress is a fraction of toRetrieve: 0.25 × 40000 gives 10000 bytes, truncated to int.
		status.setBytesRetrieved((int) (current.getProgress() * toRetrieve));
	}

	@Override
	public void stop(String msg) {
		RetrievalService current = retriever;
		// The retrieval is aborted before the superclass handles the stop.
		if (current != null)
			current.abort();
		super.stop(msg);
	}

}
