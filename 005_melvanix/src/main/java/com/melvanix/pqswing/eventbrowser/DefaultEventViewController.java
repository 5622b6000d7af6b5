/*
 * Subclasses supply two steps: createDataModelFor builds a display model for one event, and
 * showEventDetails renders it. This class caches the models per event and drives the shared phasor
 * and wave actions. init must run before showEvent, because it binds those actions and the
 * preferences. showEvent must in turn run before doShowPhasors or doShowWaves, which open a trend
 * charter window for the selected event. After each showEvent, the flags in the cached entry
 * enable or disable the two actions.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.settings.GlobalPreferences;
import com.melvanix.pqswing.trendcharter.TrendCharterController;
import com.jgoodies.swing.panels.SimpleInternalFrame;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * Allows the showing of phasors and waveforms. Tries to reuse already fetched data.
 */
public abstract class DefaultEventViewController implements IEventViewController {
	protected SimpleInternalFrame panel = new SimpleInternalFrame(SwingFactory.getIcon("linechart16.gif"), "Dip/Swell View");
	protected Action showPhasors;
	protected Action showWaves;
	protected WindowController windowController;
	protected GlobalPreferences prefs;

	public void init(WindowController wc) {
		windowController = wc;
		showPhasors = wc.getAction("openphasors-eventbrowser-command");
		showWaves = wc.getAction("openwaves-eventbrowser-command");
		prefs = wc.context.globalPreferencesStore.getPreferences();
	}


	public void doShowPhasors() {
		try {
			// Each call builds a new trend charter and a new window. The animation flag is set
			// after the event is loaded and before the window is shown. Any error is reported
			// through showActionError rather than propagated.
			TrendCharterController trender = new TrendCharterController(windowController.context);
			trender.doShowEvent(selectedEvent.getClassification().toString(), selectedEvent.getMeterPointName(), selectedEvent,
					prefs.eventPreviewPrePostSeconds, prefs.eventPhasorDetailsLayout);
			trender.showPhasorAnimation = true;
			windowController.createNewWindow(trender).showWindow();
		} catch (Exception ex) {
			windowController.showActionError("Showing event phasors", ex);
		}
	}

	public void doShowWaves() {
		try {
			TrendCharterController trender = new TrendCharterController(windowController.context);
			trender.doShowEvent(selectedEvent.getClassification().toString(), selectedEvent.getMeterPointName(), selectedEvent,
					prefs.eventPreviewPrePostSeconds, prefs.eventWaveformDetailsLayout);
			windowController.createNewWindow(trender).showWindow();
		} catch (Exception ex) {
			windowController.showActionError("Showing event waveforms", ex);
		}
	}

	/**
	 * Clear caches
	 */
	public void emptyCache() {
		// Clearing the cache forces the next showEvent of each event to query its data again.
		queryCache.clear();
	}

	/**
	 * The map compares keys by RecordedEvent equality, so an event equal to a cached one reuses
	 * that model without a new query.
	 */
	private Map<RecordedEvent, CachedEventDisplayModel> queryCache = new HashMap<RecordedEvent, CachedEventDisplayModel>();

	private CachedEventDisplayModel getDataModelFor(RecordedEvent e) {
		if (queryCache.containsKey(e))
			return queryCache.get(e);
		CachedEventDisplayModel ed = createDataModelFor(e);
		queryCache.put(e, ed);
		return ed;
	}

	protected abstract CachedEventDisplayModel createDataModelFor(RecordedEvent e);

	protected static class CachedEventDisplayModel {
		Object dataModel;
		boolean canShowWaves;
		boolean canShowPhasors;

		public CachedEventDisplayModel(Object eventModel, boolean showWaves, boolean showPhasors) {
			super();
			this.dataModel = eventModel;
			this.canShowWaves = showWaves;
			this.canShowPhasors = showPhasors;
		}

	};

	private RecordedEvent selectedEvent = null;

	public boolean showEvent(RecordedEvent theEvent) {
		this.selectedEvent = theEvent;

		CachedEventDisplayModel cacheEntry = getDataModelFor(theEvent);

		// The actions follow the cached flags, so they match the model even when it came from the
		// cache rather than a fresh query.
		showPhasors.setEnabled(cacheEntry.canShowPhasors);
		showWaves.setEnabled(cacheEntry.canShowWaves);

		return showEventDetails(theEvent, cacheEntry.dataModel);
	}

	protected boolean canShowWavesFor(RecordedEvent e) {
		try {
			// Looks for waveform files within 40 ms either side of the event; any failure in the
			// lookup counts as no waves available.
			List<CtdatFileRef> l = windowController.context.dataSource.findCtdats(e.getMeterPointName(), "Storer.Cycle.AnalogWave", new Date(e.getStartDate().getTime() - 40),
					new Date(e.getEndDate().getTime() + 40));
			return l.size() > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	protected abstract boolean showEventDetails(RecordedEvent theEvent, Object model);

	public JPanel getPanel() {
		return panel;
	}
}
