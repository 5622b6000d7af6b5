/*
 * Holds one parameter definition, as filled in by ParameterQueryOptionsFactory, and builds its
 * query strings by replacing the first match of a token. A '*' becomes a harmonic number, the last
 * dot-separated segment becomes MIN, MAX or TOTAL, "Ave" in the storer becomes "Minmax", and "#*"
 * in the legend title becomes the harmonic.
 */
package com.melvanix.pqswing.trendcharter;

import java.text.DecimalFormat;

public class ParameterQueryOptions {
	public String title; // parameter title

	public String description; // parameter description

	public boolean isVisible; // is implemented

	public String queryParameter; // parameter (eg. PQM1.MEASUREMENT.FREQ_1_1.*) * for harmonic number

	public String queryStorer; // StorerName (eg. PQM1.Measurement.AveRe @ Derived.Selection.StartEndTime )

	public boolean[] channels = new boolean[8]; // channel status (series)

	public String legendTitle; // the Graph legend title (#* for harmonic)

	public String axisUnit; // the vertical axis unit to actually use

	public boolean hasTotal = false; // parameter has total value

	public boolean hasMinMax = false; // parameter has min/max values

	public boolean needsHarmonicNumber() // is per harmonic
	{
		// True only when '*' occurs after the first character of queryParameter.
		return queryParameter.indexOf('*') > 0;
	}

	public String getQueryParameterForHarmonic(String harmonic, boolean min, boolean max) {
		// For example, "A.B.*.AVE" with harmonic "5" becomes "A.B.5.AVE", then "A.B.5.MIN" if min
		// is set. If both flags are set MAX wins, since it is applied last.
		String param = replaceInString(queryParameter, "*", harmonic);
		int lastDotIndex = param.lastIndexOf('.');
		if (min)
			param = param.substring(0, lastDotIndex + 1) + "MIN";
		if (max)
			param = param.substring(0, lastDotIndex + 1) + "MAX";
		return param;
	}

	public String getQueryStorerForMinMax(boolean isMin, boolean isMax) {
		if (isMin == false && isMax == false)
			return queryStorer;
		// Either flag switches the storer; the match on "Ave" is case-sensitive.
		return replaceInString( queryStorer, "Ave", "Minmax");
	}

	private static DecimalFormat harmonicFormatter = new DecimalFormat("0.#");

	public String getLegendTitle(double harmonic) {
		// The "0.#" format drops a zero fraction, so 3.0 gives "3" and 1.5 gives "1.5".
		return replaceInString(legendTitle, "#*", harmonicFormatter.format(harmonic));
	}

	public String getQueryParameterForTotal(String harmonic) {
		String parameter = getQueryParameterForHarmonic(harmonic, false, false);
		int lastDotIndex = parameter.lastIndexOf('.');
		return parameter.substring(0, lastDotIndex + 1) + "TOTAL";
	}

	public String getQueryStorerForTotal() {
		// The suffix test ignores case, so ".Derived" is added at most once.
		if( queryStorer.toUpperCase().endsWith(".DERIVED") )
			return queryStorer;
		return queryStorer + ".Derived";
	}

	private String replaceInString(String source, String searchFor, String replaceWith) {
		int pos = source.indexOf(searchFor);
		if (pos < 0)
			return source;
		// Only the first match is replaced, and a source with no match is returned unchanged.
		return source.substring(0, pos) + replaceWith + source.substring(pos + searchFor.length(), source.length());
	}

	@Override
	public String toString() {
		return "Parameter Query Options for " + title;
	}
}
