/*
 * Unpacks a packed value from the first channel of the first source into one output channel per
 * bit, with the bit count taken from the first constant.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Extracts digital inputs from a packed value.
 * 
 * @see Calculator
 */
class CalcExtractDigitals extends DefaultCalculator {
    @Override
    protected double[][] calcValues(double[][][] src, String[] constants) {
        final double[] sourceParam = src[0][0];
        final int numChannels = Integer.parseInt(constants[0]);
        final double[][] dest = new double[numChannels][sourceParam.length];
        for (int i = 0; i < sourceParam.length; i++)
            for (int bit = 0; bit < numChannels; bit++)
                dest[bit][i] = ((int) sourceParam[i] >> (numChannels - bit - 1)) & 1;
        return dest;
    }
}
