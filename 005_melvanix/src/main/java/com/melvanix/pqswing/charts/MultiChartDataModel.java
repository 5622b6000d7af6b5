package com.melvanix.pqswing.charts;

import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;
import com.melvanix.util.time.TimeInterval;

import java.util.Date;
import java.util.List;

/**
 * A high-level data model that contains all the data to be displayed in charts:
 * the data source, the layouts of the series per chart, and the query used
 * to fetch them.
 * 
 * Used as a holder for multiple single chart displays.
 * 
 */

public class MultiChartDataModel
{
	/**
	 * Also used by getLatestConfiguration, so it must be set even for charts built without
	 * generate().
	 */
	private ICtdatStore dataSource;
	
	public MultiChartDataModel(ICtdatStore ds)
	{
		dataSource = ds;
		// generate() always replaces this with a query bound to the meter point and interval
		// current at that time.
		query = new QueryByMeterPoint(dataSource);
	}
	
	public double holeValue = Double.MAX_VALUE;
	/**
	 * Must be assigned before getNumCharts, addSeries or removeChart runs, since they read its
	 * length; the first index also orders dataModelsY1.
	 */
	public LayoutSeriesDescription[][] layouts;						// Layouts of series: per chart (1st index), series list (2nd index)
	public SingleChartDataModel[] dataModelsY1;							// The single chart models derived from layouts and query data.
	private QueryByMeterPoint query;
	public String meterPointName;
	private Date queryFrom, queryTo;
	private long timeOffset = 0;
	private double timeMultiplier = 0.001;                          // timestamps in DB are MILLISECONDS, convert to SECONDS
	/**
	 * Set by generate(). If no chart has a visible series they stay at Double.MAX_VALUE and
	 * -Double.MAX_VALUE, so firstX exceeds lastX.
	 */
	public double firstX, lastX;
	
	public void setTimeInterval(TimeInterval ival)
	{
		setTimeInterval(ival.getStartDate(), ival.getEndDate());
	}

	public void setTimeInterval(Date from, Date to)
	{
		// Copies, so later changes to the caller's Date objects cannot move the query bounds.
		queryFrom = new Date(from.getTime());
		queryTo = new Date(to.getTime());
	}

	/**
	 * Determine the start time of the 'event view window' - a fixed
	 * duration before the event starts. If the data starts earlier than
	 * that, the window is clamped at -maxPreSecs; otherwise it starts
	 * where the data starts.
	 * 
	 * Duration is relative to the current MultiChartDataModel's notion of
	 * the start of the event.
	 * 
	 * @return the recommended time to start displaying charts, in seconds relative to event start
	 */
	public double calcEventViewWindowStart(double maxPreSecs)
	{
		// Example with maxPreSecs 30: firstX -45 gives -30, firstX -10 gives -10, and firstX 5
		// gives 5.
		return -firstX > maxPreSecs ? - maxPreSecs : firstX;
	}

	/**
	 * Determine the end time of the 'event view window' - a fixed
	 * duration after the event ends. If the data ends earlier than
	 * that, the window ends where the data ends.
	 * 
	 * Duration is relative to the current MultiChartDataModel's notion of
	 * the start of the event.
	 * 
	 * @return the recommended time to stop displaying charts, in seconds relative to event start
	 */
	public double calcEventViewWindowEnd(double maxPostSecs, double eventDurationSecs)
	{
		// Example with eventDurationSecs 2 and maxPostSecs 5: the cap is 7, so lastX 20 gives 7
		// and lastX 4 gives 4.
		return lastX > eventDurationSecs + maxPostSecs ? eventDurationSecs + maxPostSecs : lastX;
	}


	/**
	 * Set up this chart model for displaying or plotting a relative-time chart,
	 * i.e. the times are converted to seconds relative to some event trigger time on the query number line.
	 */
	public void setupForRelativeTime(String meterPoint, TimeInterval ival, Date offsetDate, long marginMillis)
	{
		meterPointName = meterPoint;
		timeOffset = offsetDate.getTime();
		// The margin widens both ends: an interval of 1000..3000 ms with a 500 ms margin queries
		// 500..3500 ms.
		queryFrom = new Date(ival.getStartDate().getTime() - marginMillis);
		queryTo = new Date(ival.getEndDate().getTime() + marginMillis);
	}

	/**
	 * Remove a numbered chart.
	 * 
	 * @param chartNum the ID of the chart to remove.  If this is out of range, nothing happens.
	 */
	public void removeChart(int chartNum)
	{
		if (getNumCharts() == 0 || chartNum >= getNumCharts())                // if there are no charts, or requested chart is out of range
			return;

		int newNumCharts = getNumCharts() - 1;

		LayoutSeriesDescription[][] newLayouts = new LayoutSeriesDescription[newNumCharts][];
		// Copies charts before chartNum, then shifts the rest down: removing chart 1 of 4 keeps 0,
		// 2 and 3 as 0, 1 and 2.
		System.arraycopy(layouts, 0, newLayouts, 0, chartNum);
		System.arraycopy(layouts, chartNum + 1, newLayouts, chartNum, newNumCharts - chartNum);
		layouts = newLayouts;

		SingleChartDataModel[] newDataModelsY1 = new SingleChartDataModel[newNumCharts];
		System.arraycopy(dataModelsY1, 0, newDataModelsY1, 0, chartNum);
		System.arraycopy(dataModelsY1, chartNum + 1, newDataModelsY1, chartNum, newNumCharts - chartNum);
		dataModelsY1 = newDataModelsY1;
		
	}

	/**
	 * Set up this chart model for displaying or plotting an absolute-time chart,
	 * i.e. the times are not shifted by any offset.
	 */
	public void setupForAbsoluteTime(String meterPoint, TimeInterval ival)
	{
		meterPointName = meterPoint;
		setTimeInterval(ival);
	}
	
	// utility methods
	// we assume there is only one query per series.
	
	public int getNumNonEmptySeries()
	{
		int count = 0;
		for (int c = 0; c < getNumCharts(); c++)
		{
			// generate() must have run since layouts last grew, because dataModelsY1 is indexed by
			// chart count.
			count += dataModelsY1[c].getNumVisibleSeries();
		}
		return count;
	}
	
	public void addSeries(int chartNum, LayoutSeriesDescription layoutToAdd)
	{
		// resize the chart array, if necessary
		if (chartNum >= getNumCharts())
		{
			// Skipped indexes get empty series arrays so generate() can walk every chart. Example:
			// 2 charts and chartNum 4 gives 5 charts, with 2 and 3 empty.
			LayoutSeriesDescription[][] newLayouts = new LayoutSeriesDescription[chartNum + 1][];
			System.arraycopy(layouts, 0, newLayouts, 0, layouts.length);
			for (int i = 0; i < newLayouts.length; i++)
			{
				if (newLayouts[i] == null)
					newLayouts[i] = new LayoutSeriesDescription[0];
			}
			layouts = newLayouts;
		}
		
		// resize the series array for the given chart
		LayoutSeriesDescription[] oldLayouts = layouts[chartNum];
		LayoutSeriesDescription[] newLayouts = new LayoutSeriesDescription[oldLayouts.length + 1];
		
		System.arraycopy(oldLayouts, 0, newLayouts, 0, oldLayouts.length);
		newLayouts[oldLayouts.length] = layoutToAdd;
		
		layouts[chartNum] = newLayouts;
	}
	
	/**
	 * @return the number of different Y1 charts.
	 */
	public int getNumCharts()
	{
		return layouts.length;
	}

	/**
	 * Run all the queries specified to retrieve the data.
	 * @throws Exception if the queries or data structure generation fails.
	 */
	public void generate() throws Exception
	{
		// create the query for the meter point and time interval
		query = new QueryByMeterPoint(dataSource, new IntervalAtPosition(meterPointName, queryFrom, queryTo));
		
		dataModelsY1 = new SingleChartDataModel[layouts.length];
		for (int c = 0; c < layouts.length; c++)
		{
			dataModelsY1[c] = new SingleChartDataModel(16, timeOffset, timeMultiplier, "");
			for (LayoutSeriesDescription layout : layouts[c])
			{
				// Only registers the series; the lists are read by extractDataFromQueries after
				// the single queryByMeterPoint call, so every series is added first.
				List<CtdatParameterValues> results = query.addQuery(layout.queryStorer, layout.queryParameter);
				dataModelsY1[c].addSeries(layout.legendTitle, results, layout.channel);
			}
		}
		
		query.queryByMeterPoint();
		
		for (SingleChartDataModel model : dataModelsY1)
			model.extractDataFromQueries();
		
		findFirstAndLastDates();
	}
	
	/**
	 * Get the latest configuration file for the meter point stored in this multi chart model.
	 * 
	 * @return the latest configuration file, or null if there are none
	 */
	public ConfigFileRef getLatestConfiguration()
	{
		// Searches up to queryTo, so the interval must be set first. The last entry counts as the
		// latest only if findConfigs lists oldest first.
		List<ConfigFileRef> configs = dataSource.findConfigs(meterPointName, new Date(0), queryTo);
		if (configs.isEmpty())
			return null;
		return configs.get(configs.size() - 1);
	}

	private void findFirstAndLastDates()
	{
		firstX = Double.MAX_VALUE;
		lastX = -Double.MAX_VALUE;
		for (SingleChartDataModel model : dataModelsY1)
		{
			if (model.getNumVisibleSeries() > 0)
			{
				firstX = Math.min(model.xMinimum, firstX);
				lastX = Math.max(model.xMaximum, lastX);
			}
		}
	}
}
