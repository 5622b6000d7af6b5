/*
 * Emits one polyphase manual-trigger record per sample with only its start time set; this code
 * assigns no duration, element id or values.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.exporters.pqtf.records.Record4000;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

/**
 * Manual trigger event line, without duration
 */
public class EventManualExporter extends AbstractCtdatExporter {
  
  @Override
  protected void addRecords() {
    Record4000 r = new Record4000();
    r.singlePhase = false;
    r.eventType = Record2000.EVENTTYPE_Manual_Trigger;
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    commitRecord(r);
  }
}
