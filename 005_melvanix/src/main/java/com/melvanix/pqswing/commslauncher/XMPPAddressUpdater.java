/*
 * Keeps the JabberConnection entries of a shared event list in step with the XMPP roster. start
 * takes the roster from the connection, rebuilds the entries and registers a listener. stop only
 * removes that listener, so calling it before start fails on the null roster. Added, updated or
 * deleted roster entries cause a full rebuild, while a presence change updates the matching row in
 * place. Entries of other LiveConnection types are left where they are.
 */
package com.melvanix.pqswing.commslauncher;

import ca.odell.glazedlists.EventList;

import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * updates remote roster XMPP address book
 */
public class XMPPAddressUpdater {

	public XMPPAddressUpdater(EventList<LiveConnection> updatingAddresses, XMPPConnection con) {
		this.con = con;
		addresses = updatingAddresses;
	}

	private XMPPConnection con = null;
	private Roster roster;
	private EventList<LiveConnection> addresses;

	public void start() {

		roster = con.getRoster();
		updateRosterTable();

		roster.addRosterListener(listener);

	}

	private RosterListener listener = new RosterListener() {
		public void presenceChanged(Presence presence) {
			// The sender's address may carry a resource; parseBareAddress strips it so it can
			// match the roster user. Only the first matching row is updated.
			String xmppAddress = presence.getFrom();
			for (LiveConnection adr : addresses) {

				if (!(adr instanceof JabberConnection)) continue;

				JabberConnection ra = ((JabberConnection) adr);
				if (ra.getNetworkAddress().equals(StringUtils.parseBareAddress(xmppAddress))) {
					ra.setPresence(presence);
					return;
				}

			}
		}

		public void entriesAdded(Collection<String> addresses) {
			updateRosterTable();
		}

		public void entriesUpdated(Collection<String> addresses) {
			updateRosterTable();
		}

		public void entriesDeleted(Collection<String> addresses) {
			updateRosterTable();
		}
	};

	private void updateRosterTable() {

		// Every JabberConnection is removed first, then one row is added per roster entry with its
		// current presence. The write lock is taken around each add, so readers can run between
		// adds.
		deleteAllJabberAddresses();

		int i = 0;
		for (RosterEntry re : roster.getEntries()) {
			addresses.getReadWriteLock().writeLock().lock();
			addresses.add(new JabberConnection(roster.getPresence(re.getUser()), re));
			addresses.getReadWriteLock().writeLock().unlock();
			i++;
		}
	}

	private void deleteAllJabberAddresses() {
		addresses.getReadWriteLock().writeLock().lock();
		// Removal goes through the iterator under a single write lock, so static entries keep
		// their places in the list.
		for (Iterator<LiveConnection> it = addresses.iterator(); it.hasNext();) {
			if (it.next() instanceof JabberConnection)
				it.remove();
		}
		addresses.getReadWriteLock().writeLock().unlock();
	}

	public void stop() {
		roster.removeRosterListener(listener);
	}
}
