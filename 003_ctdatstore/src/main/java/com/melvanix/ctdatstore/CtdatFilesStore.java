/*
 * Manages a folder tree of recorder data through Commons VFS. Each recorder has a folder under a
 * base path that holds "<session>.properties" configuration files, plus storer subfolders that
 * hold .ctdat files. Configurations are parsed into ConfigFileRef by updateConfigFileRef. A .ctdat
 * reference is filled from its folder names and file size, then from the parsed file header.
 * Recorder and storer folders are created whenever their paths are resolved. Most lookups refresh
 * the VFS object first so changes made outside this class are seen. One GMT SimpleDateFormat
 * instance is shared by all configuration parsing.
 */
package com.melvanix.ctdatstore;

import com.melvanix.formats.ctdat.CtdatStreamParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.vfs.CacheStrategy;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.Selectors;
import org.apache.commons.vfs.cache.NullFilesCache;
import org.apache.commons.vfs.impl.StandardFileSystemManager;
import org.apache.log4j.Logger;

public class CtdatFilesStore {
	private static final Logger LOG = Logger.getLogger(CtdatFilesStore.class);

	public static final String CTDAT_FILE_EXTENTION = ".ctdat";

	/**
	 * Format of the config date property; the constructor switches it to GMT.
	 */
	private SimpleDateFormat gmtFormatter = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss.SSS");

	FileObject baseFileObject = null;

	public CtdatFilesStore(String basePath) throws IOException {
		gmtFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		StandardFileSystemManager fs = new StandardFileSystemManager();
		// With no files cache and refresh on resolve, each resolveFile reflects the current state
		// of the underlying file system.
		fs.setFilesCache(new NullFilesCache());
		fs.setCacheStrategy(CacheStrategy.ON_RESOLVE);
		fs.init();

		// Every recorder path below is resolved relative to this base folder.
		baseFileObject = fs.resolveFile(basePath);
	}

	private FileObject getConfigFile(ConfigFileRef config) throws IOException {
		// Recorder "R1" with session 7 maps to R1/7.properties.
		return getRecorderDir(config.getRecorderName()).resolveFile(
				config.getSessionId() + ".properties");
	}

	/**
	 * Creates the recorder folder when missing, so even listing or reading a recorder that does
	 * not exist leaves an empty folder behind.
	 */
	private FileObject getRecorderDir(String recorderName)
			throws FileSystemException {
		FileObject fo = baseFileObject.resolveFile(recorderName);
		if (!fo.exists())
			fo.createFolder();

		fo.refresh();
		return fo;
	}

	private FileObject getStorerDir(String recorderName, String storerName)
			throws FileSystemException {
		FileObject fo = getRecorderDir(recorderName).resolveFile(storerName);
		if (!fo.exists())
			fo.createFolder();

		fo.refresh();
		return fo;
	}

	public Properties loadConfig(ConfigFileRef config) throws IOException {
		return loadConfig(getConfigFile(config));
	}

	public void deleteConfig(ConfigFileRef config) throws IOException {
		safeDelete(getConfigFile(config));
	}

	private Properties loadConfig(FileObject fo) throws IOException {
		// Refresh before reading so the content is not taken from stale VFS state.
		fo.refresh();
		Properties props = new Properties();
		InputStream is = fo.getContent().getInputStream();

		try {
			props.load(is);
			return props;
		} finally {
			is.close();
		}
	}

	public void saveConfig(ConfigFileRef config, Properties configProperties)
			throws IOException {
		FileObject fo = getConfigFile(config);
		// Writes through the non-append stream, replacing any earlier configuration for this
		// session; the header comment is empty.
		OutputStream os = fo.getContent().getOutputStream();

		try {
			configProperties.store(os, "");
		} finally {
			os.close();
		}
	}

	public Collection<ConfigFileRef> getAllConfigs(String recorder)
			throws IOException {
		FileObject recorderDir = getRecorderDir(recorder);
		List<ConfigFileRef> configs = new ArrayList<ConfigFileRef>();

		if (recorderDir == null)
			return configs;

		// SELECT_FILES matches files at any depth, so properties files inside storer subfolders
		// are picked up too.
		for (FileObject file : recorderDir.findFiles(Selectors.SELECT_FILES)) {
			String ext = file.getName().getExtension();
			if (ext.equalsIgnoreCase("properties")) {
				ConfigFileRef configRef = new ConfigFileRef();
				// The recorder name comes from the folder name, not from the file contents.
				configRef.setRecorderName(recorderDir.getName().getBaseName());

				try {
					updateConfigFileRef(configRef, loadConfig(file));
					configs.add(configRef);
				} catch (Exception ex) {
					LOG.warn("Cannot parse config " + file + " - "
							+ ex.getMessage());
				}
			}
		}

		return configs;
	}

	public Collection<FileObject> findRecorderFiles(String recorder,
			String startsWith) throws FileSystemException {
		FileObject recorderDir = getRecorderDir(recorder);
		List<FileObject> files = new ArrayList<FileObject>();

		if (recorderDir == null)
			return files;

		// The prefix match on the base name is case-sensitive and searches all descendants.
		for (FileObject file : recorderDir.findFiles(Selectors.SELECT_FILES))
			if (file.getName().getBaseName().startsWith(startsWith))
				files.add(file);

		return files;
	}

	public FileObject openRecorderFile(String recorder, String filename)
			throws FileSystemException {
		final FileObject recorderDir = getRecorderDir(recorder);

		// Resolves the name without checking that the file exists.
		return recorderDir.resolveFile(filename);
	}

	public void updateConfigFileRef(ConfigFileRef cfg,
			Properties configProperties) throws ParseException {
		// A missing property makes parseInt throw NumberFormatException; a value below 1 is
		// rejected as a ParseException.
		int sessionID = Integer.parseInt(configProperties
				.getProperty(CONFIGPROPERTY_SESSIONID));
		if (sessionID < 1)
			throw new ParseException("Invalid SessionID of " + sessionID,
					sessionID);

		cfg.setSessionId(sessionID);
		cfg.setConfigTimestamp(gmtFormatter.parse(configProperties
				.getProperty(CONFIGPROPERTY_CONFIGDATE)));
		// The remaining properties are optional and default to an empty string.
		cfg.setMeterPointName(configProperties.getProperty(
				CONFIGPROPERTY_METERPOINT_NAME, ""));
		cfg.setMeterPointDescription(configProperties.getProperty(
				CONFIGPROPERTY_METERPOINT_DESCRIPTION, ""));
		cfg.setConfigTemplateName(configProperties.getProperty(
				CONFIGPROPERTY_CONFIGTEMPLATE_NAME, ""));
		cfg.setConfigTemplateDescription(configProperties.getProperty(
				CONFIGPROPERTY_CONFIGTEMPLATE_DESCRIPTION, ""));
		cfg.setFirmwareVersion(configProperties.getProperty(
				CONFIGPROPERTY_FIRMWAREVERSION, ""));
	}

	public OutputStream getCtdatOutputStream(CtdatFileRef ctdat, boolean append)
			throws IOException {
		// The caller owns the returned stream and must close it; append decides whether existing
		// content is kept.
		return getCtdat(ctdat).getContent().getOutputStream(append);
	}

	public InputStream readCtdat(CtdatFileRef ctdat) throws IOException {
		return getCtdat(ctdat).getContent().getInputStream();
	}

	public void deleteCtdat(CtdatFileRef ctdat) throws IOException {
		safeDelete(getCtdat(ctdat));
	}

	private FileObject getCtdat(CtdatFileRef ctdat) throws IOException {
		// strip any number of trailing extensions before appending exactly one
		String baseFileName = ctdat.getFileName();
		// "data.ctdat.CTDAT" becomes "data" and resolves to "data.ctdat", so names taken with or
		// without the extension point to the same file.
		while (baseFileName.toLowerCase().endsWith(CTDAT_FILE_EXTENTION))
			baseFileName = baseFileName.substring(0, baseFileName.length()
					- CTDAT_FILE_EXTENTION.length());

		FileObject f = getStorerDir(ctdat.getRecorderName(),
				ctdat.getStorerName()).resolveFile(
				baseFileName + CTDAT_FILE_EXTENTION);
		f.refresh();
		return f;
	}

	public Collection<String> listRecorders() throws IOException {
		baseFileObject.refresh();
		List<String> recorderFolders = new ArrayList<String>();
		// Only direct child folders of the base count as recorders; plain files are skipped.
		for (FileObject mainFolder : baseFileObject.getChildren()) {
			if (mainFolder.getType().equals(FileType.FOLDER)) {
				recorderFolders.add(mainFolder.getName().getBaseName());
			}
		}
		return recorderFolders;
	}

	public Collection<CtdatFileRef> getAllCtdats(String recorder)
			throws IOException {
		baseFileObject.refresh();
		FileObject recorderDir = getRecorderDir(recorder);
		List<CtdatFileRef> ctdats = new ArrayList<CtdatFileRef>();

		if (recorderDir == null)
			return ctdats;

		for (FileObject file : recorderDir.findFiles(Selectors.SELECT_FILES)) {
			String ext = file.getName().getExtension();
			if (ext.equalsIgnoreCase("ctdat")) {
				CtdatFileRef ctdatRef = new CtdatFileRef();
				// The stored file name keeps its extension and the timestamps stay unset; getCtdat
				// strips the extension when resolving, and updateCtdatRef fills in the header
				// values.
				ctdatRef.setFileName(file.getName().getBaseName());
				ctdatRef.setFileSize(file.getContent().getSize());
				ctdatRef.setStorerName(file.getParent().getName()
						.getBaseName());
				// Relies on the layout recorder/storer/file, taking the storer from the parent
				// folder and the recorder from the grandparent.
				ctdatRef.setRecorderName(file.getParent().getParent().getName()
						.getBaseName());
				ctdats.add(ctdatRef);
			}
		}

		return ctdats;
	}

	public void removeUnknownFiles(String recorder) throws IOException {
		for (final FileObject file : getRecorderDir(recorder).findFiles(
				Selectors.SELECT_ALL)) {
			final String ext = file.getName().getExtension().toLowerCase();
			// Deletes empty files other than .ctdat and .properties, and deletes folders with no
			// children.
			if (file.getType().equals(FileType.FILE)
					&& file.getContent().getSize() == 0
					&& !ext.equals("ctdat") && !ext.equals("properties"))
				safeDelete(file);
			else if (file.getType().equals(FileType.FOLDER)
					&& file.getChildren().length == 0) {
				safeDelete(file);
			}
		}
	}

	/**
	 * Failures are logged instead of thrown, so callers continue after a file that cannot be
	 * deleted.
	 */
	private void safeDelete(FileObject f) {
		try {
			f.delete();
			LOG.info("Deleted " + f);
		} catch (IOException ex) {
			LOG.warn("Cannot delete " + f + " - " + ex.getMessage());
		}
	}

	public void updateCtdatRef(CtdatFileRef ctdatRef) throws IOException {
		FileObject file = getCtdat(ctdatRef);

		try {
			String fileName = file.getName().getBaseName();

			// Stores the name without the extension, as getCtdat expects.
			while (fileName.toLowerCase().endsWith(CTDAT_FILE_EXTENTION))
				fileName = fileName.substring(0, fileName.length()
						- CTDAT_FILE_EXTENTION.length());

			ctdatRef.setFileName(fileName);
			ctdatRef.setStorerName(file.getParent().getName().getBaseName());
			ctdatRef.setRecorderName(file.getParent().getParent().getName()
					.getBaseName());
			ctdatRef.setFileSize(file.getContent().getSize());

			// The stream is closed by the header parser, not here.
			updateCtdatReferenceFromCtdatContent(file.getContent()
					.getInputStream(), ctdatRef);
		} catch (IOException ioe) {
			LOG.warn("Cannot parse " + file.getName() + " - " + ioe.getMessage());
			// Logged and rethrown; by this point the name, folders and size may already have been
			// copied into the reference.
			throw ioe;
		} finally {
			// Releases the resources VFS holds for the file, whether or not parsing succeeded.
			file.close();
		}
		
	}

	private void updateCtdatReferenceFromCtdatContent(InputStream is,
			CtdatFileRef ctdatRef) throws IOException {
		CtdatStreamParser ctdatParser = new CtdatStreamParser();
		ctdatParser.source = new DataInputStream(
				new BufferedInputStream(is));

		try {
			ctdatParser.readHeader();
		} finally {
			// Closing the DataInputStream also closes the wrapped input stream, even when reading
			// the header fails.
			ctdatParser.source.close();
		}

		// Checked before any header value is copied, so a mismatch leaves the version, session and
		// dates unchanged.
		if (!ctdatRef.getRecorderName().equalsIgnoreCase(
				ctdatParser.recorderName))
			throw new IOException("Mismatching recorder names. Position="
					+ ctdatRef.getRecorderName() + " File="
					+ ctdatParser.recorderName);
		
		ctdatRef.setFileFormatVersion(ctdatParser.formatVersion);
		ctdatRef.setSessionId(ctdatParser.sessionID);
		ctdatRef.setStartDate(ctdatParser.startAt);
		ctdatRef.setEndDate(ctdatParser.endAt);		
	}

	/**
	 * Property keys read by updateConfigFileRef; the session id is taken from the MeterpointID
	 * key.
	 */
	public static String CONFIGPROPERTY_SESSIONID = "config/MeterpointID";
	public static String CONFIGPROPERTY_CONFIGDATE = "config/ConfigDate";
	public static String CONFIGPROPERTY_METERPOINT_NAME = "config/MeterpointName";
	public static String CONFIGPROPERTY_METERPOINT_DESCRIPTION = "config/MeterpointDescription";
	public static String CONFIGPROPERTY_CONFIGTEMPLATE_NAME = "config/ConfigTemplateName";
	public static String CONFIGPROPERTY_CONFIGTEMPLATE_DESCRIPTION = "config/ConfigTemplateDescription";
	public static String CONFIGPROPERTY_FIRMWAREVERSION = "config/FirmwareVersion";
	
	/**
	 * Shows the resolved base folder.
	 */
	public String toString() {
		return baseFileObject.toString();
	}

}
