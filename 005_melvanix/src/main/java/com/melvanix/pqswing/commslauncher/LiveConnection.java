/*
 * Row contract shared by roster-backed and address-book-backed recorder entries: display
 * properties, property listeners that tables use to refresh rows, and ordering against other
 * entries.
 */
package com.melvanix.pqswing.commslauncher;

import java.beans.PropertyChangeListener;

/**
 * Common connection abstraction for online recorder address book
 */
public interface LiveConnection extends Comparable<LiveConnection> {

	public void addPropertyChangeListener(PropertyChangeListener pcl);

	public void removePropertyChangeListener(PropertyChangeListener pcl);

	public boolean isAvailable();

	public boolean isPresenceEnabled();

	public String getStatus();

	public String getNetworkAddress();

	public String getName();

	public String getRecorderType();
}
