package com.melvanix.util.math;

/**
 * Immutable complex number. Angles are in radians.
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

  /**
   * From -PI to PI, measured from the positive real axis.
   */
  public double getAngle()
  {
    return Math.atan2(im, re);
  }

  public Complex add(Complex other)
  {
    return new Complex(re + other.re, im + other.im);
  }
}
