/*
 * Callback for reacting to one chosen recorded event.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.events.RecordedEvent;

interface EventSelectionHandler  {
	void handleEvent(RecordedEvent e);
}
