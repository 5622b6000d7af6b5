/*
 * Holds one record of type 6020 with the same measured fields as 6010 plus a duration. The time is
 * a plain Date written through writeDate instead of a Timestamp.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

public class Record6020 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Date timestamp; // врем€ начала интервала измерений
    public double[] vRMS = new double[0]; // в kV
    public double vUnbalance = Double.NaN;
    public double frequency = Double.NaN;
    public double[] vTHD = new double[0];
    public byte iecConformance = Byte.MIN_VALUE;
    public double[] vFlicker = new double[0];
    public double duration = Double.NaN; // в —екундах
    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6020);
        out.writeByte(elementId);

        out.writeDate(timestamp);
        out.writeFloats(4, this.vRMS);
        out.writeFloat(this.vUnbalance);
        out.writeFloat(this.frequency);
        out.writeFloats(4, this.vTHD);
        out.writeFloats(4, this.vFlicker);
        // The conformance byte follows the vFlicker array and comes before duration, which is the
        // final value of the record.
        out.writeByte(iecConformance);
        out.writeFloat(duration);
    }

    @Override
    public boolean isEmpty() {
        // Emptiness depends on the date alone; duration and the measured values may all stay at
        // their NaN or empty defaults.
        return timestamp == null;
    }

    @Override
    public String toString() {
        // Concatenating a null Date yields the text null, so this also works on empty records.
        return "Record6020 at " + timestamp;
    }
}
