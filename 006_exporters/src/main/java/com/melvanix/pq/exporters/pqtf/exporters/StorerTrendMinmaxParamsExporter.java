/*
 * Builds min/max trend records for voltage and current at the current timestamp from public
 * tag-name constants. addRecords runs extractVrms, then extractIrms, then two further extract
 * steps. The voltage and current steps each fill one record through getParam and commit it. Unlike
 * the averaged exporters, neither step checks for empty arrays, so both records are committed at
 * every timestamp.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record6030;
import com.melvanix.pq.exporters.pqtf.records.Record6090;

public class StorerTrendMinmaxParamsExporter extends AbstractCtdatExporter {

    /**
     * Public tag names holding the minimum and maximum of each quantity; the V1, I1, P1 and Q1
     * names use order 1, with P1 and Q1 taken from the real and imaginary parts of S.
     */
    public static String V_MIN = "V.ALL.MAG.MIN";
    public static String V_MAX = "V.ALL.MAG.MAX";
    public static String VUNB_MIN = "VUNBALANCE.1.MAG.MIN\0";
    public static String VUNB_MAX = "VUNBALANCE.1.MAG.MAX";
    public static String FREQ_MIN = "FREQ.1.MAG.MIN";
    public static String FREQ_MAX = "FREQ.1.MAG.MAX";
    public static String FLICKER_MIN = "VPST.ALL.MAG.MIN";
    public static String FLICKER_MAX = "VPST.ALL.MAG.MAX";
    public static String I_MIN = "I.ALL.MAG.MIN";
    public static String I_MAX = "I.ALL.MAG.MAX";
    public static String P_MIN = "P.ALL.MAG.MIN";
    public static String P_MAX = "P.ALL.MAG.MAX";
    public static String PIMPORT_MIN = "PIMPORT.ALL.MAG.MIN";
    public static String PIMPORT_MAX = "PIMPORT.ALL.MAG.MAX";
    public static String PEXPORT_MIN = "PEXPORT.ALL.MAG.MIN";
    public static String PEXPORT_MAX = "PEXPORT.ALL.MAG.MAX";
    public static String IUNB_MIN = "IUNBALANCE.1.MAG.MIN\0";
    public static String IUNB_MAX = "IUNBALANCE.1.MAG.MAX";
    public static String CREST_MIN = "\0CRESTFACTOR.ALL.MAG.MIN";
    public static String CREST_MAX = "\0CRESTFACTOR.ALL.MAG.MAX";
    public static String K_MIN = "KFACTORRMS.ALL.MAG.MIN";
    public static String K_MAX = "KFACTORRMS.ALL.MAG.MAX";
    public static String V1_MIN = "V.1.MAG.MIN";
    public static String V1_MAX = "V.1.MAG.MAX";
    public static String I1_MIN = "I.1.MAG.MIN";
    public static String I1_MAX = "I.1.MAG.MAX";
    public static String P1_MIN = "S.1.RE.MIN";
    public static String P1_MAX = "S.1.RE.MAX";
    public static String Q1_MIN = "S.1.IM.MIN";
    public static String Q1_MAX = "S.1.IM.MAX";

    @Override
    protected void addRecords() {
        extractVrms();
        extractIrms();
        extractV1();
        extractI1();
    }

    private void extractV1() {
    }

    private void extractI1() {
    }

    protected void extractVrms() {
        Record6030 r = new Record6030();
        // Element id 0 marks the voltage record and 1 the current record, as in the other
        // exporters here.
        r.elementId = 0;
        r.date = getTimestamp().toDate();
        r.vRMSMin = getParam(V_MIN);
        r.vRMSMax = getParam(V_MAX);
        // Unbalance and frequency are read in scalar form at index 0, while the other voltage
        // values keep their full per-channel arrays.
        r.vUnbalanceMin = getParam(VUNB_MIN, 0);
        r.vUnbalanceMax = getParam(VUNB_MAX, 0);
        r.frequencyMin = getParam(FREQ_MIN, 0);
        r.frequencyMax = getParam(FREQ_MAX, 0);
        r.vFlickerMin = getParam(FLICKER_MIN);
        r.vFlickerMax = getParam(FLICKER_MAX);
        commitRecord(r);
    }

    private void extractIrms() {
        Record6090 r = new Record6090();
        r.elementId = 1;
        r.date = getTimestamp().toDate();
        // Every current-side array, including import and export power, is stored as returned, and
        // only unbalance is reduced to index 0.
        r.iRMSMin = getParam(I_MIN);
        r.iRMSMax = getParam(I_MAX);
        r.wattMin = getParam(P_MIN);
        r.wattMax = getParam(P_MAX);
        r.wattInMin  = getParam(PIMPORT_MIN);
        r.wattInMax  = getParam(PIMPORT_MAX);
        r.wattOutMin = getParam(PEXPORT_MIN);
        r.wattOutMax = getParam(PEXPORT_MAX);
        r.iUnbalanceMin = getParam(IUNB_MIN, 0);
        r.iUnbalanceMax = getParam(IUNB_MAX, 0);
        r.crestFactorMin = getParam(CREST_MIN);
        r.crestFactorMax = getParam(CREST_MAX);
        r.kFactorMin = getParam(K_MIN);
        r.kFactorMax = getParam(K_MAX);
        commitRecord(r);
    }
}
