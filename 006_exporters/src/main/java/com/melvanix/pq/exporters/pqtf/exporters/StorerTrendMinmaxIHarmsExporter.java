/*
 * Emits min/max current-harmonic records for orders 0 to 63 and their half orders. Each record
 * carries the minimum and maximum magnitude together with the minimum and maximum real and
 * imaginary parts of S.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record6120;

public class StorerTrendMinmaxIHarmsExporter extends AbstractCtdatExporter {

    @Override
    protected void addRecords() {
        for (int h = 0; h < 64; ++h) {
            exportHarmonic(h, "" + h);
            exportHarmonic(h + 0.5, "I" + h);
        }
    }

    private void exportHarmonic(double harm, String harmInfix) {
        Record6120 r = new Record6120();
        r.iMagMin = getParam("I." + harmInfix + ".MAG.MIN");
        // Only the minimum magnitude decides whether the order exists, and the five other arrays
        // are stored without any check.
        if (r.iMagMin == null || r.iMagMin.length == 0) {
            // no such harmonic
            return;
        }
        r.iMagMax = getParam("I." + harmInfix + ".MAG.MAX");
        r.wattMin = getParam("S." + harmInfix + ".RE.MIN");
        r.wattMax = getParam("S." + harmInfix + ".RE.MAX");
        r.varMin  = getParam("S." + harmInfix + ".IM.MIN");
        r.varMax  = getParam("S." + harmInfix + ".IM.MAX");
        r.elementId = 1;
        r.phasorNum = harm;
        r.date = getTimestamp().toDate();
        commitRecord(r);
    }
}
