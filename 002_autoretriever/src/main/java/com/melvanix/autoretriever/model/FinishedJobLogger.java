/*
 * Appends one comma-separated row per finished job to a monthly file under the profile's logs
 * directory. The constructor wraps the observable job list in a filter that keeps only finished
 * jobs and attaches listListenerLogger to it. When a job's finished date is set, the observable
 * list reports an update, the filter re-checks the job, and the job shows up as an insert that
 * triggers logMe. Writers are opened on first use for each month-named file and stay cached in
 * logs until close removes the listener, disposes the filter and closes every writer.
 */
package com.melvanix.autoretriever.model;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.ObservableElementList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.matchers.Matcher;

import com.melvanix.autoretriever.controller.MainController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FinishedJobLogger {

	private static Logger LOGGER = Logger.getLogger(FinishedJobLogger.class);

	public static String LOG_PATH = MainController.LOCALPROFILE_PATH+File.separator+"logs";

	private EventList<JobStatus> finishedJobs;

	/**
	 * If creating the file fails here, the logger still attaches. A later write retries the
	 * creation through getWriter, because a failed file name never entered logs.
	 */
	public FinishedJobLogger(ObservableElementList<JobStatus> jobs) {
		try
		{
			// Create the current month's log file up front
			createLogFile(logFileFormatter.format(new Date()));
		}
		catch(IOException e)
		{
			// Log it, but continue execution
			LOGGER.error("Cannot create log", e);
		}
		
		// Listen for jobs that are finished
		finishedJobs = new FilterList<JobStatus>(jobs, new Matcher<JobStatus>() {
			// Re-evaluated each time a job fires a property change, so a job enters this filtered
			// list at the moment its finished date becomes non-null.
			public boolean matches(JobStatus job) {
				return job.isFinished();
			}
		});
			
		// The listener is attached only after the filter exists, so jobs that were already
		// finished when this logger was built are not written.
		finishedJobs.addListEventListener(listListenerLogger);
	}

	/**
	 * We use comma separated value files
	 */
	private String FIELD_SEPARATOR = ",";

	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String headings = "Created,Started,Finished,Bytes Retrieved,Meter Point,Recorder,Status,Schedule,Application Memory Usage";

	/**
	 * Columns follow the order of headings. Started is never null for a finished job, because
	 * JobStatus.finish fills it in when the job never started. The memory column is the heap in
	 * use when the row is written, not a per-job figure.
	 */
	private void logMe(JobStatus js) {
		try{
			Writer writer=getWriter(js);
			writer.write(dateFormatter.format(js.getCreated()));
			writer.write(FIELD_SEPARATOR);
			writer.write(dateFormatter.format(js.getStarted()));
			writer.write(FIELD_SEPARATOR);
			writer.write(dateFormatter.format(js.getFinished()));
			writer.write(FIELD_SEPARATOR);
			writer.write(Integer.toString(js.getBytesRetrieved()));
			writer.write(FIELD_SEPARATOR);
			writer.write(csvField(js.getMeterPoint()));
			writer.write(FIELD_SEPARATOR);
			writer.write(csvField(js.getRecorder()));
			writer.write(FIELD_SEPARATOR);
			writer.write(csvField(js.getStatus()));
			writer.write(FIELD_SEPARATOR);
			writer.write(csvField(js.getTitle()));
			writer.write(FIELD_SEPARATOR);
			writer.write(Long.toString(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed()));
			writer.write("\n");
			// Each row is flushed immediately, because the writer stays open until close.
			writer.flush();
		}
		catch(IOException ex)
		{
			LOGGER.warn("Cannot create log file",ex);
		}
	}

	/**
	 * Quotes a field only when it holds a comma, quote, CR or LF, and doubles any inner quotes:
	 * Site "A",2 becomes "Site ""A"",2".
	 */
	private String csvField(String s)
	{
		if(s.indexOf(',')<0 && s.indexOf('"')<0 && s.indexOf('\n')<0 && s.indexOf('\r')<0) return s;
		return "\""+s.replace("\"","\"\"")+"\"";
	}

	/**
	 * The file is picked by the job's creation month, not its finish month. A job created late in
	 * one month that finishes early in the next is written to the earlier month's file.
	 */
	private Writer getWriter(JobStatus js) throws IOException 
	{
		String logFilename=getLogFilename(js);
		if(logs.containsKey(logFilename)) return(logs.get(logFilename));
		return(createLogFile(logFilename));
	}

	/**
	 * Opens in append mode. The heading row is written only when the file did not exist before
	 * opening, so reopening an existing month's file after a restart does not repeat it.
	 */
	private FileWriter createLogFile(String logFilename) throws IOException 
	{
		FileUtils.forceMkdir(new File(LOG_PATH));
		File f=new File(LOG_PATH+File.separator+logFilename);
		boolean preExisting=(f.exists() && f.isFile());
		FileWriter w=new FileWriter(f,true);
		if(!preExisting)
		{
			w.write(headings);
			w.write("\n");
		}
		logs.put(logFilename, w);
		return (w);
	}

	/**
	 * We create a new log file each month
	 */
	private static SimpleDateFormat logFileFormatter=new SimpleDateFormat("yyyy-MM'.csv'");

	private String getLogFilename(JobStatus j) 
	{
		return (logFileFormatter.format(j.getCreated()));
	}

	/**
	 * Holds one open writer per monthly file name. Entries are only removed by close.
	 */
	private Map<String,Writer> logs=new HashMap<String,Writer>();

	/**
	 * Logs each job as it is inserted into the list of finished jobs.
	 */
	private ListEventListener<JobStatus> listListenerLogger=new ListEventListener<JobStatus>() {
		// Only INSERT events are logged. The source list here is the filtered list, so the index
		// refers to finishedJobs rather than to the full job list.
		public void listChanged(ListEvent<JobStatus> e) {
			while (e.next()) {
				if(e.getType()==ListEvent.INSERT)
				{
					logMe(e.getSourceList().get(e.getIndex()));
				}
			}
		}
	};

	/**
	 * The listener is detached before the writers are closed, so no new row is written to a closed
	 * writer.
	 */
	public void close() {
		finishedJobs.removeListEventListener(listListenerLogger);
		finishedJobs.dispose();
		for (Writer w:logs.values()) IOUtils.closeQuietly(w);
		logs.clear();
	}

	/**
	 * Only builds the path for the current month. It does not create the file.
	 */
	public static File getCurrentLogFile() 
	{
		return(new File(LOG_PATH+File.separator+logFileFormatter.format(new Date())));
	}


}
