/*
 * Holds one record of type 6080 with the same fields and write order as 6070, except that the time
 * is a plain Date written with writeDate.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

public class Record6080 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Date date;
    public double[] iRMS = new double[0];
    public double[] watt = new double[0];
    public double[] wattIn = new double[0]; // нег
    public double[] wattOut = new double[0]; // поз

    public double[] var = new double[0];
    public double[] varIn = new double[0]; // нег
    public double[] varOut = new double[0]; // поз

    public double iUnbalance = Double.NaN;
    public double[] iTHD = new double[0];

    public double[] crestFactor = new double[0];
    public double[] kFactor = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6080);
        out.writeByte(this.elementId);
        // The date comes right after the element id and before the first array, the same position
        // the Timestamp takes in 6070.
        out.writeDate(this.date);

        out.writeFloats(4, this.iRMS);
        out.writeFloats(4, this.watt);
        out.writeFloats(4, this.wattIn);
        out.writeFloats(4, this.wattOut);

        out.writeFloats(4, this.var);
        out.writeFloats(4, this.varIn);
        out.writeFloats(4, this.varOut);

        out.writeFloat(iUnbalance);
        out.writeFloats(4, this.iTHD);
        out.writeFloats(4, this.crestFactor);
        out.writeFloats(4, this.kFactor);
    }

    @Override
    public boolean isEmpty() {
        // A null date, or an iRMS array in which containsValue finds nothing, makes the record
        // empty; the other arrays are not checked.
        return date == null || !containsValue(iRMS);
    }
}
