/*
 * Derives the imaginary part per sample from a magnitude (the first source) and a real part (the
 * second source).
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes sqrt(data1*data1-data2*data2)
 * 
 * @see Calculator
 */
final class CalcImFromMagRe extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      for (int i = 0; i < ans.length; i++) {
        final double sqrDif = (Math.pow(singleChannelValues[0][i], 2) - Math.pow(singleChannelValues[1][i],
                2));
        // A non-positive difference, as when the real part exceeds the magnitude, is clamped to 0
        // before the square root. For example, 5 and 3 give 4.
        ans[i] = sqrDif <= 0 ? 0 : Math.sqrt(sqrDif);
      }
    }
}
