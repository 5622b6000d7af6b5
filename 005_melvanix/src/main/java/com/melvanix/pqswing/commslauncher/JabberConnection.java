/*
 * Wraps one roster entry and its latest presence as a table row. Name, address and recorder type
 * come from the roster entry; availability and status come from the presence. setPresence swaps
 * the presence and fires property changes so that observing lists refresh the row.
 */
package com.melvanix.pqswing.commslauncher;

import com.melvanix.pqswing.addressbook.RecorderCommsAddress;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

/**
 * Table adapter for presence/roster events
 */
public class JabberConnection implements LiveConnection {

    public JabberConnection(Presence presence, RosterEntry rosterEntry) {
        this.presence = presence;
        this.rosterEntry = rosterEntry;
    }

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private RosterEntry rosterEntry;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    /**
     * A null presence means offline: isAvailable returns false and getStatus returns "Offline".
     */
    private Presence presence = null;

    /**
     * Old values are read before the swap so each event carries before and after.
     * PropertyChangeSupport drops an event whose two values are equal, so a move from available
     * true to true fires nothing.
     */
    public void setPresence(Presence newPresence) {
        boolean oa = isAvailable();
        String os = getStatus();
        this.presence = newPresence;
        support.firePropertyChange("available", oa, isAvailable());
        support.firePropertyChange("status", os, getStatus());
    }

    public boolean isAvailable() {
        return presence != null && presence.isAvailable();
    }

    public boolean isPresenceEnabled() {
        return true;
    }

    public String getStatus() {
        if (presence == null)
            return "Offline";
        // A presence without status text reads "Online", even when it is not available.
        return presence.getStatus() == null ? "Online" : presence.getStatus();
    }

    public String getNetworkAddress() {
        return rosterEntry.getUser();
    }

    public String getName() {
        // Falls back to the bare address when the roster entry has no nickname.
        return rosterEntry.getName() != null ? rosterEntry.getName() : rosterEntry.getUser();
    }

    public String toString() {
        // The marker is "-" only when the status is exactly "Offline", that is, when there is no
        // presence; every other entry gets "#".
        return " " + (getStatus().equals("Offline") ? "-" : "#") + "  " + getName() + " - " + getNetworkAddress();
    }

    /**
     * Ordering ignores case and leading or trailing spaces in names.
     */
    public int compareTo(LiveConnection o) {
        return getName().trim().compareToIgnoreCase(o.getName().trim());
    }

    /**
     * Any address not starting with VEC or PRO, in any case, is typed IMPEDO.
     */
    public String getRecorderType() {
        String jid = rosterEntry.getUser().toUpperCase();
        if (jid.startsWith("VEC"))
            return RecorderCommsAddress.RECORDERTYPE_VECTO;
        else if (jid.startsWith("PRO"))
            return RecorderCommsAddress.RECORDERTYPE_PROVO;
        else return RecorderCommsAddress.RECORDERTYPE_IMPEDO;
    }
}
