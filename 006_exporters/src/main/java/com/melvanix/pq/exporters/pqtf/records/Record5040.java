/*
 * Holds one record of type 5040: an element id, a Timestamp and an array v. serializeToPqtf writes
 * them after the record header, in that order.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

public class Record5040 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Timestamp timestamp;
    public double[] v = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(5040);
        out.writeByte(elementId);
        out.writeTimestamp(timestamp);
        out.writeFloats(4, v);
    }

    @Override
    public boolean isEmpty() {
        // Reports empty when there is no timestamp or when the inherited containsValue returns
        // false for v.
        return timestamp == null || !containsValue(v);
    }
}
