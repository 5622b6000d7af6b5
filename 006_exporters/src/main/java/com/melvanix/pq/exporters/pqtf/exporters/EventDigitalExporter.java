/*
 * Emits a breaker-status-change record for each of the eight digital inputs whose bit differs
 * between the pre-event flag word and the averaged flag word. Inputs that did not change emit
 * nothing.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.exporters.pqtf.records.Record4000;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

/**
 * Uses DIGINPUTS..FLAGS.PRE and DIGINPUTS..FLAGS.AVE to deduce digital components changes
 */
public class EventDigitalExporter extends AbstractCtdatExporter {

  @Override
  protected void addRecords() {
    int pre = (int) getParam("DIGINPUTS..FLAGS.PRE", 0);
    int post = (int) getParam("DIGINPUTS..FLAGS.AVE", 0);
    for (byte i = 0; i < 8; i++) {
      // Bit i of each flag word is input i; e.g. pre 0b0101 and post 0b0100 yield one record, for
      // input 0, with final status 0.
      extractEvent(i, ((pre >> i) & 1) == 1, ((post >> i) & 1) == 1);
    }
  }

  private void extractEvent(byte chan, boolean pre, boolean post) {
    if (pre == post)
      return;
    final Record4000 r = new Record4000();
    r.elementId = 1;
    r.singlePhase = true;
    r.channelNumber = chan;
    r.eventType = Record2000.EVENTTYPE_Breaker_Status_Change;
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    r.duration = 0;
    r.breakerFinalStatus = (byte) (post ? 1 : 0);
    commitRecord(r);
  }
}
