/*
 * Emits one current-inrush event record per sample for the channel given at construction. Each
 * record carries the start and a duration taken from the event start and end parameters, plus the
 * minimum, maximum and pre-event current read from index 0.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.exporters.pqtf.records.Record4000;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

public class EventCurrentInrushExporter extends AbstractCtdatExporter {

  private byte chan;

  public EventCurrentInrushExporter(byte channel) {
    chan = channel;
  }

  @Override
  protected void addRecords() {
    Record4000 r = new Record4000();
    r.elementId = 1;
    r.singlePhase = true;
    r.channelNumber = chan;
    r.eventType = Record2000.EVENTTYPE_Current_Inrush;
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    r.duration = getEventDuration();

    r.min0[0] = getParam("I.ALL.MAG.MIN", 0);
    r.max0[0] = getParam("I.ALL.MAG.MAX", 0);
    r.exitValues[0] = getParam("I.ALL.MAG.PRE", 0);
    commitRecord(r);
  }
}
