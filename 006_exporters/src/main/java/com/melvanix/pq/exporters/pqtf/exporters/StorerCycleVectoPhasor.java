/*
 * Emits one record per sample holding voltage magnitudes and angles read directly as arrays, with
 * no conversion from real and imaginary parts.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record5010;

/**
 * Exports Vecto phasor cycle records (voltage magnitude and angle)
 */
public class StorerCycleVectoPhasor extends AbstractCtdatExporter {

  @Override
  protected void addRecords() {
    Record5010 r = new Record5010();
    r.elementId = 0;
    r.timestamp = getTimestamp();
    r.vMagnitude = getParam("V.0.MAG.RMS");
    r.vAngle = getParam("VANGLE.0.MAG.RMS");
    commitRecord(r);
  }
  
}
