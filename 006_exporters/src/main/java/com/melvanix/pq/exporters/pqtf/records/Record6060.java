/*
 * Holds one record of type 6060 with minimum and maximum vMag arrays after the element id, Date
 * and phasorNum. serializeToPqtf writes vMagMin before vMagMax.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * Min-max values of origin phasor parameters (without initial groups of quality parameter)
 */
public class Record6060 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Date date;
    public double phasorNum = Double.NaN; // специальное поле
    public double[] vMagMin = new double[0];
    public double[] vMagMax = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6060);
        out.writeByte(this.elementId);
        out.writeDate(this.date);
        out.writeFloat(this.phasorNum);
        out.writeFloats(4, this.vMagMin);
        out.writeFloats(4, this.vMagMax);
    }

    @Override
    public boolean isEmpty() {
        // Either array having a value is enough to keep the record, since both containsValue calls
        // must fail for it to count as empty.
        return date == null || (!containsValue(vMagMin) && !containsValue(vMagMax));
    }
}
