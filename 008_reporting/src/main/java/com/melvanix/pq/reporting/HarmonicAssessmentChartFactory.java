/*
 * Builds a stacked bar chart of a harmonic spectrum, with one bar per array index of the
 * AssessmentRecord input and a second overlay plotting each index's excluded share on a right-hand
 * axis. createHarmonicChartData turns each record's min, lower percentile, mean, upper percentile
 * and max into five stacked increments, so the stacked tops land on the real values. The renderer
 * paints the first segment transparent, so each visible bar floats from the minimum to the
 * maximum. buildHarmonicSpectrumChart assembles the axes, both datasets and the legend, then
 * delegates the final chart to AssessmentChartFactory.createBasicChart.
 */
package com.melvanix.pq.reporting;

import com.melvanix.pq.query.assessment.AssessmentRecord;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class HarmonicAssessmentChartFactory
{

    private StackedXYBarRenderer createHarmonicBarRenderer()
    {
        // The 0.4 is the renderer's bar margin, the share of each bar's width that is trimmed away
        // so that neighbouring indices do not touch.
        StackedXYBarRenderer barRenderer = new StackedXYBarRenderer(0.4);
        barRenderer.setShadowVisible(false);
        barRenderer.setBarPainter(new StandardXYBarPainter());
        barRenderer.setDrawBarOutline(true);
        barRenderer.setBaseOutlinePaint(Color.BLACK);
        barRenderer.setBase(0);
        // Series indices follow the addSeries order in createHarmonicChartData: 0 is the minimum
        // (invisible, so the bar starts at min), 1 and 4 are the outer bands, and 2 and 3 are the
        // inner bands either side of the mean.
        barRenderer.setSeriesPaint(0, AssessmentChartFactory.TRANSPARENT_COLOUR, true);
        barRenderer.setSeriesPaint(1, AssessmentChartFactory.OUTER_AREA_COLOUR, true);
        barRenderer.setSeriesPaint(2, AssessmentChartFactory.INNER_AREA_COLOUR, true);
        barRenderer.setSeriesPaint(3, AssessmentChartFactory.INNER_AREA_COLOUR, true);
        barRenderer.setSeriesPaint(4, AssessmentChartFactory.OUTER_AREA_COLOUR, true);
        return barRenderer;
    }

    public JFreeChart buildHarmonicSpectrumChart(String xAxisLabel,
                    String yAxisLabel, AssessmentRecord[] spectrum,
                    double minValue, double maxValue)
    {
        TableXYDataset spectrum_data = createHarmonicChartData(spectrum);
        // X values are array indices, and the range 1.5 to 50.5 with integer ticks shows indices 2
        // through 50 with half a unit either side; indices 0 and 1 are plotted but fall outside
        // the view.
        NumberAxis x_axis = createHarmonicNumberAxis(xAxisLabel, 1.5, 50.5);
        NumberAxis axis1 = AssessmentChartFactory.createNumberAxis(
                        yAxisLabel, minValue, maxValue);

        // Create plot
        XYPlot plot = new XYPlot(spectrum_data, x_axis, axis1,
                        createHarmonicBarRenderer());

        plot.setRangeAxis(1, AssessmentChartFactory.createAvailabilityAxis(
                        "Excluded Measurements (% of week)", 1.0));
        plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);

        // The excluded-share series goes in dataset 1 and, with the mapping below, on range axis
        // 1, so its percent scale is independent of the spectrum values on axis 0.
        plot.setDataset(1, createHarmonicAvailabilityChartData(spectrum));
        plot.setRenderer(1,
                        AssessmentChartFactory.createAvailabilityRenderer(
                                        AssessmentChartFactory.AVAILABILITY_COLOUR_TRANSPARENT, 1.0));

        plot.mapDatasetToRangeAxis(1, 1);

        AssessmentChartFactory.setCustomLegendForMinMax(plot);

        return new AssessmentChartFactory(null, 1.0).createBasicChart(plot, true);
    }

    private static NumberAxis createHarmonicNumberAxis(String axisLabel,
                    double xLowerBound, double xUpperBound)
    {
        NumberAxis axis = new NumberAxis(axisLabel);
        axis.setRange(xLowerBound, xUpperBound);
        axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // Keeps auto-ranging, if it is ever triggered, from stretching the axis back to zero and
        // squeezing the visible harmonic orders.
        axis.setAutoRangeIncludesZero(false);
        AssessmentChartFactory.setAxisDefaults(axis);
        return axis;
    }

    private XYSeriesCollection createHarmonicAvailabilityChartData(
                    AssessmentRecord[] spectrum)
    {
        // Auto-sorted, without duplicates; each index is added exactly once, so no duplicate x is
        // ever offered.
        XYSeries series = new XYSeries("Excluded Measurements", true, false);
        for (int frequency = 0; frequency < spectrum.length; frequency++)
        {
            // The factor 100 turns the excluded fraction into the percent the axis is labelled
            // with, so 0.025 plots as 2.5.
            series.add(frequency, AssessmentChartFactory.convertToChartValue(100.0 * spectrum[frequency]
                            .getExcluded()));
        }

        return new XYSeriesCollection(series);
    }

    private TableXYDataset createHarmonicChartData(
                    AssessmentRecord[] spectrum)
    {
        // Every series is created with duplicates disallowed, which DefaultTableXYDataset requires
        // of the series added to it.
        XYSeries minimum_series = new XYSeries("Minimum", true, false);
        XYSeries lowest95_series = new XYSeries("95% lowest", true, false);

        XYSeries average_series = new XYSeries("Mean", true, false);

        XYSeries highest95_series = new XYSeries("95% highest", true, false);
        XYSeries maximum_series = new XYSeries("Maximum", true, false);

        for (int frequency = 0; frequency < spectrum.length; frequency++)
        {
            double min = spectrum[frequency].getMin();
            double lowest95 = spectrum[frequency].getMinPercentile();

            double average = spectrum[frequency].getMean();

            double highest95 = spectrum[frequency].getMaxPercentile();
            double highest = spectrum[frequency].getMax();
            // Each series after the first holds the gap above the previous statistic; for example
            // min 1, 95% lowest 2, mean 3, 95% highest 4.5 and max 6 give segments 1, 1, 1, 1.5
            // and 1.5, whose running sums 1, 2, 3, 4.5 and 6 are the original values.
            minimum_series.add(frequency, AssessmentChartFactory.convertToChartValue(min));
            lowest95_series
                            .add(frequency, AssessmentChartFactory.convertToChartValue(lowest95 - min));
            average_series.add(frequency,
                            AssessmentChartFactory.convertToChartValue(average - lowest95));
            highest95_series.add(frequency,
                            AssessmentChartFactory.convertToChartValue(highest95 - average));
            maximum_series.add(frequency,
                            AssessmentChartFactory.convertToChartValue(highest - highest95));
        }

        // A table dataset needs all series to share x values, which holds because every series
        // receives every index in the same loop.
        DefaultTableXYDataset ds = new DefaultTableXYDataset(true);
        ds.addSeries(minimum_series);
        ds.addSeries(lowest95_series);
        ds.addSeries(average_series);
        ds.addSeries(highest95_series);
        ds.addSeries(maximum_series);
        return ds;

    }

}
