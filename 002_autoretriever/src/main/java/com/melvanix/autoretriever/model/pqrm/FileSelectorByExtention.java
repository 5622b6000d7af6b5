/*
 * Finds readable regular files below a VFS folder whose base names end with a given suffix,
 * ignoring case, and returns those names with the suffix cut off. listNamesOnly runs the selector
 * through findFiles, which descends into every subfolder.
 */
package com.melvanix.autoretriever.model.pqrm;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSelectInfo;
import org.apache.commons.vfs.FileSelector;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileType;

class FileSelectorByExtention implements FileSelector {
	
	private String upperPostFix;
	
	public FileSelectorByExtention(String extension) {
		this.upperPostFix = extension.toUpperCase();
	}
	
	public boolean includeFile(FileSelectInfo info) throws Exception {
		FileObject fo = info.getFile();
		String name = fo.getName().getBaseName().toUpperCase();
		// The length check rejects a file named only the suffix. For example, with ".xml" a file
		// called ".XML" is not matched.
		return (name.endsWith(upperPostFix) && name.length() > upperPostFix.length() && fo.isReadable() && fo.exists() && fo.getType() == FileType.FILE);
	}

	public boolean traverseDescendents(FileSelectInfo info) throws Exception {
		return true;
	}

	public static String[] listNamesOnly(FileObject fo, String extention) throws FileSystemException {
		FileObject[] files = fo.findFiles(new FileSelectorByExtention(extention));
		
		String[] templates = new String[files.length];
		
		for(int i = 0; i < files.length; i++) {
			String baseName = files[i].getName().getBaseName();
			// Cuts the suffix by length from the name in its original case. For example,
			// "Report.XML" with ".xml" gives "Report".
			templates[i] = baseName.substring(0, baseName.length()-extention.length()); 
		}
		return templates;
	}
}
