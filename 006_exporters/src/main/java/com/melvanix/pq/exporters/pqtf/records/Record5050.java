/*
 * Holds one record of type 5050: an element id, a Timestamp and an array i. serializeToPqtf writes
 * them after the header in the order id, time, values.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

/**
 * ѕофазные мгновенные зносений биены
 */
public class Record5050 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE; // элемент измерени€
    public Timestamp timestamp;
    public double[] i = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(5050);
        out.writeByte(elementId);
        out.writeTimestamp(timestamp);
        out.writeFloats(4, i);
    }

    @Override
    public boolean isEmpty() {
        // True when timestamp is null or containsValue(i) returns false, so a dated record still
        // needs values in i to count as present.
        return timestamp == null || !containsValue(i);
    }
}
