/*
 * Keeps the events of the event list as a sorted table of read-only text cells. setEventList
 * copies the given events and sorts them with the shared row comparator, and
 * invertSortOrderOnColumn sorts the same list again after a header click. The comparator remembers
 * the current sort column and a reverse flag for each column, so the chosen order also holds for
 * every later list. The COL_ constants index colNames and colTips alike.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.events.NRS048EventQuery;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.util.time.DateUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class EventListTableModel extends AbstractTableModel {

	/**
	 * Replaces the rows, then sorts them by the current column and direction before notifying
	 * listeners, so a reload keeps the user's sort.
	 */
	public void setEventList(Collection<RecordedEvent> eventList) {
		events.clear();
		events.addAll(eventList);
		Collections.sort(events,ourComparator);
		fireTableDataChanged();	
	}

	private List<RecordedEvent> events = new ArrayList<RecordedEvent>();

	public static final String[] colNames = new String[] {
		"Meter Point","Recorder","Start Date","Start Time","Category","Phases","Duration","Residual Voltage","Dip Depth","Description"
	};
	
	/**
	 * Indexed by model column, in step with colNames; a null entry means that header has no
	 * tooltip.
	 */
	public static final String[] colTips = new String[] {
		null,"Serial number of the Recorder that captured the event",null,null,null,
		"Enumeration of the individual phases affected by the event",
		"The number of seconds the event lasted",
		"Worst value as a percentage of the declared value",
		"Maximum Voltage fall during the event",
		"Event specific details"
	};
	
	public static final int COL_METERPOINT = 0;
	public static final int COL_RECORDER = 1;
	public static final int COL_STARTDATE = 2;
	public static final int COL_STARTTIME = 3;
	public static final int COL_CLASS = 4;
	public static final int COL_PHASES = 5;
	public static final int COL_DURATION = 6;
	public static final int COL_RESIDUAL = 7;
	public static final int COL_DIP_DEPTH = 8; // "Dip Depth" is actually the amount the residual voltage falls below 100%
	public static final int COL_DESCRIPTION = 9;

	public int getRowCount() {
		return events.size();
	}
	public int getColumnCount() {
		return colNames.length;
	}
	public String getColumnName(int column) {
		return colNames[column];
	}
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	/**
	 * Recorder events (RECORDER_EVENTCLASS) show blank phases, residual and dip depth, and a zero
	 * duration shows blank. A residual ratio of 0.853 gives "85.3% ", and its dip depth, 1-0.853,
	 * gives "14.7% ". An unknown column gives null.
	 */
	public Object getValueAt(int row, int column) {
		RecordedEvent e = getEventAt(row);
		switch(column) {
			case COL_METERPOINT:
				return e.getMeterPointName();
			case COL_RECORDER:
				return e.getRecorderName();			
			case COL_STARTDATE:
				return dateColFormatter.format(e.getStartDate());						
			case COL_STARTTIME:
				return timeColFormatter.format(e.getStartDate());						
			case COL_CLASS:
				return e.getClassification().toString();
			case COL_PHASES:
				return e.getClassification().equals(NRS048EventQuery.RECORDER_EVENTCLASS) ? "" : buildPhasesString(e);
			case COL_DURATION: 
				return e.getDuration() == 0 ? ""
					: DateUtils.formatDuration(e.getDuration())+" ";
			case COL_RESIDUAL: 
				return e.getClassification().equals(NRS048EventQuery.RECORDER_EVENTCLASS) ? "" : deviationColFormatter.format(e.getResidualVoltageRatio());						
			case COL_DIP_DEPTH: 
				return e.getClassification().equals(NRS048EventQuery.RECORDER_EVENTCLASS) ? "" : deviationColFormatter.format(1-e.getResidualVoltageRatio());						
			case COL_DESCRIPTION: 
				return e.getDescription();
		}
		return null;		
	}

	public NumberFormat deviationColFormatter = new DecimalFormat("0.0% ");
	public DateFormat dateColFormatter =  new SimpleDateFormat("EEE d MMM yyyy ");
	public DateFormat timeColFormatter = new SimpleDateFormat("HH:mm:ss.SSS ");

	/**
	 * Orders rows by one column at a time; when that column's invert flag is set, the two
	 * arguments are swapped, which reverses the order.
	 */
	private static class EventRowComparator implements Comparator<RecordedEvent> {
		/**
		 * Makes the column current and flips its own flag. Flags start false and the starting
		 * order is Meter Point ascending, so the first click on any column sorts it in reverse and
		 * the next click restores ascending order.
		 */
		public void toggleSortOrder(int column) {
			col = column;
			invert[col] = ! invert[col];
		}
		public void setColumn(int column) {
			col = column;
		}
		
		private boolean[] invert = new boolean[10];
		private int col = COL_METERPOINT;
		
		public int compare(RecordedEvent o1, RecordedEvent o2) {
			RecordedEvent e1 = (invert[col] ? o2 : o1);
			RecordedEvent e2 = (invert[col] ? o1 : o2);
			switch (col) {
				case COL_METERPOINT: return e1.getMeterPointName().compareTo(e2.getMeterPointName());
				case COL_RECORDER: return e1.getRecorderName().compareTo(e2.getRecorderName());
				case COL_STARTDATE: return e1.getStartDate().compareTo(e2.getStartDate());
				// Compares only the time of day, whatever the dates. The zero-padded HH:mm:ss.SSS
				// text sorts like the clock, e.g. "09:05:00.000" before "13:00:00.000".
				case COL_STARTTIME: 
					return timeSortFormatter.format(e1.getStartDate()).compareTo(
						timeSortFormatter.format(e2.getStartDate()));
				case COL_CLASS: return e1.getClassification().compareTo(e2.getClassification());
				case COL_PHASES: return buildPhasesString(e1).compareTo(buildPhasesString(e2));
				case COL_DURATION: return (int) Math.signum(e1.getDuration() - e2.getDuration());
				case COL_RESIDUAL: return (int) Math.signum(e1.getResidualVoltageRatio() - e2.getResidualVoltageRatio());
				// Dip depth is 1 minus the residual ratio, so the residual operands are swapped.
				// Residuals 0.7 and 0.4 (depths 0.3 and 0.6) give signum(0.4-0.7) = -1, which puts
				// the shallower dip first.
				case COL_DIP_DEPTH: return (int) Math.signum(e2.getResidualVoltageRatio() - e1.getResidualVoltageRatio());	
				case COL_DESCRIPTION: return e1.getDescription().compareTo(e2.getDescription());
				default: throw new Error("Compare nightmare "+col);
			}
		}
		private static SimpleDateFormat timeSortFormatter = new SimpleDateFormat("HH:mm:ss.SSS");
	}
	
	private EventRowComparator ourComparator = new EventRowComparator();
	
	public void invertSortOrderOnColumn(int col) {
		ourComparator.toggleSortOrder(col);
		Collections.sort(events,ourComparator);
		fireTableDataChanged();	
	}

	public RecordedEvent getEventAt(int index) {
		// An index outside the rows gives null instead of an exception.
		return (index >= 0 && index < events.size()) ? events.get(index) : null;
	}
	
	public int getIndexOf(RecordedEvent event) {
		// Matches by equals; gives -1 when the event is not in the list.
		return events.indexOf(event);
	}

	/**
	 * Lists the affected phases, numbered from one and separated by commas: flags
	 * {true,false,true} give "1,3", and no set flag gives an empty string.
	 */
	private static String buildPhasesString(RecordedEvent e) {
		String s = "";
		boolean phases[] = e.getInvolvedPhases();
		for (int p = 0; p < phases.length; p++) {
			if (phases[p]) {
				if (s.length() == 0) s = ""+(p + 1);
				else s += ","+(p + 1);
			}		
		}
		return s;
	}
}
