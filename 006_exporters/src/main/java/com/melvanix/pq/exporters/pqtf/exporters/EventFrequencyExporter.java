/*
 * Emits one polyphase frequency event record per sample. Each record carries the start, the
 * duration, and the minimum and maximum of the first frequency parameter; no channel number is
 * set.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.exporters.pqtf.records.Record4000;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

public class EventFrequencyExporter extends AbstractCtdatExporter {
  
  @Override
  protected void addRecords() {
    Record4000 r = new Record4000();
    r.elementId = 0;
    r.singlePhase = false;
    r.eventType = Record2000.EVENTTYPE_Under_Frequency;
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    r.duration = getEventDuration();
    r.min0[0] = getParam("FREQ.1.MAG.MIN", 0);
    r.max0[0] = getParam("FREQ.1.MAG.MAX", 0);
    commitRecord(r);
  }
  
}
