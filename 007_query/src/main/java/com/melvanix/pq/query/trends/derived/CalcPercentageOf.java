/*
 * Expresses the first source as a percentage of the second per sample, using the first constant
 * wherever the second is zero.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes 100*data1/data2
 * 
 * @see Calculator
 */
final class CalcPercentageOf extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      final double valueOnDifZero = Double.parseDouble(constants[0]);
      final double[] top = singleChannelValues[0];
      final double[] bottom = singleChannelValues[1];
      // Only the shorter of the two sources is used, so any output slots past it stay 0. For
      // example, 25 and 200 give 12.5.
      final int len = Math.min(top.length, bottom.length);
      for (int i = 0; i < len; i++) {
        ans[i] = bottom[i] == 0 ? valueOnDifZero : 100 * top[i] / bottom[i];
      }
    }
}
