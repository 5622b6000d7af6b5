/*
 * Takes pqtf records from a blocking queue on its own thread and writes each one to a file chosen
 * by the record's instrument type, serial number and configuration id. The first record for a file
 * also writes its header. Running stops at the end record or at the first error, and the open
 * files are closed either way.
 */
package com.melvanix.pq.exporters.pqtf;

import com.melvanix.pq.exporters.pqtf.records.BasePqtfRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class PqtfFileWriter implements Runnable {
	
	private final BlockingQueue<BasePqtfRecord> queue;
	private File destDir;

	public PqtfFileWriter(BlockingQueue<BasePqtfRecord> q, File dir) {
		this.queue = q;
		destDir = dir;
	}

	private Map<String, PqtfOutputStream> outputs = new HashMap<>();

	/**
	 * What ended run before the end record, or null. It is read after the thread is joined.
	 */
	public Exception failure;

	@Override
	public void run() {
		// take blocks until a record arrives, and the loop ends when consume reports the end
		// record.
		try {
			while (!consume(queue.take()) );
		} catch (Exception ex) {
			// Kept for the thread that joins this one. An interruption while waiting in take also
			// lands here.
			failure = ex;
			ex.printStackTrace();
		} finally {
			// After a normal end, outputs is already empty, so this closes only files left open by
			// an error.
			for (PqtfOutputStream out : outputs.values()) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			outputs.clear();
		}
	}

	private boolean consume(BasePqtfRecord r) throws IOException {
		// An instrumentType of Integer.MIN_VALUE marks the end record.
		if (r.instrumentType == Integer.MIN_VALUE) {
			for (PqtfOutputStream out : outputs.values())
				out.close();
			outputs.clear();
			return true;
		}
		// For example, type 5, serial 123 and configuration 7 give "5_123_7.pqtf". Records sharing
		// all three values go to one file.
		String filename = r.instrumentType+"_"+r.instrumentSerialnumber+"_"+r.configurationId+".pqtf";
		if (!outputs.containsKey(filename)) {
			createFile(filename, r);
		}
		r.serializeToPqtf(outputs.get(filename));
		return false;
	}

	private void createFile(String filename, BasePqtfRecord r) throws IOException {
		PqtfOutputStream out = new PqtfOutputStream(new FileOutputStream(new File(destDir, filename)));
		outputs.put(filename, out);
		// The header comes from whichever record first opens the file, before consume writes that
		// record's body.
		r.serializeFileHeader(out);
	}

}
