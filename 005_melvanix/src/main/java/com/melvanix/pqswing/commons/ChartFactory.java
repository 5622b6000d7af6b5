/*
 * Builds and styles JClass charts: createPrettyChart applies the base styling that the trend,
 * realtime and Gantt builders start from, and formatTrendChart adds axis setup to an existing
 * chart. A Gantt chart has two data views: view 0 holds an IntervalDataModel that marks a selected
 * period, and view 1 gets its bar model later from setGanttModels or decorateGantt. Both of those
 * fill view 1 and cast view 0's model, so they need a chart made by createGanttChart. Time axes
 * count seconds from the epoch, so millisecond times are divided by 1000 first.
 */
package com.melvanix.pqswing.commons;

import com.melvanix.pqswing.charts.AvailabilityChartDataModel;
import com.melvanix.util.time.TimeInterval;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.EventTrigger;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartArea;
import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCLabelGenerator;
import com.klg.jclass.chart.JCValueLabel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.UIManager;

/**
 * Creates and formats charts.
 */
public final class ChartFactory {
    /**
     * Formats chart so that it behaves as engineering trending chart.
     * 
     * @param chart
     *            chart to format
     * @return same chart. This is for convenient declaration of charts
     */
    public static JCChart formatTrendChart(JCChart chart) {
        // Base styling runs first so the axis settings made afterwards override what it set on the
        // same axes, such as grid colour and font.
        setBasicChartStuff(chart);
        maximizeChartArea(chart);

        JCChartArea chartArea = chart.getChartArea();
        chartArea.layoutChartArea();

        setEngineeringTrendAxi(chart);
        // Clears the left-is-default flag before fixing the left edge at 50, so the plot area
        // keeps that edge instead of a computed one.
        chartArea.getPlotArea().setLeftIsDefault(false);
        chartArea.getPlotArea().setLeft(50);
        return chart;
    }

    /**
     * Sets up axis and some more initialization for engineering-like trending chart.
     * 
     * @param chart
     *            chart to set up
     */
    private static void setEngineeringTrendAxi(JCChart chart) {
        // /////////////////////////////////// X axis
        JCAxis timeAxis = chart.getChartArea().getXAxis(0);
        timeAxis.setGridVisible(true);
        timeAxis.getGridStyle().getLineStyle().setColor(Color.lightGray);

        // /////////////////////////////////// Time axis
        timeAxis.setAnnotationMethod(2);
        timeAxis.setTimeFormatIsDefault(true);
        // time values are in seconds
        timeAxis.setTimeUnit(1000);
        // Base at the epoch matches the Gantt code, which sets axis ranges from epoch milliseconds
        // divided by 1000.
        timeAxis.setTimeBase(new Date(0));
        timeAxis.setFont(AXIS_LABEL_FONT);
        // ////////////////////////////////////

        // /// Left Y Axis (that is, 0th axis)
        JCAxis leftAxis = chart.getDataView(0).getYAxis();
        // The title rotation and placement repeat what setBasicChartStuff gives the same view 0 y
        // axis, so trend charts keep them after this second pass.
        leftAxis.setLabelGenerator(ENGINEERING_LABEL_GENERATOR);
        leftAxis.getTitle().setRotation(3);
        leftAxis.getTitle().setPlacement(2);
        leftAxis.setGridVisible(true);
        leftAxis.getGridStyle().getLineStyle().setColor(Color.lightGray);
        leftAxis.setFont(AXIS_LABEL_FONT);
    }

    /**
     * Sets default action for chart.
     * 
     * @param chart
     *            chart to set up
     * @param jcActionMode
     *            chart action mode for the first trigger
     */
    public static void setDefaultAction(JCChart chart, int jcActionMode) {
        // Writes trigger slot 0, the same slot makeInteractive and createRealtimeChart fill, and
        // takes the cursor from getCursorForAction so it changes together with the mode.
        chart.setTrigger(0, new EventTrigger(0,
                jcActionMode));
        chart.getChartArea().setCursor(getCursorForAction(jcActionMode));
    }

    private static Cursor getCursorForAction(int jcActionMode) {
        // Only modes 1 and 2 get their own cursor; every other value falls back to the default
        // cursor.
        switch (jcActionMode) {
        case 1:
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        case 2:
            return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
        default:
            return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        }
    }

    private static DecimalFormat yAxisExpFormatter = new DecimalFormat("##0.###E0");
    private static DecimalFormat yAxisSmallNumberFormatter = new DecimalFormat("##0.###");
    public static JCLabelGenerator ENGINEERING_LABEL_GENERATOR = new JCLabelGenerator() {
        @Override
        public Object makeLabel(double value, int dimension) {
            // Zero is caught first because it would fail the range test below and come out in
            // exponent form.
            if (value == 0) {
                return "0";
            }
            double absolute = Math.abs(value);
            // Both bounds are exclusive: 12.34567 gives "12.346", while 1000 and 0.001 fall
            // through to the exponent pattern.
            if (absolute < 1000 && absolute > 0.001) {
                // plain format for moderate magnitudes
                return yAxisSmallNumberFormatter.format(value);
            }
            // The ##0 integer part keeps the exponent a multiple of three, so 1500 gives "1.5E3"
            // and -2500 gives "-2.5E3".
            return yAxisExpFormatter.format(value);
        }
    };

    /**
     * Makes chart zoomable by selection.
     * 
     * @param chart
     *            chart to set up
     */
    public static void makeInteractive(JCChart chart) {
        // Fills trigger slots 0 to 3, replacing any trigger set there earlier, such as the one
        // from setDefaultAction.
        chart.setAllowUserChanges(true);
        chart.setTrigger(0, new EventTrigger(0,
                1));
        chart.setTrigger(1, new EventTrigger(1,
                1));
        chart.setTrigger(2, new EventTrigger(2,
                2));
        chart.setTrigger(3, new EventTrigger(8,
                4));

        // set the key that resets ranges.
        chart.setResetKey(0);
    }

    /**
     * Starts from the base styling, then puts a second vertical axis into y-axis slot 1 and binds
     * it to a new data view 1, so that view's series are scaled against their own axis instead of
     * view 0's.
     */
    public static JCChart createRealtimeChart() {
        JCChart c = createPrettyChart();
        JCAxis rightAxis = new JCAxis();
        rightAxis.setVertical(true);
        rightAxis.setPlacement(2);
        rightAxis.setFont(AXIS_LABEL_FONT);
        rightAxis.getTitle().setRotation(1);
        rightAxis.getTitle().setPlacement(1);
        c.getChartArea().setYAxis(1, rightAxis);
        c.addDataView(1);
        c.getDataView(1).setYAxis(rightAxis);
        c.getChartArea().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        // Same trigger 0 as makeInteractive sets.
        c.setTrigger(0, new EventTrigger(0,
                1));
        return c;
    }

    public static void maximizeChartArea(JCChart c) {
        c.setLayout(new FullChartLayout());
    }

    /**
     * Small font used for annotations.
     */
    public static final Font AXIS_LABEL_FONT = new Font("Sans Serif", Font.PLAIN, 9);

    /**
     * Shared by setBasicChartStuff for both axes of data view 0.
     */
    private static void formatAxis(JCAxis axis) {
        axis.setFont(AXIS_LABEL_FONT);
        axis.setGridVisible(true);
        axis.getGridStyle().setLineColor(Color.LIGHT_GRAY);
    }

    public static JCChart createPrettyChart() {
        JCChart c = new JCChart();
        setBasicChartStuff(c);
        return c;
    }

    /**
     * Does basic stuff, like setting font axis.
     */
    private static void setBasicChartStuff(JCChart c) {
        // Header and footer are hidden and the plot area is white; createGanttChart later swaps
        // this background for the panel colour.
        c.setWarningDialog(false);
        c.getChartArea().setOpaque(true);
        c.getChartArea().getPlotArea().setBackground(Color.WHITE);
        c.getChartArea().setFastAction(false);
        c.getHeader().setVisible(false);
        c.getFooter().setVisible(false);
        c.getChartArea().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

        // ///// X axis

        formatAxis(c.getDataView(0).getXAxis());
        JCAxis yAxis = c.getDataView(0).getYAxis();
        formatAxis(yAxis);
        yAxis.getTitle().setRotation(3);
        yAxis.getTitle().setPlacement(2);
        c.getLegend().setFont(ChartFactory.AXIS_LABEL_FONT);
    }

    /**
     * One value sets each Gantt series' symbol size and line width and also the row height that
     * setGanttYAxis uses for the preferred size.
     */
    private static int GANTT_BAR_HEIGHT = 10;

    public static void setGanttModels(JCChart ganttChart,
            AvailabilityChartDataModel ganttModel, TimeInterval fromTo,
            TimeInterval selectionFromTo) {
        // Batching holds the view, axis and label changes until setBatched(false) at the end, so
        // they are applied together.
        ganttChart.setBatched(true);
        ChartDataView ganttDataView = ganttChart.getDataView(1);
        // The hole value comes from the model so its gap samples are not drawn as bars.
        ganttDataView.setHoleValue(ganttModel.chartHoleValue);
        ganttDataView.setDataSource(ganttModel);
        // Every series gets the same black styling; the count comes from the model just installed.
        for (int i = 0; i < ganttModel.getNumSeries(); i++) {
            JCChartStyle style = ganttDataView.getSeries(i).getStyle();
            style.setLineColor(Color.BLACK);
            style.setSymbolShape(6);
            style.setSymbolColor(Color.black);
            style.setSymbolSize(GANTT_BAR_HEIGHT);
            style.setLineWidth(GANTT_BAR_HEIGHT);
        }

        JCAxis timeAxis = ganttChart.getChartArea().getXAxis(0);
        // Long division truncates to whole seconds, so 90,500 ms becomes 90.
        timeAxis.setMin(fromTo.getStartDate().getTime() / 1000);
        timeAxis.setMax(fromTo.getEndDate().getTime() / 1000);

        // Row labels follow the order of the model's meterPointNames.
        setGanttYAxis(ganttChart, ganttModel.meterPointNames.toArray());

        if (selectionFromTo != null) {
            // View 0 must still hold the IntervalDataModel from createGanttChart, as the cast
            // depends on it; a null selection leaves the previous interval in place.
            IntervalDataModel selDataModel = (IntervalDataModel) ganttChart.getDataView(
                    0).getDataSource();
            selDataModel.setInterval(selectionFromTo);
        }

        ganttChart.setBatched(false);
    }

    /**
     * Same steps as setGanttModels, but for any ChartDataModel, with the hole value and row labels
     * given by the caller.
     */
    public static void decorateGantt(JCChart ganttChart, double holeValue,
            ChartDataModel ganttModel, Object[] categories, TimeInterval timeInterval,
            TimeInterval selectionFromTo) {
        ganttChart.setBatched(true);
        ChartDataView ganttDataView = ganttChart.getDataView(1);
        ganttDataView.setHoleValue(holeValue);
        ganttDataView.setDataSource(ganttModel);
        for (int i = 0; i < ganttModel.getNumSeries(); i++) {
            JCChartStyle style = ganttDataView.getSeries(i).getStyle();
            style.setLineColor(Color.BLACK);
            style.setSymbolShape(6);
            style.setSymbolColor(Color.black);
            style.setSymbolSize(GANTT_BAR_HEIGHT);
            style.setLineWidth(GANTT_BAR_HEIGHT);
        }

        JCAxis timeAxis = ganttChart.getChartArea().getXAxis(0);
        timeAxis.setMin(timeInterval.getStartDate().getTime() / 1000);
        timeAxis.setMax(timeInterval.getEndDate().getTime() / 1000);

        setGanttYAxis(ganttChart, categories);

        if (selectionFromTo != null) {
            IntervalDataModel selDataModel = (IntervalDataModel) ganttChart.getDataView(
                    0).getDataSource();
            selDataModel.setInterval(selectionFromTo);
        }

        ganttChart.setBatched(false);
    }

    /**
     * Clears old labels, then numbers rows from the top down: with names A, B, C the axis runs
     * from 0 (set in createGanttChart) to 4, with A at 3, B at 2 and C at 1, leaving an empty row
     * at each end.
     */
    public static void setGanttYAxis(JCChart c, Object[] locationNames) {
        JCAxis meterPointAxis = c.getChartArea().getYAxis(0);
        meterPointAxis.setMax(locationNames.length + 1);
        meterPointAxis.setValueLabels(new JCValueLabel[0]);
        for (int i = 0; i < locationNames.length; i++) {
            JCValueLabel vl = new JCValueLabel(locationNames.length - i, locationNames[i].toString());
            meterPointAxis.addValueLabel(vl);
        }
        // Height grows with the row count in integer arithmetic: with 3 names, (1 + 3) * 4 * 10 /
        // 3 is 53, plus 30 gives 83; the width of -1 is passed on unchanged.
        c.setPreferredSize(new Dimension(-1, 30 + (1 + locationNames.length) * 4
                * GANTT_BAR_HEIGHT / 3));
    }

    /**
     * @return chart that shows intervals with information
     */
    public static JCChart createGanttChart() {
        // Base styling first; its crosshair cursor and layout are then replaced below.
        JCChart ganttChart = ChartFactory.createPrettyChart();

        ganttChart.getChartArea().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        ganttChart.setLayout(new FullChartLayout());

        // show intervals for selection
        ChartDataView intervalDataView = ganttChart.getDataView(0);
        // View 0 draws the selection interval filled white with no outline, which stands out
        // against the panel-coloured plot background set just after.
        intervalDataView.setChartType(8);

        intervalDataView.setDataSource(new IntervalDataModel());
        intervalDataView.setOutlineWidth(0);
        intervalDataView.getSeries(0).getStyle().setLineWidth(0);
        intervalDataView.getSeries(0).getStyle().setFillColor(Color.WHITE);
        ganttChart.getChartArea().getPlotArea().setBackground(
                UIManager.getColor("Panel.background"));

        // show blocks with info
        ganttChart.addDataView(1);

        JCAxis timeAxis = ganttChart.getChartArea().getXAxis(0);
        timeAxis.setAnnotationMethod(2);
        timeAxis.setTimeBase(new Date(0));
        timeAxis.setTimeUnit(1000);
        // Automatic minimum and maximum are off on both axes, so ranges come only from the values
        // set here and by setGanttModels, decorateGantt and setGanttYAxis; view 1, added just
        // above, stays empty until one of those is called.
        timeAxis.setMinIsDefault(false);
        timeAxis.setMaxIsDefault(false);

        JCAxis meterPointAxis = ganttChart.getChartArea().getYAxis(0);
        meterPointAxis.setAnnotationMethod(1);
        meterPointAxis.setMinIsDefault(false);
        meterPointAxis.setMin(0);
        meterPointAxis.setMaxIsDefault(false);
        // Rows are one unit apart: gap, grid, numbering and tick spacing of 1 line up with the
        // integer label positions from setGanttYAxis.
        meterPointAxis.setGap(1);
        meterPointAxis.setGridSpacingIsDefault(false);
        meterPointAxis.setGridSpacing(1);
        meterPointAxis.setHalfRange(false);
        meterPointAxis.setNumSpacing(1);
        meterPointAxis.setTickSpacing(1);
        meterPointAxis.setTickSpacingIsDefault(false);
        ganttChart.getLegend().setVisible(false);

        ganttChart.setLayoutHints(ganttChart.getChartArea(), new Rectangle(0,
                0, Integer.MAX_VALUE, Integer.MAX_VALUE));
        return ganttChart;
    }

}
