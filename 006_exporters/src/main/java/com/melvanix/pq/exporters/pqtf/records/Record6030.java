/*
 * Holds one record of type 6030 with minimum and maximum values for vRMS, vUnbalance, frequency,
 * vTHD and vFlicker, timed by a Date. serializeToPqtf writes each quantity as a min then max pair,
 * following the declared field order.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * «начени€ видов простых параметров (min/max)
 */
public class Record6030 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    /**
     * Named date here rather than timestamp; isEmpty checks this field.
     */
    public Date date;
    public double[] vRMSMin = new double[0]; // kV
    public double[] vRMSMax = new double[0]; // kV

    public double vUnbalanceMin = Double.NaN; // %
    public double vUnbalanceMax = Double.NaN; // %
    public double frequencyMin = Double.NaN; // Hz
    public double frequencyMax = Double.NaN; // Hz
    public double[] vTHDMin = new double[0];
    public double[] vTHDMax = new double[0];

    public double[] vFlickerMin = new double[0];
    public double[] vFlickerMax = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6030);
        out.writeByte(this.elementId);
        out.writeDate(this.date);
        out.writeFloats(4, this.vRMSMin);
        out.writeFloats(4, this.vRMSMax);
        out.writeFloat(this.vUnbalanceMin);
        out.writeFloat(this.vUnbalanceMax);
        out.writeFloat(this.frequencyMin);
        out.writeFloat(this.frequencyMax);
        out.writeFloats(4, this.vTHDMin);
        out.writeFloats(4, this.vTHDMax);
        out.writeFloats(4, this.vFlickerMin);
        out.writeFloats(4, this.vFlickerMax);
    }

    @Override
    public boolean isEmpty() {
        // Only a null date makes the record empty, so a dated record with every min and max left
        // at NaN or empty still counts as present.
        return date == null;
    }
}
