/*
 * Treats a VFS folder as a keyed store in which each entry is a file named title plus suffix.
 * Entries are read or written as java.util.Properties or as raw streams. Both constructors create
 * the folder at once and only log failures. If resolution fails, the String constructor leaves
 * folder null. Listing strips the suffix back off to return titles.
 */
package com.melvanix.autoretriever.model.pqrm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.VFS;
import org.apache.log4j.Logger;

public class PropertiesStore {
	
	private static final Logger LOG = Logger.getLogger(PropertiesStore.class);
	
	private FileObject folder;
	private String postFix;
	
	public PropertiesStore(FileObject baseFolder, String fileExtension) {
		postFix = fileExtension;
		folder = baseFolder; 
		try {
			// Does nothing if the folder already exists.
			folder.createFolder();
		} catch (FileSystemException e) {	
			LOG.error("Accessing template folder", e);
		} 
	}
	
	public PropertiesStore(String userHomeVFSPath, String storeTitle, String fileExtension) {
		postFix = fileExtension;
		try {
			// For example "<home>/.melvanix/pq/<storeTitle>".
			folder = getProfileBaseFolder(userHomeVFSPath).resolveFile(storeTitle);
			folder.createFolder();
		} catch (FileSystemException ex) {	
			LOG.error("Accessing template folder", ex);
		} 
	}
	
	/**
	 * Creates "<base>/.melvanix/pq" if needed. Null means the user.home property.
	 */
	public static FileObject getProfileBaseFolder(String pathOrNull) throws FileSystemException {
		if(pathOrNull == null) pathOrNull = System.getProperty("user.home");
		FileObject baseFolder = VFS.getManager().resolveFile(pathOrNull);
		FileObject f = baseFolder.resolveFile(".melvanix").resolveFile("pq"); 
		f.createFolder();
		return f;
	}

	public List<String> listEntries(String subFolder) throws FileSystemException {
		return listEntries(folder.resolveFile(subFolder));
	}
	
	public List<String> listEntries() throws FileSystemException {
		return listEntries(folder);
	}
	
	/**
	 * Lists only direct children, with no recursion. The suffix match is case-sensitive, unlike
	 * FileSelectorByExtention.
	 */
	private List<String> listEntries(FileObject aFolder) throws FileSystemException {
		FileObject[] files = aFolder.getChildren();
		List<String> templates = new ArrayList<String>(); 
		
		for(int i = 0; i < files.length; i++) {
			if(files[i].isReadable() && files[i].exists() && files[i].getType() == FileType.FILE) {
				if(files[i].getName().getBaseName().endsWith(postFix)) {
					String name = files[i].getName().getBaseName();
					// For example "site1.recorderstate" with ".recorderstate" gives "site1".
					templates.add(name.substring(0, name.length()-postFix.length()));					
				}
			}
		}
		return templates;
	}
	
	private FileObject getFileByTitle(String title) throws FileSystemException {
		FileObject file = folder.resolveFile(title + postFix);
		LOG.debug("Resolving " + file.getName());
		return file;
	}
	
	public boolean entryExists(String title) {
		try {
			FileObject fo = getFileByTitle(title);
			if(fo == null) return false;
			// An existing but empty file counts as absent.
			return fo.exists() && fo.getContent().getSize() > 0;
		} catch(FileSystemException ex) {
			return false;
		}
	}
	
	public void deleteEntry(String title) throws FileSystemException {
		getFileByTitle(title).delete();
	}
	
	public void saveProperties(String title, Properties props) throws FileSystemException, IOException {
		OutputStream os = null;
		FileObject file = getFileByTitle(title);
		// Opening the output stream creates the file if needed and replaces its old content.
		os = file.getContent().getOutputStream();
		try {
			props.store(os, "");
		} finally {
			os.close();
		}
	}
	
	public Properties loadAsProperties(String title) throws FileSystemException, IOException {
		FileObject file = getFileByTitle(title);
		if(!file.exists()) throw new IOException(title + " not found");
		Properties props = new Properties();
		InputStream is = null;
		is = file.getContent().getInputStream();
		try {
			props.load(is);
			LOG.debug("Loaded properties from " + file.getName());
		} finally {
			// Closing the file content also closes the input stream opened above.
			file.getContent().close();
		}
		return props;
	}
	
	/**
	 * Any failure, including a missing entry, yields an empty Properties object instead of an
	 * exception.
	 */
	public Properties getProperties(String title) {
		try {
			return loadAsProperties(title);
		} catch(Exception e) {
			return new Properties();
		}
	}
	
	/**
	 * The caller owns the returned stream and must close it.
	 */
	public InputStream getContentsForReading(String title) throws FileSystemException, IOException {
		FileObject file = getFileByTitle(title);
		if(!file.exists()) throw new IOException(title + " not found");
		return file.getContent().getInputStream();		
	}
	
	/**
	 * No existence check is made, so writing creates the entry. The caller must close the stream.
	 */
	public OutputStream getContentsForWriting(String title) throws FileSystemException, IOException {
		FileObject file = getFileByTitle(title);
		return file.getContent().getOutputStream();		
	}
}
