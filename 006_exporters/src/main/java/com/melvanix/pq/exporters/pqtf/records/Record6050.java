/*
 * Holds one record of type 6050 laid out like 6040 (element id, time, phasorNum, vMag), except
 * that the time is a plain Date written through writeDate.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * Original phasor parameters received after processing the specified time interval (without additional quality parameters)
 */
public class Record6050 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Date date;
    public double phasorNum = Double.NaN; // специальное поле
    public double[] vMag = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6050);
        out.writeByte(this.elementId);
        out.writeDate(this.date);
        out.writeFloat(this.phasorNum);
        out.writeFloats(4, this.vMag);
    }

    @Override
    public boolean isEmpty() {
        // The record counts as empty when date is null or when containsValue finds nothing in
        // vMag; phasorNum is not consulted.
        return date == null || !containsValue(vMag);
    }
}
