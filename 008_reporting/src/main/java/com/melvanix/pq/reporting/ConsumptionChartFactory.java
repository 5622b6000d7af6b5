/*
 * Builds JFreeChart line charts from maps of Date to value, reading shared state from dataSource:
 * pqFlags for flag bars, maxDemandDate for an optional marker, and interval for the date-axis
 * bounds. dataSource must be assigned before any builder or createDateAxis call. buildSubPlot
 * produces single plots that buildMultiTrendChart stacks under one shared date axis. In each plot
 * the values are drawn as thin black lines on axis 0, and the flags as full-width bars on a hidden
 * axis 1.
 */
package com.melvanix.pq.reporting;

import com.melvanix.pq.query.assessment.ConsumptionAssessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.TableXYDataset;

public class ConsumptionChartFactory {

	/**
	 * Must be set before use; any builder dereferences it, and a null value throws
	 * NullPointerException.
	 */
	public ConsumptionAssessor dataSource;

	public Color TRANSPARENT_COLOUR = makeColourTransparent(Color.GREEN, 0.0);

	public Color PQ_FLAG_COLOUR = makeColourTransparent(Color.ORANGE, 0.5);

	/**
	 * If maxValue is NaN, the axis top becomes 110% of the largest value, so a peak of 200 gives
	 * 220. The flags use the hidden 0 to 1 axis, so a flag value of 1 fills the full height.
	 */
	public JFreeChart buildTrendChart(String yAxisLabel, Map<Date, Double> data, double minValue, double maxValue,
			boolean showTimeAxis) {
		if (Double.isNaN(maxValue))
			maxValue = 1.1 * extractMax(data.values());
		NumberAxis yAxis = new NumberAxis(yAxisLabel);
		yAxis.setRange(minValue, maxValue);
		DateAxis dateAxis = createDateAxis("Date");
		XYPlot plot = new XYPlot(createTrendDataSet(data, 1), dateAxis, yAxis, null);
		dateAxis.setVisible(showTimeAxis);
		plot.setRenderer(0, createMainRenderer(Color.BLACK));
		NumberAxis y2Axis = new NumberAxis();
		y2Axis.setRange(0, 1);
		y2Axis.setVisible(false);
		plot.setRangeAxis(1, y2Axis);
		plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
		plot.setDataset(1, createTrendDataSet(dataSource.pqFlags, 1));
		plot.setRenderer(1, createFlagRenderer(PQ_FLAG_COLOUR));
		plot.mapDatasetToRangeAxis(1, 1);

		plot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);
		return createBasicChart(plot);
	}

	/**
	 * Weight 1 gives every subplot the same height. Every subplot uses the combined plot's date
	 * axis, built from the dataSource interval.
	 */
	public JFreeChart buildMultiTrendChart(List<XYPlot> subplots) {
		CombinedDomainXYPlot plot = new CombinedDomainXYPlot(createDateAxis("Date"));
		plot.setGap(5.0);
		for (XYPlot subplot : subplots) {
			plot.add(subplot, 1 /* standard weight */);
		}
		plot.setOrientation(PlotOrientation.VERTICAL);

		plot.getDomainAxis().setLabel(null);
		return createBasicChart(plot);
	}

	/**
	 * data2 is optional; when it is present, the larger of the two maxima is returned.
	 */
	public double getMax(Map<Date, Double> data1, Map<Date, Double> data2) {
		double max = extractMax(data1.values());
		if (data2 == null) {
			return max;
		} else {
			return Math.max(max, extractMax(data2.values()));
		}
	}

	/**
	 * A NaN minValue leaves the axis on auto range; otherwise the top is 110% of the scaled
	 * maximum. For example, minValue 5 with a data maximum of 3 and multiplier 1 gives 3.3, which
	 * is raised to 6 so the range is not empty.
	 */
	public XYPlot buildSubPlot(String yAxisLabel, Map<Date, Double> data1, Map<Date, Double> data2, double multiplier,
			double minValue) {
		NumberAxis yAxis = new NumberAxis(yAxisLabel);
		yAxis.setAutoRange(true);
		boolean notAutorange = !Double.isNaN(minValue);
		if (notAutorange) {
			yAxis.setAutoRange(false);
			double maxValue = 1.1 * multiplier * getMax(data1, data2);
			// hack for zero data range
			if (maxValue <= minValue) {
				maxValue = minValue + 1;
			}
			yAxis.setRange(minValue, maxValue);
		}

		yAxis.setAutoRangeIncludesZero(true);
		yAxis.setAxisLineVisible(true);
		setAxisDefaults(yAxis);
		XYPlot plot = new XYPlot(createTrendDataSet(data1, multiplier), null, yAxis, createMainRenderer(Color.BLACK));
		plot.setOutlinePaint(TRANSPARENT_COLOUR);
		NumberAxis y2Axis = new NumberAxis();
		// The hidden flag axis starts at 0.1 and ends at 1, so a flag value of 1 reaches the top
		// of the plot.
		y2Axis.setRange(0.1, 1);
		y2Axis.setVisible(false);
		y2Axis.setAxisLineVisible(false);
		setAxisDefaults(y2Axis);

		plot.setRangeAxis(1, y2Axis);
		plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
		plot.setDataset(1, createTrendDataSet(dataSource.pqFlags, 1));
		plot.setRenderer(1, createFlagRenderer(PQ_FLAG_COLOUR));
		plot.mapDatasetToRangeAxis(1, 1);

		// The second series shares axis 0 and is scaled by the same multiplier.
		if (data2 != null) {
			plot.setDataset(3, createTrendDataSet(data2, multiplier));
			plot.setRenderer(3, createMainRenderer(Color.BLACK));
		}
		// The max-demand marker is a single bar of height 1 on the hidden axis, drawn in 75% red.
		if (dataSource.maxDemandDate != null) {
			plot.setDataset(4, createSingleBarDataSet(dataSource.maxDemandDate));
			plot.mapDatasetToRangeAxis(4, 1);
			plot.setRenderer(4, createFlagRenderer(makeColourTransparent(Color.RED, 0.75)));
		}

		plot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);
		return plot;
	}

	/**
	 * Starts at Double.MIN_VALUE, the smallest positive double, so an empty or all-negative
	 * collection yields that tiny positive number. A single NaN value makes the result NaN.
	 */
	private static double extractMax(Collection<Double> values) {
		double max = Double.MIN_VALUE;
		for (double val : values) {
			max = Math.max(max, val);
		}
		return max;
	}

	private XYItemRenderer createMainRenderer(Color col) {
		StandardXYItemRenderer r = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
		r.setBasePaint(col);
		r.setSeriesStroke(0, new BasicStroke(0.2f));
		return r;
	}

	/**
	 * A zero margin makes each bar cover its whole time slot; only series 0 is coloured.
	 */
	private AbstractXYItemRenderer createFlagRenderer(Color col) {
		XYBarRenderer renderer = new XYBarRenderer(0.0);
		renderer.setDrawBarOutline(false);
		renderer.setShadowVisible(false);
		renderer.setBarPainter(new StandardXYBarPainter());
		renderer.setSeriesPaint(0, col);
		return renderer;
	}

	public static Color makeColourTransparent(Color source, double alpha) {
		return new Color(source.getRed(), source.getGreen(), source.getBlue(), (int) (alpha * 255));
	}

	/**
	 * The epoch minimum is replaced by the interval start two lines later, so the axis spans
	 * exactly dataSource.interval.
	 */
	private DateAxis createDateAxis(String label) {
		DateAxis axis = new DateAxis(label);
		setAxisDefaults(axis);
		axis.setMinimumDate(new Date(0));
		axis.setMaximumDate(dataSource.interval.getEndDate());
		axis.setMinimumDate(dataSource.interval.getStartDate());
		return axis;
	}

	/**
	 * Keeps each font's family; ticks are set to 5 points and labels to 8.
	 */
	public static void setAxisDefaults(Axis axis) {
		axis.setTickLabelFont(new Font(axis.getTickLabelFont().getName(), Font.PLAIN, 5));
		axis.setLabelFont(new Font(axis.getLabelFont().getName(), Font.PLAIN, 8));
	}

	/**
	 * No legend and no outline; the chart and plot backgrounds are fully transparent.
	 */
	public JFreeChart createBasicChart(Plot plot) {
		JFreeChart chart = new JFreeChart(null, new Font("Sans Serif", Font.PLAIN, 8), plot, false);
		chart.setAntiAlias(true);
		chart.setBackgroundPaint(new Color(0, 0, 0, 0));

		plot.setBackgroundAlpha(0);
		plot.setOutlinePaint(null);
		return chart;
	}

	private TableXYDataset createSingleBarDataSet(Date d) {
		TimeTableXYDataset allSeries = new TimeTableXYDataset();
		allSeries.add(new FixedMillisecond(d), 1, "");
		return allSeries;
	}

	/**
	 * Copying the map into a TreeMap orders the points by time; a null key makes the copy throw. A
	 * null value throws when it is unboxed for the multiplication. When two points are more than
	 * 31 minutes apart, a NaN is inserted 1 ms after the earlier one. For example, points at 10:00
	 * and 10:45 get a NaN at 10:00:00.001, which splits the line.
	 */
	private TableXYDataset createTrendDataSet(Map<Date, Double> data, double multiplier) {
		SortedMap<Date, Double> m = new TreeMap<Date, Double>(data);

		TimeTableXYDataset allSeries = new TimeTableXYDataset();
		Date lastDate = null;
		for (Map.Entry<Date, Double> entry : m.entrySet()) {
			if (lastDate != null) {
				long dt = entry.getKey().getTime() - lastDate.getTime();
				// break the line across gaps longer than 31 minutes
				if (dt > 31 * 60 * 1000) {
					allSeries.add(new FixedMillisecond(lastDate.getTime() + 1), Double.NaN, "");
				}
			}
			lastDate = entry.getKey();
			allSeries.add(new FixedMillisecond(entry.getKey()), entry.getValue() * multiplier, "");
		}
		return allSeries;
	}

	/**
	 * A NaN input becomes null, which JFreeChart treats as a missing value.
	 */
	public static Double convertToChartValue(double d) {
		return Double.isNaN(d) ? null : new Double(d);
	}
}
