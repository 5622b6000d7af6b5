/*
 * Selects readable regular files whose base name ends with a given suffix, compared
 * case-insensitively, for use with Commons VFS findFiles. Because traverseDescendents accepts
 * every folder, listNamesOnly searches the whole tree under the given folder and returns the
 * matching names with the suffix cut off.
 */
package com.melvanix.pqswing.util.io;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSelectInfo;
import org.apache.commons.vfs.FileSelector;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileType;

public class FileSelectorByExtention implements FileSelector {
	/**
	 * Stored upper-cased once, so each includeFile call only upper-cases the base name before
	 * comparing.
	 */
	private String upperPostFix;
	
	public FileSelectorByExtention(String extention) {
		upperPostFix=extention.toUpperCase();
	}
	
	public boolean includeFile(FileSelectInfo arg0) throws Exception {
		FileObject fo=arg0.getFile();
		String name=fo.getName().getBaseName().toUpperCase();
		// The length test rejects a file whose whole name is the suffix, e.g. ".xml" with suffix
		// ".XML", so listNamesOnly never yields an empty name.
		return name.endsWith(upperPostFix) && 
		name.length()>upperPostFix.length() &&
		fo.isReadable() &&
		fo.exists() &&
		fo.getType()==FileType.FILE;
	}
	public boolean traverseDescendents(FileSelectInfo arg0) throws Exception {
		return true;
	}

	public static String[] listNamesOnly(FileObject fo,String extention) throws FileSystemException{
		FileObject[] files=fo.findFiles(new FileSelectorByExtention(extention));
		String[] titles=new String[files.length];
		for (int i=0;i<files.length;i++){
			String baseName=files[i].getName().getBaseName();
			// Cuts the suffix length off the end, e.g. "report.xml" with ".xml" gives "report".
			titles[i]=baseName.substring(0,baseName.length()-extention.length());
		}
		return titles;
	}	

}
