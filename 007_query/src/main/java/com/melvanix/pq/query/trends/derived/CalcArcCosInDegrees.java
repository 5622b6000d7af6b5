/*
 * Computes per sample the angle, in degrees, whose cosine is the second source divided by the
 * first, with a zero first value giving 0.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes arccos(data2/data1) in degrees, 0 where data1 is 0
 * 
 * @see Calculator
 */
final class CalcArcCosInDegrees extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      // The zero check avoids dividing by zero. A ratio outside -1 to 1 makes Math.acos return
      // NaN. For example, 2 and 1 give acos(0.5), which is 60.
      for (int i = 0; i < ans.length; i++)
        ans[i] = singleChannelValues[0][i] == 0 ? 0 : Math.toDegrees(Math.acos(singleChannelValues[1][i]
                / singleChannelValues[0][i]));
    }
}
