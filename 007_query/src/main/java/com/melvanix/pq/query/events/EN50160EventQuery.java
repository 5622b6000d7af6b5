/*
 * Runs the NRS-048 event query over the same store, relabels its events, and returns them sorted.
 * The label assigned depends on the event's NRS class.
 */
package com.melvanix.pq.query.events;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.standards.EN50160S_1995_Standard;
import com.melvanix.pq.standards.EventClass;
import com.melvanix.pq.standards.NRS048_1996_Standard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the event search for the EN 50160:1995 Standard, based on the
 * NRS-048-2 event search. Transients are converted to Voltage Transients,
 * and dips, surges, interruptions, regulation and insignificant events are
 * reclassified by duration and residual voltage.
 */
public class EN50160EventQuery {
	
	public EN50160EventQuery(ICtdatStore ds) {
		this.dataSource = ds;
	}
	private ICtdatStore dataSource;
	
	/**
	 * A fresh NRS048EventQuery is built on each call, so no state carries over between queries.
	 */
	public List<RecordedEvent> runQuery(IntervalAtPosition query) {
		List<RecordedEvent> eventList = new ArrayList<RecordedEvent>();
		NRS048EventQuery nrsQuery = new NRS048EventQuery(dataSource);
		List<RecordedEvent> resultList = nrsQuery.runQuery(query);
		for (RecordedEvent nrsEvent : resultList) {
			// Transients are matched first, and their class is replaced without looking at
			// duration or voltage.
			if (nrsEvent.getClassification().equals(NRS048EventQuery.VOLTAGE_TRANSIENT_EVENTCLASS)) {
				eventList.add(convertTransient(nrsEvent));
			} else if (
					nrsEvent.getClassification().equals(NRS048_1996_Standard.DIP_S_EVENTCLASS) ||
					nrsEvent.getClassification().equals(NRS048_1996_Standard.DIP_T_EVENTCLASS) ||
					nrsEvent.getClassification().equals(NRS048_1996_Standard.DIP_X_EVENTCLASS) ||
					nrsEvent.getClassification().equals(NRS048_1996_Standard.DIP_Y_EVENTCLASS) ||
					nrsEvent.getClassification().equals(NRS048_1996_Standard.DIP_Z_EVENTCLASS) ||
					nrsEvent.getClassification().equals(NRS048_1996_Standard.INSIGNIFICANT_EVENTCLASS) ||
					nrsEvent.getClassification().equals(NRS048_1996_Standard.INTERRUPTION_EVENTCLASS) ||
					nrsEvent.getClassification().equals(NRS048_1996_Standard.REGULATION_EVENTCLASS) ||
					nrsEvent.getClassification().equals(NRS048_1996_Standard.SURGE_EVENTCLASS)
			) {
				// For these nine classes the NRS class is discarded and the new one is computed
				// from duration and residual voltage ratio alone.
				eventList.add(convertDipSurge(nrsEvent));
			}
			else
			{
				// Any other class, such as recorder events, is kept unchanged.
				eventList.add(nrsEvent);
			}
		}
		// Sorting happens after relabelling, so the order comes from RecordedEvent's own ordering,
		// not from the NRS query's order.
		Collections.sort(eventList);
		return eventList;	
	}
	
	private RecordedEvent convertTransient(RecordedEvent source) {
		// Changes the event in place and returns the same instance, so the objects in the NRS
		// result list change as well.
		source.setClassifictation(EN50160S_1995_Standard.VOLTAGETRANSIENT_EVENTCLASS);
		return source;
	}
	private RecordedEvent convertDipSurge(RecordedEvent source) {
		source.setClassifictation( EN50160S_1995_Standard.getClassification(source.getDuration(), source.getResidualVoltageRatio()));
		return source;
	}
	
	/**
	 * Shares the NRS-048 recorder class, so the recorder events it passes through unchanged still
	 * match this constant.
	 */
	public static final EventClass RECORDER_EVENTCLASS = NRS048EventQuery.RECORDER_EVENTCLASS;
}
