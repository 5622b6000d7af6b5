package com.melvanix.recorders.vecto1;

import com.melvanix.recorders.provo2.LittleEndianDataInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Splits a recorder's storage words into records by slot; the word layout is in StoredRecord.
 * Records stay open until the next record of their slot starts, across calls to newData, and
 * finish() hands back those still open.
 */
public class StoredRecordFactory {
    private long position;
    private StoredRecord[] openRecords = new StoredRecord[8];

    public StoredRecordFactory() {
        this(0, new StoredRecord[8]);
    }

    /**
     * @param startPosition storage position of the first word given to newData
     * @param partialRecordsBySlot records left open by an earlier retrieval (null where none),
     *            which words of their slot continue until that slot's next record starts
     */
    public StoredRecordFactory(long startPosition, StoredRecord[] partialRecordsBySlot) {
        position = startPosition;
        System.arraycopy(partialRecordsBySlot, 0, openRecords, 0, openRecords.length);
    }

    /**
     * Reads 16-bit words to the end of the stream.
     *
     * @return the records completed by these words
     */
    public Collection<StoredRecord> newData(LittleEndianDataInputStream in) throws IOException {
        List<StoredRecord> completed = new ArrayList<StoredRecord>();
        try {
            while (true) {
                addWord(in.readUnsignedShort(), completed);
            }
        } catch (EOFException endOfData) {
            return completed;
        }
    }

    /**
     * @return the records completed by these words
     */
    public Collection<StoredRecord> newData(int[] words) {
        List<StoredRecord> completed = new ArrayList<StoredRecord>();
        for (int word : words) {
            addWord(word, completed);
        }
        return completed;
    }

    /**
     * @return the records still open, incomplete; the factory holds none afterwards
     */
    public Collection<StoredRecord> finish() {
        List<StoredRecord> open = new ArrayList<StoredRecord>();
        for (int slot = 0; slot < openRecords.length; slot++) {
            if (openRecords[slot] != null) open.add(openRecords[slot]);
            openRecords[slot] = null;
        }
        return open;
    }

    private void addWord(int word, List<StoredRecord> completed) {
        int slot = (word >> 12) & 7;
        boolean first = (word & 0x8000) != 0;
        if (first && openRecords[slot] != null) {
            openRecords[slot].setComplete(true);
            completed.add(openRecords[slot]);
        }
        if (first || openRecords[slot] == null) {
            openRecords[slot] = new StoredRecord(slot, position, first);
        }
        openRecords[slot].addDataWord(word);
        position++;
    }
}
