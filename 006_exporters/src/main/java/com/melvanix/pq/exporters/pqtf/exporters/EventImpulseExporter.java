/*
 * Emits one voltage-transient record per sample for the channel given at construction. The start
 * comes from the event start parameter, and the duration is fixed at 0.02 s rather than derived
 * from the event end.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.exporters.pqtf.records.Record4000;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

/**
 * Voltage transient (impulse) event line with fixed duration (20ms),
 * exporting the positive and negative peaks.
 */
public class EventImpulseExporter extends AbstractCtdatExporter {
  
  private byte chan;
  
  public EventImpulseExporter(byte channel) {
    chan = channel;
  }
  
  @Override
  protected void addRecords() {
    Record4000 r = new Record4000();
    r.elementId = 0;
    r.singlePhase = true;
    r.channelNumber = chan;
    r.eventType = Record2000.EVENTTYPE_Voltage_Transient;
    
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    r.duration = 0.02;
    
    // The positive peak goes into max0 and the negative peak into max1, both read from index 0 of
    // their arrays.
    r.max0[0] = getParam("VPOSPEAKABS..MAG.INST", 0);
    r.max1[0] = getParam("VNEGPEAKABS..MAG.INST", 0);
    commitRecord(r);
  }
}
