package com.melvanix.formats.ctdat;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Implements the CtdatDataCollector interface and will do nothing but skip any of the records it is given.
 * Extend this class and override the <code>readRecord</code> method to read the data properly.
 */
public class DefaultCtdatCollector implements CtdatDataCollector {
    protected CtdatStreamParser baseParser;
    protected CtdatParameterDescription header;
    protected DataInputStream source;

    /**
     * Remembers the parser, the parameter description and the stream for the records that follow.
     */
    public void streamStarting(CtdatStreamParser parser, CtdatParameterDescription parameterDescription, DataInputStream sourceStream) {
        baseParser = parser;
        header = parameterDescription;
        source = sourceStream;
    }

    public void readRecord(int recNum) throws IOException {
        skipRecord();
    }

    public void streamFinished(boolean gotError) {
        baseParser = null;
        header = null;
        source = null;
    }


    // Utility routines for this implementation and its subclasses
    protected final void skipRecord() throws IOException {
        int skipped;
        int toSkip = header.getRecordSizeInSourceStream();

        skipped = source.skipBytes(toSkip);
        while (skipped < toSkip) {
            int n = source.skipBytes(toSkip - skipped);
            if (n == 0) {
                source.readByte();
                n = 1;
            }
            skipped += n;
        }
    }

    // Protected as a shortcut for extenders. A readRecord() that uses it should
    // read every record through it, so that records are neither read twice nor skipped.

    /**
     * Reads a record that might be any of a variety of formats.
     *
     * @param values An array of channels by an array of values. Channels (the first axis of the array) must already be set.
     * @param offset The index within the array that we start loading.
     * @return The number of samples per channel in the record.
     * @throws java.io.IOException If the data are of an unknown format and/or we have errors reading the stream.
     */
    protected int readAllChannels(double[][] values, int offset) throws IOException {
        switch (header.dataType) {
            case CtdatStreamParser.DTYPE_INT16:
                readShortRecord(values, offset);
                break;
            case CtdatStreamParser.DTYPE_INT32:
                readIntRecord(values, offset);
                break;
            case CtdatStreamParser.DTYPE_TIMESTAMP:
            case CtdatStreamParser.DTYPE_INT64:
                readLongRecord(values, offset);
                break;
            default:
                readAnyRecord(values, offset);
                break;
        }

        return header.samplesPerRecord;
    }

    // Reads a record of any other data type, one sample at a time;
    // readAnySample() throws for an unknown data type.

    private final void readAnyRecord(double[][] values, int offset) throws IOException {
        for (int c = 0; c < header.numChannels; c++)
            for (int s = 0; s < header.samplesPerRecord; s++)
                values[c][offset + s] = header.scale * readAnySample();

        return;
    }

    /**
     * Reads a single sample per channel, scaled. There's no checking for array size.
     */
    protected final void readAnySingleRecord(double[] values) throws IOException {
        for (int c = 0; c < header.numChannels; c++)
            values[c] = header.scale * readAnySample();

        return;
    }

    private final void readShortRecord(double[][] values, int offset) throws IOException {
        for (int c = 0; c < header.numChannels; c++)
            for (int s = 0; s < header.samplesPerRecord; s++)
                values[c][offset + s] = header.scale * source.readShort();

        return;
    }

    private final void readIntRecord(double[][] values, int offset) throws IOException {
        for (int c = 0; c < header.numChannels; c++)
            for (int s = 0; s < header.samplesPerRecord; s++)
                values[c][offset + s] = header.scale * source.readInt();

        return;
    }

    private final void readLongRecord(double[][] values, int offset) throws IOException {
        for (int c = 0; c < header.numChannels; c++)
            for (int s = 0; s < header.samplesPerRecord; s++)
                values[c][offset + s] = header.scale * source.readLong();

        return;
    }

    private final double readAnySample() throws IOException {
        switch (header.dataType) {
            case CtdatStreamParser.DTYPE_INT8:
                return source.readByte();
            case CtdatStreamParser.DTYPE_INT16:
                return source.readShort();
            case CtdatStreamParser.DTYPE_INT32:
                return source.readInt();
            case CtdatStreamParser.DTYPE_TIMESTAMP:
            case CtdatStreamParser.DTYPE_INT64:
                return source.readLong();
            case CtdatStreamParser.DTYPE_DOUBLE:
                return source.readDouble();
            default:
                throw new IOException("Bad element dataID " + header.dataType);
        }
    }
}
