/*
 * Describes one .ctdat data file in the store: where it lives (recorder folder, storer subfolder,
 * file name), its size, and header values (format version, session id, first and last timestamps)
 * that CtdatFilesStore copies in after parsing. The header timestamps are exposed through
 * getStartDate and getEndDate, and a ConfigFileRef can be attached.
 */
package com.melvanix.ctdatstore;

import com.melvanix.util.time.TimeInterval;

import java.util.Date;

public class CtdatFileRef implements TimeInterval {
	private Long id;
	private String fileName;
	/**
	 * Name of the subfolder under the recorder folder that holds the file.
	 */
	private String storerName;
	private String recorderName;
	private int fileFormatVersion;
	private long fileSize;

	private int sessionId;
	private Date firstTimestamp;
	private Date lastTimestamp;

	/**
	 * Set only through setConfiguration and not part of equals or hashCode.
	 */
	private ConfigFileRef configuration;

	public String toString() {
		return "Reference to .ctdat file called " + getFileName() + " session "
				+ getSessionId() + " of " + getStorerName() + " data of "
				+ getRecorderName() + " from " + getStartDate() + " to "
				+ getEndDate();
	}

	/**
	 * Equal when file name, storer name, size and session id match exactly and recorder names
	 * match ignoring case; timestamps, format version and configuration are ignored. This object's
	 * file, recorder and storer names must be non-null.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof CtdatFileRef))
			return false;

		CtdatFileRef other = (CtdatFileRef) o;
		return fileName.equals(other.fileName)
				&& recorderName.equalsIgnoreCase(other.recorderName)
				&& storerName.equals(other.storerName)
				&& fileSize == other.fileSize && sessionId == other.sessionId;
	}

	/**
	 * Uses only fields that equals compares exactly; the recorder name is left out because it
	 * compares ignoring case.
	 */
	public int hashCode() {
		int result = fileName == null ? 0 : fileName.hashCode();
		result = 31 * result + (storerName == null ? 0 : storerName.hashCode());
		// Folds the 64-bit size into an int by XORing its high and low halves; a size of 4096
		// contributes 4096.
		result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
		return 31 * result + sessionId;
	}

	public ConfigFileRef getConfiguration() {
		return configuration;
	}

	public int getFileFormatVersion() {
		return fileFormatVersion;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * The start and end dates are the first and last timestamps taken from the file header.
	 */
	public Date getStartDate() {
		return firstTimestamp;
	}

	protected Long getId() {
		return id;
	}

	public Date getEndDate() {
		return lastTimestamp;
	}

	public String getRecorderName() {
		return recorderName;
	}

	public int getSessionId() {
		return sessionId;
	}

	public String getStorerName() {
		return storerName;
	}

	public void setConfiguration(ConfigFileRef ref) {
		configuration = ref;
	}

	public void setFileFormatVersion(int formatVersion) {
		fileFormatVersion = formatVersion;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setStartDate(Date timestamp) {
		firstTimestamp = timestamp;
	}

	protected void setId(Long id) {
		this.id = id;
	}

	public void setEndDate(Date timestamp) {
		lastTimestamp = timestamp;
	}

	public void setRecorderName(String name) {
		recorderName = name;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public void setStorerName(String name) {
		storerName = name;
	}


}
