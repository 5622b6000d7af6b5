package com.melvanix.ctdatstore;

import com.melvanix.formats.ctdat.CtdatEvent;
import com.melvanix.formats.ctdat.CtdatParameterDescription;
import com.melvanix.formats.ctdat.CtdatStreamParser;
import com.melvanix.formats.ctdat.DefaultCtdatCollector;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parses events from files stored in the ctdat store
 *
 */
public class ExtractEvents {

    private static final Logger LOG = Logger.getLogger(ExtractEvents.class);
    private ICtdatStore dataSource;

    public ExtractEvents(ICtdatStore ds) {
        this.dataSource = ds;
    }
    /**
     * All events parsed so far
     */
    private List<CtdatEvent> eventList = new ArrayList<CtdatEvent>();

    /**
     * Extracts events from all given files which fall into a given timeframe
     *
     * @param ctdatList files to parse
     * @param from Lower threshold for events, nothing must end before this
     * @param to Upper end of timeframe. Nothing must start after this
     * @return the matching events, sorted by start date
     */
    public List<CtdatEvent> parseFiles(List<CtdatFileRef> ctdatList, Date from, Date to) {
        // Each call starts a new list, so a list handed out earlier keeps its contents.
        eventList = new ArrayList<CtdatEvent>();
        for (CtdatFileRef ctdatFile : ctdatList) {
            try {
                parseFile(ctdatFile, from, to);
            } catch (Exception ex) {
                // A broken file is logged and skipped; events from other files remain.
                LOG.warn("Error Parsing " + ctdatFile, ex);
            }
        }
        // Collections.sort is stable, so events with equal start dates keep file order.
        Collections.sort(eventList, new Comparator<CtdatEvent>() {

            public int compare(CtdatEvent arg0, CtdatEvent arg1) {
                return arg0.getStartDate().compareTo(arg1.getStartDate());
            }
        });
        return eventList;
    }
    /**
     * Events of last parsed file
     */
    private CtdatEvent[] eventsOfCurrentFile;

    protected void parseFile(CtdatFileRef parseMe, Date from, Date to) throws IOException {
        CtdatStreamParser ctdatParser = new CtdatStreamParser();
        ctdatParser.source = new DataInputStream(new BufferedInputStream(dataSource.loadCtdat(parseMe)));
        try {
            //first read header so we know what there is to read
            ctdatParser.readHeader();

            if (ctdatParser.numRecords == 0) {
                return;
            }
            for (int i = 0; i < ctdatParser.numParameters; i++) {
                // Collector i fills slot i of every event's parameterValues.
                ctdatParser.collectors[i] = new EventParameterCollector(i);
            }

            // Events must exist before readData, because the collectors write into them while it
            // runs.
            eventsOfCurrentFile = new CtdatEvent[ctdatParser.numRecords];
            //initialize events
            for (int i = 0; i < eventsOfCurrentFile.length; i++) {
                CtdatEvent event = eventsOfCurrentFile[i] = new CtdatEvent();
                event.recorderName = ctdatParser.recorderName;
                event.eventStorer = parseMe.getStorerName();
                event.recorderSessionID = ctdatParser.sessionID;
                // All events of one file share the same descriptions array.
                event.parameterDescriptions = ctdatParser.parameterDescriptions;
                event.parameterValues = new double[ctdatParser.numParameters][];
            }
            //collect event parameters
            ctdatParser.readData();
            LOG.debug("Parsed " + parseMe + " numEvents=" + eventsOfCurrentFile.length);
            for (CtdatEvent e : eventsOfCurrentFile) {
                // Both bounds are exclusive: an event ending exactly at from or starting exactly
                // at to is left out.
                if (e.getEndDate().after(from) && e.getStartDate().before(to)) {
                    eventList.add(e);
                }
            }
        } finally {
            ctdatParser.source.close();
        }

    }

    /**
     * Collects a single event parameter
     */
    private class EventParameterCollector extends DefaultCtdatCollector {

        private int parameterPos;

        private EventParameterCollector(int pos) {
            this.parameterPos = pos;
        }

        @Override
        public void streamStarting(CtdatStreamParser parser, CtdatParameterDescription parameterDescription, DataInputStream sourceStream) {
            // The base class handles the stream start before header.numChannels is read below.
            super.streamStarting(parser, parameterDescription, sourceStream);
            //lets prepare some space to hold parameter value
            for (int e = 0; e < eventsOfCurrentFile.length; e++) {
                eventsOfCurrentFile[e].parameterValues[parameterPos] = new double[header.numChannels];
            }
        }

        public void readRecord(int recNum) throws IOException {
            //and write it to place to hold parameter value
            readAnySingleRecord(eventsOfCurrentFile[recNum].parameterValues[parameterPos]);
        }
    }
}
