/*
 * Derives signed reactive power for each power channel from four sources: voltage RMS, current
 * RMS, real power and a sign source. Each power channel is paired with its current channel through
 * the loaded PQ config, and the result's sign follows the fourth source.
 */
package com.melvanix.pq.query.trends.derived;

class CalcVARfromRMS extends PQConfigAwareBaseCalculator {
    /**
     * Calculate +- sqrt(va*va - pRMS*pRMS) where va = max(|pRMS|, vRMS*iRMS),
     * signed by sIm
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
                // Current RMS is looked up by the mapped current channel, not c, so the second
                // source's channel order can differ from the power channels'.
                final double[] iRMS = src[1][currentChannelNum];
                final double[] pRMS = src[2][c];
                final double[] sIm = src[3][c];
                for (int i = 0; i < dest[c].length; i++) {
                    // Keeping va at least |p| makes va*va - p*p non-negative. For example, v 230,
                    // i 2 and p 276 give va 460 and a result of 368, signed by sIm.
                    final double va = Math.max(Math.abs(pRMS[i]), (vRMS[i] * iRMS[i]));
                    dest[c][i] = (sIm[i] >= 0 ? 1 : -1) * Math.sqrt(va * va - pRMS[i] * pRMS[i]);
                }
            }
        }
        return dest;
    }
}
