/*
 * Holds one detected event: its start and end times, the phases involved, its classification,
 * residual and pre-event voltage ratios, and a description. A ConfigFileRef gives the meter point
 * name, the recorder name and the configuration settings. The constructor and setters copy the
 * dates they are given, so a caller changing its own Date afterwards does not move the event.
 * Events order by start time.
 */
package com.melvanix.pq.query.events;

import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.pq.standards.EventClass;
import com.melvanix.pq.standards.IScatterPlotEvent;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class RecordedEvent implements Comparable<RecordedEvent>, IScatterPlotEvent
{
    private ConfigFileRef configFileRef;
    private Date startTime;
    private Date endTime;

    public RecordedEvent(ConfigFileRef config, Date from, Date to)
    {
        configFileRef = config;
        startTime = new Date(from.getTime());
        endTime   = new Date(to.getTime());
    }

    public void setStartDate(Date d)
    {
        startTime = new Date(d.getTime());
    }

    public void setEndDate(Date d)
    {
        endTime = new Date(d.getTime());
    }

    /**
     * Four slots, one per phase number 0 to 3. The getter returns this same array, so writes
     * through it change the event.
     */
    private boolean phases[] = new boolean[4];

    /** Indexed by phase number. */
    public boolean[] getInvolvedPhases()
    {
        return phases;
    }

    /** 0..3 */
    public void setInvolvedPhase(int phaseNum)
    {
        // Out-of-range phase numbers throw instead of being ignored.
        if ((phaseNum >= phases.length) || (phaseNum < 0)) throw new IllegalArgumentException("Bad phase number");
        phases[phaseNum] = true;
    }

    private EventClass classification;

    public EventClass getClassification()
    {
        return classification;
    }

    public void setClassifictation(EventClass classification)
    {
        this.classification = classification;
    }

    public long getDuration()
    {
        // Milliseconds; comes out negative if the end date was set before the start.
        return endTime.getTime() - startTime.getTime();
    }

    public void setResidualVoltage(double ratio) { resVolts = ratio;}
    /**
     * Defaults to 1, a full-voltage ratio, when no residual voltage is set.
     */
    private double resVolts = 1;

    public double getResidualVoltageRatio() {return resVolts;}

    private String description = "";

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String d)
    {
        description = d;
    }

    private double preVrms;

    /**
     * Stores the value as given. DipFactory passes voltage divided by declared voltage times the
     * VT ratio.
     */
    public void setPreEventVoltage(double vPercOfDeclared) {preVrms = vPercOfDeclared;}
    public double getPreEventVoltage() {return preVrms;}

    public String getMeterPointName()
    {
        return configFileRef.getMeterPointName();
    }

    public String getRecorderName()
    {
        return configFileRef.getRecorderName();
    }

    public Properties loadConfigSettings(ICtdatStore source)
        throws IOException
    {
        return source.loadConfig(configFileRef);
    }

    public String toString()
    {
        return "Event on "+startTime+": "+classification+" ("+description+") ";
    }

    public Date getStartDate()
    {
        return startTime;
    }

    public Date getEndDate()
    {
        return endTime;
    }

    /**
     * Compares start times only, so two different events with the same start compare as 0.
     */
    public int compareTo(RecordedEvent other)
    {
        return startTime.compareTo(other.startTime);
    }
}//end RecordedEvent
