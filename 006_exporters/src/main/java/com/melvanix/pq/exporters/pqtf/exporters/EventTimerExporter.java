/*
 * Emits one polyphase internal-clock-trigger record per sample. It carries only the event start
 * and the duration that getEventDuration computes from the start and end parameters.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.exporters.pqtf.records.Record4000;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

/**
 * Internal clock trigger event line
 */
public class EventTimerExporter extends AbstractCtdatExporter{


  @Override
  protected void addRecords() {
    Record4000 r = new Record4000();
    r.singlePhase = false;
    r.eventType = Record2000.EVENTTYPE_Internal_Clock_Trigger;

    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    r.duration = getEventDuration();
    commitRecord(r);
  }
}
