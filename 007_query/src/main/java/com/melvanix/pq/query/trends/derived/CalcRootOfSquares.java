/*
 * Computes per sample the square root of the sum of squares across every source.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes sqrt(data1*data1+data2*data2+...)
 * 
 * @see Calculator
 */
final class CalcRootOfSquares extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      for (int i = 0; i < ans.length; i++) {
        // The output slot is used as the running sum, so it is zeroed first. For example, 3, 4 and
        // 12 give 13.
        ans[i] = 0;
        for (int s = 0; s < singleChannelValues.length; s++)
          ans[i] += singleChannelValues[s][i] * singleChannelValues[s][i];
        ans[i] = Math.sqrt(ans[i]);
      }
    }
}
