/*
 * Computes per sample the angle, in degrees, of the point whose x is the first source and whose y
 * is the second.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes arctan(data2/data1) in degrees, using atan2
 * 
 * @see Calculator
 */
final class CalcArcTanInDegrees extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      // Math.atan2 keeps the quadrant and copes with a zero x, so results span -180 to 180. For
      // example, x 0 and y -1 give -90.
      for (int i = 0; i < ans.length; i++)
        ans[i] = Math.toDegrees(Math.atan2(singleChannelValues[1][i], singleChannelValues[0][i]));
    }
}
