/*
 * Emits current-harmonic records for orders 0 to 63 and their half orders, pairing each RMS
 * magnitude with the real and imaginary averages of S at the same order as watt and var.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record6110;

public class StorerTrendAveIHarmsExporter extends AbstractCtdatExporter {

    @Override
    protected void addRecords() {
        for (int h = 0; h < 64; ++h) {
            exportHarmonic(h, "" + h);
            exportHarmonic(h + 0.5, "I" + h);
        }
    }

    private void exportHarmonic(double harm, String harmInfix) {
        Record6110 r = new Record6110();
        r.iMag = getParam("I." + harmInfix + ".MAG.RMS");
        // Watt and var are read only after the magnitude is found, and are not checked for
        // emptiness themselves.
        if (r.iMag == null || r.iMag.length == 0) {
            // no such harmonic
            return;
        }
        r.watt = getParam("S." + harmInfix + ".RE.AVE");
        r.var = getParam("S." + harmInfix + ".IM.AVE");
        r.elementId = 1;
        r.phasorNum = harm;
        r.date = getTimestamp().toDate();
        commitRecord(r);
    }
}
