/*
 * Holds one scheduled recorder: its name, address, comms resource, recorder type, password,
 * polling interval, optional daily time window and latest XMPP presence. Only the enabled flag,
 * password, interval and window settings pass through toProperties and fromProperties; the name,
 * address, resource and type are set by whoever builds the entry. Presence, roster-group and
 * window setters fire property-change events, while the plain setters in the ui fields section do
 * not. Equality uses address, resource and name, while ordering and hashing use only the name.
 */
package com.melvanix.autoretriever.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.jivesoftware.smack.packet.Presence;

public class ScheduleEntry implements Comparable<ScheduleEntry> {

    public static String COMMS_RESOURCE_NETWORK = "Network";
    public static String COMMS_RESOURCE_XMPP = "XMPP";
    public static String RECORDER_VECTO = "VectoGraph";
    public static String RECORDER_PROVO = "ProvoGraph";
    public static String RECORDER_IMPEDO = "ImpedoGraph";

    public ScheduleEntry(String title) {
        this.name = title;
    }
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }
    // <editor-fold defaultstate="collapsed" desc="ui fields">
    private boolean enabled = false;
    private String name = "";
    private String password = "";
    private String commsResource = "";
    private int intervalInMinutes = 60;
    private String recorderType = "";
    private String address = "";
    private Presence latestPresence;
    private Date lastPresenceUpdate = null;
    private String rosterGroups;
    private boolean onlyActiveWithinSelectedInterval = false;
    /**
     * The default window of 20 to 6 crosses midnight.
     */
    private int intervalStartHour = 20;
    private int intervalEndHour = 6;

    /**
     * When the end hour is greater than the start hour, the window lies within one day; otherwise
     * it wraps past midnight. With start 20 and end 6, the hours 22 and 3 are active and 10 is
     * not. With start 8 and end 17, the hours 8 through 16 are active. When start equals end, the
     * wrap branch accepts every hour.
     */
    public boolean isWithinTimeWindow() {
        if (!onlyActiveWithinSelectedInterval) {
            return true;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        if (intervalEndHour > intervalStartHour) {
            return (currentHour >= intervalStartHour && currentHour < intervalEndHour);
        } else {
            return (currentHour >= intervalStartHour || currentHour < intervalEndHour);
        }
    }

    /**
     * A missing key falls back to the same default as the field. A non-numeric interval or hour
     * throws NumberFormatException, and hours pass through the clamping setters.
     */
    public void fromProperties(Properties p) {
        setEnabled(Boolean.parseBoolean(p.getProperty("enabled", "false")));
        setPassword(p.getProperty("password", ""));
        setIntervalInMinutes(Integer.parseInt(p.getProperty("interval", "60")));

        setOnlyActiveWithinSelectedInterval(Boolean.parseBoolean(p.getProperty("onlyActiveWithinSelectedInterval", "false")));
        setIntervalStartHour(Integer.parseInt(p.getProperty("intervalStartHour", "20")));
        setIntervalEndHour(Integer.parseInt(p.getProperty("intervalEndHour", "6")));
    }

    /**
     * Name, address, resource and type are not written here; Schedule takes the file name from the
     * entry name.
     */
    public Properties toProperties() {
        Properties p = new Properties();
        p.setProperty("enabled", "" + enabled);
        p.setProperty("password", password);
        p.setProperty("interval", "" + intervalInMinutes);

        p.setProperty("onlyActiveWithinSelectedInterval", "" + onlyActiveWithinSelectedInterval);
        p.setProperty("intervalStartHour", "" + intervalStartHour);
        p.setProperty("intervalEndHour", "" + intervalEndHour);

        return p;
    }

    public boolean isFromAddressBook() {
        return !isFromJabberRoster();
    }

    /**
     * Any resource other than the literal "XMPP" counts as address book, including an empty
     * resource.
     */
    public boolean isFromJabberRoster() {
        return getCommsResource().equals("XMPP");
    }

    public String getCommsResource() {
        return commsResource;
    }

    public void setCommsResource(String commsResource) {
        this.commsResource = commsResource;
    }

    public boolean isNetworkCommmsResource() {
        return commsResource.equals(COMMS_RESOURCE_NETWORK);
    }

    public boolean isXMPPCommmsResource() {
        return commsResource.equals(COMMS_RESOURCE_XMPP);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRecorderType() {
        return recorderType;
    }

    public void setRecorderType(String recorderType) {
        this.recorderType = recorderType;
    }

// </editor-fold>
    @Override
    public String toString() {
        return "Schedule entry for " + getName();
    }

    /**
     * Orders by name only, so two entries that differ only in address compare as 0 yet are not
     * equal.
     */
    public int compareTo(ScheduleEntry other) {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScheduleEntry)) {
            return false;
        }
        ScheduleEntry e = (ScheduleEntry) o;
        return e.address.equals(address) && e.commsResource.equals(commsResource) && e.name.equals(name);
    }

    @Override
    public int hashCode() {
        // Hashing by name alone stays consistent with equals, since equal entries always have
        // equal names.
        return name.hashCode();
    }

    public int getIntervalInMinutes() {
        return intervalInMinutes;
    }

    public void setIntervalInMinutes(int intervalInMinutes) {
        this.intervalInMinutes = intervalInMinutes;
    }

    public Date getLastPresenceUpdate() {
        return lastPresenceUpdate;
    }

    public void setLastPresenceUpdate(Date lpe) {
        Date old = lastPresenceUpdate;
        this.lastPresenceUpdate = lpe;
        support.firePropertyChange("lastPresenceUpdate", old, lastPresenceUpdate);

    }

    public Presence getLatestPresence() {
        return latestPresence;
    }

    /**
     * Returns three states: null for a resource that is not XMPP, false when no presence has
     * arrived yet, and otherwise the availability of the latest presence.
     */
    public Boolean isOnline() {
        if (!isXMPPCommmsResource()) {
            return null;
        }
        return latestPresence == null ? false : latestPresence.isAvailable();
    }

    public void setLatestPresence(Presence p) {
        Presence old = latestPresence;
        this.latestPresence = p;
        support.firePropertyChange("latestPresence", old, latestPresence);
        // A non-null presence also stamps the update time with now and fires a second event; null
        // leaves the old time in place.
        if (p != null) {
            setLastPresenceUpdate(new Date());
        }
    }

    public String getRosterGroups() {
        return rosterGroups;
    }

    public void setRosterGroups(String rgs) {
        String old = this.rosterGroups;
        this.rosterGroups = rgs;
        support.firePropertyChange("rosterGroups", old, rosterGroups);
    }

    public int getIntervalEndHour() {
        return intervalEndHour;
    }

    public void setIntervalEndHour(int h) {
        int old = this.intervalEndHour;
        // Clamps to the range 0 to 23, so 25 becomes 23 and -1 becomes 0.
        this.intervalEndHour = Math.max(0, Math.min(h, 23));
        support.firePropertyChange("intervalEndHour", old, intervalEndHour);
    }

    public int getIntervalStartHour() {
        return intervalStartHour;
    }

    public void setIntervalStartHour(int h) {
        int old = this.intervalStartHour;
        this.intervalStartHour = Math.max(0, Math.min(h, 23));
        support.firePropertyChange("intervalStartHour", old, intervalStartHour);
    }

    public boolean isOnlyActiveWithinSelectedInterval() {
        return onlyActiveWithinSelectedInterval;
    }

    public void setOnlyActiveWithinSelectedInterval(boolean i) {
        boolean old = this.onlyActiveWithinSelectedInterval;
        onlyActiveWithinSelectedInterval = i;
        support.firePropertyChange("onlyActiveWithinSelectedInterval", old, onlyActiveWithinSelectedInterval);
    }
}
