/*
 * Base for exporters that turn each sample of a CtdatContent into records placed on a blocking
 * queue; setOutputQueue must set that queue before convert runs. convert walks the shared
 * sampleNum cursor and calls the subclass's addRecords once per sample. getParam and getTimestamp
 * read at that cursor, and commitRecord stamps each record and queues it.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.ConfigConverter;
import com.melvanix.pq.exporters.pqtf.CtdatContent;
import com.melvanix.pq.exporters.pqtf.records.BasePqtfRecord;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

import java.util.concurrent.BlockingQueue;

public abstract class AbstractCtdatExporter {
  protected CtdatContent ctdat;
  BlockingQueue<BasePqtfRecord> destination;
  private int sampleNum;

  /**
   * Case-insensitive prefix match: "pro" gives 1, "vec" 2, "imp" 3, and anything else 0.
   */
  static public byte getRecorderType(String recorderName) {
    if (recorderName.toLowerCase().startsWith("pro"))
      return 1;
    else if (recorderName.toLowerCase().startsWith("vec"))
      return 2;
    else if (recorderName.toLowerCase().startsWith("imp"))
      return 3;
    return 0;
  }

  /**
   * @param q queue for putting records
   */
  public void setOutputQueue(BlockingQueue<BasePqtfRecord> q) {
    destination = q;
  }

  /**
   * Calls addRecords once per sample from firstSample up to getNumSamples() - 1. sampleNum is the
   * cursor that getParam and getTimestamp read. A firstSample at or past the sample count emits
   * nothing.
   */
  public void convert(CtdatContent ctdat, int firstSample){
      this.ctdat = ctdat;
      sampleNum=firstSample;
    while (sampleNum < this.ctdat.getNumSamples()) {
      addRecords();
      sampleNum++;
    }
  }
  protected double[] getParam(String param) {
    return ctdat.getValues(param, sampleNum);
  }

  protected double getParam(String param, int chan) {
    double[] vals = getParam(param);
    // A null array, or a channel past the end of the array, yields NaN instead of an exception.
    if (vals == null || chan >= vals.length)
      return Double.NaN;
    return vals[chan];
  }

  protected void commitRecord(BasePqtfRecord r) {
    // Empty records are dropped before any context is set.
    if (r.isEmpty())
      return;
    r.setContext(ConfigConverter.FORMAT_VERSION, getRecorderType(ctdat.recorderName), ctdat.extractSerialNumber(), ctdat.sessionID);
    try {
      destination.put(r);
    } catch (InterruptedException e) {
      // An interrupt while blocked on a full queue restores the interrupt flag and escapes as a
      // RuntimeException, which ends the convert loop.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  protected abstract void addRecords();

  protected Timestamp getTimestamp() {
    return ctdat.getSampleTimestamp(sampleNum);
  }

  /**
   * @return duration of the event, in seconds
   */
  protected double getEventDuration() {
    // Both values are divided by 1000, so a start of 1500 and an end of 4000 give 2.5.
    return (getParam("EVENTEND..MAG.INST", 0) - getParam("EVENTSTART..MAG.INST", 0)) / 1000.0;
  }
}
