/*
 * Holds one record of type 5080 for a single channel: its number, a positive flag and a peak
 * value, written after the element id and Timestamp.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

/**
 * —осто€ние дискретных параметров
 */
public class Record5080 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE; // элемент измерени€
    public Timestamp timestamp;
    public byte channelNum;
    public boolean positive;
    /**
     * Unlike the NaN defaults in several 6000-series records, vPeak starts at 0.0, so an untouched
     * vPeak does not make a dated record empty.
     */
    public double vPeak;

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(5080);
        out.writeByte(elementId);
        out.writeTimestamp(timestamp);
        out.writeByte(channelNum);
        out.writeBoolean(positive);
        out.writeFloat(vPeak);
    }

    @Override
    public boolean isEmpty() {
        return timestamp == null || Double.isNaN(vPeak);
    }
}
