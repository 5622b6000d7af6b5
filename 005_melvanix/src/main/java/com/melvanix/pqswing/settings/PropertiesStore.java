/*
 * Maps titles to files on a Commons VFS filesystem: each title becomes
 * <folder>/<title><extension>, where the folder is either <home>/.melvanix/pq/<storeTitle> or one
 * supplied by the caller. A title may contain "/" to reach a subfolder. "%" is written as "%25" in
 * file names and turned back when listing. Entries are read and written either as
 * java.util.Properties or as raw streams that the caller must close.
 */
package com.melvanix.pqswing.settings;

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

/**
 * Generic properties store on a virtual filesystem
 *
 */
public class PropertiesStore {
  private static final Logger LOG = Logger.getLogger(PropertiesStore.class);
  private FileObject folder;
  private String postFix;

  /**
   * Uses the given folder as is and creates it if it is missing; a failure is only logged.
   */
  public PropertiesStore(FileObject baseFolder, String fileExtension) {
    this.postFix = fileExtension;
    folder = baseFolder;
    try {
      folder.createFolder();
    } catch (FileSystemException e) {
      LOG.error("Accessing template folder", e);
    }
  }

  public PropertiesStore(String userHomeVFSPath, String storeTitle, String fileExtension) {
    postFix = fileExtension;
    try {

      // A failure to resolve or create the folder is logged, not thrown.
      this.folder = getProfileBaseFolder(userHomeVFSPath).resolveFile(storeTitle);
      folder.createFolder();
    } catch (FileSystemException ex) {
      LOG.error("Accessing template folder", ex);
    }
  }

  /**
   * A null path falls back to the user.home system property. The base is <home>/.melvanix/pq, created
   * when missing.
   */
  public static FileObject getProfileBaseFolder(String userHomeVFSPath) throws FileSystemException {
    if (userHomeVFSPath == null) {
      userHomeVFSPath = System.getProperty("user.home");
    }
    FileObject baseFolder = VFS.getManager().resolveFile(userHomeVFSPath);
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

  private List<String> listEntries(FileObject aFolder) throws FileSystemException {
    // Refreshing makes VFS see files added or removed since it last read this folder.
    aFolder.refresh();
    FileObject[] files = aFolder.getChildren();
    List<String> templates = new ArrayList<String>();
    for (int i = 0; i < files.length; i++) {
      if (files[i].isReadable() && files[i].exists() && files[i].getType() == FileType.FILE
        && files[i].getName().getBaseName().endsWith(postFix)) {
        // A file "50%25.layout" in a store with extension ".layout" is listed as "50%"; subfolders
        // and names without the extension are skipped.
        String name = files[i].getName().getBaseName().replace("%25", "%");
        templates.add(name.substring(0, name.length() - postFix.length()));
      }
    }
    return templates;
  }

  private FileObject getFileByTitle(String title) throws FileSystemException {
    // "%" is escaped so it survives VFS name decoding: the title "50%" resolves to "50%25" plus
    // the extension.
    FileObject file = folder.resolveFile(title.replace("%", "%25") + postFix);
    LOG.debug("Resolving " + file.getName());
    return file;
  }


  public boolean entryExists(String title) {
    try {
      FileObject fo = getFileByTitle(title);
      if (fo == null) {
        return false;
      }
      // An empty file counts as absent, and so does any file-system error.
      return (fo.exists() && fo.getContent().getSize() > 0);
    } catch (FileSystemException ex) {
      return false;
    }
  }

  public void deleteEntry(String title) throws FileSystemException {
    getFileByTitle(title).delete();
  }

  public void saveProperties(String title, Properties props) throws FileSystemException, IOException {
    OutputStream os = null;
    FileObject file = getFileByTitle(title);
    // Opening the output stream replaces any existing content of the file.
    os = file.getContent().getOutputStream();
    try {
      props.store(os, "");
    } finally {
      os.close();
    }
  }

  public Properties loadAsProperties(String title) throws FileSystemException, IOException {
    FileObject file = getFileByTitle(title);
    if (!file.exists()) {
      throw new IOException(title + " not found");
    }
    Properties props = new Properties();
    InputStream is = null;
    is = file.getContent().getInputStream();
    try {
      props.load(is);
      LOG.debug("Loaded properties from " + file.getName());
    } finally {
      // Closing the file content also closes the stream opened from it.
      file.getContent().close();
    }
    return props;
  }

  public InputStream getContentsForReading(String title) throws FileSystemException, IOException {
    FileObject file = getFileByTitle(title);
    if (!file.exists()) {
      throw new IOException(title + " not found");
    }
    // The caller must close the returned stream; ChartLayoutStore does this through its reader.
    return file.getContent().getInputStream();
  }

  public OutputStream getContentsForWriting(String title) throws FileSystemException, IOException {
    // Opening the stream creates the file if needed and replaces its content; the caller must
    // close it.
    return getFileByTitle(title).getContent().getOutputStream();
  }

}
