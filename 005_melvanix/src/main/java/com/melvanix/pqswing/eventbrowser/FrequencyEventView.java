/*
 * Shows a quickview chart of the average frequency measured around one event. createDataModelFor
 * queries the event's meter point over the event, widened by a preference margin on each side.
 * showEventDetails then sets the axis ranges from that data and binds it to the chart's second
 * data view. init must run first, because it installs the toolbar and configures the chart.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;
import com.melvanix.pqswing.charts.SingleChartDataModel;
import com.melvanix.pqswing.commons.ChartFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.data.JCDefaultDataSource;

import java.awt.Color;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class FrequencyEventView extends DefaultEventViewController {
	private static final Logger LOG = Logger.getLogger(FrequencyEventView.class);
	
	private JCChart chart = ChartFactory.createPrettyChart();
	
	public void init(WindowController wc) {
		super.init(wc);
		panel.setToolBar(wc.createToolBar("dipviewtools-eventbrowser-menu"));
  		setupTrendChart(chart); 
		panel.setContent(chart);
	}

	/**
	 * Turns off automatic axis bounds so that showEventDetails can set them for each event. Data
	 * view 0 holds the fixed threshold series, and the new data view 1 receives each event's data
	 * later.
	 */
	private void setupTrendChart(JCChart chart) {
		// X-Axis
		JCAxis xaxis = chart.getChartArea().getXAxis(0);
		xaxis.setPrecisionIsDefault(false);
		xaxis.setPrecision(3);
		xaxis.getTitle().setText("Time from start of event (seconds)");
		xaxis.setMinIsDefault(false);    
		xaxis.setMaxIsDefault(false);    

		// Y-Axis
		JCAxis yaxis = chart.getChartArea().getYAxis(0);
		yaxis.getTitle().setText("% of declared Voltage");
		yaxis.setMinIsDefault(false);    
		yaxis.setMaxIsDefault(false);    
		
		// Legend
		chart.getLegend().setAnchor(32);
		chart.getLegend().setOrientation(0);

		// Data Views
		chart.setDataView(1, new ChartDataView());
		chart.getDataView(0).setDataSource(new JCDefaultDataSource(
			trendChartThresholdSeriesX,trendChartThresholdSeriesY,
			new String[] {"Max","Min"},new String[] {"Max","Min"},""));
		chart.getDataView(0).setVisibleInLegend(false);
		chart.getLegend().setVisible(true);
		for (int s = 0; s < chart.getDataView(0).getNumSeries(); s++) {
			setChartLineStyle(chart.getDataView(0).getSeries(s).getStyle(),2,Color.black);
		}
		// Sets the threshold arrays to one segment at x = 0, running from 1e6 down to -1e6.
		trendChartThresholdSeriesX[0][0] = trendChartThresholdSeriesX[0][1] = 0;
		trendChartThresholdSeriesY[0][0] = 1e6;
		trendChartThresholdSeriesY[0][1] = -1e6;
	}
	
	private Color[] voltageColors = new Color[] {Color.red,Color.green.darker(),Color.blue};
	
	private double[][] trendChartThresholdSeriesX = new double[1][2];
	private double[][] trendChartThresholdSeriesY = new double[1][2];
	
	/**
	 * A symbol size of zero leaves plain lines of the given width and colour.
	 */
	private void setChartLineStyle(JCChartStyle style,int lineWidth,Color color) {
		style.setSymbolShape(0);
		style.setSymbolSize(0);
		style.setLineWidth(lineWidth);
		style.setLineColor(color);
	}
		
	protected CachedEventDisplayModel createDataModelFor(RecordedEvent e) {
		// Converts the preference from seconds to milliseconds, truncated to int. For example, 2.5
		// s gives 2500 ms, so the query runs from 2.5 s before the event starts to 2.5 s after it
		// ends.
		int prePostMillis = (int) (1000*windowController.context.globalPreferencesStore.getPreferences().eventPreviewPrePostSeconds);
		IntervalAtPosition selection = new IntervalAtPosition(e.getMeterPointName(),new Date(e.getStartDate().getTime()-prePostMillis),new Date(e.getEndDate().getTime()+prePostMillis)); 
		
		QueryByMeterPoint query = new QueryByMeterPoint(windowController.context.dataSource,selection);
		SingleChartDataModel dataModel = new SingleChartDataModel(4,e.getStartDate().getTime(),0.001,"");
		List<CtdatParameterValues> processor = query.addQuery("Storer.Sec3.AveParams.Derived","FREQ.1.MAG.AVE");
		dataModel.addSeries("Phase 1", processor, 0);
		try {
			query.queryByMeterPoint();
			dataModel.extractDataFromQueries();
			return new CachedEventDisplayModel(dataModel,canShowWavesFor(e),dataModel.getYSeries(0).length > 0);
		} catch (Exception ex) {
			LOG.debug("Error getting data model"+ex);
			return null;
		}		
	}

	/**
	 * Expects the model to be a SingleChartDataModel. It returns false for null or empty data
	 * before touching the chart.
	 */
	protected boolean showEventDetails(RecordedEvent theEvent, Object model) {
		if (model == null) return false;
		SingleChartDataModel chartModel = (SingleChartDataModel) model;
		
		if (chartModel.getYSeries(0).length == 0) return false;
		// Batching groups the axis and data changes into one update, and batching is ended on both
		// the success path and the failure path.
		chart.setBatched(true);
		try {

			JCAxis xaxis = chart.getChartArea().getXAxis(0);
			xaxis.setMin(chartModel.xMinimum);
			// The upper x bound is capped at the preview-maximum preference, so data past that
			// many seconds is not shown.
			xaxis.setMax(Math.min(chartModel.xMaximum,windowController.context.globalPreferencesStore.getPreferences().eventPreviewMaxSeconds));

			JCAxis yaxis = chart.getChartArea().getYAxis(0);
			// Pads the y range by 10% on each side: data from 49.8 to 50.2 gives a border of 0.04
			// and an axis from 49.76 to 50.24.
			double borderY = 0.1*(chartModel.yMaximum - chartModel.yMinimum);
			yaxis.setMin(chartModel.yMinimum - borderY);
			yaxis.setMax(chartModel.yMaximum + borderY);

			chart.getDataView(1).setDataSource(chartModel);

			for ( int s = 0; s < chart.getDataView(1).getNumSeries(); s++ ) {
				setChartLineStyle(chart.getDataView(1).getSeries(s).getStyle(),2,voltageColors[s]);
			}

			chart.setVisible(true);
			chart.setBatched(false);
			return true;
		} catch (Exception ex) {
			chart.setVisible(false);
			chart.setBatched(false);
			LOG.warn("Showing trends",ex);
			return false;
		}
	}
}
