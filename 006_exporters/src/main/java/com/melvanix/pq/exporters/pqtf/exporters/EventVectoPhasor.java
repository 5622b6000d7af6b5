/*
 * Emits one phasor event record per sample with the start, the duration, and the minimum, maximum
 * and pre-event values of the first voltage parameter at index 0. No channel number or phase flag
 * is set here.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.exporters.pqtf.records.Record4000;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

/**
 * Export Vecto Phasor event line
 */

public class EventVectoPhasor extends AbstractCtdatExporter {

  @Override
  protected void addRecords() {
    Record4000 r = new Record4000();
    r.elementId = 0;
    r.eventType = Record2000.EVENTTYPE_Vecto_Phasor;
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    r.duration = getEventDuration();

    r.min0[0] = getParam("V.1.MAG.MIN", 0);
    r.max0[0] = getParam("V.1.MAG.MAX", 0);
    r.exitValues[0] = getParam("V.1.MAG.PRE", 0);
    commitRecord(r);
  }
}
