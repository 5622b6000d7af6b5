/*
 * Emits one digital waveform record per sample, whose eight status bytes each hold 0 or 1.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record5070;

public class StorerCycleDigitalWaveExporter extends AbstractCtdatExporter {

  @Override
  protected void addRecords() {
    Record5070 r = new Record5070();
    r.elementId = 1;
    r.timestamp = getTimestamp();

    r.channelsStatus = new byte[8];
    // one bit per digital input
    int bitwise = (int) getParam("DIGINPUTS..FLAGS.AVE")[0];
    for (int b = 0; b < 8; b++) {
      // Byte b takes bit b of the flag word; e.g. a word of 5 gives 1,0,1,0,0,0,0,0.
      r.channelsStatus[b] = (byte) ((bitwise >> b) & 1);
    }
    commitRecord(r);
  }

}
