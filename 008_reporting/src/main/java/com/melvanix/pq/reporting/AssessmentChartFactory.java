/*
 * Turns arrays of AssessmentRecord into JFreeChart charts: a daily bar chart of excluded and
 * discarded measurement percentages with a weekly overlay, and a daily trend chart that stacks
 * min, percentile, mean and max bands under an excluded-measurements overlay. Each builder creates
 * an XYPlot for dataset 0, adds dataset 1 with its own bar renderer, and finishes it in
 * createBasicChart. Two instance fields are shared by every builder: timeZone decides which Day
 * each record's end date falls on, and availMin is the base every availability bar rises from. The
 * static colour, axis and renderer helpers are public so other chart code can reuse them.
 */
package com.melvanix.pq.reporting;

import com.melvanix.pq.query.assessment.AssessmentRecord;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.TimeZone;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.TableXYDataset;

public class AssessmentChartFactory {

	/**
	 * A null tz keeps the JVM default zone from the field initialiser, which runs before this
	 * body.
	 */
	public AssessmentChartFactory(TimeZone tz, double missingRecordingsAxisMinimum) {
		this.availMin = missingRecordingsAxisMinimum;
		if (tz != null)
			this.timeZone = tz;
	}

	private TimeZone timeZone = TimeZone.getDefault();
	private double availMin = 1;

	/**
	 * Daily discarded and excluded percentages are drawn as narrow bars on a log axis starting at
	 * 0.1%. The weekly series is drawn as wider 60% orange bars behind them. Dataset 1 is not
	 * mapped to another axis, so it shares that log axis.
	 */
	public JFreeChart buildDailyAvailabilityTrendChart(String xAxisLabel, AssessmentRecord[] dailyData,
			AssessmentRecord[] weeklyData) {
		XYPlot plot = new XYPlot(createAvailabilityChartData(dailyData), createDateAxis(xAxisLabel),
				createAvailabilityAxis("Excluded Measurements (% of period)", 0.1), createBarRenderer());

		plot.setDataset(1, createAvailabilityTimeSeries("Excluded Measurements (weekly)", weeklyData));
		plot.setRenderer(1, createAvailabilityRenderer(makeColourTransparent(AVAILABILITY_COLOUR, 0.6), availMin));
		return createBasicChart(plot, true);
	}

	/**
	 * A margin of 0.8 trims 80% off each bar's width, leaving room for two series per day. Bars
	 * start at availMin because a log axis cannot reach zero. Series 0 is discarded and series 1
	 * is excluded, following the order they are added in createAvailabilityChartData.
	 */
	private XYBarRenderer createBarRenderer() {
		XYBarRenderer renderer = new XYBarRenderer(0.8);
		renderer.setDrawBarOutline(false);
		renderer.setShadowVisible(false);
		renderer.setBarPainter(new StandardXYBarPainter());
		renderer.setBase(availMin);
		renderer.setSeriesPaint(0, Color.GREEN);
		renderer.setSeriesPaint(1, Color.RED);
		return renderer;
	}

	/**
	 * Dataset 0 holds the stacked value bands on the left axis, fixed to minValue..maxValue.
	 * Dataset 1 holds the excluded percentage, mapped to a right-hand log axis from 1 to 100.
	 */
	public JFreeChart buildDailyTrendChart(String xAxisLabel, String yAxisLabel, AssessmentRecord[] data,
			double minValue, double maxValue, double percentile) {
		XYPlot plot = new XYPlot(createTimeTableTrendChartData(data, percentile), createDateAxis(xAxisLabel),
				createNumberAxis(yAxisLabel, minValue, maxValue), null);
		plot.setRangeAxis(1, createAvailabilityAxis("Excluded Measurements (% of week)", 1.0));
		plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
		plot.setRenderer(0, createValueRenderer());
		// Forward order draws series 0 to 4 in turn, so each band is painted over the one below
		// it.
		plot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);

		plot.setDataset(1, createAvailabilityTimeSeries("Excluded Measurements", data));
		plot.setRenderer(1, createAvailabilityRenderer(AVAILABILITY_COLOUR_TRANSPARENT, availMin));
		plot.mapDatasetToRangeAxis(1, 1);

		setCustomLegendForMinMax(plot);
		return createBasicChart(plot, true);
	}

	/**
	 * Replaces the plot's automatic legend with four fixed entries, so the legend text does not
	 * follow the series keys or the percentile value.
	 */
	public static void setCustomLegendForMinMax(XYPlot plot) {
		LegendItemCollection lic = new LegendItemCollection();
		lic.add(new LegendItem("Minimum and Maximum", null, null, null, new Rectangle2D.Double(-3, -3, 6, 6),
				OUTER_AREA_COLOUR_TRANSPARENT, new BasicStroke(), Color.BLACK));
		lic.add(new LegendItem("95% Lowest and Highest", null, null, null, new Rectangle2D.Double(-3, -3, 6, 6),
				INNER_AREA_COLOUR_TRANSPARENT, new BasicStroke(), Color.BLACK));
		// This constructor form also draws a horizontal line through the swatch, marking the mean.
		lic.add(new LegendItem("Mean", null, null, null, true, new Rectangle2D.Double(-3.0, -3.0, 6.0, 6.0), true,
				INNER_AREA_COLOUR_TRANSPARENT, true, Color.BLACK, new BasicStroke(), true,
				new Line2D.Double(-3, 0, 3, 0), new BasicStroke(), Color.BLACK));
		lic.add(new LegendItem("Excluded Measurements", null, null, null, new Rectangle2D.Double(-3, -3, 6, 6),
				AVAILABILITY_COLOUR, new BasicStroke(), Color.LIGHT_GRAY));
		plot.setFixedLegendItems(lic);
	}

	/**
	 * Series 0 is fully transparent, so the stack appears to begin at the minimum. Above it come
	 * red (min to lower percentile), green (lower percentile to mean), green (mean to upper
	 * percentile) and red (upper percentile to max).
	 */
	private static AbstractXYItemRenderer createValueRenderer() {
		StackedXYAreaRenderer renderer = new StackedXYAreaRenderer(4);
		renderer.setOutline(true);
		renderer.setBaseOutlinePaint(Color.BLACK);
		renderer.setBaseShape(new Rectangle2D.Double(-3.0, -3.0, 6.0, 6.0));
		renderer.setSeriesPaint(0, TRANSPARENT_COLOUR, true);
		renderer.setSeriesPaint(1, OUTER_AREA_COLOUR_TRANSPARENT, true);
		renderer.setSeriesPaint(2, INNER_AREA_COLOUR_TRANSPARENT, true);
		renderer.setSeriesPaint(3, INNER_AREA_COLOUR_TRANSPARENT, true);
		renderer.setSeriesPaint(4, OUTER_AREA_COLOUR_TRANSPARENT, true);
		return renderer;
	}

	public static Color TRANSPARENT_COLOUR = makeColourTransparent(Color.GREEN, 0.0);
	public static Color INNER_AREA_COLOUR = Color.GREEN;
	public static Color OUTER_AREA_COLOUR = Color.RED;
	public static Color AVAILABILITY_COLOUR = Color.ORANGE;

	/**
	 * Static fields initialise in textual order, so the base colours above are already set when
	 * these derive from them.
	 */
	public static Color INNER_AREA_COLOUR_TRANSPARENT = makeColourTransparent(INNER_AREA_COLOUR, 0.5);
	public static Color OUTER_AREA_COLOUR_TRANSPARENT = makeColourTransparent(OUTER_AREA_COLOUR, 0.5);
	public static Color AVAILABILITY_COLOUR_TRANSPARENT = makeColourTransparent(AVAILABILITY_COLOUR, 0.2);

	/**
	 * A zero margin makes each bar fill its whole day slot. Bars are drawn from axisMin rather
	 * than zero so that they stay visible on a log axis.
	 */
	public static AbstractXYItemRenderer createAvailabilityRenderer(Color col, double axisMin) {
		XYBarRenderer renderer = new XYBarRenderer(0.0);
		renderer.setDrawBarOutline(false);
		renderer.setBase(axisMin);
		renderer.setSeriesPaint(0, col);
		renderer.setShadowVisible(false);
		renderer.setBarPainter(new StandardXYBarPainter());

		return renderer;
	}

	/**
	 * Alpha runs from 0 to 1 and is scaled and truncated, so 0.5 becomes 127. A value outside that
	 * range makes the Color constructor throw IllegalArgumentException.
	 */
	public static Color makeColourTransparent(Color source, double alpha) {
		return new Color(source.getRed(), source.getGreen(), source.getBlue(), (int) (alpha * 255));
	}

	public static NumberAxis createNumberAxis(String title, double min, double max) {
		NumberAxis axis = new NumberAxis(title);
		axis.setRange(min, max);
		axis.setAutoRangeIncludesZero(false);
		setAxisDefaults(axis);
		return axis;
	}

	/**
	 * Zero margins let the first and last day sit on the plot edges.
	 */
	private static DateAxis createDateAxis(String label) {
		DateAxis axis = new DateAxis(label);
		setAxisDefaults(axis);
		axis.setLowerMargin(0);
		axis.setUpperMargin(0);
		return axis;
	}

	/**
	 * Keeps each font's family but shrinks ticks to 6 points and labels to 8.
	 */
	public static void setAxisDefaults(Axis axis) {
		axis.setTickLabelFont(new Font(axis.getTickLabelFont().getName(), Font.PLAIN, 6));
		axis.setLabelFont(new Font(axis.getLabelFont().getName(), Font.PLAIN, 8));
	}

	/**
	 * Log scale from min up to 100 percent, so small exclusion rates stay distinguishable from
	 * each other.
	 */
	public static ValueAxis createAvailabilityAxis(String title, double min) {
		LogarithmicAxis axis = new LogarithmicAxis(title);
		axis.setRange(min, 100);
		axis.setStrictValuesFlag(false);
		axis.setAllowNegativesFlag(false);
		axis.setLog10TickLabelsFlag(false);
		setAxisDefaults(axis);
		return axis;
	}

	/**
	 * The chart and plot backgrounds are fully transparent. The legend font is set only when a
	 * legend was requested, because otherwise getLegend returns null.
	 */
	public JFreeChart createBasicChart(Plot plot, boolean includeLegend) {
		JFreeChart chart = new JFreeChart(null, new Font("Sans Serif", Font.PLAIN, 8), plot, includeLegend);
		chart.setAntiAlias(true);
		chart.setBackgroundPaint(new Color(0, 0, 0, 0));

		plot.setBackgroundAlpha(0);
		if (includeLegend) {
			LegendTitle legend = chart.getLegend();
			legend.setItemFont(legendTitleFont);
		}
		return chart;
	}

	/**
	 * Read each time createBasicChart runs, so changing it affects charts built afterwards.
	 */
	public Font legendTitleFont = new Font("Sans Serif", Font.PLAIN, 8);

	/**
	 * Converts each day's fractions to percentages; a NaN becomes null, leaving a gap. A second
	 * record on the same Day makes TimeSeries.add throw SeriesException.
	 */
	private TimeSeriesCollection createAvailabilityChartData(AssessmentRecord[] data) {
		TimeSeries excludedSeries = new TimeSeries("Excluded measurements (daily)");
		TimeSeries discardedSeries = new TimeSeries("Discarded measurements (daily)");
		for (AssessmentRecord dayData : data) {
			Day day = new Day(dayData.getEndDate(), timeZone);
			excludedSeries.add(day, convertToChartValue(100.0 * dayData.getExcluded()));
			discardedSeries.add(day, convertToChartValue(100.0 * dayData.getDiscarded()));
		}
		TimeSeriesCollection allSeries = new TimeSeriesCollection();
		allSeries.addSeries(discardedSeries);
		allSeries.addSeries(excludedSeries);
		return allSeries;
	}

	/**
	 * Stores each band as its difference from the band below, so the stacked renderer rebuilds the
	 * true values. For example, min 2, low 3, mean 5, high 6 and max 8 are stored as 2, 1, 2, 1,
	 * 2, and the cumulative tops are 2, 3, 5, 6, 8. The format "0.#%" turns 0.95 into "95%" and
	 * 0.975 into "97.5%".
	 */
	private TableXYDataset createTimeTableTrendChartData(AssessmentRecord[] data, double percentile) {
		String percString = new DecimalFormat("0.#%").format(percentile);
		TimeTableXYDataset allSeries = new TimeTableXYDataset();
		for (int i = 0; i < data.length; i++) {
			Day day = new Day(data[i].getEndDate(), timeZone);
			double min = data[i].getMin();
			double min95 = data[i].getMinPercentile();
			double mean = data[i].getMean();
			double max95 = data[i].getMaxPercentile();
			double max = data[i].getMax();
			allSeries.add(day, min, "Minimum");
			allSeries.add(day, min95 - min, percString + " lowest");
			allSeries.add(day, mean - min95, "Mean");
			allSeries.add(day, max95 - mean, percString + " highest");
			allSeries.add(day, max - max95, "Maximum");
		}
		return allSeries;
	}

	/**
	 * One series of excluded percentages, one point per record's end Day; NaN becomes a gap.
	 */
	private TimeSeriesCollection createAvailabilityTimeSeries(String title, AssessmentRecord[] data) {
		TimeSeries availabilitySeries = new TimeSeries(title);
		for (int i = 0; i < data.length; i++) {
			Day day = new Day(data[i].getEndDate(), timeZone);
			availabilitySeries.add(day, convertToChartValue(100.0 * data[i].getExcluded()));
		}
		return new TimeSeriesCollection(availabilitySeries);
	}

	/**
	 * JFreeChart skips null values, so a NaN input leaves a gap instead of a point.
	 */
	public static Double convertToChartValue(double d) {
		return Double.isNaN(d) ? null : new Double(d);
	}
}
