/*
 * Writes numbers as bytes, low byte first. writeShort emits two bytes, writeInt builds on it, and
 * writeFloat and writeDouble reuse writeInt on the raw bit patterns. Dates become Delphi day
 * counts from constants shared with LittleEndianDataInputStream, and strings are encoded in its
 * ISO-8859-1 charset.
 */
package com.melvanix.recorders.provo2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes numbers low byte first, and the Delphi forms of dates and strings, as
 * LittleEndianDataInputStream reads them back.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream {

    public LittleEndianDataOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * FilterOutputStream writes arrays one byte at a time through write(int); this passes the
     * whole range to the wrapped stream in one call.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /** Writes the low 8 bits, so byte and int arguments both fit. */
    public void writeByte(int v) throws IOException {
        out.write(v);
    }

    public void writeBoolean(boolean v) throws IOException {
        out.write(v ? 1 : 0);
    }

    public void writeShort(int v) throws IOException {
        // write keeps only the low 8 bits, so 0x1234 goes out as 0x34 and then 0x12.
        out.write(v);
        out.write(v >> 8);
    }

    public void writeInt(int v) throws IOException {
        // 0x12345678 goes out as 78 56 34 12.
        writeShort(v);
        writeShort(v >> 16);
    }

    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) throws IOException {
        long bits = Double.doubleToLongBits(v);
        // The low 32 bits go first, then the high 32 bits.
        writeInt((int) bits);
        writeInt((int) (bits >> 32));
    }

    public void writeDelphi32DateTime(Date date) throws IOException {
        writeDouble(toDelphiDays(date) + LittleEndianDataInputStream.DELPHI_UNIX_EPOCH_DAYS);
    }

    public void writeDelphi16DateTime(Date date) throws IOException {
        writeDouble(toDelphiDays(date) + LittleEndianDataInputStream.DELPHI_UNIX_EPOCH_DAYS
                + LittleEndianDataInputStream.DELPHI16_OFFSET_DAYS);
    }

    private static double toDelphiDays(Date date) {
        // Adding the raw zone offset counts days in local standard time, ignoring daylight saving;
        // the reader subtracts the same offset. With a zero offset, the Unix epoch becomes day
        // 25569.
        return (date.getTime() + TimeZone.getDefault().getRawOffset()) / LittleEndianDataInputStream.MILLIS_PER_DAY;
    }

    /**
     * Exactly size bytes: the length byte, at most size-1 characters, then zeros.
     */
    public void writeDelphiShortString(String s, int size) throws IOException {
        byte[] chars = s.getBytes(LittleEndianDataInputStream.CHARSET);
        // Longer text is cut: "ABCDE" with size 4 gives length byte 3 and "ABC".
        int len = Math.min(chars.length, size - 1);
        // The new array is zero-filled, which pads the unused tail.
        byte[] field = new byte[size];
        field[0] = (byte) len;
        System.arraycopy(chars, 0, field, 1, len);
        out.write(field);
    }

    public void writeDelphiLongString(String s) throws IOException {
        byte[] chars = s.getBytes(LittleEndianDataInputStream.CHARSET);
        // The length counts bytes, which equals characters in ISO-8859-1.
        writeInt(chars.length);
        out.write(chars);
    }

    public void writeNullTerminatedString(String s) throws IOException {
        out.write(s.getBytes(LittleEndianDataInputStream.CHARSET));
        // A zero char inside s ends the string early when read back, as do more than maxLen bytes.
        out.write(0);
    }
}
