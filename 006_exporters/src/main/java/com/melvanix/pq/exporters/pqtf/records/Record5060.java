/*
 * Holds one record of type 5060 with two arrays, posPeak and negPeak, after an element id and a
 * Timestamp. serializeToPqtf writes the positive peaks before the negative peaks.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

/**
 * ѕофазные разности импульсные м.в.
 */
public class Record5060 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Timestamp timestamp;
    public double[] posPeak = new double[0];
    public double[] negPeak = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(5060);
        out.writeByte(elementId);
        out.writeTimestamp(timestamp);
        out.writeFloats(4, posPeak);
        out.writeFloats(4, negPeak);
    }

    @Override
    public boolean isEmpty() {
        // Because && binds tighter than ||, this reads as timestamp == null || (neither array has
        // a value), so one array with values is enough to keep the record.
        return timestamp == null || !containsValue(posPeak) && !containsValue(negPeak);
    }
}
