package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pqswing.commons.WindowController;

import javax.swing.JPanel;

// interface supported by an event viewer
public interface IEventViewController {
	
	// returns a UI that can be added to the Event Browser layout
	// Need to call init() before using a quickview controller, obviously
	public JPanel getPanel();

	// Returns false if the provided event cannot be shown by this view
	public boolean showEvent(RecordedEvent theEvent);

	// sets up the view with the window controller it works in
	public void init(WindowController windowController);
}
