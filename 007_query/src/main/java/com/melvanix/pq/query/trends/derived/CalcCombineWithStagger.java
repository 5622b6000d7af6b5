/*
 * Merges two sections into one at twice the sampling rate by interleaving their samples channel by
 * channel. The first source is the template for the metadata and sets the channel count, so the
 * second source needs at least that many channels.
 */
package com.melvanix.pq.query.trends.derived;

import com.melvanix.formats.ctdat.CtdatParameterValues;

import java.util.List;

class CalcCombineWithStagger extends DefaultCalculator {
    @Override
    protected CtdatParameterValues deriveNewSection(List<CtdatParameterValues> sources,
                                                    String[] constants) {
        CtdatParameterValues source1 = sources.get(0);
        CtdatParameterValues source2 = sources.get(1);
        CtdatParameterValues dest = source1.createCopy(false);
        // Halving the interval matches the doubled sample count. The start then moves back by one
        // new interval scaled by 1/1000, because slot 0 now holds the second source's sample.
        dest.samplingInterval /= 2;
        dest.startTime -= dest.samplingInterval / 1000;
        dest.samples = new double[source1.samples.length][source1.samples[0].length
                + source2.samples[0].length];
        // Interleave the two data sets
        for (int c = 0; c < dest.samples.length; c++) {
            for (int i = 0; i < source1.samples[c].length; i++)
                dest.samples[c][1 + 2 * i] = source1.samples[c][i];
            for (int i = 0; i < source2.samples[c].length; i++)
                dest.samples[c][2 * i] = source2.samples[c][i];
        }
        return dest;
    }

}
