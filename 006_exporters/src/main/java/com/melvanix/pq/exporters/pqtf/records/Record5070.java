/*
 * Holds one record of type 5070 whose payload is a byte array of channel states, written after the
 * element id and Timestamp.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

/**
 * —осто€ние каналов аналоговых параметров
 */
public class Record5070 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE; // элемент измерени€
    public Timestamp timestamp;
    /**
     * Starts with eight entries, each Byte.MIN_VALUE; a caller that replaces the array decides how
     * many bytes writeByteArray receives.
     */
    public byte[] channelsStatus = {
            Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE,
            Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE
    };

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(5070);
        out.writeByte(elementId);
        out.writeTimestamp(timestamp);
        out.writeByteArray(channelsStatus);
    }

    @Override
    public boolean isEmpty() {
        // Only the timestamp decides emptiness; the status bytes are never checked, so a dated
        // record with all default entries still counts as non-empty.
        return timestamp == null;
    }
}
