package com.melvanix.formats.ctdat;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A sectional collector that stores all samples of all channels of a parameter, one section per stream read.
 *
 * @see CtdatValuesFacade
 */
public class MultiTrendCtdatCollector extends DefaultCtdatCollector {
    /**
     * The sections collected so far, in the order the streams were read.
     */
    private List<CtdatParameterValues> sections = new ArrayList<>();

    public List<CtdatParameterValues> getSections() {
        return sections;
    }

    private void appendSection(CtdatParameterValues newSection) {
        sections.add(newSection);
    }

    private double[][] newSamples = null;

    /**
     * Allocates an array, by channel, large enough for all samples of the stream.
     */
    @Override
    public void streamStarting(CtdatStreamParser parser, CtdatParameterDescription parameterDescription, DataInputStream sourceStream) {
        super.streamStarting(parser, parameterDescription, sourceStream);
        // The number of samples is known once super has stored the parser and header.
        newSamples = new double[header.numChannels][getNumSamples()];

        return;
    }

    /**
     * Reads all channels of the record into the sample array.
     */
    @Override
    public void readRecord(int recNum) throws IOException {
        readAllChannels(newSamples, recNum * header.samplesPerRecord);
    }

    /**
     * Stores the newly read samples as a new section, unless there was an error or there is no data.
     */
    @Override
    public void streamFinished(boolean gotError) {
        if (gotError || (header.numChannels == 0) || (getNumSamples() == 0)) {
            super.streamFinished(gotError);
            return;
        }

        CtdatParameterValues newSection;

        newSection = new CtdatParameterValues();
        newSection.samples = newSamples;
        newSection.startTime = baseParser.startAt.getTime();
        newSection.samplingInterval = baseParser.samplingPeriod;
        newSection.sessionID = baseParser.sessionID;
        newSection.recorderName = baseParser.recorderName;

        appendSection(newSection);

        super.streamFinished(gotError);
    }

    private int getNumSamples() {
        return baseParser.numRecords * header.samplesPerRecord;
    }

    @Override
    public String toString() {
        return ("Sectional collector has " + sections.size() + " sections");
    }
}
