/*
 * Computes the real part from a magnitude and an angle in degrees, per sample.
 */
package com.melvanix.pq.query.trends.derived;

/**
 * Computes data1*cos(data2) - Note in degrees
 * 
 * @see Calculator
 */
final class CalcReFromPolar extends DefaultCalculator {

  @Override
  protected final void simpleFunction(double ans[], double[][] singleChannelValues, String[] constants) {
      // The angle is converted to radians for Math.cos. For example, magnitude 2 at 60 degrees
      // gives 1.
      for (int i = 0; i < ans.length; i++)
        ans[i] = singleChannelValues[0][i] * Math.cos(Math.toRadians(singleChannelValues[1][i]));
    }
}
