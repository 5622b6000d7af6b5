/*
 * Merges time-overlapping CtdatEvents into RecordedEvents, one running event at a time. Each
 * addEvent call either starts a new current event, widens the current one with an overlapping
 * source, or flushes the current one to the destination collection and starts afresh. The
 * destination must be set before any flush, and the caller must call finishWithCurrentEvent after
 * the last source so the final merged event is added. Subclasses hook in through decorateEvent,
 * which runs after every add.
 */
package com.melvanix.pq.query.events;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatEvent;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.util.time.TimeInterval;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;

class BaseRecordedEventFactory {
	public BaseRecordedEventFactory(ICtdatStore ds) {
		this.dataSource = ds;
	}
	private ICtdatStore dataSource;
	public void setDestination(Collection<RecordedEvent> c) {
		this.destination = c;
	}
	private Collection<RecordedEvent> destination;
	protected RecordedEvent currentEvent = null;
	/**
	 * Adds the current event to the destination, which must already be set, and clears it, so a
	 * second call adds nothing.
	 */
	public void finishWithCurrentEvent() {
		if (currentEvent != null) {
			destination.add(currentEvent);
		}
		currentEvent = null;
	}
	/**
	 * Milliseconds added to each side of the current event when testing overlap; with 1000–2000
	 * and 5, a source starting at 2004 merges but one at 2006 does not.
	 */
	public long overlapTolerance = 5L;
	public boolean addEvent(CtdatEvent sourceEvent) {
		if (currentEvent == null) {
			newEvent(sourceEvent);
		} else {
			if (isOverlapping(currentEvent, sourceEvent, overlapTolerance)) {
				absorb(sourceEvent);
			} else {
				finishWithCurrentEvent();
				newEvent(sourceEvent);
			}
		}
		// Runs on the current event after every add, whether it was just created or just widened.
		decorateEvent();
		return true;
	}
	protected void absorb(CtdatEvent sourceEvent) {
		if (sourceEvent.hasChannelDesignator()) {
			currentEvent.setInvolvedPhase(sourceEvent.getChannelDesignator());
		}
		// Widens the current event to the union of both intervals.
		if (sourceEvent.getStartDate().before(currentEvent.getStartDate())) {
			currentEvent.setStartDate(sourceEvent.getStartDate());
		}
		if (sourceEvent.getEndDate().after(currentEvent.getEndDate())) {
			currentEvent.setEndDate(sourceEvent.getEndDate());
		}
	}
	protected void decorateEvent() {
		//do nothing in base implementation
	}
	protected ConfigSettingsParser getConfig(RecordedEvent e) {
		try {
			return new ConfigSettingsParser(e.loadConfigSettings(dataSource),e.getRecorderName());
		} catch (Exception e1) {
			return new ConfigSettingsParser(e.getRecorderName());
		}
	}

	static boolean isOverlapping(TimeInterval t1, CtdatEvent t2, long msecTolerance) {
		long t1Start = t1.getStartDate().getTime() - msecTolerance;
		long t1End = t1.getEndDate().getTime() + msecTolerance;
		// Touching intervals count as overlapping because both comparisons are inclusive.
		return (t1Start <= t2.getEndDate().getTime() && t1End >= t2.getStartDate().getTime());
	}
	protected void newEvent(CtdatEvent sourceEvent) {
		currentEvent = new RecordedEvent(dataSource.findConfig(sourceEvent.recorderName,sourceEvent.recorderSessionID),sourceEvent.getStartDate(),sourceEvent.getEndDate());
		if (sourceEvent.hasChannelDesignator()) currentEvent.setInvolvedPhase(sourceEvent.getChannelDesignator());		
	}
	protected static NumberFormat ONE_DEC_FORMATTER = new DecimalFormat("0.0");
	protected static NumberFormat TWO_DEC_FORMATTER = new DecimalFormat("0.00");
}
