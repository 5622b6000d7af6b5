package com.melvanix.recorders.vecto1;

import java.util.Arrays;

/**
 * One record of a Vecto or Provo recorder's storage, cut from the word stream by
 * StoredRecordFactory.
 *
 * Storage is a ring of 16-bit words, and records of the 8 slots are interleaved in it word by
 * word. Each word is laid out as:
 * <pre>
 *   bit 15      1 on the first word of a record, 0 on every other word
 *   bits 14-12  slot, 0..7
 *   bits 11-0   one 12-bit data word of that slot's record
 * </pre>
 * So word 0x9ABC is the first word of a slot 1 record with data 0xABC. Every word of a record
 * carries data: data word 0 is the first word, and a record holds the data of all its slot's
 * words up to the next first word in that slot. The data words of a record are what
 * ProvoRepFactory and VectoRevFactory read: a 3-word date, then the values of its kind. 4094 and
 * 4095 are status markers there. A record is complete once the next record of its slot has
 * started; one still open when the data ends is handed back incomplete. A record whose first word
 * lies before the retrieved range does not start properly. The index is the storage position of
 * the record's first word retrieved, counted from the factory's start position.
 */
public class StoredRecord {
    private int slot;
    private long index;
    private boolean startsProperly;
    private boolean complete = false;
    /* package */ int[] data = new int[16];
    /* package */ int numDataWords = 0;

    public StoredRecord(int slot, long index, boolean startsProperly) {
        this.slot = slot;
        this.index = index;
        this.startsProperly = startsProperly;
    }

    /* package */ void addDataWord(int word) {
        if (numDataWords == data.length) data = Arrays.copyOf(data, 2 * data.length);
        data[numDataWords++] = word & 0xFFF;
    }

    public int getSlot() {
        return slot;
    }

    public long getIndex() {
        return index;
    }

    public int getNumDataWords() {
        return numDataWords;
    }

    /**
     * The 12-bit data word, 0..4095.
     */
    public int readInt(int word) {
        return data[word];
    }

    /**
     * Three data words from the given one, low first, as a 36-bit two's complement value, so
     * 5, 1, 0 gives 4101 and 4095, 4095, 4095 gives -1.
     */
    public long readLong(int word) {
        long value = readInt(word) + ((long) readInt(word + 1) << 12) + ((long) readInt(word + 2) << 24);
        return (value << 28) >> 28;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean startsProperly() {
        return startsProperly;
    }

    @Override
    public String toString() {
        return "Record " + index + " slot " + slot + ", " + numDataWords + " words"
                + (startsProperly ? "" : ", no start") + (complete ? "" : ", open");
    }
}
