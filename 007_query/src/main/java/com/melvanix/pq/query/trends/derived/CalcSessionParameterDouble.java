package com.melvanix.pq.query.trends.derived;

class CalcSessionParameterDouble extends PQConfigAwareBaseCalculator {
    public static final String V_DECLARED_TAG = "VDECLARED";

    private double getParameter(String parameterName, double defaultValue) {
        // The match is case-sensitive, and only VDECLARED is recognised. Any other name gives the
        // default.
        if (parameterName.equals(V_DECLARED_TAG))
            return pqConfig.getVDeclared();
        return defaultValue;
    }

    /**
     * Fills every sample with the session parameter named by the first constant,
     * or with the second constant if that parameter is not known.
     * 
     * @param src
     *            source data, only used for its dimensions
     * @return the 2D result
     */
    @Override
    protected double[][] calcValues(double[][][] src, String[] constants) {
        // constants[1] is parsed even when unused, so it must always be a number.
        final double value = getParameter(constants[0], Double.parseDouble(constants[1]));
        final double[][] dest = new double[src[0].length][src[0][0].length];
        for (int c = 0; c < dest.length; c++)
            for (int s = 0; s < dest[c].length; s++)
                dest[c][s] = value;
        return dest;
    }
}
