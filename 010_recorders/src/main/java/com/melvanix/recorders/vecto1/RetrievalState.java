package com.melvanix.recorders.vecto1;

import java.util.Date;
import java.util.Properties;

/**
 * What one retrieval leaves for the next from the same recorder configuration: when it ran, the
 * storage position it reached, and per slot a record that had started but not yet completed.
 * It is valid only while it belongs to a previous retrieval of the current recorder and config
 * date.
 */
public class RetrievalState {
    public String recorderName;
    public Date configDate;
    public Date retrieveDate;
    public long lastRetrievePosition;
    public StoredRecord[] savedRecords = new StoredRecord[8];

    public RetrievalState(String recorderName) {
        this.recorderName = recorderName;
    }

    /**
     * Takes the saved state only if it was saved for this recorder and config date.
     */
    public void load(Properties p, String recorderName, Date configDate) {
        if (!recorderName.equals(p.getProperty("recorderName"))
                || !Long.toString(configDate.getTime()).equals(p.getProperty("configDate"))) {
            return;
        }
        this.recorderName = recorderName;
        this.configDate = configDate;
        retrieveDate = new Date(Long.parseLong(p.getProperty("retrieveDate")));
        lastRetrievePosition = Long.parseLong(p.getProperty("lastRetrievePosition"));
        for (int slot = 0; slot < savedRecords.length; slot++) {
            String words = p.getProperty("slot." + slot);
            if (words == null) continue;
            // index, then the data words
            String[] values = words.split(",");
            StoredRecord record = new StoredRecord(slot, Long.parseLong(values[0]), true);
            for (int i = 1; i < values.length; i++) {
                record.addDataWord(Integer.parseInt(values[i]));
            }
            savedRecords[slot] = record;
        }
    }

    public boolean isValid() {
        return configDate != null && retrieveDate != null;
    }

    /**
     * Forgets everything if the recorder or its configuration changed since.
     */
    public void validate(String recorderName, Date configDate) {
        if (recorderName.equals(this.recorderName) && configDate.equals(this.configDate)) {
            return;
        }
        this.recorderName = recorderName;
        this.configDate = null;
        retrieveDate = null;
        lastRetrievePosition = 0;
        deleteSlotContents();
    }

    public void deleteSlotContents() {
        savedRecords = new StoredRecord[8];
    }

    public void saveRecord(StoredRecord record) {
        savedRecords[record.getSlot()] = record;
    }

    public Properties asProperties() {
        Properties p = new Properties();
        if (!isValid()) return p;
        p.setProperty("recorderName", recorderName);
        p.setProperty("configDate", Long.toString(configDate.getTime()));
        p.setProperty("retrieveDate", Long.toString(retrieveDate.getTime()));
        p.setProperty("lastRetrievePosition", Long.toString(lastRetrievePosition));
        for (StoredRecord record : savedRecords) {
            if (record == null) continue;
            StringBuilder words = new StringBuilder().append(record.getIndex());
            for (int i = 0; i < record.getNumDataWords(); i++) {
                words.append(',').append(record.readInt(i));
            }
            p.setProperty("slot." + record.getSlot(), words.toString());
        }
        return p;
    }
}
