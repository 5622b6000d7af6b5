package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record6060;

public class StorerTrendMinmaxVHarmsExporter extends AbstractCtdatExporter {

    @Override
    protected void addRecords() {
        // Two lookups per pass, so h = 2 reads V.2.MAG.MIN and V.I2.MAG.MIN.
        for (int h = 0; h < 64; ++h) {
            exportHarmonic(h, "" + h);
            exportHarmonic(h + 0.5, "I" + h);
        }
    }

    private void exportHarmonic(double harm, String harmInfix) {
        Record6060 r = new Record6060();
        r.vMagMin = getParam("V." + harmInfix + ".MAG.MIN");
        // The minimum array alone decides whether the order is present, and the maximum is read
        // afterwards without a check of its own.
        if (r.vMagMin == null || r.vMagMin.length == 0) {
            // no such harmonic
            return;
        }
        r.vMagMax = getParam("V." + harmInfix + ".MAG.MAX");
        r.elementId = 0;
        r.phasorNum = harm;
        r.date = getTimestamp().toDate();
        commitRecord(r);
    }
}
