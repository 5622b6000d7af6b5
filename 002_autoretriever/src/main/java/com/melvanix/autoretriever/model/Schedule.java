/*
 * Keeps the observable list of schedule entries and stores each entry's own settings in a
 * properties file under the save directory. Entries come from two sides: the dial-up address
 * store, read by refreshAddableAddresses, and any other list given to populateFrom with
 * fromAddressbook false. populateFrom adds entries from one side and removes only the stale
 * entries of that same side. Presence packets are matched to entries by address. Settings saved on
 * disk are loaded into an entry just before it joins the list.
 */
package com.melvanix.autoretriever.model;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.melvanix.autoretriever.model.pqrm.PqrmContext;
import com.melvanix.autoretriever.model.pqrm.RecorderCommsAddressStore;
import com.melvanix.comms.transports.PPPTransport;
import com.melvanix.comms.transports.SerialTransport;
import com.melvanix.comms.transports.ShellLoginTransport;
import com.melvanix.comms.transports.TCPTransport;
import com.melvanix.comms.transports.Transport;
import com.melvanix.comms.transports.modem.ModemTransport;
import com.melvanix.pqswing.addressbook.RecorderCommsAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jivesoftware.smack.packet.Presence;

public class Schedule {

    private File saveHere;

    /**
     * If the directory can't be made, the error is only printed; save then fails when it opens the
     * entry files.
     */
    public Schedule(String saveDir) {
        try {
            this.saveHere = new File(saveDir);
            FileUtils.forceMkdir(saveHere);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private RecorderCommsAddressStore getAddressStore() {
        return PqrmContext.singleton.addressStore;
    }

    public EventList<ScheduleEntry> entries = new BasicEventList<ScheduleEntry>();

    public void refreshAddableAddresses() {
        populateFrom(getAddressBook(), true);
    }

    /**
     * The entries are copied under the read lock so the loop below runs without holding it.
     */
    public void updatePresence(Presence p) {
        List<ScheduleEntry> listed;
        entries.getReadWriteLock().readLock().lock();
        try {
            listed = new ArrayList<ScheduleEntry>(entries);
        } finally {
            entries.getReadWriteLock().readLock().unlock();
        }
        // Set outside the lock: the change event takes the list's write lock.
        for (ScheduleEntry e : listed) {
            // Bare or resource match, so a presence from "addr/res" updates the entry with address "addr".
            // An entry with an empty address, as serial entries get, matches no presence.
            String from = p.getFrom();
            String a = e.getAddress();
            if (a.length() > 0 && (from.equals(a) || from.startsWith(a + "/"))) {
                e.setLatestPresence(p);
            }
        }
    }

    /**
     * Adds each new source entry, then removes entries of the same origin that are no longer in
     * source; entries of the other origin stay. Because equals compares address, resource and
     * name, an address-book entry whose number changed is added as new and the old one is removed.
     */
    public void populateFrom(List<ScheduleEntry> source, boolean fromAddressbook) {
        entries.getReadWriteLock().writeLock().lock();
        try {
            for (ScheduleEntry s : source) {
                addAddressEntry(s);
            }

            // run through and remove any from source that no-longer exist
            Iterator<ScheduleEntry> it = entries.iterator();
            while (it.hasNext()) {
                ScheduleEntry e = it.next();
                if (e.isFromAddressBook() == fromAddressbook && !source.contains(e)) {
                    it.remove();
                }
            }
        } finally {
            entries.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Titles that fail to load or use an unsupported transport are skipped. An IOException while
     * listing yields an empty list, so refreshAddableAddresses then removes every address-book
     * entry.
     */
    private List<ScheduleEntry> getAddressBook() {
        List<ScheduleEntry> addressEntries = new ArrayList<ScheduleEntry>();
        try {
            String[] dialupAddresstitles = getAddressStore().listAddresses();
            for (String s : dialupAddresstitles) {
                ScheduleEntry se = createDialup(s);
                if (se != null) {
                    addressEntries.add(se);
                }
            }
        } catch (IOException ex) {
        }
        return addressEntries;
    }

    public void addAddressEntry(ScheduleEntry se) {
        // Duplicates are detected with ScheduleEntry.equals, which compares address, comms
        // resource and name.
        if (entries.contains(se)) {
            return;
        }
        // Saved settings are applied before the add, so the entry enters the list already carrying
        // its stored values.
        updateFromSavedSchedule(se);
        entries.getReadWriteLock().writeLock().lock();
        try {
            entries.add(se);
        } finally {
            entries.getReadWriteLock().writeLock().unlock();
        }
    }

    private ScheduleEntry createDialup(String addressTitle) {
        RecorderCommsAddress dialup;
        try {
            dialup = getAddressStore().loadAddress(addressTitle);
        } catch (Exception e) {
            return null;
        }
        // New entries start disabled, with a 60-minute interval and an empty password, until saved
        // settings overwrite them.
        ScheduleEntry se = new ScheduleEntry(dialup.getTitle());
        se.setEnabled(false);
        se.setIntervalInMinutes(60);
        se.setPassword("");
        se.setRecorderType(dialup.getRecorderType());
        Transport t = dialup.getTransport();
        // A shell login (Impedo over a serial line) holds the resource it logs in over.
        if (t instanceof ShellLoginTransport) {
            t = ((ShellLoginTransport) t).getSourceTransport();
        }
        if (t instanceof PPPTransport) {
            PPPTransport ppp = (PPPTransport) t;
            se.setCommsResource(ppp.getDevice());
            se.setAddress(ppp.getNumberToDial());
        } else if (t instanceof TCPTransport) {
            TCPTransport tcp = (TCPTransport) t;
            // A TCP address is stored as "ip:port" under the fixed Network resource.
            se.setAddress(tcp.getIp() + ":" + tcp.getPort());
            se.setCommsResource(ScheduleEntry.COMMS_RESOURCE_NETWORK);
        } else if (t instanceof SerialTransport) {
            SerialTransport serial = (SerialTransport) t;
            se.setCommsResource(serial.getPortName());
            // A direct serial entry has an empty address, so updatePresence never matches it.
            se.setAddress("");
        } else if (t instanceof ModemTransport){
            ModemTransport modem = (ModemTransport) t;
            se.setCommsResource(modem.getTitle());
            se.setAddress(modem.getNumberToDial());
        }
        else{
            // Any other transport type gives null, and getAddressBook leaves that title out.
            return null;
        }
        return se;
    }

    public void save() throws IOException {
        // Entries are written one by one; the first IOException stops the rest from being saved.
        for (ScheduleEntry se : entries) {
            saveOneSchedule(se);
        }
    }

    private void saveOneSchedule(ScheduleEntry se) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(getPropertiesFile(se));
            se.toProperties().store(fos, null);
        } finally {
            IOUtils.closeQuietly(fos);
        }

    }

    /**
     * A missing or unreadable file leaves the entry's current values unchanged; only IOException
     * is caught, so a bad number in the file propagates from fromProperties.
     */
    private void updateFromSavedSchedule(ScheduleEntry se) {
        Properties p = new Properties();
        try {
            loadScheduleSettings(se, p);
            se.fromProperties(p);
        } catch (IOException ex) {
        }
    }

    private File getPropertiesFile(ScheduleEntry se) {
        // The file is named from the entry name alone, so entries with the same name share one
        // file.
        return new File(saveHere, se.getName() + ".schedule.properties");
    }

    private void loadScheduleSettings(ScheduleEntry se, Properties p) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(getPropertiesFile(se));
            p.load(fis);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    public void deleteAddress(ScheduleEntry entry) throws IOException {
        // After the address is removed from the store, the refresh drops its entry from the list.
        getAddressStore().deleteAddress(entry.getName());
        refreshAddableAddresses();
    }
}
