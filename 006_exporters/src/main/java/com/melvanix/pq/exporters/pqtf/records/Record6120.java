/*
 * Holds one record of type 6120 with min and max arrays for iMag, watt and var after the element
 * id, Date and phasorNum. The fields are declared as all minimums and then all maximums, while
 * serializeToPqtf writes each quantity as a min, max pair.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * Min-max values of derived phasor parameters (without initial groups of quality parameter)
 */
public class Record6120  extends BasePqtfRecord {
    public byte elementId = Byte.MIN_VALUE;
    public Date date;
    public double phasorNum = Double.NaN; // специальное поле
    public double[] iMagMin = new double[0];
    public double[] wattMin = new double[0];
    public double[] varMin = new double[0];

    public double[] iMagMax = new double[0];
    public double[] wattMax = new double[0];
    public double[] varMax = new double[0];

    @Override
    public void serializeToPqtf(PqtfOutputStream out) throws IOException {
        out.writeRecordHeader(6120);
        out.writeByte(this.elementId);
        out.writeDate(this.date);
        out.writeFloat(this.phasorNum);
        // iMagMin and iMagMax go first, then the watt pair, then the var pair.
        out.writeFloats(4, this.iMagMin);

        out.writeFloats(4, this.iMagMax);
        out.writeFloats(4, this.wattMin);
        out.writeFloats(4, this.wattMax);
        out.writeFloats(4, this.varMin);
        out.writeFloats(4, this.varMax);
    }

    @Override
    public boolean isEmpty() {
        // Only the iMag pair is checked: the record is empty when date is null or when neither
        // iMagMin nor iMagMax holds a value.
        return date == null || (!containsValue(iMagMin) && !containsValue(iMagMax));
    }
}
