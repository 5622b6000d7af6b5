/*
 * Holds three phase series of 128 chart points for the JClass chart, with even points at whole
 * harmonics and odd points at the half-steps between them. refreshAsV, refreshAsI and refreshAsP
 * each overwrite all series from a RealtimeMeterFacade and then fire one chart data event so the
 * chart redraws.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.recorders.impedo1.RealtimeMeterFacade;
import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.LabelledChartDataModel;

class HarmonicsChartDataModel extends ChartDataSupport
    implements ChartDataModel, LabelledChartDataModel, ChartDataManageable
{
    public String legendTitle;
    private String seriesNames[] = {
        "Phase 1  ", "Phase 2  ", "Phase 3  "
    };
    /**
     * Only whole harmonics get a point label; half-step labels stay empty.
     */
    private String harmTitles[] = new String[128];
    private double harmonics[][] = new double[3][128];
    /**
     * Shared x values for every series: point 2h is at h and point 2h+1 at h+0.5.
     */
    private double harmNum[] = new double[128];

    public HarmonicsChartDataModel(String legendTitle)
    {
        this.legendTitle = legendTitle;
        for(int h = 0; h < 64; h++)
        {
            harmNum[2 * h] = h;
            harmTitles[2 * h] = h + "";
            harmNum[2 * h + 1] = h + 0.5D;
            harmTitles[2 * h + 1] = "";
        }

    }

    public void refreshAsV(RealtimeMeterFacade meter)
    {
        for(int c = 0; c < 3; c++)
        {
            for(int h = 0; h < 64; h++)
            {
                harmonics[c][2 * h] = meter.harmVPerc[h][c];
                // Harmonic h goes to point 2h and interharmonic h to point 2h+1, matching the x
                // values set in the constructor.
                harmonics[c][2 * h + 1] = meter.iHarmVPerc[h][c];
            }

        }

        fireChartDataEvent(13, 0, 0);
    }

    public void refreshAsI(RealtimeMeterFacade meter)
    {
        for(int c = 0; c < 3; c++)
        {
            for(int h = 0; h < 64; h++)
            {
                harmonics[c][2 * h] = meter.harmIPerc[h][c];
                harmonics[c][2 * h + 1] = meter.iHarmIPerc[h][c];
            }

        }

        fireChartDataEvent(13, 0, 0);
    }

    public void refreshAsP(RealtimeMeterFacade meter)
    {
        for(int c = 0; c < 3; c++)
        {
            for(int h = 0; h < 64; h++)
            {
                // Only the real part of each complex value is plotted in power mode.
                harmonics[c][2 * h] = meter.sHarmonic[h][c].getReal();
                harmonics[c][2 * h + 1] = meter.sInterHarmonic[h][c].getReal();
            }

        }

        fireChartDataEvent(13, 0, 0);
    }

    public ChartDataManager getChartDataManager()
    {
        return this;
    }

    public int getNumSeries()
    {
        return harmonics.length;
    }

    public double[] getYSeries(int index)
    {
        // Returns the stored array itself, so later refresh writes show up without a new fetch.
        return harmonics[index];
    }

    public double[] getXSeries(int index)
    {
        return harmNum;
    }

    public String[] getPointLabels()
    {
        return harmTitles;
    }

    public String[] getSeriesLabels()
    {
        return seriesNames;
    }

    public String getDataSourceName()
    {
        return legendTitle;
    }
}
