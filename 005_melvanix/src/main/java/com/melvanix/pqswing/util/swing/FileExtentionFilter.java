package com.melvanix.pqswing.util.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** A file filter that only accepts files with a specified extension. */
public class FileExtentionFilter extends FileFilter
{


	/**
	 * Construct a file filter with the specified extension suffix and descriptin
	 *
	 * @param whichSuffix file name extension to search for
	 * @param whichDescription description string to use in File Chooser
	 */
	public FileExtentionFilter(String whichSuffix, String whichDescription )
	{
		suffix = whichSuffix;
		descr = whichDescription;
	}


	/**
	 * Determines if the specified file should be displayed by the FileChooser
	 *
	 * Overrides super class
	 *
	 * @param f The file name
	 * @return True if the file should be displayed
	 */
	public boolean accept(File f)
	{
		// If a directory always accept it.(So that the parent directory can
		// be selected.)
		if (f.isDirectory()) return true;

		// Accept only those files ending with the expected suffix
		return (f.getPath().toUpperCase().endsWith(suffix.toUpperCase()) );
	}


	/**
	 * Gets the description string for this filter
	 *
	 * Overrides super class
	 *
	 * @return The description string for this filter
	 */
	public String getDescription() { return descr; }


	/**
	 * Compared case-insensitively with the end of the full path exactly as given, so any dot must
	 * be part of the suffix; must not be null when accept runs.
	 */
	public String suffix;		// Extension to search for
	/**
	 * Returned unchanged by getDescription for the chooser's filter list.
	 */
	public String descr;		// Description of file
}
