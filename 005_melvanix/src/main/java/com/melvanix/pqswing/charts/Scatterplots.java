/*
 * Holds one shared static EventScatterPlotPresentation per supported standard, which
 * ScatterChartDataModel reads to split events into per-class series, place class labels and draw
 * class border lines. Each presentation gives a symbol shape and colour for every event class, and
 * the shape array must be as long as the class array, because the border-line series is fetched at
 * that index. Short labels can be fewer than classes and match classes by index from the start, so
 * here only the first nine of eleven classes get a chart label. The two long double arrays pair up
 * point by point as border coordinates, duration then level in percent, with Double.MAX_VALUE at
 * the same positions in both to split separate lines. The first line here runs (10000, 110),
 * (0.02, 110), (0.02, 600), and the second runs (10000, 85), (3.0, 85), (3.0, 90), (0.02, 90),
 * (0.02, 0), (10000, 0).
 */
package com.melvanix.pqswing.charts;

import com.melvanix.pq.standards.EN50160S_1995_Standard;
import com.melvanix.pq.standards.EventClass;
import com.melvanix.pq.standards.NRS048_1996_Standard;
import com.melvanix.pq.standards.NRS048_2003_Standard;

import java.awt.Color;

/**
 * Presentation details for scatterplots of events for power quality standards.
 * 
 */

public class Scatterplots
{
	/**
	 * Scatter chart standardized presentations for various supported standards
	 */
	public static EventScatterPlotPresentation NRS048_2003_SCATTERPLOT =
		new EventScatterPlotPresentation(
			new EventClass[]{NRS048_2003_Standard.DIP_S_EVENTCLASS, NRS048_2003_Standard.DIP_T_EVENTCLASS, NRS048_2003_Standard.DIP_X1_EVENTCLASS, NRS048_2003_Standard.DIP_X2_EVENTCLASS, NRS048_2003_Standard.DIP_Y_EVENTCLASS, NRS048_2003_Standard.DIP_Z1_EVENTCLASS, NRS048_2003_Standard.DIP_Z2_EVENTCLASS, NRS048_2003_Standard.SWELL_EVENTCLASS, NRS048_2003_Standard.INSIGNIFICANT_EVENTCLASS, NRS048_2003_Standard.INTERRUPTION_EVENTCLASS, NRS048_2003_Standard.UNDERVOLTAGE_EVENTCLASS},
			new String[]{"S",       "T",      "X1",    "X2",    "Y",    "Z1",    "Z2",    "Swell",    "Insignificant"},
			new double[]     { 0.3,   0.1,  0.06,  0.06,  0.1,  1.5,  1.5,  0.1,   0.3},
			new double[]     {  60,    20,    65,     50,    85,   77.5,   30,    115,    100},
			new double[]{
				                    10000,   0.02, 0.02, Double.MAX_VALUE,
			10000, 3.0, 3.0,  0.02, 0.02,
			10000, Double.MAX_VALUE, 0.02,  0.6,   Double.MAX_VALUE,
			0.02,  0.15, Double.MAX_VALUE,
			0.02,  0.15, Double.MAX_VALUE,
			                                0.15,  0.15,  0.6,   Double.MAX_VALUE,
			0.6,   0.6,  3.0,   Double.MAX_VALUE,
			0.6,   3.0,  Double.MAX_VALUE,
			3.0,   3.0,  Double.MAX_VALUE,
			3.0,   10000},
			new double[]{ 110, 110,  600, Double.MAX_VALUE, 85, 85, 90, 90, 0, 0, Double.MAX_VALUE, 40,   40,  Double.MAX_VALUE, 60, 60, Double.MAX_VALUE,
			70, 70, Double.MAX_VALUE, 40,   80, 80, Double.MAX_VALUE, 0, 85, 85, Double.MAX_VALUE,
			70, 70, Double.MAX_VALUE, 0,    85, Double.MAX_VALUE, 10, 10},
			0.01, 10,    // lower and upper limits for duration
			0, 120,  // lower and upper limits for magnitude (%)
			new int[]{ 1,        1,     1,     1,    1,   1,   1,    4,       9,                     2,        3              },   // symbol shapes
			new Color[]{ Color.RED, Color.RED, Color.RED, Color.RED, Color.GREEN, Color.RED, Color.RED, Color.BLUE, Color.GREEN, Color.RED, Color.MAGENTA}   // symbol colours
		);

	/**
	 * Nine event classes but only six short labels, so the last three classes get no label text.
	 * The border arrays each hold 30 values in ten groups of three, each group being one two-point
	 * line followed by Double.MAX_VALUE. For example, (1000, 110) to (0.02, 110) is a horizontal
	 * border at 110 %, (0.02, 40) to (0.6, 40) is one at 40 %, and (0.02, 110) to (0.02, 200) is a
	 * vertical border at 0.02. Shape and colour arrays both have nine entries, matching the
	 * classes.
	 */
	public static EventScatterPlotPresentation NRS048_1996_SCATTERPLOT =
		new EventScatterPlotPresentation(
			new EventClass[]{NRS048_1996_Standard.DIP_S_EVENTCLASS, NRS048_1996_Standard.DIP_T_EVENTCLASS, NRS048_1996_Standard.DIP_X_EVENTCLASS, NRS048_1996_Standard.DIP_Y_EVENTCLASS, NRS048_1996_Standard.DIP_Z_EVENTCLASS, NRS048_1996_Standard.SURGE_EVENTCLASS, NRS048_1996_Standard.INTERRUPTION_EVENTCLASS, NRS048_1996_Standard.INSIGNIFICANT_EVENTCLASS, NRS048_1996_Standard.REGULATION_EVENTCLASS        },
			new String[]{"S",                    "T",                   "X",                   "Y",                   "Z",                   "Swell"   },
			new double[]     {  0.3,                   0.1,                  0.06,                 0.1,                   1.5,                  0.1      },
			new double[]     {   60,                    20,                   60,                   85,                   40,                   115,      },
			new double[]{                                   1000,      0.02,            Double.MAX_VALUE,
			1000,      0.02,              Double.MAX_VALUE,
			3.0,       0.02,              Double.MAX_VALUE,
			0.02,      0.6,              Double.MAX_VALUE,
			3.0,       0.02,              Double.MAX_VALUE,
			                                                  0.02,      0.02,              Double.MAX_VALUE,
			0.02,      0.02,              Double.MAX_VALUE,
			                                                                             0.15,     0.15,             Double.MAX_VALUE,
			0.6,       0.6,              Double.MAX_VALUE,
			3.0,       3.0,              Double.MAX_VALUE,
			                                                                                                           },
			new double[]{ 110, 110,           Double.MAX_VALUE,
			90,  90,           Double.MAX_VALUE,
			80,  80,           Double.MAX_VALUE,
			40,  40,           Double.MAX_VALUE,
			0, 0,          Double.MAX_VALUE,
			110, 200,         Double.MAX_VALUE,
			90,  0,          Double.MAX_VALUE,
			80,  40,           Double.MAX_VALUE,
			80,  0,          Double.MAX_VALUE,
			90,  0,          Double.MAX_VALUE  },
			0.01, 10,    // lower and upper limits for duration
			0, 120,  // lower and upper limits for magnitude (%)
			new int[]{ 1,         1,         1,         1,     1,    4,      2,                     9,                  3              },   // symbol shapes
			new Color[]{Color.RED, Color.RED, Color.RED, Color.GREEN, Color.RED, Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA}   // symbol colours
		);

	/**
	 * Seven event classes with four short labels, so both interruption classes past the fourth get
	 * no label, while all seven still get shapes and colours. The duration axis spans 0.01 to 1000
	 * and the level axis 0 to 151. The 17 border values form six lines: horizontals at 90, 110 and
	 * 1 % from 1000000 back to 0.02, verticals at 0.02 from 90 down to 0 and from 110 up to 1000,
	 * and a vertical at 60 from 1 to 90. That last line ends the arrays, so it has no trailing
	 * Double.MAX_VALUE.
	 */
	public static EventScatterPlotPresentation EN50160_1995_SCATTERPLOT =
		new EventScatterPlotPresentation(
			new EventClass[]{EN50160S_1995_Standard.INSIGNIFICANT_EVENTCLASS,  EN50160S_1995_Standard.DIP_EVENTCLASS,       EN50160S_1995_Standard.OVERVOLTAGE_EVENTCLASS,     EN50160S_1995_Standard.UNDERVOLTAGE_EVENTCLASS,    EN50160S_1995_Standard.VERYSHORT_INTERRUPTION_EVENTCLASS, EN50160S_1995_Standard.SHORT_INTERRUPTION_EVENTCLASS,   EN50160S_1995_Standard.LONG_INTERRUPTION_EVENTCLASS},
			new String[]{"Insignificant",                      "Dip",                                              "Over Voltage",                                    "Under Voltage"   },
			new double[]     {   0.7,                                             0.7,                                                0.7,                                              300               },
			new double[]     {   100,                                              50,                                                130,                                               50               },
			new double[]{                          1000000,                  0.02,   Double.MAX_VALUE,
			1000000,                  0.02,   Double.MAX_VALUE,
			1000000,                  0.02,   Double.MAX_VALUE,
			0.02,                     0.02,   Double.MAX_VALUE,
			0.02,                     0.02,   Double.MAX_VALUE,
			60,                      60 },
			new double[]{  90,  90, Double.MAX_VALUE,
			110, 110, Double.MAX_VALUE,
			  1,   1, Double.MAX_VALUE,
			 90,   0, Double.MAX_VALUE,
			110,1000, Double.MAX_VALUE,
			  1,  90 },
			0.01, 1000,    // lower and upper limits for duration
			0, 151,  // lower and upper limits for magnitude (%)
			new int[]{ 9,               1,                   4,                      3,                      2,                   2,                         2             },   // symbol shapes
			new Color[]{ Color.GREEN, Color.RED, Color.BLUE, Color.MAGENTA, Color.RED, Color.RED, Color.RED }   // symbol colours
		);

}
