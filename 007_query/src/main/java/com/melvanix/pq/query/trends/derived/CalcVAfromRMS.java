/*
 * Derives apparent power for each power channel from voltage RMS and the mapped current RMS, plus
 * real power when a third source is present. The PQ config pairs each power channel with its
 * current channel.
 */
package com.melvanix.pq.query.trends.derived;

class CalcVAfromRMS extends PQConfigAwareBaseCalculator {
    /**
     * Calculate |vRMS*iRMS| with two sources, otherwise max(|pRMS|, vRMS*iRMS)
     * 
     * @param src
     *            2D array of doubles
     * @return the 2D result
     */
    @Override
    protected double[][] calcValues(double[][][] src, String[] constants) {
        final int numChannels = src[0].length;
        final double[][] dest = new double[numChannels][src[0][0].length];
        for (int c = 0; c < dest.length; c++) {
            final int currentChannelNum = pqConfig.getIChannelForPowerChannel(c);
            // A power channel with no mapped current channel (a negative index) gets all zeros.
            if (currentChannelNum < 0) {
                for (int i = 0; i < dest[c].length; i++)
                    dest[c][i] = 0;
            } else {
                final double[] vRMS = src[0][c];
                final double[] iRMS = src[1][currentChannelNum];
                // The result form depends on how many sources arrive. With exactly two, it is
                // |v*i|. With more, the third source's |p| is a lower bound.
                if (src.length == 2) {
                    for (int i = 0; i < dest[c].length; i++)
                        dest[c][i] = Math.abs(vRMS[i] * iRMS[i]);
                } else {
                    final double[] pRMS = src[2][c];
                    // For example, v 230, i 2 and p -500 give max(500, 460), which is 500. Here
                    // v*i is not made absolute.
                    for (int i = 0; i < dest[c].length; i++)
                        dest[c][i] = Math.max(Math.abs(pRMS[i]), (vRMS[i] * iRMS[i]));
                }
            }
        }
        return dest;
    }
}
