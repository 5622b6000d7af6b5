/*
 * Holds one record of type 6090 with minimum and maximum values for iRMS, watt, wattIn, wattOut,
 * iUnbalance, iTHD, crestFactor and kFactor, timed by a Date. The fields are declared as all
 * minimums and then all maximums, but serializeToPqtf interleaves them as min, max pairs, so the
 * byte layout follows the method, not the declarations. Unlike 6070 and 6080, this record has no
 * var fields.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * Min-max values of derived parameters
 */
public class Record6090 extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Date date;

    public double[] iRMSMin = new double[0];
    public double[] wattMin = new double[0];
    public double[] wattInMin = new double[0];
    public double[] wattOutMin = new double[0];

    public double iUnbalanceMin = Double.NaN;

    public double[] iTHDMin = new double[0];
    public double[] crestFactorMin = new double[0];
    public double[] kFactorMin = new double[0];

    public double[] iRMSMax = new double[0];
    public double[] wattMax = new double[0];
    public double[] wattInMax = new double[0];
    public double[] wattOutMax = new double[0];

    public double iUnbalanceMax = Double.NaN;

    public double[] iTHDMax = new double[0];
    public double[] crestFactorMax = new double[0];
    public double[] kFactorMax = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6090);
        out.writeByte(this.elementId);
        out.writeDate(this.date);

        // Each quantity is written as its Min array immediately followed by its Max array;
        // reordering these calls changes the record layout.
        out.writeFloats(4, this.iRMSMin);
        out.writeFloats(4, this.iRMSMax);
        out.writeFloats(4, this.wattMin);
        out.writeFloats(4, this.wattMax);

        out.writeFloats(4, this.wattInMin);
        out.writeFloats(4, this.wattInMax);
        out.writeFloats(4, this.wattOutMin);
        out.writeFloats(4, this.wattOutMax);

        // The scalar unbalance pair sits between the power arrays and the iTHD arrays.
        out.writeFloat(iUnbalanceMin);
        out.writeFloat(iUnbalanceMax);
        out.writeFloats(4, this.iTHDMin);
        out.writeFloats(4, this.iTHDMax);

        out.writeFloats(4, this.crestFactorMin);
        out.writeFloats(4, this.crestFactorMax);
        out.writeFloats(4, this.kFactorMin);
        out.writeFloats(4, this.kFactorMax);
    }

    @Override
    public boolean isEmpty() {
        // Empty means there is no date, or neither iRMSMin nor iRMSMax holds a value; the other
        // min and max arrays are not checked.
        return date == null || (!containsValue(iRMSMin) && !containsValue(iRMSMax));
    }
}
