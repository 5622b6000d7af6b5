package com.melvanix.pqswing.charts;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;
import com.melvanix.util.time.TimeInterval;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A system responsible for querying all data from an ICtdatStore, and forming an array of LayoutChartDataModel's populated with the data.
 * <pre>Usual code for using this:
 * 1) Instantiate in passing the interval and the array sizes
 * 2) After that call {@link #addMeterPointTrend(int, LayoutSeriesDescription)} as many times as needed
 * to link ChartDataModel's with data streams
 * 3) Call {@link #runQuery()} to execute the query and populate the data models</pre>
 */
public class LayoutTrendChartsQuery {
    private static final Logger LOG = Logger.getLogger(LayoutTrendChartsQuery.class);

    public double holeValue = java.lang.Double.MAX_VALUE;
    public LayoutChartDataModel[] dataModelsY1;

    private QueryByMeterPoint query;

    private long timeOffset = 0;
    /**
     * Passed to every model as its timebase. For example, 1,500 ms times 1/1000 gives 1.5.
     */
    private double timeMultiplier = 1d / 1000d;
    private ICtdatStore dataSource;
    public TimeInterval timeInterval;
    private String meterPointName;

    public LayoutTrendChartsQuery(ICtdatStore store, TimeInterval interval, int maxModels, int maxSeriesPerModel, Date timeOffsetDate) {
        this.dataSource = store;
        if (timeOffsetDate != null) {
            this.timeOffset = timeOffsetDate.getTime();
        }
        // The offset is assigned before setup because setup passes it into each model at
        // construction.
        setup(interval, maxModels, maxSeriesPerModel);
    }
    /**
     * Without an offset date, the offset stays 0.
     */
    public LayoutTrendChartsQuery(ICtdatStore store, TimeInterval interval, int maxModels, int maxSeriesPerModel) {
    	this.dataSource = store;
        setup(interval, maxModels, maxSeriesPerModel);
    }
    
    private void setup(TimeInterval interval, int maxModels, int maxSeriesPerModel) {
        this.timeInterval = interval;
        // The meter point comes with the interval when it is an IntervalAtPosition.
        if (interval instanceof IntervalAtPosition) {
            this.meterPointName = ((IntervalAtPosition) interval).getPosition();
        }
        this.query = new QueryByMeterPoint(this.dataSource);

        // All models are created up front with an empty legend title, whether or not they receive
        // series.
        this.dataModelsY1 = new LayoutChartDataModel[maxModels];
        for (int m = 0; m < this.dataModelsY1.length; m++) {
            this.dataModelsY1[m] = new LayoutChartDataModel(maxSeriesPerModel, this.timeOffset, this.timeMultiplier, "");
        }
    }
    

    /***
     * Request a certain parameter trend to be executed and assigned to specific model and series within this model
     * @param chartNum index of a data model to be populated
     * @param layout description of which parameter to query and how to transform the resulting x,y series into the data model
     */
    public void addMeterPointTrend(int chartNum, LayoutSeriesDescription layout) {
        // The returned list is handed to the model now. The class comment says runQuery fills it
        // later.
        List<CtdatParameterValues> values = query.addQuery(layout.queryStorer, layout.queryParameter);
        LOG.debug("Adding query for " + layout.queryParameter);
        // chartNum must be below maxModels, and each model takes at most maxSeriesPerModel series.
        this.dataModelsY1[chartNum].addSeries(layout, values);
    }

    /**
     * Executes the trend query (which was set up before)
     */
    public void runQuery() throws Exception {
        
        this.query.setMeterPointTimeInterval(new IntervalAtPosition(this.meterPointName, timeInterval.getStartDate(), timeInterval.getEndDate()));
        
        query.queryByMeterPoint();
        // Every model is extracted, including those that got no series.
        for (int m = 0; m < dataModelsY1.length; m++) {
            dataModelsY1[m].extractDataFromQueries();
        }
    }

}
