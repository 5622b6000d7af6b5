/*
 * Emits one voltage dip, swell or interruption record per sample for the channel given at
 * construction. Each record carries the event start, the duration, and the minimum, maximum and
 * pre-event voltage read from index 0. Element id 0 is used here, where the current inrush
 * exporter uses 1.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.exporters.pqtf.records.Record4000;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

/**
 * Dip event line, has magnitude exported
 */
public class EventDipExporter extends AbstractCtdatExporter {
  
  private byte chan;
  
  public EventDipExporter(byte channel) {
    chan = channel;
  }
  
  @Override
  protected void addRecords() {
    Record4000 r = new Record4000();
    r.elementId = 0;
    r.singlePhase = true;
    r.channelNumber = chan;
    r.eventType = Record2000.EVENTTYPE_Voltage_Interruption_Dip_Swell;
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    r.duration = getEventDuration();
    
    r.min0[0] = getParam("V.ALL.MAG.MIN", 0);
    r.max0[0] = getParam("V.ALL.MAG.MAX", 0);
    r.exitValues[0] = getParam("V.ALL.MAG.PRE", 0);
    commitRecord(r);
  }
}
