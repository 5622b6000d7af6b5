/*
 * For each h from 0 to 63, exports harmonic h and interharmonic h + 0.5; e.g. h 3 reads
 * I.3.MAG.RMS and I.I3.MAG.RMS.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record6100;

public class StorerSec3AveIHarmsExporter extends  AbstractCtdatExporter{
  @Override
  protected void addRecords() {

    for(int h = 0; h < 64; h++) {

      exportHarmonic(h, h + "");
      exportHarmonic(h + 0.5, "I" + h);
    }

  }

  private void exportHarmonic(double harm, String harmInfix){
    Record6100 r = new Record6100();
    r.iMag = getParam("I."+harmInfix+".MAG.RMS");
    // A missing or empty magnitude array skips that harmonic entirely.
    if (r.iMag == null ||  r.iMag.length == 0)
      return;
    r.watt = getParam("S."+harmInfix+".RE.AVE");
    r.var = getParam("S."+harmInfix+".IM.AVE");
    r.elementId = 1;
    r.phasorNum = harm;
    r.timestamp = getTimestamp();
    commitRecord(r);
  }


}
