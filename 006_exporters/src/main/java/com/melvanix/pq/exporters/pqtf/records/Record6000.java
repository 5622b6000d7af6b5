/*
 * Holds one record of type 6000 with a single frequency value; unlike the Timestamp-based records,
 * it stores a plain java.util.Date and writes it with writeDate.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * «начение несущей влектросети (частоты)
*/
public class Record6000 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE; // элемент измерени€
    public Date timestamp; // врем€ начала интервала усреднени€
    public double frequency = Double.NaN; // частота, Hz

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6000);
        out.writeByte(elementId);
        out.writeDate(timestamp);
        out.writeFloat(frequency);
    }

    @Override
    public boolean isEmpty() {
        // frequency starts as NaN, so the record stays empty until both a date and a real
        // frequency are assigned.
        return timestamp == null || Double.isNaN(frequency);
    }
}
