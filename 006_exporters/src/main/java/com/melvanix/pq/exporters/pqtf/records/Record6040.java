/*
 * Holds one record of type 6040 with a phasorNum value and a vMag array. The time is a Timestamp
 * kept in a field named date.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

/**
 * Mean values of origin phasor parameters (without initial groups of quality parameter)
 */
public class Record6040  extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Timestamp date;
    /**
     * Held as a double and written with writeFloat between the time and the vMag array; isEmpty
     * ignores it.
     */
    public double phasorNum = Double.NaN; // специальное поле
    public double[] vMag = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6040);
        out.writeByte(this.elementId);
        out.writeTimestamp(this.date);
        out.writeFloat(this.phasorNum);
        out.writeFloats(4, this.vMag);
    }

    @Override
    public boolean isEmpty() {
        return date == null || !containsValue(vMag);
    }
}
