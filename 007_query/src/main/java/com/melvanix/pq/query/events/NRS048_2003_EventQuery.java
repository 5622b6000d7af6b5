/*
 * Turns stored event records for one meter position and date range into a list of RecordedEvent
 * objects sorted by start time. runQuery finds the matching event files, parses them and drops
 * records with out-of-range dates or negative duration. It then offers each record to the
 * factories in array order, and the first factory whose addEvent returns true claims it. All
 * factories write into one shared list, which is handed to them before any record is pumped. After
 * the last record, each factory is told to finish its current event, and the list is then sorted.
 */
package com.melvanix.pq.query.events;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.ExtractEvents;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatEvent;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.standards.NRS048_2003_Standard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Query recorded events for the NRS048 2003 standard.
 *
 */
public class NRS048_2003_EventQuery
{
    private ICtdatStore dataSource;
    private static final Logger LOG = Logger.getLogger(NRS048_2003_EventQuery.class);

    private ExtractEvents query;

    public NRS048_2003_EventQuery(ICtdatStore source)
    {
        dataSource = source;

        // Order matters because the first factory to claim a record wins. DipFactory comes before
        // the RCC and RVC factories, so an RCC or RVC record that overlaps a dip in progress is
        // swallowed before its own factory sees it.
        factories = new BaseRecordedEventFactory[]{
            new NRS048EventQuery.LogicChangeEventFactory(source),
            new DipFactory(source),
            new NRS048EventQuery.TransientFactory(source),
            new NRS048EventQuery.RCCEventFactory(source),
            new NRS048EventQuery.RVCEventFactory(source),
            new NRS048EventQuery.THDEventFactory(source),
            new NRS048EventQuery.InrushEventFactory(source),
            new NRS048EventQuery.FrequencyEventFactory(source),
            new NRS048EventQuery.RecorderEventFactory(source),
            new NRS048EventQuery.TimerEventFactory(source),
            new NRS048EventQuery.UserEventFactory(source)
        };
    }

    /** Run a query.
     *
     * @param data query parameters
     * @return list of {@link RecordedEvent} objects.
     */
    public List<RecordedEvent> runQuery(IntervalAtPosition data)
    {
        // A fresh extractor is built on every call and overwrites the field, so an earlier run's
        // extractor is not reused.
        query = new ExtractEvents(dataSource);

        List<RecordedEvent> eventList = new ArrayList<>();

        // Must come before pumping, because factories put their finished events into this list.
        for (BaseRecordedEventFactory ef : factories) ef.setDestination(eventList);

        // The wildcard selects every storer whose name starts with "Event.", limited to this
        // position and date range.
        List<CtdatFileRef> ctdats = dataSource.findCtdatsViaWildcardStorer(data.getPosition(), "Event.%", data.getStartDate(), data.getEndDate());        
        List<CtdatEvent> sourceEvents = query.parseFiles(ctdats, data.getStartDate(), data.getEndDate());

        // Runs before pumping, so no factory ever receives a record with a bad date or negative
        // duration.
        removeBadEvents(sourceEvents);

        LOG.debug("Parsing "+sourceEvents.size()+" events for "+data);
        pumpEventsThroughFactories(sourceEvents);
        // Needed after the last record because no later record arrives to close the event each
        // factory is still building.
        commitFactoryContents();
        LOG.debug("Parsed");

        // Sorting uses RecordedEvent.compareTo, which orders by start time. Collections.sort is
        // stable, so events with equal starts keep the order in which the factories added them.
        Collections.sort(eventList);

        return eventList;
    }

    private void commitFactoryContents()
    {
        for (BaseRecordedEventFactory ef : factories) ef.finishWithCurrentEvent();
    }

    private void pumpEventsThroughFactories(List<CtdatEvent> sourceEvents)
    {
        for (CtdatEvent sourceEvent : sourceEvents)
        {
            pumpEventThroughFactories(sourceEvent);
        }
    }

    private BaseRecordedEventFactory[] factories;

    /**
     * Returns true as soon as one factory claims the record. Records that no factory claims are
     * only logged and dropped; the caller ignores the return value.
     */
    private boolean pumpEventThroughFactories(CtdatEvent sourceEvent)
    {
        for (BaseRecordedEventFactory ef : factories)
        {
            if (ef.addEvent(sourceEvent)) return true;
        }
        LOG.debug("Unparsable event "+sourceEvent);
        return false;
    }

    /** Events may have negative duration or garbage (e.g. year 9999)
     * dates. These can mess up presentation or storage.
     *
     * @param sourceEvents events to filter in place
     */
    private void removeBadEvents(List<CtdatEvent> sourceEvents)
    {
        // Removes records through the iterator so the list is filtered in place. Checks run in
        // order: start date, then end date, then duration. The continue statements make sure each
        // record is removed and logged only once.
        Iterator<CtdatEvent> it = sourceEvents.iterator();
        while (it.hasNext())
        {
            CtdatEvent sourceEvent = it.next();
            if (!timeOkay(sourceEvent.getStartDate()))
            {
                LOG.warn("Ignoring event with bad start date: "+sourceEvent);
                it.remove();
                continue;
            }
            if (!timeOkay(sourceEvent.getEndDate()))
            {
                LOG.warn("Ignoring event with bad end date: "+sourceEvent);
                it.remove();
                continue;
            }
            // The before test is strict, so a record whose end equals its start has zero duration
            // and is kept.
            if (sourceEvent.getEndDate().before(sourceEvent.getStartDate()))
            {
                LOG.warn("Ignoring event with negative duration: "+sourceEvent);
                it.remove();
            }
        }
    }

    /**
     * Builds dip events. It keeps the pre-dip voltage and the lowest and highest voltages seen
     * across the dip records it takes in, then turns them into ratios of the declared voltage when
     * the event is decorated.
     */
    private static class DipFactory extends BaseRecordedEventFactory
    {
        private double dipVMin;
        private double dipVMax;
        private double preDipV;

        public DipFactory(ICtdatStore source)
        {
            super(source);
        }

        @Override
        public boolean addEvent(CtdatEvent sourceEvent)
        {
            // Only swallowed while a dip is in progress and overlaps within overlapTolerance.
            // Returning true stops later factories from also reporting the RVC record.
            if (sourceEvent.eventStorer.startsWith("Event.RVC.")
                && currentEvent != null
                && isOverlapping(currentEvent, sourceEvent, overlapTolerance))
            {
                // Swallow RVC events overlapping the current dip
                return true;
            }

            if (sourceEvent.eventStorer.startsWith("Event.RCC.")
                && currentEvent != null
                && isOverlapping(currentEvent, sourceEvent, overlapTolerance))
            {
                // Swallow RCC events overlapping the current dip
                return true;
            }

            // Returning false on non-dip or invalid records lets later factories in the array try
            // them.
            if (!sourceEvent.eventStorer.startsWith("Event.Dip.")) return false;
            if (!validDip(sourceEvent)) return false;

            return super.addEvent(sourceEvent);
        }

        /**
         * A dip is rejected if any of the three magnitudes is negative, or if reading them throws
         * for any reason, such as a missing parameter or an empty array.
         */
        private boolean validDip(CtdatEvent sourceEvent)
        {
            try
            {
                if (sourceEvent.getParameter("V.ALL.MAG.PRE")[0] < 0) return false;
                if (sourceEvent.getParameter("V.ALL.MAG.MIN")[0] < 0) return false;
                if (sourceEvent.getParameter("V.ALL.MAG.MAX")[0] < 0) return false;
                return true;
            }
            catch (Throwable t)
            {
                return false;
            }
        }

        @Override
        protected void newEvent(CtdatEvent sourceEvent)
        {
            super.newEvent(sourceEvent);
            // Seeds the three voltages from the first record of the event; absorb then widens
            // them.
            preDipV   = sourceEvent.getParameter("V.ALL.MAG.PRE")[0];
            dipVMin   = sourceEvent.getParameter("V.ALL.MAG.MIN")[0];
            dipVMax   = sourceEvent.getParameter("V.ALL.MAG.MAX")[0];
        }

        @Override
        protected void absorb(CtdatEvent sourceEvent)
        {
            double preV  = sourceEvent.getParameter("V.ALL.MAG.PRE")[0];
            // The start is compared before super.absorb runs, against the current event's start as
            // it stood. The pre-dip voltage comes from whichever record starts earliest.
            if (sourceEvent.getStartDate().before(currentEvent.getStartDate())) preDipV = preV;
            super.absorb(sourceEvent);
            
            double minV  = sourceEvent.getParameter("V.ALL.MAG.MIN")[0];
            double maxV  = sourceEvent.getParameter("V.ALL.MAG.MAX")[0];
            dipVMin = Math.min(dipVMin, minV);
            dipVMax = Math.max(dipVMax, maxV);
        }

        @Override
        protected void decorateEvent()
        {
            super.decorateEvent();
            ConfigSettingsParser config = getConfig(currentEvent);

            // The threshold is turned into volts at the recorder input. For example, a threshold
            // of 0.85 with 230 V declared and a ratio of 1 gives 195.5 V.
            double lowerThresholdV = config.getLowerDipThreshold() * config.vDeclaredAtTerminal * config.vtRatio;

            // Using the 195.5 V example: a minimum of 180 V is below it, so 180 is worst. A
            // minimum of 200 V with a maximum of 260 V picks 260, the swell side.
            double worstV = dipVMin < lowerThresholdV ? dipVMin : dipVMax;

            // Stored as a ratio of declared voltage. With the example, 180 / (230 × 1) ≈ 0.783.
            currentEvent.setResidualVoltage(worstV / (config.vDeclaredAtTerminal * config.vtRatio));
            currentEvent.setPreEventVoltage(preDipV / (config.vDeclaredAtTerminal * config.vtRatio));

            // The category comes from the duration in milliseconds and the residual ratio. A null
            // category leaves the description empty.
            currentEvent.setClassifictation(NRS048_2003_Standard.getScatterPlotCategory(currentEvent.getDuration(), currentEvent.getResidualVoltageRatio()));
            if (currentEvent.getClassification() == null)
            {
                currentEvent.setDescription("");
            }
            else
            {
                // Says "maximum" for the swell class and "minimum" for every other class, after
                // the worst voltage formatted to one decimal.
                currentEvent.setDescription(ONE_DEC_FORMATTER.format(worstV)+" Volt "+
                                            (currentEvent.getClassification().equals(NRS048_2003_Standard.SWELL_EVENTCLASS) ? "maximum" : "minimum"));
            }
        }
    }

    /**
     * Both bounds are strict, so a date exactly at the epoch or exactly at the upper limit counts
     * as bad.
     */
    private static boolean timeOkay(Date d)
    {
        return d.before(LATEST_VALID_DATE) && d.after(EARLIEST_VALID_DATE);
    }
    private static Date EARLIEST_VALID_DATE = new Date(0L);
    /**
     * GregorianCalendar months are zero-based, so the month argument 1 means the second month. The
     * time zone is the default one.
     */
    private static Date LATEST_VALID_DATE = new GregorianCalendar(2100, 1, 1).getTime();

}
