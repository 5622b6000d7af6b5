/*
 * Holds one record of type 6010 that mixes per-channel arrays (vRMS, vTHD, vFlicker) with a scalar
 * vUnbalance, a frequency and a conformance byte, timed by a Timestamp. The byte layout comes from
 * the call order in serializeToPqtf, not from the order in which the fields are declared.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

/**
 * «начени€ смешанных параметров, полученные в последовательности чтени€ аналоговых параметров
 */
public class Record6010 extends BasePqtfRecord {
    public  byte elementId = Byte.MIN_VALUE;
    public Timestamp timestamp; // врем€ начала интервала измерений

    public double[] vRMS = new double[0];
    public double vUnbalance = Double.NaN; // в %
    public double frequency = Double.NaN; // в Hz
    public double[] vTHD = new double[0]; // в %
    /**
     * Declared before vFlicker but written after it, as the last item of the record.
     */
    public byte iecConformance = Byte.MIN_VALUE; // категори€ требований IEC 61000-4-
    public double[] vFlicker = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6010);
        out.writeByte(elementId);

        out.writeTimestamp(timestamp);
        out.writeFloats(4, this.vRMS);
        out.writeFloat(this.vUnbalance);
        out.writeFloat(this.frequency);
        out.writeFloats(4, this.vTHD);
        out.writeFloats(4, this.vFlicker);
        out.writeByte(iecConformance);
    }

    @Override
    public boolean isEmpty() {
        // Only a null timestamp makes the record empty; NaN scalars and empty arrays do not.
        return timestamp == null;
    }
}
