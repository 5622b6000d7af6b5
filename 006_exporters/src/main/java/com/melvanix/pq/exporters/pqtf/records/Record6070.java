/*
 * Holds one record of type 6070 with per-channel arrays for iRMS, watt and var and their In/Out
 * splits, plus iTHD, crestFactor, kFactor and a scalar iUnbalance, timed by a Timestamp.
 * serializeToPqtf writes them in declared order, with iUnbalance between varOut and iTHD.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

public class Record6070 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Timestamp timestamp; // врем€ начала интервала измерений
    public double[] iRMS = new double[0];
    public double[] watt = new double[0];
    public double[] wattIn = new double[0]; // негатив
    public double[] wattOut = new double[0]; // позитив

    public double[] var = new double[0];
    public double[] varIn = new double[0]; // негатив
    public double[] varOut = new double[0]; // позитив

    public double iUnbalance = Double.NaN;

    public double[] iTHD = new double[0];
    public double[] crestFactor = new double[0];
    public double[] kFactor = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6070);
        out.writeByte(elementId);

        out.writeTimestamp(this.timestamp);
        out.writeFloats(4, this.iRMS);
        out.writeFloats(4, this.watt);
        out.writeFloats(4, this.wattIn);
        out.writeFloats(4, this.wattOut);
        out.writeFloats(4, this.var);
        out.writeFloats(4, this.varIn);
        out.writeFloats(4, this.varOut);
        // The only scalar value in this record, written as one float rather than as an array.
        out.writeFloat(iUnbalance);
        out.writeFloats(4, this.iTHD);
        out.writeFloats(4, this.crestFactor);
        out.writeFloats(4, this.kFactor);
    }

    @Override
    public boolean isEmpty() {
        // Only iRMS decides whether the record has data; a record whose iRMS fails containsValue
        // is empty even if its power or harmonic arrays hold values.
        return timestamp == null || !containsValue(iRMS);
    }
}
