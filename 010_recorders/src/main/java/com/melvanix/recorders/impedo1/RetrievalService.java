/*
 * Downloads recorder ctdat files that the local store lacks or holds only in part. retrieveAll
 * lists remote files through LsTool and splits each listed path into a storer and a file name. It
 * compares the remote size with the stored copy and streams larger remote files into the store
 * through the protocol, counting bytes for getProgress. abort sets a flag that is checked only
 * between files.
 */
package com.melvanix.recorders.impedo1;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.ICtdatStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class RetrievalService {
	private ICtdatStore dataSource;
	private ImpedoProtocol protocol;
	public RetrievalService(ICtdatStore ds, ImpedoProtocol impedoProtocol) {
		dataSource = ds;
		protocol = impedoProtocol;
		lsTool = new LsTool(protocol);
	}
	private static final Logger LOG = Logger.getLogger(RetrievalService.class);
	
	private long totalRetrievableBytes = 0;
	private long retrievedBytes = 0;
	private LsTool lsTool;
	/**
	 * Expects a listed path of exactly four non-empty segments, e.g. "a/b/s1/f.ctdat" gives storer
	 * "s1" and file "f.ctdat". The local size is 0 when the store has no such file.
	 */
	private boolean parseCurrentlyListedFile() {
		StringTokenizer tokenizer = new StringTokenizer(lsTool.currentFilename,"/");
		if (tokenizer.countTokens()!=4)
			return false;
		tokenizer.nextToken();
		tokenizer.nextToken();
		listedStorer = tokenizer.nextToken();
		listedFilename = tokenizer.nextToken();
		CtdatFileRef ctdat = dataSource.findCtdat(listedFilename, listedStorer, protocol.recorderName);
		listedLocalSize = (ctdat==null?0:ctdat.getFileSize());
		return true;
	}
	private String listedStorer;
	private String listedFilename;
	private long listedLocalSize;
	public String[] storersToRetrieve = null;
	/**
	 * Matching ignores case; a null list accepts every storer and an empty list accepts none.
	 */
	private boolean shouldWeRetrieveThis(String storer) {
		if (storersToRetrieve==null) return true; // Retrieve all if the list is null.
		for (int i=0;i<storersToRetrieve.length;i++) {
			if (storer.equalsIgnoreCase(storersToRetrieve[i]))
				return true;
		}
		return false;
	}
	
	public boolean retrieveAll(long estimatedBytesToRetrieve) throws IOException {
		totalRetrievableBytes = estimatedBytesToRetrieve;
		aborted = false;
		retrievedBytes = 0;
		retrieving = true;
		lsTool.doLs("/home/xxx", "*.ctdat");
		try {
		while ((lsTool.nextFile()) && (!aborted)) {
			if ((lsTool.currentFileSize != 0) && (parseCurrentlyListedFile())) {
				if (listedLocalSize>=lsTool.currentFileSize) {
					LOG.debug("File already downloaded: "+listedStorer+'/'+listedFilename);
					continue;
				}
				if (shouldWeRetrieveThis(listedStorer)) {
					String path = listedStorer+'/'+listedFilename;
					downloadFile(path,listedStorer,listedFilename);
					// Counts only the bytes the local copy lacked, e.g. remote 1000 and local 400
					// add 600.
					retrievedBytes+=lsTool.currentFileSize - listedLocalSize;
				}
			}
		}
		LOG.debug("Total new bytes retrieved: "+retrievedBytes);
		// Only on an unaborted run, the protocol's memory-full date is set to one day before now.
		if (!aborted)
			protocol.setMemFullDate(new Date(System.currentTimeMillis()-24*3600*1000L));
		} finally {
			retrieving = false;
		}
		return !aborted;
	}
	public double getProgress() {
		 // With a zero estimate progress reads 0.99; otherwise it is the plain ratio, which can
		 // pass 1 when the estimate is low.
		 return  totalRetrievableBytes==0?0.99:((double)retrievedBytes)/totalRetrievableBytes;
	}
	
	private boolean retrieving = false;
	public boolean isRetrieving() {
		return retrieving;
	}
	public volatile boolean aborted = false;
	private OutputStream writeStream;
	public void abort() {
		aborted = true;
		retrieving = false;
	}
	private void downloadFile(String sourceName, final String storer, final String filename) throws IOException {
		writeStream = null;
		try {
			protocol.downloadFile(sourceName, 0, new ImpedoProtocol.DownloadDestination() {
					boolean hasWritten = false;
					public void process(int size, byte[] data) throws IOException {
						// The store stream is opened on the first chunk, so the file is created
						// only once data arrives; later chunks append to it.
						if (!hasWritten)
							writeStream = dataSource.saveCtdat(protocol.recorderName, storer, filename, false);
						writeStream.write(data, 0, size);
						
						hasWritten = true;
					}
				}
			);
			writeStream.close();
			dataSource.commitCtdatSave(writeStream);
			LOG.debug("Registering in dB: "+sourceName);
		} finally {
			if (writeStream!=null)
				writeStream.close();
		}
	}


}
