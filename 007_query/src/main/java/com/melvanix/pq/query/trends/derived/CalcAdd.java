/*
 * Adds the first and second source sample by sample for each channel; the second source needs at
 * least as many samples as the output.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes sum
 * 
 * @see Calculator
 */
final class CalcAdd extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      for (int i = 0; i < ans.length; i++)
        ans[i] = singleChannelValues[0][i] + singleChannelValues[1][i];
    }
}
