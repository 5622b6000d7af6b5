package com.melvanix.pqswing.charts;

import com.melvanix.pq.query.events.RecordedEvent;
import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.ChartDataViewSeries;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartLabel;
import com.klg.jclass.chart.JCDataCoord;
import com.klg.jclass.chart.LabelledChartDataModel;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JLabel;

/**
 * Data feeder for scatter plots of events.
 * Can be configured to show totals of each class in the legend and labels.
 * 
 */

public class ScatterChartDataModel extends ChartDataSupport implements
		ChartDataModel, LabelledChartDataModel, ChartDataManageable
{
	private static final long serialVersionUID = -2210787270326116580L;
	private EventScatterPlotPresentation scatterLook;
	private boolean showClassTotalsInLegend;
	private boolean showClassTotalsInLabels;
	private JCChartLabel[] scatterLabels;
	private List<List<RecordedEvent>> eventListsByClass;
	private String legendTitle;
	private double[][] durVals;  // first index = series/class, second index = points
	private double[][] devVals;
	private String[] seriesTitles;

	public ScatterChartDataModel(String titleOfLegend, EventScatterPlotPresentation look, boolean totalsInLegend, boolean totalsInLabels)
	{
		scatterLook = look;
		showClassTotalsInLegend = totalsInLegend;
		showClassTotalsInLabels = totalsInLabels;
		legendTitle = titleOfLegend;
		// Sized by the label array, which may be shorter than allEventClasses; classes past its
		// end get no area label.
		scatterLabels = new JCChartLabel[scatterLook.shortEventClassLabels.length];

		// One row per event class; each stays empty until setEvents fills it.
		durVals = new double[scatterLook.allEventClasses.length][0];
		devVals = new double[scatterLook.allEventClasses.length][0];
		this.seriesTitles = new String[scatterLook.allEventClasses.length];
	}

	/**
	 * Configure a ChartDataView for scatter points.
	 *
	 * Call after generating the chart data with a view using this as its model.
	 * Only sets appearance for the actual scatter points, and does not
	 * affect the areas - these are set up by the method
	 * configureChartAreas.
	 * 
	 * @param dataView the ChartDataView to modify
	 * @param symbolSize the size of all scatter point symbols
	 */
	public void configureChartScatterSeries(ChartDataView dataView, int symbolSize)
	{
		dataView.setChartType(0);
		// series 0 to length-1 are the scatter series - define symbol shape, size, colour.
		for (int i = 0; i < scatterLook.allEventClasses.length; i++)
		{
			ChartDataViewSeries series = dataView.getSeries(i);
			series.getStyle().setLineWidth(0);    // no joins between scatter pts
			series.getStyle().setSymbolSize(symbolSize);
			// Shapes and colours are indexed by class position, so both arrays need at least one
			// entry per event class.
			series.getStyle().setSymbolShape(scatterLook.classSymbolTypes[i]);
			series.getStyle().setSymbolColor(scatterLook.classSymbolColours[i]);
		}
	}

	/**
	 * Configure a ChartDataView to display the class border lines
	 * and the class labels.
	 *
	 * Call after generating the chart data with a view using this as its model.
	 * Only sets appearance for the border lines and text
	 * labels, and sets no styling for the scatter points.
	 * 
	 * @param dataView the ChartDataView to modify
	 * @param colour the colour of the border lines and labels
	 */
	public void configureChartAreas(ChartDataView dataView, Color colour)
	{
		// series after the class series holds the border lines - define common appearance
		ChartDataViewSeries series = dataView.getSeries(scatterLook.classSymbolTypes.length);
		// The border-line series sits at index classSymbolTypes.length, which is getNumSeries() -
		// 1 only when that array is as long as allEventClasses.
		series.setVisibleInLegend(false);
		series.getStyle().setLineWidth(1);
		series.getStyle().setSymbolShape(0);
		series.getStyle().setLineColor(colour);

		for (int i = 0; i < scatterLabels.length; i++)
		{
			// Labels are kept so setEvents can rewrite their text; with totals in labels enabled
			// this method must run before setEvents.
			scatterLabels[i] = addChartLabel(dataView.getParent(), scatterLook.shortEventClassLabels[i], new JCDataCoord(scatterLook.classLabelLocationDuration[i], scatterLook.classLabelLocationDeviation[i]), colour);
		}
		
	}

	/**
	 * Convenience method for adding a label to the chart.
	 * 
	 * @param text the text to show 
	 * @param coord the data coordinate the label is attached to
	 */
	private JCChartLabel addChartLabel(JCChart chart, String text, JCDataCoord coord, Color textColour)
	{
		JCChartLabel label = new JCChartLabel(text);
		label.setAttachMethod(2);
		label.setDataCoord(coord);
		JLabel theLabel = (JLabel) label.getComponent();
		theLabel.setForeground(textColour);
		theLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		chart.getChartLabelManager().addChartLabel(label);
		
		return label;
	}
	
	/**
	 * Define the data for the chart.
	 * Events whose class is not in the allEventClasses variable
	 * of the object passed as look to the constructor are not shown.
	 * 
	 * @param allEvents all the events to display (unfiltered)
	 */
	public void setEvents(Collection<RecordedEvent> allEvents)
	{
		// Order matters: labels read eventListsByClass and legend titles read the durVals lengths,
		// so grouping and extraction come first.
		eventListsByClass = groupEventsByClass(allEvents);
		extractSeriesArrays();

		if (showClassTotalsInLabels)
		{
			for (int i = 0; i < scatterLabels.length; i++)
			{
				scatterLabels[i].setText(scatterLook.shortEventClassLabels[i] + " (" + eventListsByClass.get(i).size() + ")");
			}
		}
		
		generateLegendTitles();
		// Fired last, once arrays and titles are complete, so listeners never read a partial
		// update.
		fireChartDataEvent(13, 0, 0);
	}
	
	private void extractSeriesArrays()
	{
		// extract into individual arrays: durations in seconds, deviations in percent
		for (int t = 0; t < eventListsByClass.size(); t++)
		{
			List<RecordedEvent> events = eventListsByClass.get(t);
			durVals[t] = new double[events.size()];
			devVals[t] = new double[events.size()];
			for (int e = 0; e < events.size(); e++)
			{
				RecordedEvent event = events.get(e);
				// Example: 250 ms becomes 0.25 s, and a residual ratio of 0.45 becomes 45 %.
				durVals[t][e] = event.getDuration() / 1000d;
				devVals[t][e] = 100d * event.getResidualVoltageRatio();
			}
		}
	}

	/**
	 * Copy the all events into class-specific lists of events
	 * 
	 * @param allEvents to filter
	 * @return the subset of the allEvents, grouped by class 
	 */
	private List<List<RecordedEvent>> groupEventsByClass(Collection<RecordedEvent> allEvents)
	{
		List<List<RecordedEvent>> accums = new ArrayList<List<RecordedEvent>>();
		
		for (int t = 0; t < scatterLook.allEventClasses.length; t++)
		{
			accums.add(new ArrayList<RecordedEvent>());
		}

		for (RecordedEvent event : allEvents)
		{
			for (int t = 0; t < scatterLook.allEventClasses.length; t++)
			{
				// The first matching class wins; an event matching no class is dropped and never
				// plotted.
				if (event.getClassification().equals(scatterLook.allEventClasses[t]))
				{
					accums.get(t).add(event);
					break;
				}
			}
		}
		
		return accums;
	}

	/**
	 * Valid only after setEvents has run; an out-of-range series or point index returns null.
	 */
	public RecordedEvent getEvent(int series, int point)
	{
		if (series >= 0 && series < scatterLook.allEventClasses.length)
		{
			List<RecordedEvent> events = eventListsByClass.get(series);
			if (point >= 0 && point < events.size())
			{
				return events.get(point);
			}
			else
				return null;
		}
		else
			return null;
	}
	
	/**
	 * Regenerate the legend titles for all event classes, optionally with the number of events.
	 */
	private void generateLegendTitles()
	{
		for (int i = 0; i < scatterLook.allEventClasses.length; i++)
		{
			seriesTitles[i] = scatterLook.allEventClasses[i].getShortDescription();
			if (showClassTotalsInLegend)
			{
				// Example: "Dip (1 event)" for one event, "Dip (3 events)" for three.
				seriesTitles[i] += " (" + durVals[i].length + " event" + (durVals[i].length == 1 ? ")" : "s)");
			}
		}
	}

	public ChartDataManager getChartDataManager()
	{
		return this;
	}

	public int getNumSeries()
	{
		return seriesTitles.length + 1;		// one series per event class + one for limit decorations
	}

	public double[] getYSeries(int index)
	{
		// Any index at or past the class count returns the shared border-line data, which is why
		// getNumSeries adds one.
		return index < seriesTitles.length ? devVals[index] : scatterLook.classBorderLinesDeviations;
	}

	public double[] getXSeries(int index)
	{
		return index < seriesTitles.length ? durVals[index] : scatterLook.classBorderLinesDurations;
	}

	public String[] getPointLabels()
	{
		return null;
	}

	public String[] getSeriesLabels()
	{
		return seriesTitles;
	}

	public String getDataSourceName()
	{
		return legendTitle;
	}
}
