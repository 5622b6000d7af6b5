/*
 * Adapts a stored RecorderCommsAddress to the LiveConnection row contract, so static entries can
 * sit in the same lists as roster entries. It reports no presence and never fires property
 * changes. AddressLauncher takes the wrapped address back through getAsRecorderCommsAddress
 * instead of building an XMPP transport for it.
 */
package com.melvanix.pqswing.commslauncher;

import com.melvanix.pqswing.addressbook.RecorderCommsAddress;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Common connection abstraction for online recorder address book. This represents static entries.
 * Represents entry in the static address book, not necessarily online
 */
public class StaticAddressConnection implements LiveConnection {

	public StaticAddressConnection(RecorderCommsAddress source) {
		this.recorderAddress = source;
	}

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private RecorderCommsAddress recorderAddress;

	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		support.addPropertyChangeListener(pcl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		support.removePropertyChangeListener(pcl);
	}

	/**
	 * Always reported offline, because a stored entry has no presence source.
	 */
	public boolean isAvailable() {
		return false;
	}

	public boolean isPresenceEnabled() {
		return false;
	}

	public String getStatus() {
		return "Status";
	}

	public String getNetworkAddress() {
		// Shows the transport's text form, so the wrapped address must have a non-null transport.
		return recorderAddress.getTransport().toString();
	}

	public String getName() {
		return recorderAddress.getTitle();
	}

	public int compareTo(LiveConnection o) {
		return getName().trim().compareToIgnoreCase(o.getName().trim());
	}

	public RecorderCommsAddress getAsRecorderCommsAddress() {
		return recorderAddress;
	}

	public String getRecorderType() {
		return recorderAddress.getRecorderType();
	}

	/**
	 * Two wrappers are equal when their wrapped addresses are equal, whichever instances they are.
	 */
	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof StaticAddressConnection)) return false;

		return recorderAddress.equals(((StaticAddressConnection)obj).recorderAddress);
	}
}
