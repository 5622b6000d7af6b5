/*
 * Runs an event browser window: a highlighted time window on an availability chart picks the
 * period, and power-quality events are queried for each selected meter point in that period. The
 * query class used depends on the event classification preference. The events go to a table, a
 * scatter plot and a time-line panel. Navigation actions (next, previous, choose date, reload)
 * move or keep the highlight, then call getEvents to refill the event lists, then displayEvents to
 * show them. These actions depend on fields that composeUI sets, such as windowController and
 * actionNext. Selecting a row or a scatter point picks a quick view for the event's class, falling
 * back to the default view.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pq.query.events.EN50160EventQuery;
import com.melvanix.pq.query.events.NRS048EventQuery;
import com.melvanix.pq.query.events.NRS048_2003_EventQuery;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.standards.EN50160S_1995_Standard;
import com.melvanix.pq.standards.EventClass;
import com.melvanix.pq.standards.NRS048_1996_Standard;
import com.melvanix.pq.standards.NRS048_2003_Standard;
import com.melvanix.pqswing.charts.AvailabilityChartController;
import com.melvanix.pqswing.charts.AvailabilityChartView;
import com.melvanix.pqswing.charts.EventScatterPlotPresentation;
import com.melvanix.pqswing.charts.Scatterplots;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.configeditor.TemplateEditorController;
import com.melvanix.pqswing.trendcharter.TrendCharterController;
import com.melvanix.pqswing.util.win32.ExcelAdapter;
import com.melvanix.util.time.DefaultTimeInterval;
import com.melvanix.util.time.TimeInterval;
import com.jgoodies.swing.panels.SimpleInternalFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class EventBrowserController implements IWindowContentController {
	private static final Logger LOG = Logger.getLogger(EventBrowserController.class);

	private GUIContext context;
	public ExcelAdapter exceladapter;
	

	
	
	/**
	 * Field initializers run before this body even though most fields are declared further down,
	 * so availView and defaultEventView are already non-null here.
	 */
	public EventBrowserController(GUIContext guiContext) {
		this.context = guiContext;
		availView.showHighlight = true;
		// The L literal keeps the product in long arithmetic: 4 weeks gives 4*24*3600000*7 =
		// 2,419,200,000 ms, which is above the int maximum of 2,147,483,647.
		availView.timeIntervalMillis = context.globalPreferencesStore.getPreferences().availabilityViewTimeIntervalInWeeks
				* 24 * 3600000L * 7;
		availController = new AvailabilityChartController(availView, context.dataSource, "Storer.Trend.AveParams");
		// Position matters: viewControllers[i] handles the classes in row i of
		// eventClassesForViews, and defaultEventView sits last to pair with the empty row.
		viewControllers = new IEventViewController[] {new DipEventView(), new RecorderConfigEventView(),
				new CurrentInrushEventView(), new TransientEventView(), new LayoutSelectionPreview(), defaultEventView};
	}
	/**
	 * Filled by initViews during composeUI; until then every lookup misses and findQuickViewFor
	 * falls back to defaultEventView.
	 */
	private Map<EventClass, IEventViewController> eventViewMap = new HashMap<EventClass, IEventViewController>();
	private IEventViewController defaultEventView = new DefaultEventView();
	/**
	 * Six rows for the six view controllers, matched by index in initViews; the final empty row
	 * maps nothing to the default view.
	 */
	private EventClass[][] eventClassesForViews = new EventClass[][] {
			new EventClass[] {NRS048_1996_Standard.INSIGNIFICANT_EVENTCLASS, 
					NRS048_1996_Standard.SURGE_EVENTCLASS,
					NRS048_1996_Standard.DIP_S_EVENTCLASS,
					NRS048_1996_Standard.DIP_T_EVENTCLASS,
					NRS048_1996_Standard.DIP_X_EVENTCLASS,
					NRS048_1996_Standard.DIP_Y_EVENTCLASS,
					NRS048_1996_Standard.DIP_Z_EVENTCLASS,
					NRS048_1996_Standard.REGULATION_EVENTCLASS,
					NRS048_1996_Standard.INTERRUPTION_EVENTCLASS,
					NRS048EventQuery.RVC_EVENTCLASS,
					NRS048_2003_Standard.DIP_S_EVENTCLASS,
					NRS048_2003_Standard.DIP_T_EVENTCLASS,
					NRS048_2003_Standard.DIP_X1_EVENTCLASS,
					NRS048_2003_Standard.DIP_X2_EVENTCLASS,
					NRS048_2003_Standard.DIP_Y_EVENTCLASS,
					NRS048_2003_Standard.DIP_Z1_EVENTCLASS,
					NRS048_2003_Standard.DIP_Z2_EVENTCLASS,
					NRS048_2003_Standard.INSIGNIFICANT_EVENTCLASS,
					NRS048_2003_Standard.INTERRUPTION_EVENTCLASS,
					NRS048_2003_Standard.SWELL_EVENTCLASS,
					NRS048_2003_Standard.UNDERVOLTAGE_EVENTCLASS,
					EN50160S_1995_Standard.INSIGNIFICANT_EVENTCLASS,
					EN50160S_1995_Standard.DIP_EVENTCLASS,
					EN50160S_1995_Standard.LONG_INTERRUPTION_EVENTCLASS,
					EN50160S_1995_Standard.OVERVOLTAGE_EVENTCLASS,
					EN50160S_1995_Standard.SHORT_INTERRUPTION_EVENTCLASS,
					EN50160S_1995_Standard.UNDERVOLTAGE_EVENTCLASS,
					EN50160S_1995_Standard.VERYSHORT_INTERRUPTION_EVENTCLASS
			
			},
			new EventClass[] {NRS048EventQuery.RECORDER_EVENTCLASS,EN50160EventQuery.RECORDER_EVENTCLASS},
			new EventClass[] {NRS048EventQuery.INRUSH_EVENTCLASS,NRS048EventQuery.RCC_EVENTCLASS},
			new EventClass[] {NRS048EventQuery.VOLTAGE_TRANSIENT_EVENTCLASS, EN50160S_1995_Standard.VOLTAGETRANSIENT_EVENTCLASS},
			new EventClass[] {NRS048EventQuery.FREQUENCY_EVENTCLASS, NRS048EventQuery.THD_EVENTCLASS, NRS048EventQuery.TIMER_EVENTCLASS, 
			          NRS048EventQuery.USER_EVENTCLASS, NRS048EventQuery.DIGITAL_EVENTCLASS},
			new EventClass[0]
	};

	public boolean mayBeClosed() {
		return true;
	}

	
	public void cleanupOnClose() {
	}

	public void doShowRecorderEvents(boolean on) {
		hideRecorderEvents = !on;
		displayEvents();
	}

	public void doChooseDate() {
		try {
			// Starts the dialog two days before the highlight end (2*24*3600000 = 172,800,000 ms,
			// small enough for int arithmetic).
			Date selectedDate = new Date(availView.highlightEnd.getTime() - 2 * 24 * 3600000);
			// A false result from the dialog returns early, leaving the highlight and the listed
			// events unchanged.
			if (!SwingFactory.chooseDateFromDialog(selectedDate, windowController.getFrame()))
				return;
			availController.highlightWholeWeeks(selectedDate,
					context.globalPreferencesStore.getPreferences().eventQueryIntervalInWeeks);
			getEvents();
			displayEvents();
		} catch (Throwable ex) {
			windowController.showActionError("Changing date of events", ex);
		}
	}

	/**
	 * Each controller is initialised with the window controller before its classes are registered;
	 * if a class appeared in two rows, the later row's controller would win, since HashMap.put
	 * overwrites.
	 */
	private void initViews(WindowController wc) {
		for (int i = 0; i < viewControllers.length; i++) {
			viewControllers[i].init(wc);
			for (EventClass ec : eventClassesForViews[i]) {
				eventViewMap.put(ec, viewControllers[i]);
			}
		}
	}
	/**
	 * Actions are bound by method name, so renaming any do* method breaks its binding; only the
	 * print and next actions are kept, because displayEvents toggles actionNext.
	 */
	public void composeUI(WindowController wc, JPanel parent) {
		windowController = wc;
		wc.bindAction("showrecorderevents-eventbrowser-command", this, "doShowRecorderEvents");
		actionPrint = wc.bindAction("printlist-eventbrowser-command", this, "doPrintList");
		wc.bindAction("exportevents-eventbrowser-command", this, "doExport");
		actionNext = wc.bindAction("next-datesselector-command", this, "doNextInterval");
		wc.bindAction("previous-datesselector-command", this, "doPreviousInterval");
		wc.bindAction("choose-datesselector-command", this, "doChooseDate");
		wc.bindAction("openphasors-eventbrowser-command", this, "doShowPhasors");
		wc.bindAction("openwaves-eventbrowser-command", this, "doShowWaves");
		wc.bindAction("viewtemplate-eventbrowser-command", this, "doViewTemplate");
		wc.bindAction("reload-eventbrowser-command", this, "doReload");
		actionPrint.setEnabled(true);
		
		JScrollPane availScroller = SwingFactory.createStrippedScrollPane(new EventBrowserPanel.MaxSizePanel(200, availView.ganttChart));
		availScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		SimpleInternalFrame availabilityPanel = SwingFactory.borderMe("eye16.gif",
				"Available recordings", availScroller);
		availabilityPanel.setToolBar(wc.createToolBar("datesselector-menu"));
		// Runs before the panel is built, so the event-to-view map is complete before any
		// selection can reach findQuickViewFor.
		initViews(wc);
		mainPanel.constructUI(new ScatterPlotPanel(scatterSelectionHandler, getScatterPresentation()),
				new TimeTrendPanel(scatterSelectionHandler, getScatterPresentation()), parent,
				availabilityPanel);

		mainPanel.eventListBorder.setToolBar(wc.createToolBar("listtools-eventbrowser-menu", 0));
		
		mainPanel.eventTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) return; //ignore intermediate selection changes
				// Table selections go through showEvent, the same path as scatter plot clicks, so
				// selectedEvent always tracks the latest pick from either source.
				RecordedEvent selection = mainPanel.tableModel.getEventAt(mainPanel.eventTable.getSelectedRow());
				showEvent(selection);
			}
			
		});
		windowController.setTitle("event16.gif", "PQ Event Browser", null);
		// A load failure is reported but does not stop construction; displayEvents still runs with
		// whatever the lists hold.
		try {
			getEvents();
		} catch (Exception ex) {
			windowController.showActionError("Loading events", ex);
		}
		// Applied once, before the first display; which column 1 is depends on the table model.
		mainPanel.tableModel.invertSortOrderOnColumn(1);
		displayEvents();
		// Created only after the table exists; doExport depends on this field being set.
		exceladapter = new ExcelAdapter(mainPanel.eventTable);
		exceladapter.copySelectionOnly = false;
	}

	
	/**
	 * Turns recorder events on, then moves the highlight to the latest recordings for the chosen
	 * points. It does not load events itself; the lists change on the next getEvents call.
	 */
	public void setMeterPoints(String[] meterPoints) throws Exception{
		hideRecorderEvents=false;
		availView.meterPoints = Arrays.asList(meterPoints);
		availController.moveToLatestRecordings(new Date(), context.globalPreferencesStore.getPreferences().eventQueryIntervalInWeeks);
	}
	/**
	 * Recorder and timer classes are the ones hidden when hideRecorderEvents is true.
	 */
	private EventClass[] recorderEventTypes = new EventClass[] { NRS048EventQuery.RECORDER_EVENTCLASS,
			NRS048EventQuery.TIMER_EVENTCLASS };
	/**
	 * Compares with equals on the classification, so an event whose getClassification returns null
	 * would throw here.
	 */
	private boolean isRecorderEvent(RecordedEvent e) {
		for (EventClass recorderEventClass : recorderEventTypes) {
			if (e.getClassification().equals(recorderEventClass)) return true;
		}
		return false;
	}
	public WindowController windowController;
	public EventBrowserPanel mainPanel = new EventBrowserPanel();
	/**
	 * Starts true, so recorder events are hidden until setMeterPoints or the show-recorder action
	 * turns them on.
	 */
	private boolean hideRecorderEvents = true;
	private Action actionNext;
	private Action actionPrint;
	/**
	 * Stays null until something is selected; the phasor, wave and template actions dereference
	 * it, and the resulting exception is caught and reported through showActionError.
	 */
	private RecordedEvent selectedEvent = null;

	private EventSelectionHandler scatterSelectionHandler = new EventSelectionHandler() {

		public void handleEvent(RecordedEvent event) {
			showEvent(event);
		}

	};


	
	/**
	 * Chosen from the classification preference; any other value, including "EN50160 (1994)", gets
	 * the EN50160 plot. It is read only while composeUI builds the panels, so a later change of
	 * preference does not alter them.
	 */
	private EventScatterPlotPresentation getScatterPresentation() {
		if (context.globalPreferencesStore.getPreferences().eventClassification.equals("NRS048 (2003)")) {
			return Scatterplots.NRS048_2003_SCATTERPLOT;
		} 
		if (context.globalPreferencesStore.getPreferences().eventClassification.equals("NRS048 (1996)")) {
			return Scatterplots.NRS048_1996_SCATTERPLOT;
		} 
		return Scatterplots.EN50160_1995_SCATTERPLOT;
	}


	/**
	 * Both lists are cleared and refilled in place by getEvents rather than replaced;
	 * displayEvents hands one of them to the table model and panels.
	 */
	private List<RecordedEvent> allEvents = new ArrayList<RecordedEvent>();
	private List<RecordedEvent> nonRecorderEvents = new ArrayList<RecordedEvent>();


	/**
	 * The availability view is refreshed before the lists are cleared, so a failure there leaves
	 * the previous events intact. A query failure part-way through leaves the lists holding only
	 * the meter points handled so far.
	 */
	private void getEvents() throws Exception {
		availController.refreshView();
		allEvents.clear();
		nonRecorderEvents.clear();
		for (String meterPoint : availView.meterPoints) {		
			addEvents(meterPoint, allEvents);
		}
		for (RecordedEvent e : allEvents) {
			if (!isRecorderEvent(e)) nonRecorderEvents.add(e);
		}
		// Both lists are sorted by RecordedEvent's natural ordering, so the filtered list keeps
		// the same relative order as the full list.
		Collections.sort(allEvents);
		Collections.sort(nonRecorderEvents);
	}
	public static final char SEPERATOR = '\t';
	public static final char QUOTES = '"';
	
	/**
	 * The preference is read again on every call; a classification string that matches none of the
	 * three branches adds no events, giving an empty browser rather than an error.
	 */
	private void addEvents(String meterPoint, List<RecordedEvent> events) throws Exception {
		// The query spans exactly the highlighted interval on the availability chart.
		IntervalAtPosition queryInfo = new IntervalAtPosition(meterPoint,
				availView.highlightStart, availView.highlightEnd);
		if (context.globalPreferencesStore.getPreferences().eventClassification.equals("NRS048 (2003)")) {
			NRS048_2003_EventQuery query = new NRS048_2003_EventQuery(context.dataSource);
			events.addAll(query.runQuery(queryInfo));
		} else if (context.globalPreferencesStore.getPreferences().eventClassification.equals("NRS048 (1996)")) {
			NRS048EventQuery query = new NRS048EventQuery(context.dataSource);
			events.addAll(query.runQuery(queryInfo));
		} else if (context.globalPreferencesStore.getPreferences().eventClassification.equals("EN50160 (1994)")) {
			EN50160EventQuery query = new EN50160EventQuery(context.dataSource);
			events.addAll(query.runQuery(queryInfo));
		}

	}

	
	/**
	 * Returns the shared list itself, so later getEvents calls change what the table already
	 * holds.
	 */
	private List<RecordedEvent> getEventList() {
		return hideRecorderEvents ? nonRecorderEvents : allEvents;
	}

	private void displayEvents() {
		List<RecordedEvent> events = getEventList();
		TimeInterval selectedInterval = new DefaultTimeInterval(availView.highlightStart,
				availView.highlightEnd);
		mainPanel.showTitle(availView.meterPoints.toArray(new String[0]), selectedInterval);
		// The old selection's highlight is cleared before the new list is drawn, since the
		// selected event may not be in that list.
		mainPanel.scatterPanel.hideHighlight(selectedEvent);
		mainPanel.tableModel.setEventList(events);
		mainPanel.scatterPanel.showEvents(availView.meterPoints.toArray(new String[0]),
				selectedInterval, events);
		mainPanel.timeLinePanel.showEvents(availView.meterPoints.toArray(new String[0]),
				selectedInterval, events);
		// Next is enabled only while the highlight ends before the current time, which stops
		// navigation past the present.
		actionNext.setEnabled(availView.highlightEnd.before(new Date()));
	}

	private void showEvent(RecordedEvent e) {
		selectedEvent = e;
		mainPanel.selectEvent(findQuickViewFor(e), e);
	}

	/**
	 * Returns null for no selection. Otherwise it returns the mapped view only when that view's
	 * showEvent accepts the event; an unmapped class or a refusal both fall back to
	 * defaultEventView.
	 */
	private IEventViewController findQuickViewFor(RecordedEvent e) {
		if (e==null) return null;
		if (!eventViewMap.containsKey(e.getClassification())) {
			return defaultEventView;
		}
		IEventViewController viewController = eventViewMap.get(e.getClassification());
		if (viewController.showEvent(e))
			return viewController;
		else
			return defaultEventView;
	}

	public void doReload() {
		try {
			getEvents();
			displayEvents();
		} catch (Throwable ex) {
			windowController.showActionError("Reloading", ex);
		}
	}

	public void doNextInterval() {
		try {
			// Shifts the highlight by one query interval, e.g. 1 week = 604,800,000 ms, then
			// reloads and redraws.
			availController.moveHighlight(
					context.globalPreferencesStore.getPreferences().eventQueryIntervalInWeeks * 24 * 3600000L * 7);
			getEvents();
			displayEvents();
		} catch (Throwable ex) {
			windowController.showActionError("Showing Next Interval", ex);
		}
	}

	public void doPreviousInterval() {
		try {
			// The minus applies to the week count before the long multiplication, so the shift is
			// negative, e.g. 2 weeks gives -1,209,600,000 ms.
			availController.moveHighlight(
					-context.globalPreferencesStore.getPreferences().eventQueryIntervalInWeeks * 24 * 3600000L * 7);
			getEvents();
			displayEvents();
		} catch (Throwable ex) {
			windowController.showActionError("Showing Previous Interval", ex);
		}
	}

	public void doShowPhasors() {
		LOG.debug("Showing Phasors");
		try {
			TrendCharterController trender = new TrendCharterController(windowController.context);
			// The debug message reads selectedEvent before the chart is built, so a missing
			// selection fails here and is reported by the catch below.
			LOG.debug("Showing event from " + selectedEvent.getStartDate().getTime()
					+ " to " + selectedEvent.getEndDate() + " at "
					+ selectedEvent.getMeterPointName());
			trender.doShowEvent(selectedEvent.getClassification().toString(),
					selectedEvent.getMeterPointName(), selectedEvent,
					context.globalPreferencesStore.getPreferences().eventPreviewPrePostSeconds,
					context.globalPreferencesStore.getPreferences().eventPhasorDetailsLayout);
			// Set after the event is loaded and before the window is created, so the new window
			// opens with phasor animation on; doShowWaves does the same steps without it.
			trender.showPhasorAnimation=true;
			windowController.createNewWindow(trender).showWindow();
		} catch (Throwable ex) {
			windowController.showActionError("Showing event phasors", ex);
		}
	}

	public void doShowWaves() {
		try {
			TrendCharterController trender = new TrendCharterController(windowController.context);
			LOG.debug("Showing event from " + selectedEvent.getStartDate().getTime()
					+ " to " + selectedEvent.getEndDate() + " at "
					+ selectedEvent.getMeterPointName());
			trender.doShowEvent(selectedEvent.getClassification().toString(),
					selectedEvent.getMeterPointName(), selectedEvent,
					context.globalPreferencesStore.getPreferences().eventPreviewPrePostSeconds,
					context.globalPreferencesStore.getPreferences().eventWaveformDetailsLayout);
			windowController.createNewWindow(trender).showWindow();
		} catch (Throwable ex) {
			windowController.showActionError("Showing event waveforms", ex);
		}
	}

	public void doViewTemplate() {
		try {
			ConfigTemplate template = new ConfigTemplate();
			// Configuration settings are loaded from the data source for the selected event and
			// copied into a fresh template.
			Properties configSettings = selectedEvent
					.loadConfigSettings(context.dataSource);
			template.readFrom(configSettings);
			TemplateEditorController controller = new TemplateEditorController();
			// The editor window is created and shown before the template is displayed in it.
			windowController.createNewWindow(controller).showWindow();
			controller.doDisplayTemplate(template);
		} catch (Throwable ex) {
			windowController.showActionError("Showing Configuration Template", ex);
		}
	}

	/**
	 * Prints the event table as it stands, in its current sort order and filter.
	 */
	public void doPrintList() {
		try {
			mainPanel.eventTable.print();
		} catch (Throwable ex) {
			windowController.showActionError("Printing", ex);
		}
	}
	private AvailabilityChartController availController ;
	private AvailabilityChartView availView = new AvailabilityChartView();
	private IEventViewController[] viewControllers;

	/**
	 * Unlike the other actions it has no error handling, so any exception from the copy reaches
	 * the caller. copySelectionOnly is false, so the whole table is copied.
	 */
	public void doExport() {
		exceladapter.copytoExcel();
		
	}

}
