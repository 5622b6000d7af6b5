/*
 * For each of four channels, emits a positive and then a negative peak record per sample. Each
 * record holds the peak value and a timestamp placed inside the preceding cycle, worked out from
 * the peak's sample position.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record5080;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

public class StorerCyclePeakInfoExporter extends AbstractCtdatExporter {

  @Override
  protected void addRecords() {
    for (byte p = 0; p < 4; p++) {
      addPosPeak(p);
      addNegPeak(p);
    }
  }

  protected void addPosPeak(byte channel) {
    Record5080 r = new Record5080();
    r.elementId = 0;
    r.channelNum = channel;
    r.positive = true;
    r.vPeak = getParam("VPOSPEAK..MAG.INST")[channel];
    r.timestamp = samplesToTimestamp(128, getParam("VPOSPEAKPOSITION..MAG.INST")[channel]);
    commitRecord(r);
  }

  protected void addNegPeak(byte channel) {
    Record5080 r = new Record5080();
    r.elementId = 0;
    r.channelNum = channel;
    r.positive = false;
    r.vPeak = getParam("VNEGPEAK..MAG.INST")[channel];
    r.timestamp = samplesToTimestamp(128, getParam("VNEGPEAKPOSITION..MAG.INST")[channel]);
    commitRecord(r);
  }

  // peak position is given in samples within the cycle preceding the sample timestamp
  private Timestamp samplesToTimestamp(int samplesPerCycle, double samplePos) {
    Timestamp from = getTimestamp();
    // With 128 samples per cycle, a position of 64 and a samplingPeriod of 20 (divided by 1000),
    // the offset moves back by (1 - 64/128) * 0.02 = 0.01 s.
    return new Timestamp(from.date, from.offsetSeconds + (-1.0 + samplePos / samplesPerCycle) * ctdat.samplingPeriod / 1000.0);
  }


}
