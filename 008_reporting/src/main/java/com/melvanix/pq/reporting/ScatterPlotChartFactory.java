/*
 * Draws a scatter plot of assessed power-quality events, with duration in seconds on a logarithmic
 * x axis and residual voltage in percent on the y axis. Event-class outlines and faint text labels
 * are drawn over the points. The constructor fixes the axis limits and precomputes the outlines
 * from each ScatterPlotEventClass's corners. buildScatterplot then adds events as dataset 0, the
 * outlines as dataset 1, and the labels. Inputs arrive as milliseconds and voltage ratios, and
 * every plotted coordinate is converted by dividing by 1000 or multiplying by 100.
 */
package com.melvanix.pq.reporting;

import com.melvanix.pq.query.assessment.AssessedPQEvent;
import com.melvanix.pq.standards.ScatterPlotEventClass;

import java.awt.Color;
import java.awt.Font;
import java.util.Collection;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.TextAnchor;

public class ScatterPlotChartFactory
{

    /**
     * Duration limits in milliseconds; deviation limits below are ratios, not percentages.
     */
    private long durationMin;

    private long durationMax;

    private double deviationMin;

    private double deviationMax;

    private XYSeriesCollection eventAreas;

    public ScatterPlotChartFactory(ScatterPlotEventClass[] eventClasses,
                    double maxY, long minMillis, long maxMillis)
    {
        this.durationMin = minMillis;
        this.durationMax = maxMillis;
        this.deviationMax = maxY;
        this.deviationMin = 0;
        // Must come after the limits are assigned, because addLineSeries clamps corners against
        // durationMin, durationMax and deviationMax.
        this.eventAreas = createScatterAreas(eventClasses);
    }

    public JFreeChart buildScatterplot(Collection<AssessedPQEvent> events)
    {
        ValueAxis duration_axis = createDurationAxis();
        NumberAxis deviation_axis = AssessmentChartFactory.createNumberAxis(
                        "Residual Voltage (% of Vdeclared)",
                        100.0 * deviationMin, 100.0 * deviationMax);
        // One y tick every 10 percentage points.
        deviation_axis.setTickUnit(new NumberTickUnit(10));
        XYPlot plot = new XYPlot(createScatterDataset(events), duration_axis,
                        deviation_axis, createDotRenderer());

        plot.setDataset(1, eventAreas);
        plot.setRenderer(1, createCategoryRenderer());

        // Label positions are given in milliseconds and ratios: "Swell" at 300 and 1.25 lands at
        // 0.3 s and 125 %, drawn at twice the base font size.
        plot.addAnnotation(createCategoryAnnotation("Swell", 300, 1.25, 2));

        plot.addAnnotation(createCategoryAnnotation("Y", 51, 0.8, 2));
        plot.addAnnotation(createCategoryAnnotation("X1", 51, 0.65, 1));
        plot.addAnnotation(createCategoryAnnotation("X2", 51, 0.50, 2));

        plot.addAnnotation(createCategoryAnnotation("T", 110, 0.2, 3));
        plot.addAnnotation(createCategoryAnnotation("S", 300, 0.6, 3));
        plot.addAnnotation(createCategoryAnnotation("Z1", 1300, 0.775, 1.5));
        plot.addAnnotation(createCategoryAnnotation("Z2", 1300, 0.35, 2.5));

        plot.addAnnotation(createCategoryAnnotation("Under", 10000, 0.55, 1));
        plot.addAnnotation(createCategoryAnnotation("Voltage", 10000, 0.45, 1));
        plot.addAnnotation(createCategoryAnnotation("Over", 10000, 1.3, 1));
        plot.addAnnotation(createCategoryAnnotation("Voltage", 10000, 1.2, 1));
        plot.addAnnotation(createCategoryAnnotation("Interruption", 10000,
                        0.05, 1));

        return (new AssessmentChartFactory(null, 1.0)).createBasicChart(plot,
                        false);
    }

    /**
     * Public and read each time annotations are created, so setting them before buildScatterplot
     * changes the labels.
     */
    public double baseCategoryLabelFontSize = 12.0;
    public double annotationTextAlpha = 0.2;

    private XYTextAnnotation createCategoryAnnotation(String title, long dur,
                    double dev, double fontRatio)
    {
        XYTextAnnotation annotation = new XYTextAnnotation(title, dur / 1000.0,
                        dev * 100.0);

        // The cast truncates the point size: 12 × 1.5 gives 18 and 12 × 2.5 gives 30.
        annotation.setFont(new Font("Sans Serif", Font.BOLD,
                        (int) (baseCategoryLabelFontSize * fontRatio)));
        annotation.setPaint(AssessmentChartFactory.makeColourTransparent(
                        Color.DARK_GRAY, annotationTextAlpha));
        annotation.setTextAnchor(TextAnchor.CENTER);
        return annotation;
    }

    private ValueAxis createDurationAxis()
    {
        LogarithmicAxis axis = new LogarithmicAxis("Event Duration (seconds)");
        AssessmentChartFactory.setAxisDefaults(axis);
        // With minMillis 10 and maxMillis 100000, for example, the axis spans 0.01 s to 100 s.
        axis.setRange(durationMin / 1000., durationMax / 1000.);
        // These settings allow non-positive values without the strict check, refuse negatives, and
        // label ticks as plain numbers rather than powers of ten.
        axis.setStrictValuesFlag(false);
        axis.setAllowNegativesFlag(false);
        axis.setLog10TickLabelsFlag(false);
        return axis;
    }

    private XYSeriesCollection createScatterDataset(
                    Collection<AssessedPQEvent> events)
    {
        // Not sorted and duplicates allowed, so events at identical coordinates are each kept.
        XYSeries eventSeries = new XYSeries("Events", false, true);
        for (AssessedPQEvent e : events)
        {
            // An event with a non-positive duration cannot sit on the logarithmic axis, so it is
            // skipped whatever its phase string.
            if (e.getDuration() <= 0) continue;
            // A residual ratio of 0.7 plots at 70 %.
            eventSeries.add(e.getDuration() / 1000.0, e.getResidualVoltageRatio() * 100);
        }

        return new XYSeriesCollection(eventSeries);
    }

    private XYSeriesCollection createScatterAreas(
                    ScatterPlotEventClass[] eventClasses)
    {

        XYSeriesCollection allSeries = new XYSeriesCollection();
        for (ScatterPlotEventClass eventClass : eventClasses)
        {
            // Sorting is off on purpose: the points must stay in corner order so that the line
            // traces the polygon instead of zig-zagging by x.
            XYSeries lineSeries = new XYSeries(eventClass.getShortDescription()
                            + " boundaries", false, true);

            long[] durations = eventClass.getDurationCorners();
            double[] deviations = eventClass.getDeviationCorners();

            // Close the outline by returning to the first corner
            for (int j = 0; j < durations.length; j++)
                addLineSeries(lineSeries, durations[j], deviations[j]);
            // Assumes the duration and deviation corner arrays have the same length and at least
            // one entry.
            addLineSeries(lineSeries, durations[0], deviations[0]);

            allSeries.addSeries(lineSeries);
        }
        return allSeries;
    }

    private void addLineSeries(XYSeries series, long durationMillis,
                    double deviation)
    {
        // Corners outside the axes are pushed just past the edge so the outline runs off the plot;
        // with durationMax 60000, a corner at 10^9 ms is drawn at 66000 ms (66 s). Deviation has
        // no lower clamp because deviationMin is always 0.
        if (durationMillis > durationMax)
            durationMillis = (long) (1.1 * durationMax);
        if (durationMillis < durationMin)
            durationMillis = (long) (0.9 * durationMin);
        if (deviation > deviationMax) deviation = 1.1 * deviationMax;
        series.add(durationMillis / 1000., 100.0 * deviation);
    }

    private XYItemRenderer createDotRenderer()
    {
        // Shapes only, with no connecting lines between events.
        StandardXYItemRenderer renderer = new StandardXYItemRenderer(
                        StandardXYItemRenderer.SHAPES);
        renderer.setBaseShapesFilled(Boolean.TRUE);
        // Half-transparent red, so dense clusters of overlapping events show darker.
        renderer.setSeriesPaint(0, AssessmentChartFactory.makeColourTransparent(
                        Color.RED, 0.5));
        return renderer;
    }

    private AbstractXYItemRenderer createCategoryRenderer()
    {
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true,
                        false);
        // With auto-population off, every outline series falls back to the single grey base paint
        // instead of its own colour.
        renderer.setAutoPopulateSeriesPaint(false);
        renderer.setBasePaint(Color.GRAY);
        return renderer;
    }
}
