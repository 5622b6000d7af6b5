/*
 * Emits one harmonic-distortion record per sample for the channel given at construction. Each
 * record carries the start and duration, with the maximum voltage THD in max0 and the maximum
 * current THD in max1, both read from index 0.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.exporters.pqtf.records.Record4000;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

/** "Harmonics" event line*/
public class EventTHDExporter extends AbstractCtdatExporter {

  private byte chan;
  
  public EventTHDExporter(byte channel) {
    chan = channel;
  }
  
  @Override
  protected void addRecords() {
    Record4000 r = new Record4000();
    r.singlePhase = true;
    r.channelNumber = chan;
    r.eventType = Record2000.EVENTTYPE_Harmonic_Distortions;
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    r.duration = getEventDuration();
    
    r.max0[0] = getParam("VTHD.ALL.MAG.MAX", 0);
    r.max1[0] = getParam("ITHD.ALL.MAG.MAX", 0);
    commitRecord(r);
  }

}
