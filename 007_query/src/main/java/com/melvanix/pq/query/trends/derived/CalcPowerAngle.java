package com.melvanix.pq.query.trends.derived;

class CalcPowerAngle extends PQConfigAwareBaseCalculator {
    /**
     * Calculates, for each power channel, the voltage angle minus the angle of
     * the matching current channel (plus 180 if that current channel is
     * inverted).
     * 
     * @param src
     *            voltage angles followed by current angles
     * @return the 2D result
     */
    @Override
    protected double[][] calcValues(double[][][] src, String[] constants) {
        final double[][] dest = new double[src[0].length][src[0][0].length];
        for (int c = 0; c < dest.length; c++) {
            final double[] vAngle = src[0][c];
            // The voltage and power channel share index c. The current channel comes from the
            // config.
            final int currentChannelNum = pqConfig.getIChannelForPowerChannel(c);
            final int currentChannelAngleOffset = pqConfig.isSourceIChannelInverted(c) ? 180 : 0;
            // With no mapped current channel, a zeroed array is used, so the result is just the
            // voltage angle.
            final double[] iAngle = currentChannelNum < 0 ? new double[vAngle.length] : src[1][currentChannelNum];
            for (int i = 0; i < dest[c].length; i++)
                dest[c][i] = normaliseAngle(vAngle[i] - (currentChannelAngleOffset + iAngle[i]));
        }
        return dest;
    }

    /**
     * Normalise an angle into the range [-180, +180]
     * 
     * @param degrees
     *            angle in degrees
     * @return the normalised angle in degrees
     */
    private static double normaliseAngle(double degrees) {
        // Loops handle any multiple of 360. For example, 190 becomes -170 and -540 becomes -180.
        // Exactly ±180 is left unchanged.
        while (degrees < -180)
            degrees += 360;
        while (degrees > +180)
            degrees -= 360;
        return degrees;
    }
}
