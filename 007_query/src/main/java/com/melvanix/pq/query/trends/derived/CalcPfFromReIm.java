/*
 * Derives a power factor per sample from the real part (the first source) and the imaginary part
 * (the second).
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes |data1/sqrt(data1*data1+data2*data2)|, 1 where both are 0
 * 
 * @see Calculator
 */
final class CalcPfFromReIm extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      for (int i = 0; i < ans.length; i++) {
        // va is the magnitude of the two parts. For example, 3 and 4 give va 5 and a result of
        // 0.6. A zero va gives 1 instead of dividing by zero.
        final double va = Math.sqrt(Math.pow(singleChannelValues[0][i], 2)
                + Math.pow(singleChannelValues[1][i], 2));
        ans[i] = va == 0 ? 1 : Math.abs(singleChannelValues[0][i] / va);
      }
    }
}
