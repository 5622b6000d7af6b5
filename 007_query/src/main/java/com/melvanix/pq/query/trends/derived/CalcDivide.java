/*
 * Divides the first source by the second per sample, using the first constant as the result
 * wherever the divisor is zero.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes data1/data2
 * 
 * @see Calculator
 */
final class CalcDivide extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      // A missing or non-numeric constant throws here; calculate then logs the error and leaves
      // that section out. For example, 6 and 3 give 2.
      final double valueOnDifZero = Double.parseDouble(constants[0]);
      for (int i = 0; i < ans.length; i++)
        ans[i] = singleChannelValues[1][i] == 0 ? valueOnDifZero : singleChannelValues[0][i]
                / singleChannelValues[1][i];
    }
}
