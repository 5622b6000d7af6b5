/*
 * For each sample, commits a voltage waveform record with element 0, then a current waveform
 * record with element 1. Both are stamped with the sample time and hold the full instantaneous
 * value arrays rather than a single channel.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record5040;
import com.melvanix.pq.exporters.pqtf.records.Record5050;

/**
 * Per-cycle voltage and current waveform records.
 */
public class StorerCycleAnalogWaveExporter extends AbstractCtdatExporter {

  @Override
  protected void addRecords() {
    extractV();
    extractI();
  }

  private void extractV() {
    Record5040 r = new Record5040();
    r.elementId = 0;
    r.timestamp = getTimestamp();
    r.v = getParam("V.ALL.MAG.INST");
    commitRecord(r);
  }

  protected void extractI() {
    Record5050 r = new Record5050();
    r.elementId = 1;
    r.timestamp = getTimestamp();
    r.i = getParam("I.ALL.MAG.INST");
    commitRecord(r);
  }

}
