/*
 * Drives a trend-charting window that shows stacked time-series charts for one meter point,
 * optionally with an availability Gantt chart above them and a phasor panel beside them. A caller
 * first runs one of doShowDefaultTrend, doShowDefaultDetailTrend, doShowDetailTrend or
 * doShowEvent, which set the title, icon, zoom limit, layout store, time interval and loaded
 * layouts on the shared chart data model. composeUI then builds the panel, binds menu and toolbar
 * commands, and runs the first refreshWithCurrentLayout. Later commands move the availability
 * highlight or change chartsDataModel.layouts and refresh again. In trend modes the highlight
 * drives the chart interval; in event mode times are seconds relative to timeOffset.
 */
package com.melvanix.pqswing.trendcharter;

import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pqswing.charts.AvailabilityChartController;
import com.melvanix.pqswing.charts.AvailabilityChartView;
import com.melvanix.pqswing.charts.LayoutSeriesDescription;
import com.melvanix.pqswing.charts.MultiChartDataModel;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.configeditor.TemplateEditorController;
import com.melvanix.pqswing.settings.ChartLayoutStore;
import com.melvanix.pqswing.util.io.JasperReportPrinter;
import com.melvanix.pqswing.util.swing.PhasorChart;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.util.time.DefaultTimeInterval;
import com.melvanix.util.time.TimeInterval;
import com.jgoodies.swing.panels.SimpleInternalFrame;
import com.klg.jclass.chart.JCPickEvent;
import com.klg.jclass.chart.JCPickListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class TrendCharterController implements IWindowContentController {
	private static final Logger LOG = Logger.getLogger(TrendCharterController.class);
	/**
	 * Supplies the data source, global preferences and chart layout store used by every mode.
	 */
	private GUIContext context;

	/**
	 * Actions whose enabled state this controller toggles; all are assigned in composeUI and stay
	 * null before it runs.
	 */
	private Action actionCopyChartDataToExcel;
	private Action actionCopyChartDataToClipboard;
	private Action actionDeleteChart;
	private Action actionShowAddSeriesDialog;
	private Action actionAddSeriesFromDialog;
	private Action actionCloseAddSeriesDialog;
	private Action actionSaveLayout;
	private Action actionFitCharts;
	private Action actionSetZoomMode;
	private Action actionSetPanMode;
	private Action actionSetPickMode;
	private Action actionPrintCharts;
	private Action actionStartAnimation;
	private Action actionStopAnimation;

	private AvailabilityChartController availController;
	/**
	 * Created in composeUI, so chart-related methods only work after the UI has been composed.
	 */
	public MultiChartController chartsController;

	/**
	 * Field initializers such as availView run before this body, so availView is already non-null
	 * here although it is declared further down.
	 */
	public TrendCharterController(GUIContext guiContext) {
		context = guiContext;
		availView.showHighlight = true;
		// Converts weeks to milliseconds in long arithmetic; for example 2 weeks gives 2 *
		// 86,400,000 * 7 = 1,209,600,000 ms.
		availView.timeIntervalMillis = context.globalPreferencesStore.getPreferences().availabilityViewTimeIntervalInWeeks * (60 * 60 * 24 * 1000L) * 7L;
		availController = new AvailabilityChartController(availView, context.dataSource, "Storer.Trend.AveParams");
		chartsDataModel = new MultiChartDataModel(context.dataSource);
		phasorDataModel = new EventPhasorsDataModel(context.dataSource);
	}

	private AvailabilityChartView availView = new AvailabilityChartView();
	public AddSeriesDialog addSeriesDialog;

	private WindowController windowController;

	/**
	 * Set by the doShow methods and passed to addSeriesDialog.configure in composeUI, so one of
	 * them must run first.
	 */
	private ParameterQueryOptionsFactory parameterFactory;

	/**
	 * Names the layout collection that the load and save dialogs read and write for the current
	 * mode.
	 */
	private String layoutStoreTitle;

	// Default View Range
	private long viewDurationMillis = 7L * 24L * 3600L * 1000L;

	/**
	 * Prepares a detail trend over fromToPop with a 4-hour navigation step; composeUI must follow
	 * to display it.
	 */
	public void doShowDetailTrend(String layoutTitle, String meterPoint, TimeInterval fromToPop) throws IOException {
		// Queries 4 hours of observation sets
		viewDurationMillis = 4L * 60L * 60L * 1000L;

		// Use availability view to highlight the given interval
		availView.meterPoints = Arrays.asList(meterPoint);
		// New Date objects are made so later edits to the highlight leave the caller's interval
		// untouched.
		availView.highlightStart = new Date(fromToPop.getStartDate().getTime());
		availView.highlightEnd = new Date(fromToPop.getEndDate().getTime());
		// Switches the availability view to the Sec3 storer before refreshing, so the Gantt chart
		// lists that storer's recordings.
		availController.storer = "Storer.Sec3.AveParams";
		availController.refreshView();


		zoomLimitSeconds = 60.0;
		layoutStoreTitle = ChartLayoutStore.SEC3_LAYOUTS;
		windowIcon = "busylinechart16.gif";
		windowTitle = "PQ Detail Trends";
		parameterFactory = new ParameterQueryOptionsFactory(ChartLayoutStore.SEC3_LAYOUTS);

		chartsDataModel.meterPointName = meterPoint;
		// Only the first display uses this interval directly; in absolute mode each refresh resets
		// it from the highlight.
		chartsDataModel.setTimeInterval(fromToPop);
		chartsDataModel.layouts = context.chartLayoutStore.loadLayout(layoutStoreTitle, layoutTitle);
	}

	/**
	 * Starts from a zero-length interval at the current time, then moves the highlight to the
	 * latest recordings and widens it to 4 whole hours; because showAbsoluteTime stays true, the
	 * first refresh takes the chart interval from that highlight.
	 */
	public void doShowDefaultDetailTrend(String meterPoint) throws Exception {
		doShowDetailTrend(context.globalPreferencesStore.getPreferences().fastTrendsDefaultLayout, meterPoint,
				new DefaultTimeInterval(new Date(), new Date()));
		Date lastRec = availController.moveToLatestRecordings(new Date(), 1);
		availController.highlightWholeHours(lastRec, 4);
		availController.refreshView();
	}

	public void doShowDefaultTrend(String meterPoint) throws Exception {
		// Use availability view to select highlight limits
		availController.storer = "Storer.Trend.AveParams";
		// For example trendsQueryIntervalInWeeks = 1 gives a 604,800,000 ms step.
		viewDurationMillis = context.globalPreferencesStore.getPreferences().trendsQueryIntervalInWeeks * (7 * 24 * 60 * 60 * 1000L);
		availView.meterPoints = Arrays.asList(meterPoint);
		// Moves the highlight to the latest recordings; the chart interval set below is read from
		// that highlight.
		availController.moveToLatestRecordings(new Date(), context.globalPreferencesStore.getPreferences().trendsQueryIntervalInWeeks);
		availController.refreshView();

		// Use normal 10 min view
		zoomLimitSeconds = 3600.0;
		layoutStoreTitle = ChartLayoutStore.MIN10_LAYOUTS;
		windowIcon = "linechart16.gif";
		windowTitle = "PQ Trends";
		parameterFactory = new ParameterQueryOptionsFactory(ChartLayoutStore.MIN10_LAYOUTS);

		String defaultLayoutTitle = context.globalPreferencesStore.getPreferences().trendsDefaultLayout;

		chartsDataModel.meterPointName = meterPoint;
		chartsDataModel.setTimeInterval(availView.highlightStart, availView.highlightEnd);
		// Displays the default defaultLayoutTitle layout
		chartsDataModel.layouts = context.chartLayoutStore.loadLayout(ChartLayoutStore.MIN10_LAYOUTS, defaultLayoutTitle);
	}

	/**
	 * Must be true before composeUI for the phasor panel to be built; composeUI and
	 * refreshWithCurrentLayout only ever switch it off.
	 */
	public boolean showPhasorAnimation = false;
	/**
	 * doShowEvent clears this, so in event mode the Gantt chart is neither added nor refreshed.
	 */
	public boolean showAvailability = true;

	private String windowTitle;

	private String windowIcon;

	private JComponent phasorComponent;

	/**
	 * Prepares an event profile in which chart times are relative to the event start, with
	 * prePostEventSeconds of margin on each side.
	 */
	public void doShowEvent(String title, String meterPoint, TimeInterval fromTo, double prePostEventSeconds, String layoutToShow) throws Exception {
		LOG.debug("Getting from " + fromTo.getStartDate().getTime() + " to " + fromTo.getEndDate().getTime() + " for layout " + layoutToShow);
		windowIcon = "busylinechart16.gif";
		windowTitle = "PQ Event Profile";
		zoomLimitSeconds = 0.05;
		layoutStoreTitle = ChartLayoutStore.EVENT_LAYOUTS;
		parameterFactory = new ParameterQueryOptionsFactory(ChartLayoutStore.EVENT_LAYOUTS);

		String defaultLayoutTitle = layoutToShow;

		// Times are shown relative to the event start
		eventDisplayName = title;
		phasorDataModel.offsetDate = new Date(fromTo.getStartDate().getTime());
		// Updates the shared timeOffset in place; the same object goes to setupForRelativeTime and
		// is later used for titles and printing.
		timeOffset.setTime(fromTo.getStartDate().getTime());
		// With relative time, refreshes no longer reset the chart interval from the highlight and
		// doFitCharts uses the event window.
		showAbsoluteTime = false;

		availController.storer = "Storer.Trend.AveParams";
		// Show available recordings for trend source
		availView.highlightStart = new Date(fromTo.getStartDate().getTime() - (long) (1e3 * prePostEventSeconds));
		availView.highlightEnd = new Date(fromTo.getEndDate().getTime() + (long) (1e3 * prePostEventSeconds));
		availView.meterPoints = Arrays.asList(meterPoint);

		showAvailability = false;

		chartsDataModel.setupForRelativeTime(meterPoint, fromTo, timeOffset, (long) (1e3 * prePostEventSeconds));

		// Displays the default defaultLayoutTitle layout
		chartsDataModel.layouts = context.chartLayoutStore.loadLayout(ChartLayoutStore.EVENT_LAYOUTS, defaultLayoutTitle);
	}

	public boolean mayBeClosed() {
		return true;
	}

	/**
	 * Stopping the timer is harmless even if the animation was never started.
	 */
	public void cleanupOnClose() {
		animationTimer.stop();
	}

	/**
	 * Builds the window content; it expects one of the doShow methods to have run so the flags,
	 * parameterFactory and data model are set.
	 */
	public void composeUI(WindowController wc, JPanel panel) {
		windowController = wc;

		Component tasksMenu = wc.createVerticalTasksMenu("commontasks-trendcharter-menu", null, "Tasks");
		// Chart pick events are forwarded to doPick, which moves the cursor and the phasors.
		chartsController = new MultiChartController(tasksMenu, new JCPickListener() {
			public void pick(JCPickEvent e) {
				doPick(e);
			}
		},
				SwingFactory.decorateToolBar(wc.createToolBar("charts-trandcharter-menu", SwingConstants.HORIZONTAL)));

		// Commands are bound to methods named by string, so renaming one of the do methods means
		// updating the string here as well.
		wc.bindAction("showtemplate-trendcharter-command", this, "doShowTemplate");

		actionCopyChartDataToExcel = wc.bindAction("copytoexcel-trendcharter-command", this, "doCopyChartDataToExcel");
		actionCopyChartDataToClipboard = wc.bindAction("copy-trendcharter-command", this, "doCopyChartDataToClipboard");
		actionDeleteChart = wc.bindAction("closechart-trendcharter-command", this, "doCloseChart");

		actionShowAddSeriesDialog = wc.bindAction("selectseries-trendcharter-command", this, "doShowAddSeriesDialog");
		actionAddSeriesFromDialog = wc.bindAction("addseries-trendcharter-command", this, "doAddSeriesFromDialog");
		actionCloseAddSeriesDialog = wc.bindAction("canceladdseries-trendcharter-command", this, "doCloseAddSeriesDialog");

		wc.bindAction("loadlayout-trendcharter-command", this, "doLoadLayout");
		actionSaveLayout = wc.bindAction("savelayout-trendcharter-command", this, "doSaveLayout");
		actionFitCharts = wc.bindAction("fitcharts-trendcharter-command", this, "doFitCharts");
		// Zoom, pan and pick modes are bound to the charts controller rather than to this class.
		actionSetZoomMode = wc.bindAction("zoommode-trendcharter-command", chartsController, "setZoomMode");
		actionSetPanMode = wc.bindAction("panmode-trendcharter-command", chartsController, "setPanMode");
		actionSetPickMode = wc.bindAction("cursormode-trendcharter-command", chartsController, "setPickMode");
		actionPrintCharts = wc.bindAction("print-trendcharter-command", this, "doPrintCharts");

		wc.bindAction("next-datesselector-command", this, "doNextInterval");
		wc.bindAction("previous-datesselector-command", this, "doPreviousInterval");
		wc.bindAction("choose-datesselector-command", this, "doChooseDate");

		wc.bindAction("next-phasors-trendcharter-command", this, "doAdvancePhasors");
		actionStartAnimation = wc.bindAction("start-phasors-trendcharter-command", this, "doStartAnimation");
		actionStopAnimation = wc.bindAction("stop-phasors-trendcharter-command", this, "doStopAnimation");
		wc.bindAction("show-phasors-trendcharter-command", this, "doShowHidePhasors");

		chartsController.multiChartPanel.treeSelectionModel.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				doTreeSelectionChanged(e.getNewLeadSelectionPath());
			}
		});

		// The dialog is built after the add and cancel actions exist because it receives them.
		addSeriesDialog = new AddSeriesDialog(JOptionPane.getFrameForComponent(chartsController.multiChartPanel),
				true, actionAddSeriesFromDialog, actionCloseAddSeriesDialog);
		addSeriesDialog.configure(parameterFactory);

		// Copy and delete stay disabled until a chart node is selected in the tree;
		// doTreeSelectionChanged then updates them.
		actionCopyChartDataToClipboard.setEnabled(false);
		actionCopyChartDataToExcel.setEnabled(false);
		actionDeleteChart.setEnabled(false);
		actionPrintCharts.setEnabled(true);

		panel.setLayout(new BorderLayout());

		if (showAvailability) {
			SimpleInternalFrame availabilityPanel = SwingFactory.borderMe("eye16.gif", "Available recordings", availView.ganttChart);
			availabilityPanel.setToolBar(wc.createToolBar("datesselector-menu"));
			panel.add(availabilityPanel, BorderLayout.NORTH);
		}

		// Check if there are any Phasor readings first
		try {
		// Probes for phasor data over the highlight and switches the phasor panel off when none is
		// found; this runs even when the flag is already false. A failure is only logged and
		// leaves the flag as it was.
		if (!phasorDataModel.doPhasorQuery(new IntervalAtPosition(chartsDataModel.meterPointName,
				availView.highlightStart, availView.highlightEnd))) {
            // no phasors in current view
            showPhasorAnimation = false;
        }
		} catch (Exception e1) {
		    LOG.debug("While testing for phasor readings: " + e1);
		}


		// The layout chosen here is fixed for the life of the window; later changes to the flag
		// only hide the panel.
		if (showPhasorAnimation) {
			phasorComponent = createPhasorPanel();
			phasorSplitter = SwingFactory.createStrippedSplitPane(JSplitPane.HORIZONTAL_SPLIT, chartsController.multiChartPanel, phasorComponent, .70);
			panel.add(phasorSplitter, BorderLayout.CENTER);
			// The animation timer is not started until doStartAnimation runs.
			actionStopAnimation.setEnabled(false); // assume not running
		} else {
			panel.add(chartsController.multiChartPanel, BorderLayout.CENTER);
		}

		// The toolbar with phasor controls is used only when the phasor panel was built.
		String toolbarName = showPhasorAnimation ? "phasormaintools-trendcharter-menu" : "maintools-trendcharter-menu";
		windowController.setTitle(windowIcon, windowTitle, wc.createToolBar(toolbarName, SwingConstants.HORIZONTAL));

		try {
			// A failed first refresh is logged and the window still opens, possibly with no
			// charts.
			refreshWithCurrentLayout();
		} catch (Exception ex) {
			// Not fatal: the window stays open and only the failure is logged.
		    LOG.debug("Trying to refresh current layout: " + ex);
		}
	}

	/**
	 * Created eagerly even when no phasor panel is shown; showPhasors and the animation draw into
	 * these instances.
	 */
	public PhasorChart viPhasorChart = new PhasorChart("");
	public PhasorChart powerPhasorChart = new PhasorChart("");

	private JSplitPane phasorSplitter;

	/**
	 * Grids are π/6 (30°) for voltages and currents and π/2 (90°) quadrants for power, with the
	 * four power quadrants labelled.
	 */
	private JComponent createPhasorPanel() {
		viPhasorChart.setGrid(Math.PI / 6.0);
		powerPhasorChart.setGrid(Math.PI / 2.0);
		powerPhasorChart.topLeftTitle = "Export L";
		powerPhasorChart.topRightTitle = "Import L";
		powerPhasorChart.bottomLeftTitle = "Export C";
		powerPhasorChart.bottomRightTitle = "Import C";
		// The columns are pad, fill, pad; the rows are pad, header, pad, V/I chart, pad, label,
		// pad, header, pad, power chart, pad. The two -1.0 rows share the leftover height, and a
		// constraint such as "1, 3" means column 1, row 3.
		int PAD = 5;
		// -1.0 fills the remaining space, -2.0 uses the preferred size
		JPanel panel = new JPanel(new TableLayout(new double[][]{
				{PAD, -1.0, PAD},
				{PAD, -2.0, PAD, -1.0, PAD, -2.0, PAD, -2.0, PAD, -1.0, PAD}
		}));
		panel.add(SwingFactory.createHeader("Voltages + Currents"), "1, 1");
		panel.add(viPhasorChart, "1, 3");
		panel.add(new JLabel("(anti-clockwise phase rotation)"), "1, 5");
		panel.add(SwingFactory.createHeader("Total Power"), "1, 7");
		panel.add(powerPhasorChart, "1, 9");
		return windowController.frameView("Phasors", "phasors16.gif", "phasors-trendcharter-menu", panel);
	}

	/**
	 * Opens the chooser 48 hours before the highlight end. Durations of one week or more snap to
	 * whole weeks by integer division (10 days becomes 1 week); shorter ones start at the chosen
	 * date, for example a 4-hour window.
	 */
	public void doChooseDate() {
		try {
			Date selectedDate = new Date(availView.highlightEnd.getTime() - (48L * 60L * 60L * 1000L));
			if (!SwingFactory.chooseDateFromDialog(selectedDate, windowController.getFrame()))
				return;
			if (viewDurationMillis >= 7L * 24L * 3600L * 1000L) {
				availController.highlightWholeWeeks(selectedDate, (int) (viewDurationMillis / (7L * 24L * 3600L * 1000L)));
			} else {
				availView.highlightStart = selectedDate;
				availView.highlightEnd = new Date(availView.highlightStart.getTime() + viewDurationMillis);
			}
			refreshWithCurrentLayout();
		} catch (Throwable ex) {
			windowController.showActionError("Changing date of trends", ex);
		}
	}

	/**
	 * Cancelling the dialog returns without touching the current layouts or refreshing.
	 */
	public void doLoadLayout() {
		LoadLayoutDialog dialog = new LoadLayoutDialog(context.chartLayoutStore, windowController.getFrame(), true);
		try {
			dialog.pack();
			windowController.centerWindow(dialog);
			if (!dialog.showModal(layoutStoreTitle))
				return;
			chartsDataModel.layouts = dialog.selectedLayout;
			refreshWithCurrentLayout();
		} catch (Throwable ex) {
			windowController.showActionError("Loading Layout", ex);
		}
	}

	/**
	 * Shifts the highlight forward by one view duration; the refresh then reloads the charts from
	 * the new highlight in absolute mode.
	 */
	public void doNextInterval() {
		try {
			availController.moveHighlight(viewDurationMillis);
			refreshWithCurrentLayout();
		} catch (Throwable ex) {
			windowController.showActionError("Showing Next Interval", ex);
		}
	}

	/**
	 * Same as doNextInterval but shifts backward by one view duration.
	 */
	public void doPreviousInterval() {
		try {
			availController.moveHighlight(-viewDurationMillis);
			refreshWithCurrentLayout();
		} catch (Throwable ex) {
			windowController.showActionError("Showing Previous Interval", ex);
		}
	}

	public void doAdvancePhasors() {
		try {
			advancePhasors();
		} catch (Throwable ex) {
			windowController.showActionError("Showing next phasor position", ex);
		}
	}

	/**
	 * Steps the phasor model to its next sample and places the chart cursor at the returned time
	 * before repainting both phasor charts.
	 */
	private void advancePhasors() {
		double time = phasorDataModel.gotoNextSample();
		chartsController.multiChartPanel.showXCursor(chartsDataModel, time, false, false);
		viPhasorChart.repaint();
		powerPhasorChart.repaint();
	}

	public void doStartAnimation() {
		try {
			// Coalescing merges queued ticks when advancing falls behind the timer.
			animationTimer.setCoalesce(true);
			animationTimer.start();
			actionStartAnimation.setEnabled(false);
			actionStopAnimation.setEnabled(true);
		} catch (Throwable ex) {
			windowController.showActionError("Starting animation", ex);
		}
	}

	/**
	 * The delay in milliseconds between animation steps; the Timer copies it when the field is
	 * initialized, so later changes have no effect.
	 */
	public int ANIMATION_SPEED = 700;
	/**
	 * Each tick stops the timer once the charts panel is hidden; otherwise it advances one sample,
	 * and any error is swallowed so the animation keeps running.
	 */
	private Timer animationTimer = new Timer(ANIMATION_SPEED, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Stop once the charts panel is no longer visible
			if (!chartsController.multiChartPanel.isVisible())
				animationTimer.stop();
			else {
				try {
					advancePhasors();
				} catch (Throwable ex) {
					// errors during animation are ignored
				}
			}
		}
	});

	/**
	 * Only valid after composeUI built the phasor panel, since phasorComponent and phasorSplitter
	 * are set only there.
	 */
	public void doShowHidePhasors(boolean on) {
		phasorComponent.setVisible(on);
		if (on) phasorSplitter.resetToPreferredSizes();
	}

	public void doStopAnimation() {
		try {
			animationTimer.stop();
			actionStopAnimation.setEnabled(false);
			actionStartAnimation.setEnabled(true);
		} catch (Throwable ex) {
			windowController.showActionError("Stopping animation", ex);
		}
	}

	public EventPhasorsDataModel phasorDataModel;
	public String eventDisplayName;
	/**
	 * Stays at the epoch in trend modes, so relative seconds equal absolute seconds and printing
	 * can add axis values to it in either mode.
	 */
	public Date timeOffset = new Date(0);

	/**
	 * Shared by every refresh, export and layout command; its layouts and dataModelsY1 arrays are
	 * indexed by chart number.
	 */
	private MultiChartDataModel chartsDataModel;

	/**
	 * @return true if no series holds any data.
	 */
	public boolean refreshWithCurrentLayout() throws Exception {
		if (showAbsoluteTime) {
			chartsDataModel.setTimeInterval(availView.highlightStart, availView.highlightEnd);
		}

		if (showAvailability) availController.refreshView();

		// Must run before displayDataModel so the charts show the current interval and layouts.
		chartsDataModel.generate();
		/* Show any Phasors... */
		if (showPhasorAnimation) {
			// Once switched off here the phasor panel stays hidden for the rest of the window's
			// life.
			if (!phasorDataModel.doPhasorQuery(new IntervalAtPosition(chartsDataModel.meterPointName,
					availView.highlightStart, availView.highlightEnd))) {
                // no phasors in current view
				showPhasorAnimation = false;
				doShowHidePhasors(false);
			}
		}
		displayDataModel();
		if (showPhasorAnimation) {
			phasorDataModel.showPhasors(viPhasorChart, powerPhasorChart);
		}

		actionShowAddSeriesDialog.setEnabled(true);
		actionSaveLayout.setEnabled(true);
		actionFitCharts.setEnabled(true);
		actionSetZoomMode.setEnabled(true);
		actionSetPanMode.setEnabled(true);
		actionSetPickMode.setEnabled(true);
		return chartsDataModel.getNumNonEmptySeries() == 0;
	}

	/**
	 * Shows all charts and fits them before setting the title, which is interval-based in absolute
	 * mode and event-based otherwise.
	 */
	private void displayDataModel() throws Exception {
		chartsController.displayCharts(chartsDataModel, showAbsoluteTime, zoomLimitSeconds);
		chartsController.multiChartPanel.showAllCharts();
		doFitCharts();
		if (showAbsoluteTime)
			chartsController.composeIntervalTitle(chartsDataModel.meterPointName, new DefaultTimeInterval(availView.highlightStart, availView.highlightEnd));
		else
			chartsController.composeEventTitle(eventDisplayName, chartsDataModel.meterPointName, timeOffset);
	}

	/**
	 * Each mode sets its own limit (3600, 60 or 0.05 seconds), which is passed to displayCharts.
	 */
	public double zoomLimitSeconds = 3600.0;

	/**
	 * Guards doPick against a pick event that arrives while an earlier one is still being handled.
	 */
	private boolean busyPicking = false;

	public void doPick(JCPickEvent e) {
		double xVal = chartsController.getPickedXValue(e);
		// NaN means the pick did not resolve to an x value, so nothing moves.
		if (busyPicking || Double.isNaN(xVal))
			return;
		busyPicking = true;
		try {
			// The third argument is cleared when phasors are shown, and the phasor model is moved
			// to the same time instead.
			chartsController.multiChartPanel.showXCursor(chartsDataModel, xVal, !showPhasorAnimation, showAbsoluteTime);
			if (showPhasorAnimation) {
				phasorDataModel.moveToTime(xVal);
				viPhasorChart.repaint();
				powerPhasorChart.repaint();
			}
		} finally {
			busyPicking = false;
		}
	}

	/**
	 * A cancelled dialog yields null and a blank title is ignored; the title is trimmed before
	 * saving into the current mode's collection.
	 */
	public void doSaveLayout() {
		String title = JOptionPane.showInputDialog(windowController.getFrame(), "Enter Layout Title", "Save Layout", JOptionPane.QUESTION_MESSAGE);
		if (title != null && title.trim().length() != 0) {
			try {
				context.chartLayoutStore.saveLayout(layoutStoreTitle, title.trim(), chartsDataModel.layouts);
			} catch (Throwable ex) {
				windowController.showActionError("Saving Layout", ex);
			}
		}
	}

	/**
	 * Up to 3 charts share 400 units of height (1→400, 2→200, 3→133 by integer division); more
	 * charts get 163 each, always 762 wide.
	 */
	public void doPrintCharts() {
		try {
			Integer chartHeight;
			Integer chartWidth;
			if (chartsController.multiChartPanel.getNumCharts() <= 3) {
				chartHeight = new Integer(400 / chartsController.multiChartPanel.getNumCharts());
				chartWidth = new Integer(762);
			} else {
				chartHeight = new Integer(163);
				chartWidth = new Integer(762);
			}
			// Axis values are seconds; multiplying by 1000 and adding timeOffset gives absolute
			// dates in trend modes and event-based dates in event mode. The range is taken from
			// the first chart's time axis.
			Date left = new Date(timeOffset.getTime() + (long) (1e3 * chartsController.multiChartPanel.getChart(0).timeAxis.getMin()));
			Date right = new Date(timeOffset.getTime() + (long) (1e3 * chartsController.multiChartPanel.getChart(0).timeAxis.getMax()));
			new JasperReportPrinter().printMultiChart(chartsController.multiChartPanel.getTitle(), chartsDataModel, chartsController.multiChartPanel.getChart(0).mainDataView,
					showAbsoluteTime, left, right, timeOffset, chartWidth, chartHeight);
		} catch (Throwable ex) {
			windowController.showActionError("Printing charts", ex);
		}
	}

	/**
	 * Absolute mode fits the highlight converted to seconds. Event mode asks the model for a
	 * window using 5.0 and the highlight width, for example 5.0 seconds for a 5 s highlight.
	 */
	public void doFitCharts() {
		double t1, t2;
		if (showAbsoluteTime) {
			t1 = availView.highlightStart.getTime() / 1e3;
			t2 = availView.highlightEnd.getTime() / 1e3;
		} else {
			t1 = chartsDataModel.calcEventViewWindowStart(5.0);
			t2 = chartsDataModel.calcEventViewWindowEnd(5.0, (availView.highlightEnd.getTime() - availView.highlightStart.getTime()) / 1e3);
		}
		chartsController.zoomToFit(chartsDataModel.dataModelsY1, t1, t2);
	}

	/**
	 * The chart count is refreshed each time so the dialog offers every existing chart, with a new
	 * chart preselected.
	 */
	public void doShowAddSeriesDialog() {
		addSeriesDialog.setNumCharts(chartsDataModel.getNumCharts());
		addSeriesDialog.setChartSelectionToNewChart();
		addSeriesDialog.setLocationRelativeTo(chartsController.multiChartPanel);
		addSeriesDialog.setVisible(true);
	}

	public void doCloseAddSeriesDialog() {
		addSeriesDialog.setVisible(false);
	}

	/**
	 * Counts non-empty series before adding. If the count does not rise, an error is raised after
	 * the charts were redrawn, and the added series stays in the layouts without the final
	 * refresh.
	 */
	public void doAddSeriesFromDialog() {
		try {
			int numPreviouslyVisibleSeries = chartsDataModel.getNumNonEmptySeries();
			LayoutSeriesDescription layoutDescription = addSeriesDialog.getSeriesLayoutDescription();
			chartsDataModel.addSeries(addSeriesDialog.getSelectedChartNum(), layoutDescription);
			chartsDataModel.generate();
			displayDataModel();
			addSeriesDialog.setNumCharts(chartsDataModel.getNumCharts());
			if (chartsDataModel.getNumNonEmptySeries() <= numPreviouslyVisibleSeries)
				throw new Exception("No recordings found for selected parameter");
			refreshWithCurrentLayout();
		} catch (Throwable ex) {
			windowController.showActionError("Adding Series", ex);
		}
	}

	/**
	 * True in the trend modes and false after doShowEvent.
	 */
	public boolean showAbsoluteTime = true;

	/**
	 * Copy and delete are enabled only while the selected tree path is a chart.
	 */
	public void doTreeSelectionChanged(TreePath treePath) {
		boolean chartSelected = chartsController.isChartSelected(treePath);
		actionCopyChartDataToClipboard.setEnabled(chartSelected);
		actionCopyChartDataToExcel.setEnabled(chartSelected);
		actionDeleteChart.setEnabled(chartSelected);
	}

	/**
	 * The chart is removed from the model and the controller with the same index so their chart
	 * numbering stays aligned before the refresh.
	 */
	public void doCloseChart() {
		int chartNum = chartsController.getSelectedChartNum();
		chartsDataModel.removeChart(chartNum);
		chartsController.removeChart(chartNum);
		try {
			refreshWithCurrentLayout();
		} catch (Throwable ex) {
			windowController.showActionError("Closing chart", ex);
		}
	}

	/**
	 * Loads the configuration of the model's latest configuration into a template and displays it
	 * in a new editor window after that window is shown.
	 */
	public void doShowTemplate() {
		try {
			ConfigTemplate template = new ConfigTemplate();
			template.readFrom(context.dataSource.loadConfig(chartsDataModel.getLatestConfiguration()));
			TemplateEditorController controller = new TemplateEditorController();
			windowController.createNewWindow(controller).showWindow();
			controller.doDisplayTemplate(template);
		} catch (Throwable ex) {
			windowController.showActionError("Showing template", ex);
		}
	}

	/**
	 * The selected chart number indexes both dataModelsY1 and layouts; relative time is requested
	 * in event mode.
	 */
	public void doCopyChartDataToClipboard() {
		try {
			int chartNum = chartsController.getSelectedChartNum();
			ChartModelExporter copier = new ChartModelExporter(chartsDataModel.dataModelsY1[chartNum],
					chartsDataModel.layouts[chartNum]);
			copier.copyToClipboard(!showAbsoluteTime);
		} catch (Throwable ex) {
			windowController.showActionError("Copying chart values to clipboard", ex);
		}
	}

	/**
	 * Same lookup as the clipboard copy, exported through copyToExcel with the same time-mode
	 * flag.
	 */
	public void doCopyChartDataToExcel() {
		try {
			int chartNum = chartsController.getSelectedChartNum();
			ChartModelExporter copier = new ChartModelExporter(chartsDataModel.dataModelsY1[chartNum],
					chartsDataModel.layouts[chartNum]);
			copier.copyToExcel(!showAbsoluteTime);
		} catch (Throwable ex) {
			windowController.showActionError("Copying chart values to Excel", ex);
		}
	}
}
