/*
 * Subtracts the second source from the first for each channel and sample, over the output length.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes data1-data2
 * 
 * @see Calculator
 */
final class CalcSubtract extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      for (int i = 0; i < ans.length; i++)
        ans[i] = singleChannelValues[0][i] - singleChannelValues[1][i];
    }
}
