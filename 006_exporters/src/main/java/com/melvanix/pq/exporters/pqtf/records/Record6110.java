/*
 * Holds one record of type 6110 with the same fields and write order as 6100, but the time is a
 * plain Date written through writeDate.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * Mean values of derived phasor parameters (without initial groups of quality parameter):
 * Current, power at time
 */
public class Record6110  extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Date date;
    /**
     * Written as a single float between the date and the iMag array; isEmpty does not read it.
     */
    public double phasorNum = Double.NaN; // специальное поле
    public double[] iMag = new double[0];
    public double[] watt = new double[0];
    public double[] var = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6110);
        out.writeByte(this.elementId);
        out.writeDate(this.date);
        out.writeFloat(this.phasorNum);
        out.writeFloats(4, this.iMag);
        out.writeFloats(4, this.watt);
        out.writeFloats(4, this.var);
    }

    @Override
    public boolean isEmpty() {
        // A record with a date but no value in iMag is empty, whatever watt and var hold.
        return date == null || !containsValue(iMag);
    }
}
