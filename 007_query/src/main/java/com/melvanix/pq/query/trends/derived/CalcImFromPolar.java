/*
 * Computes the imaginary part from a magnitude and an angle in degrees, per sample.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes data1*sin(data2) - Note in degrees
 * 
 * @see Calculator
 */
final class CalcImFromPolar extends DefaultCalculator {
  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
        // The angle is converted from degrees to radians for Math.sin. For example, magnitude 2 at
        // 30 degrees gives 1.
        for (int i = 0; i < ans.length; i++)
          ans[i] = singleChannelValues[0][i] * Math.sin(Math.toRadians(singleChannelValues[1][i]));
    }
}
