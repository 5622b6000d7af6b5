/*
 * Holds one record of type 6100 with phasorNum and the iMag, watt and var arrays, timed by a
 * Timestamp. serializeToPqtf writes them in declared order after the element id.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

public class Record6100  extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Timestamp timestamp;
    public double phasorNum = Double.NaN; // специальное поле
    public double[] iMag = new double[0];
    public double[] watt = new double[0];
    public double[] var = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6100);
        out.writeByte(this.elementId);
        out.writeTimestamp(this.timestamp);
        out.writeFloat(this.phasorNum);
        out.writeFloats(4, this.iMag);
        out.writeFloats(4, this.watt);
        out.writeFloats(4, this.var);
    }

    @Override
    public boolean isEmpty() {
        // Only iMag is checked for values, so watt and var data alone do not keep the record.
        return timestamp == null || (!containsValue(iMag));
    }
}
