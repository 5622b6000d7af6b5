/*
 * Renders parameter data into ctdat files and stores them under a recorder and storer, along with
 * the recorder's config. createWriter prepares a CtdatStreamWriter from the shared config.
 * getCtdatData renders it to bytes in one reused buffer, and saveIt stores those bytes under a
 * session-based name unless a stored file of the same size already exists. DayBinner groups items
 * by GMT day.
 */
package com.melvanix.recorders.provo2;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterDescription;
import com.melvanix.formats.ctdat.CtdatStreamParser;
import com.melvanix.formats.ctdat.CtdatStreamWriter;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.configs.PropertiesWriter;
import com.melvanix.util.time.DateUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.time.DateFormatUtils;

public class CtdatImportHelper {
	private ICtdatStore dataSource;
	
	public CtdatImportHelper(ICtdatStore ds) {
		dataSource = ds;
	}
	
	
	public CtdatStreamWriter createWriter(CtdatParameterDescription[] params, int serialNumber) {
		CtdatStreamWriter writer = new CtdatStreamWriter(params);
		writer.dataID = CtdatStreamParser.DATA_ID_PERIODIC_FILE;
		writer.eventType = CtdatStreamParser.DATA_ID_EVENT_RECORD;
		writer.recorderName = config.getRecorderName();
		writer.serialNumber = serialNumber;
		writer.sessionID = config.sessionID;
		return writer;
	}
	
	/**
	 * Supplies the recorder name and session ID read by createWriter, saveIt and saveConfig.
	 */
	public ConfigSettingsParser config = new ConfigSettingsParser("");
	public void saveIt(CtdatStreamWriter writer, String storer, Date day) throws IOException {
		// The day becomes an eight-digit UTC year-month-day string, so saves for the same day,
		// storer and session share one file name.
		this.saveIt(writer, storer, DateFormatUtils.formatUTC(day, "yyyyMMdd"));
	}

	public void saveConfig(Properties additional) throws IOException {
		PropertiesWriter writer = new PropertiesWriter(additional);
		// The caller's Properties object gains the config entries under the "config/" prefix
		// before it is stored.
		writer.addAllWithPrefix(config.asProperties(), "config/");
		dataSource.saveConfig(config.getRecorderName(), additional);
	}
	
	public void saveIt(CtdatStreamWriter writer, String storer, String uniqueName) throws IOException {
		byte[] ctdatData = getCtdatData(writer);
		
	
			String name = config.sessionID+"."+uniqueName+".ctdat";
			CtdatFileRef existingCtdat = dataSource.findCtdat(name, storer, writer.recorderName);
			// Only the length is compared: a stored file of equal size counts as already saved and
			// is left untouched.
			if (existingCtdat!=null) 
				if (ctdatData.length==existingCtdat.getFileSize()) return;
			
			OutputStream stream = dataSource.saveCtdat(writer.recorderName, storer, name, false);
			
			try {
				stream.write(ctdatData);
				// Committed only once the whole file is written.
				dataSource.commitCtdatSave(stream);
			} finally {
				stream.close();
			}
	}

	private ByteArrayOutputStream os = new ByteArrayOutputStream();
	private byte[] getCtdatData(CtdatStreamWriter writer) throws IOException {
		// One buffer serves every call on this helper, so calls must not overlap; the returned
		// array is a separate copy.
		os.reset();
		writer.setOutputStream(os);
		writer.writeHeader();		
		writer.appendData();
		return os.toByteArray();
	}

	public static class DayBinner<T> {
		public void add(T o, Date d) {
			// Items whose dates fall on the same GMT day share one list; getContentsOfDate returns
			// null for a day never added.
			Date key = DateUtils.startOfGMTDay(d);
			if (!map.containsKey(key))
				map.put(key, new ArrayList<T>());
			map.get(key).add(o);
		}
		private Map<Date, List<T>> map = new HashMap<Date, List<T>>();
		public Set<Date> getDates() {
			return map.keySet();
		}
		public List<T> getContentsOfDate(Date d) {
			return map.get(d);
		}
	}

}
