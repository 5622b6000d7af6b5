/*
 * Derives a power factor per sample from a magnitude (the first source) and a real part (the
 * second), giving 1 where the magnitude is zero.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes min(1, |data2/data1|), 1 where data1 is 0
 * 
 * @see Calculator
 */
final class CalcPfFromMagRe extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      // The cap at 1 keeps a real part larger than the magnitude within range. For example,
      // magnitude 10 and real -8 give 0.8.
      for (int i = 0; i < ans.length; i++)
        ans[i] = singleChannelValues[0][i] == 0 ? 1 : Math.min(1, Math.abs(singleChannelValues[1][i]
                / singleChannelValues[0][i]));
    }
}
