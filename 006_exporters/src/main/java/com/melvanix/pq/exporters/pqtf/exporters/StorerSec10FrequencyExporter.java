/*
 * Emits one frequency record per sample, using index 0 of the averaged first frequency parameter
 * and the sample timestamp converted by toDate.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record6000;

/**
 * Storer sec10 Frequency Records export
 */
public class StorerSec10FrequencyExporter extends AbstractCtdatExporter{

  @Override
  protected void addRecords() {
    Record6000 r = new Record6000();
    r.elementId = 0;
    r.timestamp = getTimestamp().toDate();
    r.frequency = getParam("FREQ.1.MAG.AVE", 0);
    commitRecord(r);
  }

}
