/*
 * Rebuilds a series at 128 times the rate from four sources: two peak values and their positions.
 * Each source sample becomes a block of 128 output slots, and every slot stays zero except at the
 * two peak positions. The first source is the template for the metadata.
 */
package com.melvanix.pq.query.trends.derived;

import com.melvanix.formats.ctdat.CtdatParameterValues;

import java.util.List;

class CalcPeakWaves extends DefaultCalculator {
    @Override
    protected CtdatParameterValues deriveNewSection(List<CtdatParameterValues> sources,
                                                    String[] constants) {
        CtdatParameterValues source1 = sources.get(0);
        CtdatParameterValues dest = source1.createCopy(false);
        // This uses the original interval, so it has to run before the next line divides it by
        // 128. The start moves back by 127 of the new intervals, scaled by 1/1000.
        dest.startTime -= (127 * dest.samplingInterval / 128) / 1000;
        dest.samplingInterval /= 128;
        dest.samples = new double[source1.samples.length][128 * source1.samples[0].length];
        // Merge the 4 data sets
        for (int c = 0; c < dest.samples.length; c++) {
            double[] peakValue1 = sources.get(0).samples[c];
            double[] peakPosition1 = sources.get(1).samples[c];
            double[] peakValue2 = sources.get(2).samples[c];
            double[] peakPosition2 = sources.get(3).samples[c];
            double[] result = dest.samples[c];
            for (int s = 0; s < peakValue1.length; s++) {
                // Positions are cut to int and must lie within 0 to 127 to stay inside block s.
                // Peak 1 is written last, so it wins when both peaks share a slot.
                result[s * 128 + (int) peakPosition2[s]] = peakValue2[s];
                result[s * 128 + (int) peakPosition1[s]] = peakValue1[s];
            }
        }
        return dest;
    }
}
