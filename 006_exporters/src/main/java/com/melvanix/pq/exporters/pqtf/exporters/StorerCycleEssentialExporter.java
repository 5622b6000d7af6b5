/*
 * Emits one record per sample whose cycle frequency is the reciprocal of the accumulated period;
 * e.g. a period of 0.02 gives 50.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record5011;

public class StorerCycleEssentialExporter extends AbstractCtdatExporter {

  @Override
  protected void addRecords() {
    Record5011 r = new Record5011();
    r.elementId = 0;
    r.timestamp = getTimestamp();

    r.cycleFrequency = 1 / getParam("PERIOD..MAG.ACCUM", 0);
    commitRecord(r);
  }
}
