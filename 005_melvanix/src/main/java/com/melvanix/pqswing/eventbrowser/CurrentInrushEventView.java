/*
 * Shows a current-inrush event as a chart of the three phase RMS currents around the event. init
 * builds the chart once. Data view 0 carries a fixed black threshold series, the axis limits are
 * set by hand, and an empty data view 1 is added for the event data. createDataModelFor, reached
 * through the base class cache, queries cycle RMS currents for the event window and wraps the
 * result. showEventDetails then scales the axes to that model and plugs it into view 1.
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

public class CurrentInrushEventView extends DefaultEventViewController {
	private static final Logger LOG = Logger.getLogger(CurrentInrushEventView.class);

	private JCChart chart = ChartFactory.createPrettyChart();

	@Override
	public void init(WindowController wc) {
		// super.init must run first, because it stores the window controller and the preferences
		// that createDataModelFor and showEventDetails read.
		super.init(wc);
		panel.setToolBar(wc.createToolBar("dipviewtools-eventbrowser-menu"));
		setupTrendChart(chart);
		panel.setContent(chart);
	}

	private void setupTrendChart(JCChart chart) {
		JCAxis xaxis = chart.getChartArea().getXAxis(0);
		xaxis.setPrecisionIsDefault(false);
		xaxis.setPrecision(3);
		xaxis.getTitle().setText("Time from start of event (seconds)");
		// Automatic limits are turned off on both axes, so showEventDetails must set the minimum
		// and maximum for every event it shows.
		xaxis.setMinIsDefault(false);
		xaxis.setMaxIsDefault(false);

		JCAxis yaxis = chart.getChartArea().getYAxis(0);
		yaxis.getTitle().setText("Current (primary)");
		yaxis.setMinIsDefault(false);
		yaxis.setMaxIsDefault(false);

		chart.getLegend().setAnchor(32);
		chart.getLegend().setOrientation(0);

		chart.setDataView(1, new ChartDataView());
		// View 0 gets a source holding one series of two points from the threshold arrays,
		// labelled "Max" and "Min". That view is then kept out of the legend, so the legend lists
		// only the phase series of view 1.
		chart.getDataView(0).setDataSource(
				new JCDefaultDataSource(trendChartThresholdSeriesX, trendChartThresholdSeriesY, new String[] { "Max", "Min" }, new String[] { "Max", "Min" }, ""));

		chart.getDataView(0).setVisibleInLegend(false);
		chart.getLegend().setVisible(true);
		for (int s = 0; s < chart.getDataView(0).getNumSeries(); s++)
			setChartLineStyle(chart.getDataView(0).getSeries(s).getStyle(), 2, Color.black);

		// Both points share x = 0, the event start on the time axis, with y running from 1.0e6
		// down to -1.0e6; together they describe a vertical segment at the start of the event.
		trendChartThresholdSeriesX[0][0] = trendChartThresholdSeriesX[0][1] = 0;
		trendChartThresholdSeriesY[0][0] = 1.0e6;
		trendChartThresholdSeriesY[0][1] = -1.0e6;
	}

	/**
	 * Indexed by series number in showEventDetails, so the three phases take red, dark green and
	 * blue in turn.
	 */
	private Color[] seriesColours = { Color.red, Color.green.darker(), Color.blue, Color.GRAY };

	private double[][] trendChartThresholdSeriesX = new double[1][2];
	private double[][] trendChartThresholdSeriesY = new double[1][2];

	private void setChartLineStyle(JCChartStyle style, int lineWidth, Color color) {
		style.setSymbolShape(0);
		style.setSymbolSize(0);
		style.setLineWidth(lineWidth);
		style.setLineColor(color);
	}

	@Override
	protected CachedEventDisplayModel createDataModelFor(RecordedEvent e) {
		// The pre/post preference is applied on both sides. With 0.5 seconds, an event from t to
		// t+1000 ms is queried from t-500 to t+1500 ms.
		long preEventTrendMillis = (long) (prefs.eventPreviewPrePostSeconds * 1000d);
		IntervalAtPosition selection = new IntervalAtPosition(e.getMeterPointName(), new Date(e.getStartDate().getTime() - preEventTrendMillis), new Date(e.getEndDate().getTime()
				+ preEventTrendMillis));
		QueryByMeterPoint query = new QueryByMeterPoint(windowController.context.dataSource, selection);
		SingleChartDataModel dataModel = new SingleChartDataModel(3, e.getStartDate().getTime(), 0.001, "");
		// One RMS current query feeds all three series, which pick their phase by index 0 to 2.
		// The list is filled only by queryByMeterPoint, so the series are added first and the data
		// is extracted after the query runs.
		List<CtdatParameterValues> processor = query.addQuery("Storer.Cycle.RMS", "I.ALL.MAG.RMS");
		dataModel.addSeries("Phase 1", processor, 0);
		dataModel.addSeries("Phase 2", processor, 1);
		dataModel.addSeries("Phase 3", processor, 2);

		query.queryByMeterPoint();

		dataModel.extractDataFromQueries();
		// The phasor action is enabled only when phase 1 returned at least one value; the waves
		// flag comes from a separate waveform-file lookup in the base class.
		return new CachedEventDisplayModel(dataModel, canShowWavesFor(e), dataModel.getYSeries(0).length > 0);
	}

	@Override
	protected boolean showEventDetails(RecordedEvent theEvent, Object model) {
		if (model == null) {
			return false;
		}

		SingleChartDataModel chartModel = (SingleChartDataModel) model;
		if (chartModel.getYSeries(0).length == 0)
			return false;

		// Batching groups the axis and data changes into one update. Both exit paths turn batching
		// off again, so the chart never stays batched after a failure.
		chart.setBatched(true);
		try {
			JCAxis xaxis = chart.getChartArea().getXAxis(0);
			xaxis.setMin(chartModel.xMinimum);
			double maxEventTrendSeconds = windowController.context.globalPreferencesStore.getPreferences().eventPreviewMaxSeconds;
			// The x axis is clamped to the preview maximum, which is read from the global store on
			// each call. For example, with data up to 12 s and a limit of 5 s, the axis ends at 5.
			xaxis.setMax(Math.min(chartModel.xMaximum, maxEventTrendSeconds));

			JCAxis yaxis = chart.getChartArea().getYAxis(0);
			// Ten percent of the data range is added above and below. A range of 100 to 600 gives
			// borderY 50, so the axis limits become 50 and 650.
			double borderY = (chartModel.yMaximum - chartModel.yMinimum) * 0.1;
			yaxis.setMin(chartModel.yMinimum - borderY);
			yaxis.setMax(chartModel.yMaximum + borderY);

			chart.getDataView(1).setDataSource(chartModel);

			for (int s = 0; s < chart.getDataView(1).getNumSeries(); s++)
				setChartLineStyle(chart.getDataView(1).getSeries(s).getStyle(), 2, seriesColours[s]);

			chart.setVisible(true);
			chart.setBatched(false);
			return true;
		} catch (Exception ex) {
			// On any failure the chart is hidden, the exception is logged, and false tells the
			// caller that nothing was shown.
			chart.setVisible(false);
			chart.setBatched(false);
			LOG.warn("Showing trends", ex);
			return false;
		}
	}

}
