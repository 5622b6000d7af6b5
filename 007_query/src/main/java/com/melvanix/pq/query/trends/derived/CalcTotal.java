/*
 * Sums the first N channels of the first source into a single output channel, with N parsed from
 * the first constant.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Sums over the specified number of channels
 * 
 * @see Calculator
 */
final class CalcTotal extends DefaultCalculator {
    @Override
    protected double[][] calcValues(double[][][] src, String[] constants) {
        final double[][] dest = new double[1][src[0][0].length];
        final int numChannelsToSum = Integer.parseInt(constants[0]);
        for (int i = 0; i < dest[0].length; i++) {
            dest[0][i] = 0;
            // Channels past N are ignored. An N larger than the channel count throws, and
            // calculate logs the error and leaves the section out.
            for (int chan = 0; chan < numChannelsToSum; chan++)
                dest[0][i] += src[0][chan][i];
        }
        return dest;
    }
}
