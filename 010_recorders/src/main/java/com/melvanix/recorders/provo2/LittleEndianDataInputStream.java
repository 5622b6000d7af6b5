package com.melvanix.recorders.provo2;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads what LittleEndianDataOutputStream writes: numbers low byte first, as the recorders send
 * them, and the Delphi forms of dates and strings used in packets and rep/rev files. mark, reset,
 * skip and available go to the wrapped stream.
 */
public class LittleEndianDataInputStream extends FilterInputStream {

    public LittleEndianDataInputStream(InputStream in) {
        super(in);
    }

    /**
     * Throws EOFException at the end of the stream, so a caller can read words until then.
     */
    public int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    public byte readByte() throws IOException {
        return (byte) readUnsignedByte();
    }

    public boolean readBoolean() throws IOException {
        return readUnsignedByte() != 0;
    }

    public int readUnsignedShort() throws IOException {
        return readUnsignedByte() | (readUnsignedByte() << 8);
    }

    public short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public int readInt() throws IOException {
        return readUnsignedShort() | (readUnsignedShort() << 16);
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble((readInt() & 0xFFFFFFFFL) | ((long) readInt() << 32));
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) throw new EOFException();
            off += n;
            len -= n;
        }
    }

    public int skipBytes(int n) throws IOException {
        readFully(new byte[n]);
        return n;
    }

    /**
     * A Delphi 2+ TDateTime: a double of days since 1899-12-30, in local standard time (the raw
     * zone offset, as VectoProtocol uses for recorder dates).
     */
    public Date readDelphi32DateTime() throws IOException {
        return fromDelphiDays(readDouble() - DELPHI_UNIX_EPOCH_DAYS);
    }

    /**
     * A Delphi 1 TDateTime: the same double counted from 0001-01-01, 693594 days earlier.
     */
    public Date readDelphi16DateTime() throws IOException {
        return fromDelphiDays(readDouble() - DELPHI16_OFFSET_DAYS - DELPHI_UNIX_EPOCH_DAYS);
    }

    private static Date fromDelphiDays(double daysSinceUnixEpoch) {
        return new Date(Math.round(daysSinceUnixEpoch * MILLIS_PER_DAY) - TimeZone.getDefault().getRawOffset());
    }

    /**
     * A Delphi string[size-1]: a length byte and size-1 character bytes, size bytes in all
     * whatever the length.
     */
    public String readDelphiShortString(int size) throws IOException {
        byte[] field = new byte[size];
        readFully(field);
        return new String(field, 1, Math.min(field[0] & 0xFF, size - 1), CHARSET);
    }

    /**
     * A length byte followed by that many character bytes.
     */
    public String readDelphiShortString() throws IOException {
        return new String(readDelphiShortStringAsArray(), CHARSET);
    }

    public byte[] readDelphiShortStringAsArray() throws IOException {
        byte[] s = new byte[readUnsignedByte()];
        readFully(s);
        return s;
    }

    /**
     * A 4-byte length followed by that many character bytes.
     */
    public String readDelphiLongString() throws IOException {
        byte[] s = new byte[readInt()];
        readFully(s);
        return new String(s, CHARSET);
    }

    /**
     * Reads up to and including the terminating zero, but never more than maxLen bytes.
     */
    public String readNullTerminatedString(int maxLen) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < maxLen; i++) {
            int c = readUnsignedByte();
            if (c == 0) break;
            s.append((char) c);
        }
        return s.toString();
    }

    static final String CHARSET = "ISO-8859-1";
    static final double MILLIS_PER_DAY = 86400000.0;
    static final double DELPHI_UNIX_EPOCH_DAYS = 25569;
    static final double DELPHI16_OFFSET_DAYS = 693594;
}
