package com.melvanix.pqswing.charts;

import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.formats.ctdat.CtdatValuesFacade;
import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.LabelledChartDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds up to maxSeries series whose x values are scaled times: x = (ms - timeOffset) *
 * timeMultiplier. Plot arrays exist only after extractDataFromQueries; until then the series
 * getters throw NullPointerException.
 */
public class SingleChartDataModel extends ChartDataSupport implements
        ChartDataModel, LabelledChartDataModel, ChartDataManageable {
    private static final long serialVersionUID = -6891708492178644110L;
    private long timeOffset = 0L;
    private double timeMultiplier = 1.0;

    /**
     * maxSeries fixes array capacity, so a call to addSeries past that many throws
     * ArrayIndexOutOfBoundsException.
     */
    public SingleChartDataModel(int maxSeries, long timeOffsetMillis,
            double timeMultiplierFactor, String legendTitle) {

        seriesNames = new String[maxSeries];
        originalSeriesNames = new String[maxSeries];
        chanNums = new int[maxSeries];
        timeOffset = timeOffsetMillis;
        timeMultiplier = timeMultiplierFactor;
        dataSourceName = legendTitle;
    }

    private String[] seriesNames;
    /**
     * Contains names of all series at once.
     */
    private String[] originalSeriesNames;
    private List<List<CtdatParameterValues>> dataSources = new ArrayList<List<CtdatParameterValues>>();
    /**
     * Contains channels for series.
     */
    private int[] chanNums;

    public double xMinimum, xMaximum, yMinimum, yMaximum;

    protected int numSeries = 0;

    public String dataSourceName = null;

    /**
     * Add a new series to the Data Model. The label is used as the Series Label of
     * the new Series.
     * 
     * @param label
     *            the Series Label of the new Series
     * @param resDataSource
     *            data source
     * @param channel
     *            channel to use
     */
    public void addSeries(String label, List<CtdatParameterValues> resDataSource,
            int channel) {

        // The slot index numSeries also matches the position in dataSources, because the arrays
        // and the list grow in step.
        originalSeriesNames[numSeries] = seriesNames[numSeries] = label;
        dataSources.add(resDataSource);
        chanNums[numSeries] = channel;

        numSeries++;
    }

    @Override
    public ChartDataManager getChartDataManager() {
        return this;
    }

    /**
     *
     * @return number of series with at least 1 element.
     */
    public int getNumVisibleSeries() {
        // Only meaningful after extractDataFromQueries, since getXSeries reads the built arrays.
        int count = 0;
        for (int i = 0; i < getNumSeries(); i++) {
            double[] x = getXSeries(i);
            if (x != null && x.length > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds plot values for all added series and releases their data sources.
     */
    public void extractDataFromQueries() {

        // Sentinels so the first sample replaces them; if every series is empty they keep these
        // values.
        yMinimum = Double.MAX_VALUE;
        xMinimum = Double.MAX_VALUE;
        yMaximum = -Double.MAX_VALUE;
        xMaximum = -Double.MAX_VALUE;

        /*
         * I know the exact number of series to create arrays.
         */
        xVals = new double[numSeries][];
        yVals = new double[numSeries][];

        for (int i = 0; i < numSeries; i++) {
            combineForSeries(i);
            // Sources are dropped once combined, so extraction runs once per set of added series.
            dataSources.set(i, null);
        }
    }

    /**
     * Marks gap points; isHoleSample relies on exact equality, which holds because gap slots are
     * assigned this value directly.
     */
    public double holeValue = Double.MAX_VALUE;
    private double[][] xVals;
    private double[][] yVals;

    public boolean isHoleSample(int seria, int index) {
        return getXSeries(seria)[index] == holeValue;
    }

    public long getXValueInMilliseconds(int seria, int index) {
        // Inverse of the x mapping. With offset 1000 and multiplier 0.001, x = 5 gives 5 / 0.001 +
        // 1000 = 6000. The cast truncates toward zero.
        return (long) (getXSeries(seria)[index] / timeMultiplier) + timeOffset;
    }

    /**
     * Get the values on which the curve should be broken.
     * 
     * @param facade
     *            sections
     * @return value at some index will be true if gap should be inserted before that
     *         index.
     */
    private boolean[] getDiscontinuities(CtdatValuesFacade facade) {
        // One flag per section, judged against the preceding section, so sections must already be
        // in time order.
        boolean[] foundBreaks = new boolean[facade.getNumSections()];
        CtdatParameterValues previousSection = null;
        for (int sectionNum = 0; sectionNum < facade.getNumSections(); sectionNum++) {
            CtdatParameterValues thisSection = facade.getSection(sectionNum);
            foundBreaks[sectionNum] = !CtdatValuesFacade.followsAfter(previousSection,
                    thisSection);
            previousSection = thisSection;
        }
        return foundBreaks;
    }

    /**
     * Combines all query result sections into x and y values to plot.
     * 
     * @param seryNum
     *            index of series to combine in
     * 
     */
    private void combineForSeries(int seryNum) {
        CtdatValuesFacade collector = new CtdatValuesFacade(dataSources.get(seryNum));
        // Sorting must come before getDiscontinuities, which compares neighbouring sections.
        collector.sortResultsChronologically();

        int channel = chanNums[seryNum];

        if (collector.isEmpty()) {
            yVals[seryNum] = new double[0];
            xVals[seryNum] = new double[0];
            return;
        }

        boolean[] holesNeeded = getDiscontinuities(collector);
        /*
         * need not to insert hole before first series.
         */
        for (int i = 0; i < holesNeeded.length; i++) {
            holesNeeded[i] = false;
            if (collector.getSection(i).samples[channel].length > 0) break;
        }

        // allocate data. +1 for 1st point + 2 per each hole (that is, before and
        // after hole)
        int numValues = 1 + collector.getTotalSampleCount(channel);
        // Each break adds two slots: the hole marker and a lead-in copy of the next sample.
        // Sections of 3 and 4 samples with one break give 1 + 7 + 2 = 10.
        for (int i = 0; i < holesNeeded.length; i++) {
            if (holesNeeded[i] && collector.getSection(i).samples[channel].length > 0) {
                numValues += 2;
            }
        }
        double[] values = new double[numValues];
        double[] times = new double[numValues];

        // ///////////////////////////////// concatenation of data ///////////////
        int c = 1; // current point number. we leave 1st point empty to fill it
        // at a final step.
        for (int sectNum = 0; sectNum < collector.getNumSections(); sectNum++) {
            CtdatParameterValues section = collector.getSection(sectNum);
            // Slot 0 is reserved for a lead-in point, so writing starts at index 1.
            double t0 = section.startTime;
            if (section.samples[channel].length == 0) { // skip empty sections
                continue;
            }
            /*
             * time in seconds between 2 points.
             */
            double stepTime = timeMultiplier * section.samplingInterval / 1000.;
            if (holesNeeded[sectNum]) {
                // place empty space on chart
                c += 2;
            }

            // Put data.
            double[] sectionSamples = section.samples[channel];
            System.arraycopy(sectionSamples, 0, values, c, sectionSamples.length);
            calcMinMax(sectionSamples);
            for (int i = 0; i < sectionSamples.length; i++) {
                times[c + i] = ((t0 - timeOffset) * timeMultiplier)
                        + i
                        * stepTime;
            }

            // fix points near space
            if (c == 1) {
                // The first written section gets a lead-in copy of its first value one step
                // earlier, so the curve starts with a short flat segment.
                values[0] = values[1];
                times[0] = times[1] - stepTime;
            } else if (holesNeeded[sectNum]) {
                // Both x and y take the hole value so the chart breaks the line here. The
                // following slot repeats the next sample one step earlier.
                values[c - 2] = holeValue;
                times[c - 2] = holeValue;
                values[c - 1] = values[c];
                times[c - 1] = times[c] - stepTime;
            }
            // Prepare for the group
            c += sectionSamples.length;
        }

        // times[0] is the lead-in point and the last slot is the latest sample, because sections
        // were sorted. The extremes accumulate over all series.
        xMinimum = Math.min(xMinimum, times[0]);
        xMaximum = Math.max(xMaximum, times[times.length - 1]);
        // / place them
        yVals[seryNum] = values;
        xVals[seryNum] = times;
    }

    /**
     * Get values of existing series at given time
     * 
     * @param tm
     *            time (distance from start of recording)
     * @param tolerance
     *            how much time (in seconds) the value may differ from time
     * @return array of values
     */
    public double[] getYValuesAtTime(double tm, double tolerance) {
        double[] vals = new double[this.getNumSeries()];
        // Only series 0's times are searched, and the matching index is reused for every series,
        // so all series must share the same x layout. The first point strictly within tolerance
        // wins; if none matches, every entry is NaN.
        double[] xToSearch = xVals[0];
        for (int i = 0; i < xToSearch.length; i++) {
            if (Math.abs(xToSearch[i] - tm) < tolerance) {
                for (int j = 0; j < this.getNumSeries(); j++) {
                    vals[j] = yVals[j][i];
                }
                return vals;
            }
        }
        for (int j = 0; j < this.getNumSeries(); j++) {
            vals[j] = Double.NaN;
        }
        return vals;
    }

    /**
     * Calculate min/max for new points.
     * 
     * @param sectionSamples
     *            new y values
     */
    private void calcMinMax(double[] sectionSamples) {
        // Uses raw section samples, so hole markers and lead-in copies never affect the y range.
        for (int j = 0; j < sectionSamples.length; j++) {
            yMinimum = Math.min(yMinimum, sectionSamples[j]);
            yMaximum = Math.max(yMaximum, sectionSamples[j]);
        }
    }

    // The rest of the interface functions are basically all
    // simple accessors for the various Data Model values

    @Override
    public int getNumSeries() {
        return numSeries;
    }

    public double[] getXSeries(int seriesIndex) {
        return xVals[seriesIndex];
    }

    public double[] getYSeries(int seriesIndex) {
        return yVals[seriesIndex];
    }

    public String[] getPointLabels() {
        // Null means the chart gets no point labels.
        return null;
    }

    public String[] getSeriesLabels() {
        return seriesNames;
    }


    public String getDataSourceName() {
        return dataSourceName;
    }
}
