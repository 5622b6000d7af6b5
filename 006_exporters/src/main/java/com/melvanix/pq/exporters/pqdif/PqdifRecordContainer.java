/*
 * Builds the top-level PQDIF container record. The constructor fills its body with the file name,
 * a default title, version info, creation and last-saved times, language and compression settings.
 * The three setters later call set on the title, subject and comments tags.
 */
package com.melvanix.pq.exporters.pqdif;

import java.util.Date;

/**
 * Top level container record of a PQDIF file.
 * 
 */
public class PqdifRecordContainer extends PqdifRecord {
	public void setTitle(String s) {
		this.body.set(pqdif_const.tagTitle,s);
	}
	public void setSubject(String s) {
		this.body.set(pqdif_const.tagSubject,s);
	}
	public void setComments(String s) {
		this.body.set(pqdif_const.tagComments,s);
	}
	public PqdifRecordContainer(String fileName) {
		tagRecordType = pqdif_const.tagContainer;
		body.add(pqdif_const.tagFileName, fileName);
		body.add(pqdif_const.tagTitle,"MelvaNix PQDIF Export");
		body.add(pqdif_const.tagVersionInfo,new int[] {1,5,1,5});
		body.add(pqdif_const.tagCreation,new Date());
		body.add(pqdif_const.tagLastSaved,new Date());
		body.add(pqdif_const.tagTimesSaved,new Integer(1));
		body.add(pqdif_const.tagLanguage,"English");
		body.add(pqdif_const.tagCompressionStyleID,pqdif_const.ID_COMP_STYLE_NONE); // no compression
		body.add(pqdif_const.tagCompressionAlgorithmID,pqdif_const.ID_COMP_ALG_NONE); // no compression
		// Marked as having data so that the record gets written.
		hasData = true;
	}
}
