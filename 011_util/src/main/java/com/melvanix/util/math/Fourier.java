package com.melvanix.util.math;

/**
 * Computes 1D discrete Fourier transform (DFT) of complex or real-valued data set.
 * The range parameter is an integer N such that the data set
 * length is NFFT = 2**N.
 */
public class Fourier
{
  /**
   * Computes the amplitude spectrum of a real data set; the input array is overwritten
   */
  public static double[] realFFT(double[] data, int range)
  {
    // The magnitudes are written into this new array and returned. The data array is left holding
    // the real parts of the transform.
    double[] imaginary = new double[data.length];
    fft(data, imaginary, range);
    for (int i = 0; i < imaginary.length; i++)
      imaginary[i] = Math.sqrt(imaginary[i] * imaginary[i] + data[i] * data[i]) / (1 << (range - 1)); // Same as dividing by NFFT/2
    return imaginary;
  }


  /**
   * Forward transform done in place, with no scaling. Both arrays need at least 2^range entries.
   */
  public static void fft(double[] data, double[] imaginary, int range)
  {
    int nfft = 1 << range;
    int n, m, j, i;
    // Reorder the data by bit-reversed indices
    n = nfft - 1;
    m = 0;
    // m tracks the bit-reversed value of i. For nfft 8, i=1 gives m=4 and i=3 gives m=6.
    for (i = 1; i <= n; i++) {
      j = nfft / 2;
      while (m + j > n) {
        j = j / 2;
      }
      m = (m % j) + j;
      // Swapping only when m > i exchanges each pair once; a second swap would undo the first.
      if (m > i) {
        double tempr = data[i];
        data[i] = data[m];
        data[m] = tempr;
        double tempi = imaginary[i];
        imaginary[i] = imaginary[m];
        imaginary[m] = tempi;
      }
    }

    double wtemp;
    double wpr;
    double wpi;
    double wr;
    double wi;
    double theta;
    double ri;
    double tempr;
    double tempi;
    int j1;
    // Do the transform
    n = 1;
    while (n < nfft) {
      i = n;
      n = 2 * i;
      ri = i;
      theta = Math.PI / i;

      // Increments for the trigonometric recurrence
      wpi = -Math.sin(theta);
      wpr = 2.0 * Math.sin(0.5 * theta) * Math.sin(0.5 * theta);
      wtemp = -2.0 * wpr;
      wr = 1.0;
      wi = 0.0;

      // Butterflies of the current stage
      for (int k = 1; k <= i; k++) {
        // Twiddle factor w = cos + i·sin of -pi(k-1)/i. For half-span 2 and k=2, w is (0, -1).
        theta = Math.PI * (1 - k) / ri;
        wr = Math.cos(theta);
        wi = Math.sin(theta);
        // Each butterfly joins entry j with entry j + i, and the blocks step by n.
        for (j = k - 1; j < nfft; j += n) {
          j1 = j + i;
          tempr = wr * data[j1] - wi * imaginary[j1];
          tempi = wr * imaginary[j1] + wi * data[j1];
          data[j1] = data[j] - tempr;
          imaginary[j1] = imaginary[j] - tempi;
          data[j] += tempr;
          imaginary[j] += tempi;
        }
        wpr += wtemp * wr;
        wr += wpr;
        wpi += wtemp * wi;
        wi += wpi;
      }
    }
  }
}
