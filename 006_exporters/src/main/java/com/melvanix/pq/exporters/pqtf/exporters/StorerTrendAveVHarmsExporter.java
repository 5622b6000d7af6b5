package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record6050;

public class StorerTrendAveVHarmsExporter extends AbstractCtdatExporter {

    @Override
    protected void addRecords() {
        for (int h = 0; h < 64; ++h) {
            exportHarmonic(h, "" + h);
            exportHarmonic(h + 0.5, "I" + h);
        }
    }

    private void exportHarmonic(double harm, String harmInfix) {
        Record6050 r = new Record6050();
        r.vMag = getParam("V." + harmInfix + ".MAG.RMS");
        // A missing or empty magnitude array skips only this order, and the loop moves on to the
        // next tag.
        if (r.vMag == null || r.vMag.length == 0) {
            // no such harmonic
            return;
        }
        r.elementId = 0;
        r.phasorNum = harm;
        r.date = getTimestamp().toDate();
        commitRecord(r);
    }
}
