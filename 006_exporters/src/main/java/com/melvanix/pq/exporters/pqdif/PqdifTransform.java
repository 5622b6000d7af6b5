/*
 * Exports data for one meter point from a CTDAT store to PQDIF files. batchExport cuts the
 * selection into GMT-day-aligned spans of daysPerBatch days and runs transform for each span into
 * its own file. transform writes a container, a data source record, one trend observation per day,
 * optionally one observation per event, and one monitor settings record per recorder event. map
 * must be set first. doEvents relies on the meterPoint, cfg and queuedRecord that transform sets.
 */
package com.melvanix.pq.exporters.pqdif;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.pq.query.events.EN50160EventQuery;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.util.time.TimeInterval;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Performs the transform from {@link com.melvanix.ctdatstore.ICtdatStore CTDAT} files to PQDIF format.
 * 
 */
public class PqdifTransform {
	private static final Logger LOG = Logger.getLogger(PqdifTransform.class);

	/**
	 * Holds the record built last but not yet written. Each new record first writes this one with
	 * last=false, so that the final one can be written with last=true.
	 */
	private PqdifRecord queuedRecord = null;
	public PqdifMap map = null;
	public String meterPoint;
	private PqdifMeterConfig cfg;
	public boolean exportEvents = true;
	private SimpleDateFormat dateformat;
	private ICtdatStore dataSource;
	public PqdifTransform(ICtdatStore ds) {
		dataSource = ds;
		dateformat = new SimpleDateFormat("yyyyMMdd");
		// GMT keeps file-name dates on the same day boundaries that startOfGMTDay uses.
		dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * Returns a new Date at 00:00:00.000 GMT of the day containing d.
	 */
	private Date startOfGMTDay(Date d) {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(d.getTime()));
		cal.set(Calendar.MILLISECOND, 0);	// Set milliseconds, seconds, minutes and hours to zero
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return cal.getTime();
	}
	
	public void batchExport(IntervalAtPosition selection, String basefileName, int daysPerBatch) {
		Date startDate = startOfGMTDay(selection.getStartDate());
		Date endDate = startOfGMTDay(selection.getEndDate());
		// The end is rounded down and then moved one day on, so the last partial day is included:
		// day 0 10:00 to day 2 08:00 becomes day 0 00:00 to day 3 00:00.
		endDate.setTime(endDate.getTime() + (24*60*60*1000L));   // Add 24 hours.
		long batchinterval = daysPerBatch * 24 * 60 * 60 * 1000L;
		// Cuts at the last ".pqd", so "out.pqd" becomes "out" and each file is named
		// base.yyyyMMdd.pqd.
		if (basefileName.lastIndexOf(".pqd") != -1) {
			basefileName = basefileName.substring(0,basefileName.lastIndexOf(".pqd"));
		}
		int fileNum = 0;
		Date fileStart = new Date();
		Date fileEnd = new Date();
		do {
			fileStart.setTime(startDate.getTime() + (fileNum * batchinterval));
			fileEnd.setTime(fileStart.getTime() + batchinterval);
			// The final file is clipped to endDate; with daysPerBatch 2 in the example above, the
			// files cover days 0-2 and 2-3.
			if (fileEnd.after(endDate)) {
				fileEnd.setTime(endDate.getTime());
			}
			String filename = basefileName+"."+dateformat.format(fileStart)+".pqd";
			LOG.info("Exporting "+filename+" from "+fileStart+" to "+fileEnd);
			try {
				FileOutputStream fos = new FileOutputStream(filename);
				try {
					transform(new IntervalAtPosition(selection.getPosition(),fileStart,fileEnd), filename, fos);
				} finally {
					fos.close();
				}
			} catch (Exception ex) {
				LOG.warn("Cannot export pqdif "+filename+" error "+ex.getMessage());
			}
			fileNum++;
		} while (fileEnd.before(endDate));
	}
	
	public boolean transform(IntervalAtPosition selection, String fileName, OutputStream outStream) {
		meterPoint = selection.getPosition();
		
		try {
			LOG.info("Exporting "+selection+" to "+fileName);
			PqdifWriter writer = new PqdifWriter(outStream);
			PqdifRecordContainer container = new PqdifRecordContainer(fileName); // Write top level container record
			queuedRecord = container;
			
			LOG.info("Querying meter configuration for "+selection.getStartDate());
	    	cfg = null;
	    	try {
				// A config error is logged and the export goes on with cfg null, so the records
				// skip config-based fields.
				cfg = new PqdifMeterConfig(dataSource,meterPoint,selection.getStartDate());
			} catch (Exception ex) {
				LOG.error("Creating meter config", ex);
			}
	    	
	    	LOG.info("Exporting data source information...");
			// Records are written one step behind, so the last one can be flagged as such
			queuedRecord.write(writer,outStream,false); // Ensure container record is written
			queuedRecord = new PqdifRecordDataSource(map,cfg,meterPoint,selection.getStartDate()); // Defines the output channels
			
			int batchinterval = 24 * 60 * 60 * 1000; // one observation per day
			// Write main data...
			LOG.info("Exporting steady state data...");
			Date batchstart = (Date) selection.getStartDate().clone();
			Date batchend = (Date) selection.getStartDate().clone();
			// The first pass only writes the queued data source record. Each pass queues a
			// day-long observation clipped to the selection end, and the loop runs at least once.
			do {
				batchstart.setTime(batchend.getTime());
				batchend.setTime(batchend.getTime() + batchinterval);
				if (batchend.after(selection.getEndDate())) batchend.setTime(selection.getEndDate().getTime());
				
				queuedRecord.write(writer,outStream,false);
				queuedRecord = new PqdifRecordObservation(dataSource,map,cfg,meterPoint,batchstart,batchend, null); // Make observation at specific time interval
			} while (batchend.before(selection.getEndDate()));
			// Events and recorder events are searched one second inside the selection at each end.
			IntervalAtPosition aroundEvent = new IntervalAtPosition(meterPoint,
					new java.util.Date(selection.getStartDate().getTime() + 1000),
					new java.util.Date(selection.getEndDate().getTime() - 1000));
			if (exportEvents) doEvents(aroundEvent, writer, outStream);
			LOG.info("Exporting meter configuration...");
			EN50160EventQuery query = new EN50160EventQuery(dataSource);
			List<RecordedEvent> config = query.runQuery(aroundEvent);
			for (RecordedEvent event: config) {
				if (event.getClassification().equals(EN50160EventQuery.RECORDER_EVENTCLASS)) {
					queuedRecord.write(writer,outStream,false);
					queuedRecord = new PqdifRecordMonitorSettings(dataSource,map, meterPoint, event.getStartDate());
				}	
			}
			queuedRecord.write(writer,outStream,true); // last record
			queuedRecord = null;
			return true;
		} catch (Exception ex) {
			LOG.error("Fatal Oops",ex);
			return false;
		}
	} 
	
	public void doEvents(TimeInterval fromTo, PqdifWriter writer, OutputStream outStream) throws Exception {
		// These are written as separate observations
		LOG.info("Exporting events...");
		EN50160EventQuery query = new EN50160EventQuery(dataSource);
		List<RecordedEvent> eventset = query.runQuery(new IntervalAtPosition(meterPoint, fromTo));
		for (RecordedEvent event: eventset) {
			// Recorder-class events are handled in transform; every other event becomes its own
			// observation, with start and end both set to the event start.
			if (!event.getClassification().equals(EN50160EventQuery.RECORDER_EVENTCLASS)) {
				queuedRecord.write(writer,outStream,false);
				queuedRecord = new PqdifRecordObservation(dataSource,map,cfg,meterPoint,event.getStartDate(),event.getStartDate(),event);
			}
		}
	}
}
