/*
 * Builds averaged voltage and current trend records for one timestamp and supplies the shared tag
 * names and helpers used by the other storer exporters. addRecords calls extractVrms before
 * extractIrms. Each reads parameters through getParam and commits one record unless its RMS array
 * is empty. getFlag folds an IEC conformance array into one byte, and calcTHDFromOddEven merges
 * odd and even distortion per channel.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record6020;
import com.melvanix.pq.exporters.pqtf.records.Record6080;

public class StorerTrendAveParamsExporter extends AbstractCtdatExporter {

    /**
     * Public tag names for import and export power, var and K-factor, also read by
     * StorerSec3AveParamsExporter.
     */
    public static String POWER_IN =  "PIMPORT.ALL.MAG.AVE";
    public static String POWER_OUT = "PEXPORT.ALL.MAG.AVE";
    public static String VAR_IN =    "QIMPORT.ALL.MAG.AVE";
    public static String VAR_OUT =   "QEXPORT.ALL.MAG.AVE";
    public static String I_KFACTOR = "KFACTORRMS.ALL.MAG.RMS";

    @Override
    protected void addRecords() {
        extractVrms();
        extractIrms();
    }

    private void extractVrms() {
        Record6020 r = new Record6020();
        r.elementId = 0;
        r.timestamp = getTimestamp().toDate();
        r.vRMS = getParam("V.ALL.MAG.RMS");
        if (r.vRMS.length == 0)
            return; // no data at this timestamp
        r.vUnbalance = getParam("VUNBALANCE.1.MAG.RMS", 0);
        // Duration is stored on the record and reused as the divisor, so frequency is cycles
        // divided by period; for example 600 cycles over 12.0 gives 50.0.
        r.duration = getParam("PERIOD..MAG.ACCUM", 0);
        r.frequency = getParam("CYCLECOUNT..MAG.ACCUM", 0) / r.duration;
        r.vTHD = calcTHDFromOddEven(getParam("VTHD.ODD.MAG.RMS"),
                getParam("VTHD.EVEN.MAG.RMS"));
        r.iecConformance = getFlag(getParam("IECCONFORMANCE..FLAGS.AVE"));
        r.vFlicker = getParam("VPST.ALL.MAG.AVE");
        commitRecord(r);
    }

    private void extractIrms() {
        Record6080 r = new Record6080();
        r.elementId = 1;
        r.date = getTimestamp().toDate();
        r.iRMS = getParam("I.ALL.MAG.RMS");
        if (r.iRMS.length == 0)
            return; // no data at this timestamp

        r.watt = getParam("P.ALL.MAG.AVE");
        r.wattIn  = getParam(POWER_IN);
        r.wattOut = getParam(POWER_OUT);

        r.var = getParam("Q.ALL.MAG.AVE");
        r.varIn = getParam(VAR_IN);
        r.varOut = getParam(VAR_OUT);

        r.iUnbalance = getParam("IUNBALANCE.1.MAG.RMS", 0);
        r.iTHD = calcTHDFromOddEven(getParam("ITHD.ODD.MAG.RMS"),
                getParam("ITHD.EVEN.MAG.RMS"));
        r.crestFactor = getParam("CRESTFACTOR.ALL.MAG.RMS");
        r.kFactor = getParam(I_KFACTOR);
        commitRecord(r);
    }

    /**
     * Byte codes returned by getFlag; the unknown code is the smallest byte value.
     */
    public static byte IECFLAG_CONFORMS = 0;
    public static byte IECFLAG_DOESNT_CONFORM = 1;
    public static byte IECFLAG_UNKNOWN = -128;

    /**
     * Returns the unknown code for an empty array and the does-not-conform code as soon as any
     * element equals zero. It returns the conforms code only when every element is nonzero, so {1,
     * 0, 1} gives 1.
     */
    public static byte getFlag(double[] flags) {
        if (flags.length == 0)
            return IECFLAG_UNKNOWN;
        for (double flag : flags) {
            if (flag == 0d)
            return IECFLAG_DOESNT_CONFORM;
        }
        return IECFLAG_CONFORMS;
    }

    /**
     * THD is calculated as sqrt(THDeven^2 + THDodd^2)
     */
    public static double[] calcTHDFromOddEven(double[] odd, double[] even) {
        // The result is as long as the longer input, and an index present in only one input gets
        // NaN; for example odd {3, 4} and even {4} give {5.0, NaN}.
        double[] thd = new double[Math.max(odd.length, even.length)];
        for (int i = 0; i < thd.length; ++i) {
            thd[i] = (i < odd.length && i < even.length
                    && odd[i] != Double.NaN && even[i] != Double.NaN)
                           ? Math.sqrt(odd[i]*odd[i] + even[i]*even[i])
                           : Double.NaN;
        }
        return thd;
    }
}
