package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.util.time.TimeInterval;

import java.util.Collection;

import javax.swing.JPanel;

// interface to the plotter controller which is in charge of showing event scatter plots
public interface IScatterController {
	// publicly accessible UI
	public JPanel getPanel();	
	
	// set selection to a particular event
	public void highlightEvent(RecordedEvent e);

	// remove highlight when the event has been deselected
	public void hideHighlight(RecordedEvent e);

	// set up display and show events within the interval
	public void showEvents(String[] meterPoints,TimeInterval fromTo,Collection<RecordedEvent> events);   
}
