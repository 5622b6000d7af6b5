/*
 * Drives the report window. composeUI fills the report list and moves the availability chart to
 * the latest recordings, highlighting that month. It then seeds the form's dates and builds the
 * form with a callback that re-highlights the chart on each selection change. The chart view's
 * meterPoints, highlightStart and highlightEnd are shared state: refreshAvailability writes them
 * from the form and doGenerateReport reads them to set up the assessor. The assessor then fills
 * the selected report, which opens in a new preview window.
 */
package com.melvanix.pqswing.manager;

import com.melvanix.pq.reporting.NRS048AssessmentJasperDataSource;
import com.melvanix.pq.reporting.ReportFactory;
import com.melvanix.pqswing.charts.AvailabilityChartController;
import com.melvanix.pqswing.charts.AvailabilityChartView;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.WindowController;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;

import net.sf.jasperreports.view.JRViewer;

import org.apache.commons.lang.math.NumberUtils;

public class ReportsController implements IWindowContentController {
	/**
	 * Each factory is added to the reports list as is, so its toString supplies both the list text
	 * and the preview window title.
	 */
	private List<ReportFactory> reportFactories = ReportFactory
			.getAllReportFactories();

	private WindowController wc;
	private Action generateReportAction;
	private AvailabilityChartView availView = new AvailabilityChartView();
	private AvailabilityChartController availController;
	private NRS048AssessmentJasperDataSource assessor;

	public ReportsController(GUIContext context) {
		availController = new AvailabilityChartController(availView,
				context.dataSource, "Storer.Trend.AveParams");
		availView.showHighlight = true;
		// Converts the weeks preference to milliseconds; the L suffixes keep the arithmetic in
		// long. Example: 2 weeks gives 86,400,000 × 2 × 7 = 1,209,600,000 ms.
		availView.timeIntervalMillis = 24 * 60 * 60 * 1000L
				* context.globalPreferencesStore.getPreferences()
						.availabilityViewTimeIntervalInWeeks * 7L;
		assessor = new NRS048AssessmentJasperDataSource(context.dataSource,
				"CT Lab PQRM " + context.versionNumber);
	}

	/**
	 * Appends to the combo model without clearing it. Only the selected point goes to the chart.
	 */
	public void setMeterPoints(List<String> mps, String selectedMP) {
		for (String meterPoint : mps)
			reportPanelFactory.meterPointsModel.addElement(meterPoint);
		reportPanelFactory.meterPointCombo.setSelectedItem(selectedMP);
		availView.meterPoints = Arrays.asList(selectedMP);
	}

	public void setMeterPoint(String meterPoint) {
		setMeterPoints(Arrays.asList(meterPoint), meterPoint);
	}

	/**
	 * Although it is declared after the methods, this field is initialised along with the other
	 * field initialisers before the constructor body runs.
	 */
	private ReportPanelFactory reportPanelFactory = new ReportPanelFactory();

	@Override
	public void composeUI(WindowController windowController, JPanel panel) {
		wc = windowController;
		wc.setTitle("printpreview16.gif", "Generate PQ Reports", null);

		generateReportAction = wc.bindAction("generate-reporter-command", this,
				"doGenerateReport");

		panel.setLayout(new BorderLayout());
		for (ReportFactory factory : reportFactories)
			reportPanelFactory.reportsListModel.addElement(factory);
		// Dates are seeded before populateReportSelectionPanel attaches its listeners, so this
		// seeding neither triggers refreshAvailability nor the end-date adjustment.
		Date lastRecordings = availController.moveToLatestRecordings(
				new Date(), 1);
		availController.highlightWholeMonth(lastRecordings);
		reportPanelFactory.setDate(availView.highlightStart);

		reportPanelFactory.populateReportSelectionPanel(panel,
				availView.ganttChart, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						refreshAvailability();
					}
				}, generateReportAction);
	}

	private void refreshAvailability() {
		availView.meterPoints = Arrays
				.asList(reportPanelFactory.meterPointCombo.getSelectedItem()
						.toString());
		// A custom range highlights start to end; otherwise the whole chosen month is highlighted.
		// In both cases the chart is then redrawn.
		if (reportPanelFactory.isCustomDate()) {
			availController.highlightCustom(reportPanelFactory.getStartDate()
					.getTime(), reportPanelFactory.getEndDate().getTime());
		} else {
			availController.highlightWholeMonth(reportPanelFactory.getMonth()
					.getTime());
		}
		availController.refreshView();
	}

	public void doGenerateReport() {
		// The wait cursor is reset after the try/catch, so it is restored whether or not the
		// report succeeds.
		wc.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// Collects garbage first so the logged free and used memory figures (in KiB) reflect
			// the state just before the report.
			System.runFinalization();
			System.gc();
			System.runFinalization();
			System.out.println("Pre-report freemem: "
					+ Runtime.getRuntime().freeMemory() / 1024 + " used:"
					+ (Runtime.getRuntime().totalMemory() - Runtime
							.getRuntime().freeMemory()) / 1024);

			ReportFactory reportFactory = (ReportFactory) reportPanelFactory.reportsList
					.getSelectedValue();
			reportFactory.loadDesign();

			// Get voltage level from combo, if not parsable, assume 230V
			double voltageLevel = NumberUtils.toDouble(
					reportPanelFactory.voltLevelCombo.getSelectedItem()
							.toString(), 230);
			// These index checks depend on the item order set in ReportPanelFactory.
			boolean investigation = reportPanelFactory.reportPurposeCombo
					.getSelectedIndex() > 0;
			boolean threePhaseCustomers = reportPanelFactory.customerTypeCombo
					.getSelectedIndex() == 0;
			boolean islandNetwork = reportPanelFactory.networkTypeCombo
					.getSelectedIndex() > 0;

			// The chart's highlighted range is used rather than the choosers directly;
			// refreshAvailability keeps the two in step.
			if (reportPanelFactory.isCustomDate()) {
				assessor.setMeterPointFromTo(availView.meterPoints.get(0),
						availView.highlightStart, availView.highlightEnd,
						voltageLevel, investigation, threePhaseCustomers,
						islandNetwork);
			} else {
				assessor.setMeterPointMonth(availView.meterPoints.get(0),
						availView.highlightStart, voltageLevel, investigation,
						threePhaseCustomers, islandNetwork);
			}
			// The order is query, then general population, then standard evaluations; harmonic
			// data is queried and filled only for reports that need it.
			assessor.query(reportFactory.isRequiresHarmonicData());
			assessor.populateAll();
			assessor.populateStandardEvaluations();
			if (reportFactory.isRequiresHarmonicData()) {
				assessor.populateHarmonics();
				assessor.populateHarmonicEvaluations();
			}

			JRViewer previewPanel = new JRViewer(
					reportFactory.generateReport(assessor.getParameters()));

			WindowController previewWC = wc.createNewWindow(previewPanel);
			previewWC.setTitle("printpreview16.gif", "Report: "
					+ reportFactory, null);
			previewWC.showWindow(600, 500);
			// The fit takes the viewer's visible width, so the window is shown first.
			previewPanel.setFitWidthZoomRatio();
		} catch (Throwable ex) {
			ex.printStackTrace();
			wc.showActionError("Printing", ex);
		}
		wc.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public boolean mayBeClosed() {
		return true;
	}

	@Override
	public void cleanupOnClose() {
		System.runFinalization();
		System.gc();
	}

}
