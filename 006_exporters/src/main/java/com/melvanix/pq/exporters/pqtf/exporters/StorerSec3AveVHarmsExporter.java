package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record6040;

public class StorerSec3AveVHarmsExporter extends AbstractCtdatExporter {

    @Override
    protected void addRecords() {
        // Tries integer harmonics 0 to 63, each followed by its interharmonic. "V.3" gets phasor
        // number 3 and "V.I3" gets 3.5.
        for (int h = 0; h < 64; ++h) {
            exportHarmonic(h, "" + h);
            exportHarmonic(h + 0.5, "I" + h);
        }
    }

    private void exportHarmonic(double harm, String harmInfix) {
        Record6040 r = new Record6040();
        r.vMag = getParam("V." + harmInfix + ".MAG.RMS");
        // Orders that were not stored are skipped, so the record count varies.
        if (r.vMag == null || r.vMag.length == 0) {
            // no such harmonic
            return;
        }
        r.elementId = 0;
        r.phasorNum = harm;
        r.date = getTimestamp();
        commitRecord(r);
    }
}
