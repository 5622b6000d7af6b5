/*
 * Holds a complex number in rectangular form: `abs` uses `Math.hypot`, `getAngle` uses
 * `Math.atan2`, which returns a value in [-π, π], and `add` returns a new object.
 */
package com.melvanix.util.math;

/**
 * An immutable complex number; the angle is in radians.
 */
public class Complex
{
  private final double re;
  private final double im;

  public Complex(double re, double im)
  {
    this.re = re;
    this.im = im;
  }

  public double getReal()
  {
    return re;
  }

  public double getImaginary()
  {
    return im;
  }

  public double abs()
  {
    return Math.hypot(re, im);
  }

  public double getAngle()
  {
    return Math.atan2(im, re);
  }

  public Complex add(Complex c)
  {
    return new Complex(re + c.re, im + c.im);
  }

}
