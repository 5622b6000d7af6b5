/*
 * Describes one stored data file whose name encodes recorder name, config time in seconds,
 * starting storage position and header size. The storage position it has reached is derived from
 * file size minus header, at two bytes per word, so appending data advances it. Queries refresh
 * the file object first, so size and existence reflect the latest writes.
 */
package com.melvanix.recorders.provo2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.VFS;

/**
 * Holds information about .REP file on one site and provides methods to work with it.
 */
public class RepRevFileInfo {
	private FileObject file;
	private long headerSize;
	private long fromPosition;
	
	public static String getFileNameStart(String recorderName, Date configDate) {
		// Milliseconds are truncated to seconds; recorder "R1" with getTime() 1234567000 gives
		// "R1_1234567_".
		return recorderName + '_' + configDate.getTime() / 1000 + '_';
	}
	
	public static String getFileName(String recorderName, Date configDate,
			int headerSize, long position, String suffix) {
		// Continuing the example, position 1020, header 1253 and ".rep" give
		// "R1_1234567_1020_1253.rep".
		return getFileNameStart(recorderName, configDate)
				+ position + '_' + headerSize + suffix;
	}
	
	public RepRevFileInfo(File f) throws IOException {
		this(VFS.getManager().resolveFile(f.getAbsolutePath()));
	}
	
	public RepRevFileInfo(FileObject fo) {
		file = fo;
		
		// Only the text before the first dot is parsed; the suffix is ignored.
		String[] nameExt = fo.getName().getBaseName().split("\\.");
		
		String[] parts = nameExt[0].split("_");
		// --recorder-name_config-timestamp_from-position_header-size--suffix--
		this.fromPosition = Long.parseLong(parts[2]);
		// Fields are counted from the start, so the recorder name must contain no underscore, and
		// a name with fewer than four parts throws.
		this.headerSize = Integer.parseInt(parts[3]);
	}
	
	/**
	 * Return the storage position reached by the data stored in the file
	 */
	public long getCurrentPosition() throws FileSystemException {
		file.refresh();
		// Example: fromPosition 1000, header 1253 and a 1453-byte file give 1000 + 200/2 = 1100;
		// an odd trailing byte is dropped.
		return this.fromPosition + (this.getFileSize() - this.headerSize) / 2;
	}
	
	private long getFileSize() {
		try {
			// A missing or unreadable file counts as size 0, so getCurrentPosition then falls
			// below fromPosition.
			return exists() ? file.getContent().getSize() : 0;
		} catch (FileSystemException e) {
			return 0;
		}
	}

	/**
	 * @return whether the current file position lies within the range (from), (to)
	 */
	public boolean canAppend(long firstRecorderPosition, long lastRecorderPosition) throws FileSystemException {
		long filePosition = this.getCurrentPosition();
		// Both bounds are inclusive.
		return filePosition >= firstRecorderPosition && filePosition <= lastRecorderPosition;
	}

	public LittleEndianDataOutputStream getOutputStream(boolean append) throws IOException {
		file.refresh();
		
		// Appends when append is true; otherwise overwrites from the start.
		return new LittleEndianDataOutputStream(file.getContent().getOutputStream(append));
	}

	public boolean exists() {
		try {
			file.refresh();
			return file.exists();
		} catch (FileSystemException e) {
			return false;
		}
	}
	
	public Date getDate() throws IOException {
		// Last-modified time of the file, used as the time of the latest write.
		return new Date(file.getContent().getLastModifiedTime());
	}

	/**
	 * Valid only when the file exists and holds at least the header bytes.
	 */
	public boolean valid() {
		// check if header is present
		return exists() && getFileSize() >= headerSize;
	}

	public InputStream getInputStream() throws IOException {
		file.refresh();
		return file.getContent().getInputStream();
	}
	
	@Override
	public String toString() {
		return file.toString();
	}
}
