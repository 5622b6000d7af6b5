/*
 * Formats a double in engineering notation. The sign comes first, then the exponent of ten is
 * moved to a multiple of three, and the mantissa is printed to the requested significant figures
 * by one of three DecimalFormat instances. The exponent then follows either as "E" and its value
 * or as a prefix letter from PREFIXES.
 */
package com.melvanix.pqswing.util.text;

import java.text.DecimalFormat;

public class ScientificNumberFormat {

    private DecimalFormat[] formatters = new DecimalFormat[3];

    {
        // formatters[i] shows i decimals: "0", "0.0" and "0.00".
        for (int i = 0; i < formatters.length; i++) {
            String decimals = i == 0 ? "" : "." + "00".substring(0, i);

            formatters[i] = new DecimalFormat("0" + decimals);
        }
    }

    public final static String MICRO = "u";
    public final static int PREFIX_START = -24;

    public final static String[] PREFIXES =
        new String[]{"y", "z", "a", "f", "p", "n", MICRO, "m", "", "k", "M", "G", "T", "P", "E", "Z", "Y"};

    public final static int PREFIX_END = PREFIX_START + 3 * (PREFIXES.length - 1);

    public String format(double value, int digits, boolean numeric) {
        StringBuffer result = new StringBuffer(digits + 6);

        if (value < 0.0) {
            result.append("-");
            value = -value;
        }

        int expof10 = value == 0.0 ? 0 : (int) log10(value);

        if (expof10 > 0) {
            expof10 = (expof10 / 3) * 3;
        }
        else {
            // An exponent of 0 or less goes one group lower: 5 gives -3 and a mantissa of 5000,
            // which the next step scales back to 5 at exponent 0.
            expof10 = ((-expof10 + 3) / 3) * (-3);
        }

        value *= Math.pow(10, -expof10);
        if (value >= 1000.) {
            value /= 1000.;
            expof10 += 3;
        }
        else if (value >= 100.) {
            digits -= 2;
        }
        else if (value >= 10.) {
            digits--;
        }
        // digits significant figures, up to 3: 5 with 3 digits gives "5.00", 50 gives "50.0".
        result.append(formatters[digits - 1].format(value));

        if (numeric || expof10 < PREFIX_START || expof10 > PREFIX_END) {
            result.append("E" + expof10);
        }
        else {
            // Exponent 0 maps to the empty prefix at index 8, so 12345 with 3 digits gives "12.3
            // k" and 5 gives "5.00 " with a trailing space.
            result.append(" " + PREFIXES[(expof10 - PREFIX_START) / 3]);
        }

        return result.toString();
    }

    private static double log10(double value) {
        return Math.log(value) / Math.log(10);
    }
}
