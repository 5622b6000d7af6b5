/*
 * For each sample, commits records in this order: RMS voltage, fundamental voltage phasor, RMS
 * current with power, and fundamental current phasor. The voltage and current RMS steps also emit
 * an interim record when interim values exist, timestamped half a sampling period earlier.
 * Fundamental phasors are built from real and imaginary arrays by toMagnitude and toAngle.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record5000;
import com.melvanix.pq.exporters.pqtf.records.Record5010;
import com.melvanix.pq.exporters.pqtf.records.Record5020;
import com.melvanix.pq.exporters.pqtf.records.Record5030;

/**
 * Exports {5000, 5010, 5020, 5030} typeIds
 */

public class StorerCycleRMSExporter extends AbstractCtdatExporter {

  @Override
  protected void addRecords() {
    extractVrms();
    extractV1();
    extractIrms();
    extractI1();
  }

  private void extractVrms() {
    Record5000 r = new Record5000();
    r.elementId = 0;
    r.timestamp = getTimestamp();

    r.vRMS = getParam("V.ALL.MAG.RMS");
    // An empty RMS array ends the method before the interim record is tried.
    if (r.vRMS.length == 0)
      return;
    commitRecord(r);
    
    Record5000 rInterim = new Record5000();
    rInterim.vRMS = getParam("VINTERIM.ALL.MAG.RMS");
    if (rInterim.vRMS.length == 0)
      return;
    rInterim.elementId = 0;
    rInterim.timestamp = getTimestamp();
    // half-cycle interim
    rInterim.timestamp.offsetSeconds -= ctdat.samplingPeriod / 2.0 / 1000.0;
    commitRecord(rInterim);
  }

  protected void extractV1() {
    Record5010 r = new Record5010();
    r.elementId = 0;
    r.timestamp = getTimestamp();

    double[] vRe = getParam("V.1.RE.RMS");
    // Without real parts nothing is committed. The phasor helpers size their output to the shorter
    // of the two input arrays.
    if (vRe.length == 0)
      return;
    double[] vIm = getParam("V.1.IM.RMS");

    r.vMagnitude = toMagnitude(vRe, vIm);
    r.vAngle = toAngle(vRe, vIm);
    commitRecord(r);
  }

  protected void extractIrms() {
    Record5020 r = new Record5020();
    r.elementId = 1;
    r.timestamp = getTimestamp();

    r.pRMS = getParam("P.ALL.MAG.AVE");
    r.iRMS = getParam("I.ALL.MAG.RMS");
    commitRecord(r);

    Record5020 rInterim = new Record5020();
    rInterim.iRMS = getParam("IINTERIM.ALL.MAG.RMS");
    if (rInterim.iRMS.length == 0)
      return;
    rInterim.elementId = 1;
    rInterim.timestamp = getTimestamp();
    rInterim.timestamp.offsetSeconds -= ctdat.samplingPeriod / 2.0 / 1000.0;
    rInterim.pRMS = getParam("PINTERIM.ALL.MAG.RMS");
    commitRecord(rInterim);
  }

  protected void extractI1() {
    Record5030 r = new Record5030();
    r.elementId = 1;
    r.timestamp = getTimestamp();

    double[] iRe = getParam("I.1.RE.RMS");
    double[] iIm = getParam("I.1.IM.RMS");

    r.iMagnitude = toMagnitude(iRe, iIm);
    r.iAngle = toAngle(iRe, iIm);
    commitRecord(r);
  }

  public static double[] toAngle(double[] re, double[] im) {
    // Angles come from atan2 in degrees, so re 0 and im 1 give 90. A NaN in either part gives NaN.
    double[] angles = new double[Math.min(re.length, im.length)];
    for (int i = 0; i < angles.length; i++)
      angles[i] = (Double.isNaN(re[i]) || Double.isNaN(im[i])) ? Double.NaN : 180 * Math.atan2(im[i], re[i]) / Math.PI;
    return angles;
  }

  public static double[] toMagnitude(double[] re, double[] im) {
    double[] mag = new double[Math.min(re.length, im.length)];
    for (int i = 0; i < mag.length; i++)
      mag[i] = (Double.isNaN(re[i]) || Double.isNaN(im[i])) ? Double.NaN : Math.sqrt(im[i] * im[i] + re[i] * re[i]);
    return mag;
  }
}
