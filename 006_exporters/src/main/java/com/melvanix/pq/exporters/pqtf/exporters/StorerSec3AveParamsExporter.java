/*
 * Builds per-timestamp voltage and current summary records from averaged parameters, reusing the
 * tag constants and the THD and IEC-flag helpers of StorerTrendAveParamsExporter. addRecords runs
 * the voltage extraction before the current extraction. Each extraction reads values for the
 * current timestamp through getParam and hands one filled record to commitRecord. A record is
 * dropped when its main RMS array is empty.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record6010;
import com.melvanix.pq.exporters.pqtf.records.Record6070;

public class StorerSec3AveParamsExporter extends AbstractCtdatExporter {

    @Override
    protected void addRecords() {
        extractVrms();
        extractIrms();
        extractV1();
        extractI1();
    }

    private void extractI1() {
    }

    private void extractV1() {
    }

    protected void extractVrms() {
        Record6010 r = new Record6010();
        r.elementId = 0;
        r.timestamp = getTimestamp();
        r.vRMS = getParam("V.ALL.MAG.RMS");
        // An empty RMS array ends the method before any other parameter is read, so nothing is
        // committed for voltage at this timestamp.
        if (r.vRMS.length == 0)
            return; // no data at this timestamp
        r.vUnbalance = getParam("VUNBALANCE.1.MAG.RMS", 0);
        // Frequency is the accumulated cycle count divided by the accumulated period, each read in
        // scalar form at index 0; for example 500 cycles over 10.0 gives 50.0.
        r.frequency = getParam("CYCLECOUNT..MAG.ACCUM", 0) / getParam("PERIOD..MAG.ACCUM", 0);

        // Per-channel THD merges the odd and even parts through calcTHDFromOddEven.
        r.vTHD = StorerTrendAveParamsExporter.calcTHDFromOddEven(getParam("VTHD.ODD.MAG.RMS"),
                getParam("VTHD.EVEN.MAG.RMS"));
        r.iecConformance = StorerTrendAveParamsExporter.getFlag(getParam("IECCONFORMANCE..FLAGS.AVE"));
        commitRecord(r);
    }

    protected void extractIrms() {
        Record6070 r = new Record6070();
        r.elementId = 1;
        r.timestamp = getTimestamp();
        r.iRMS = getParam("I.ALL.MAG.RMS");
        // This exit only affects the current record, since the voltage record was already
        // committed independently.
        if (r.iRMS.length == 0)
            return; // no data at this timestamp

        r.watt = getParam("P.ALL.MAG.AVE");
        r.wattIn  = getParam(StorerTrendAveParamsExporter.POWER_IN);
        r.wattOut = getParam(StorerTrendAveParamsExporter.POWER_OUT);

        r.var = getParam("Q.ALL.MAG.AVE");
        r.varIn = getParam(StorerTrendAveParamsExporter.VAR_IN);
        r.varOut = getParam(StorerTrendAveParamsExporter.VAR_OUT);

        r.iUnbalance = getParam("IUNBALANCE.1.MAG.RMS", 0);
        r.iTHD = StorerTrendAveParamsExporter.calcTHDFromOddEven(getParam("ITHD.ODD.MAG.RMS"),
                getParam("ITHD.EVEN.MAG.RMS"));
        r.crestFactor = getParam("CRESTFACTOR.ALL.MAG.RMS");
        r.kFactor = getParam(StorerTrendAveParamsExporter.I_KFACTOR);
        commitRecord(r);
    }
}
