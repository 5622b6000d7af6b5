/*
 * Exports one meter point's trend and event data for an interval as text sections, each under a
 * bracketed header such as [Configuration], [Voltages] or [Power], with comma-separated rows
 * ending in CRLF. export clears the cancel flag and runs doAllQueries once, which fills the result
 * fields. It then calls the section writers in a fixed order and checks the volatile cancel flag
 * between them, so a cancelExport call from another thread stops the run at the next section
 * boundary. The writers share the query results, configFile, configSettings (whose vtRatio and
 * ctRatio scale the values) and the writer. Event rows are collected in StringBuffers and written
 * after the event loop ends.
 */
package com.melvanix.pq.exporters;

import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.formats.ctdat.CtdatValuesFacade;
import com.melvanix.pq.query.configs.CalibSettingsParser;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.events.NRS048EventQuery;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;
import com.melvanix.pq.standards.NRS048_1996_Standard;
import com.melvanix.util.time.TimeInterval;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Queries trend and event data from a ctdat store and writes it to an output
 * stream as sectioned CSV text.
 */
public class EskomDbExporter
{
    private static final Logger LOG = Logger.getLogger(EskomDbExporter.class);
    /**
     * Store that every trend query, event query and config load in this class reads from.
     */
    private ICtdatStore dataSource;

    /**
     * The store is kept as given and is first used when export runs.
     */
    public EskomDbExporter(ICtdatStore dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * Run the export, return true if completed successfully, false if it was
     * cancelled.
     */
    public boolean export(IntervalAtPosition setup, OutputStream output) throws Exception
    {
        // Clear the cancel flag to enable this run
        cancelExport = false;

        // Setup and do exporting
        writer = new BufferedWriter(new OutputStreamWriter(output));
        // Must run before any section writer, because it fills the result fields, configFile and
        // eventList that the writers read.
        doAllQueries(setup);
        // A cancelled run returns false at once without flushing, so text still in the
        // BufferedWriter may not reach the stream.
        if (cancelExport) return false;
        // Comes before the data sections because it loads configSettings, whose vtRatio and
        // ctRatio they divide by; its boolean result is not checked here.
        exportConfigSection();
        if (cancelExport) return false;
        writeVoltageSection();
        if (cancelExport) return false;
        writeVoltageHarmonicsSection();
        if (cancelExport) return false;
        writeCurrentSection();
        if (cancelExport) return false;
        writeCurrentHarmonicsSection();
        if (cancelExport) return false;
        writePowerSection();
        if (cancelExport) return false;
        // No cancel check follows this call, so the flush always happens; the return value still
        // reports a cancel requested during the event sections.
        exportEventSections(setup);
        writer.flush();

        // Return flag indicating completion
        return !cancelExport;
    }

    public double progress = 0.0;

    /**
     * Volatile so that a cancelExport call from another thread is seen by the running export
     * between sections.
     */
    private volatile boolean cancelExport = false;

    // Request that the current export be cancelled
    public void cancelExport()
    {
        cancelExport = true;
    }

    /**
     * Starts as a parser built from an empty string and is filled from the config properties in
     * exportConfigSection. If no config file is found, that reload never happens.
     */
    private ConfigSettingsParser configSettings = new ConfigSettingsParser("");

    /**
     * Public and mutable; its value is written as ExportVersion in the [Download Info] block.
     */
    public String exportVersion = "3.0";

    /**
     * Writes the [Configuration], [Meter/Asset], [Site] and [Download Info] blocks as key=value
     * lines. When no config file was found, it writes nothing and returns true.
     */
    private boolean exportConfigSection() throws Exception
    {
        // Return if no config file
        if (configFile == null) return true;

        LOG.debug("Exporting this config: " + configFile);

        // Export config file
        Properties props = dataSource.loadConfig(configFile);
        // Loads the shared configSettings fields (date, template name, frequency, ratios and
        // declared voltage) that this block and every later data section read.
        configSettings.readFrom(props);
        CalibSettingsParser calib = new CalibSettingsParser();
        // A second parser over the same properties supplies the harmonic flags and dip-threshold
        // values written below.
        ConfigSettingsParser pqSettings = new ConfigSettingsParser(props, "");
        calib.readFrom(props, true);
        StringBuffer section = new StringBuffer(1024);
        section.append("\r\n[Configuration]\r\n");
        section.append("Profile averaging interval=10\r\n");
        section.append("Time Source=Onboard Clock\r\n");
        section.append("Setup Date=" + DATE_FORMATTER.format(configSettings.configDate) + "\r\n");
        section.append("Configuration filename=" + configSettings.configTemplateName + "\r\n");
        section.append("VT Harmonics=");
        // Lists each enabled voltage harmonic order from 2 to 25, each followed by a comma; for
        // example, orders 3, 5 and 7 give "VT Harmonics=3,5,7,", and no enabled orders leave the
        // value empty.
        for (int h = 2; h <= 25; h++)
        {
            if (pqSettings.isVHarmonicEnabled(h))
                section.append(h + ",");
        }

        section.append("\r\n");
        section.append("Fundamental Frequency=" + configSettings.frequency + "\r\n");
        section.append("Event Upper trigger threshold=" + ONE_DEC_FORMATTER.format(pqSettings.getUpperDipThreshold()) + "\r\n");
        section.append("Event Lower trigger threshold=" + ONE_DEC_FORMATTER.format(pqSettings.getLowerDipThreshold()) + "\r\n");
        section.append("Moving Nominal Enabled=" + trueFalseString(pqSettings.movingDipThresholds()) + "\r\n");
        section.append("Event Profiles Enabled=" + trueFalseString(pqSettings.getDipProfileMaxDuration() > 0.0) + "\r\n");
        section.append("Max Event Profile Duration=" + ONE_DEC_FORMATTER.format(pqSettings.getDipProfileMaxDuration() / 50.0) + "\r\n");
        section.append("Vector Profiles Enabled=" + trueFalseString(pqSettings.getDipProfileMaxDuration() > 0.0) + "\r\n");
        section.append("Max Vector Profile Duration=" + ONE_DEC_FORMATTER.format(pqSettings.getDipProfileMaxDuration() / 50.0) + "\r\n");
        section.append("Spike Trigger Threshold=" + ONE_DEC_FORMATTER.format(pqSettings.getVoltageTranscientTriggerThreshold()) + "\r\n");
        section.append("\r\n[Meter/Asset]\r\n");
        section.append("Serial Number=" + configFile.getRecorderName() + "\r\n");
        section.append("Calibration Date=" + DATE_FORMATTER.format(calib.calibrationDate) + "\r\n");
        section.append("Calibration Certificate=" + calib.calibrationCertificate + "\r\n");
        section.append("Bios Version=" + configSettings.firmwareVersion + "\r\n");
        section.append("\r\n[Site]\r\n");
        section.append("Secondary Voltage=" + TWO_DEC_FORMATTER.format(configSettings.vDeclaredAtTerminal) + "\r\n");
        section.append("Delta Connected=" + trueFalseString(configSettings.isDelta()) + "\r\n");
        section.append("MPK=" + configFile.getMeterPointName() + "\r\n");
        section.append("\r\n[Download Info]\r\n");
        section.append("Exporter=ImpedoExport\r\n");
        section.append("ExportVersion=" + exportVersion + "\r\n");
        // FIXME: need to set the first/last event and profile dates properly
        double[] trendDates = vRMSCalc.getCombinedTimeValues();
        // With no trend samples, the four date lines are omitted rather than built from an empty
        // array.
        if (trendDates.length > 0)
        {
        section.append(
                "First Event Date=" + DATE_FORMATTER.format(new Date((long) trendDates[0])) + "\r\n");
        section.append(
                "Last Event Date=" + DATE_FORMATTER.format(new Date((long) trendDates[trendDates.length - 1])) + "\r\n");
        section.append(
                "First Profile Date=" + DATE_FORMATTER.format(new Date((long) trendDates[0])) + "\r\n");
        section.append(
                "Last Profile Date=" + DATE_FORMATTER.format(new Date((long) trendDates[trendDates.length - 1])) + "\r\n");
        }
        // The whole block is built in memory and written with a single call.
        writer.write(section.toString());

        return !cancelExport;
    }

    /**
     * Rebuilt on each exportEventSections call; exportEventProfiles appends to the two profile
     * buffers, so those buffers must exist before it runs.
     */
    private StringBuffer dipsSection;
    private StringBuffer spikesSection;
    private StringBuffer auxFailSection;
    private StringBuffer dipProfilesSection;
    private StringBuffer vectorProfilesSection;

    /**
     * The interval argument is used only for the log line; the events come from eventList, which
     * doAllQueries filled for the same setup.
     */
    private void exportEventSections(TimeInterval fromTo) throws Exception
    {
        LOG.debug("Exporting events from " + fromTo.getStartDate() + " to " + fromTo.getEndDate());

        // Each buffer starts with its header, so every section appears even with no rows. Nothing
        // appends to auxFailSection here, so it is written as a header only.
        dipsSection = new StringBuffer(1024);
        dipsSection.append("\r\n[Dips/Surges/Interruptions]\r\n");
        spikesSection = new StringBuffer(1024);
        spikesSection.append("\r\n[Spikes]\r\n");
        auxFailSection = new StringBuffer(1024);
        auxFailSection.append("\r\n[Aux Supply Outage]\r\n");
        dipProfilesSection = new StringBuffer(4096);
        dipProfilesSection.append("\r\n[Dip Profiles]\r\n");
        vectorProfilesSection = new StringBuffer(4096);
        vectorProfilesSection.append("\r\n[Vector Profiles]\r\n");
        for (RecordedEvent e : eventList)
        {
            // Each event gets its own settings, so the pre-event voltage below is scaled by the
            // vDeclaredAtTerminal of that event's recorder.
            ConfigSettingsParser config = new ConfigSettingsParser(e.loadConfigSettings(dataSource), e.getRecorderName());
            // A transient event gives one spikes row: its start date and time, then the same depth
            // value 100*(1-ratio) in each of three columns; for example, a ratio of 0.8 writes
            // "20.00," three times.
            if (e.getClassification().equals(NRS048EventQuery.VOLTAGE_TRANSIENT_EVENTCLASS))
            {
                // These go on a separate section
                spikesSection.append(DATE_FORMATTER.format(e.getStartDate()) + ",");
                for (int p = 0; p < 3; p++)
                    spikesSection.append(TWO_DEC_FORMATTER.format(100.0 * (1.0 - e.getResidualVoltageRatio())) + ",");
                spikesSection.append("\r\n");
            }
            else if (!e.getClassification().equals(NRS048EventQuery.RECORDER_EVENTCLASS) &&
                    (e.getClassification().equals(NRS048_1996_Standard.DIP_S_EVENTCLASS) ||
                            e.getClassification().equals(NRS048_1996_Standard.DIP_T_EVENTCLASS) ||
                            e.getClassification().equals(NRS048_1996_Standard.DIP_X_EVENTCLASS) ||
                            e.getClassification().equals(NRS048_1996_Standard.DIP_Y_EVENTCLASS) ||
                            e.getClassification().equals(NRS048_1996_Standard.DIP_Z_EVENTCLASS) ||
                            e.getClassification().equals(NRS048_1996_Standard.INTERRUPTION_EVENTCLASS) ||
                            e.getClassification().equals(NRS048_1996_Standard.REGULATION_EVENTCLASS) ||
                            e.getClassification().equals(NRS048_1996_Standard.SURGE_EVENTCLASS)))
            {
                // These go on the Events section
                dipsSection.append(DATE_FORMATTER.format(e.getStartDate()) + ",");
                // Phases not involved still get a comma, which keeps the columns aligned. For
                // example, a pre-event value of 0.95 with vDeclaredAtTerminal 230 and phases
                // {true,false,true} gives "218.50,,218.50,".
                for (int p = 0; p < 3; p++)
                {  // Starting voltages
                    if (e.getInvolvedPhases()[p])
                        dipsSection.append(TWO_DEC_FORMATTER.format(e.getPreEventVoltage() * config.vDeclaredAtTerminal));
                    dipsSection.append(",");
                }

                for (int p = 0; p < 3; p++)
                {  // Event depths
                    // Depth is the percentage drop from the residual ratio; for example, a ratio
                    // of 0.7 gives "30.00".
                    if (e.getInvolvedPhases()[p])
                        dipsSection.append(TWO_DEC_FORMATTER.format(100.0 * (1.0 - e.getResidualVoltageRatio())));
                    dipsSection.append(",");
                }

                for (int p = 0; p < 3; p++)
                {  // Event durations
                    // The duration is written as a whole number straight from getDuration, with no
                    // scaling.
                    if (e.getInvolvedPhases()[p])
                        dipsSection.append(Long.toString(e.getDuration()));
                    dipsSection.append(",");
                }

                // Two empty trailing fields close the row before the CRLF.
                dipsSection.append(",,\r\n");
                // Only events that produced a dips row get profile rows.
                exportEventProfiles(e);
            }
        }

        // Write buffered sections
        writer.write(dipsSection.toString());
        writer.write(spikesSection.toString());
        writer.write(auxFailSection.toString());
        writer.write(dipProfilesSection.toString());
        writer.write(vectorProfilesSection.toString());
    }

    /**
     * Runs a separate cycle-RMS query over the event's own meter point and interval. It writes one
     * row per sample per phase: the event's start date and time, the phase number 1 to 3, the
     * offset in milliseconds from the event start, and the value divided by the shared
     * configSettings.vtRatio (not the per-event config). For example, a sample 20 ms after the
     * start gives offset 20.
     */
    private void exportEventProfiles(RecordedEvent e) throws Exception
    {
        // Query for event trends
        QueryByMeterPoint query = new QueryByMeterPoint(dataSource,
                new IntervalAtPosition(e.getMeterPointName(), e));
        CtdatValuesFacade vEventRMSCalc = new CtdatValuesFacade(query.addQuery("Storer.Cycle.RMS.Derived", "V.ALL.MAG.RMS"));
        CtdatValuesFacade vFundMagCalc = new CtdatValuesFacade(query.addQuery("Storer.Cycle.RMS.Derived", "V.1.MAG.RMS"));
        // The facades wrap the lists that addQuery returned before this call, and their values are
        // read only after it runs.
        query.queryByMeterPoint();

        // Get data for RMS and fundamental voltages
        double[][] vRMS = new double[3][], vFundMag = new double[3][];
        // Channels 0 to 2 are read as the three phases; every row below indexes each phase with
        // the same sample index.
        for (int p = 0; p < 3; p++)
        {
            vRMS[p] = vEventRMSCalc.getCombinedValuesForChannel(p);
            vFundMag[p] = vFundMagCalc.getCombinedValuesForChannel(p);
        }

        // Write voltage profile
        double[] dates = vEventRMSCalc.getCombinedTimeValues();
        // Dip-profile rows follow the RMS timestamps.
        for (int s = 0; s < dates.length; s++)
        {
            for (int p = 0; p < 3; p++)
            {
                dipProfilesSection.append(DATE_FORMATTER.format(e.getStartDate()) + "," +
                        (p + 1) + "," + ((long) (dates[s] - e.getStartDate().getTime())) + "," +
                        TWO_DEC_FORMATTER.format(vRMS[p][s] / configSettings.vtRatio) + "\r\n");
            }
        }
        // Write vector profile
        dates = vFundMagCalc.getCombinedTimeValues();
        for (int s = 0; s < dates.length; s++)
        {
            for (int p = 0; p < 3; p++)
            {
                vectorProfilesSection.append(
                        DATE_FORMATTER.format(e.getStartDate()) + "," +
                                (p + 1) + "," + ((long) (dates[s] - e.getStartDate().getTime())) + "," +
                                TWO_DEC_FORMATTER.format(vFundMag[p][s] / configSettings.vtRatio) + "," +
                                "," +
                                "\r\n"
                        );
            }
        }
    }

    /**
     * Shared static formatters. The date pattern yields the date and the time (with milliseconds)
     * as two comma-separated fields. The decimal formats round to two or one places, so 3.14159
     * gives "3.14" or "3.1", using the default locale's symbols.
     */
    private static DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss.SSS");
    private static NumberFormat TWO_DEC_FORMATTER = new DecimalFormat("0.00");
    private static NumberFormat ONE_DEC_FORMATTER = new DecimalFormat("0.0");

    /**
     * The last config found up to the end of the export interval, or null if there is none.
     */
    private ConfigFileRef configFile = null;
    /**
     * Its timestamps drive the voltage rows, the harmonic-voltage rows and the [Download Info]
     * dates.
     */
    private CtdatValuesFacade vRMSCalc;
    private CtdatValuesFacade vTHDCalc;
    private List<CtdatParameterValues> vFundResult, vUnbalanceResult;
    private List<CtdatParameterValues> iRMSResult, iFundResult, iTHDResult, iUnbalanceResult;
    private List<CtdatParameterValues> wattRMSResult, vaRMSResult, varRMSResult;
    private List<CtdatParameterValues> wattFundResult, vaFundResult, varFundResult;
    /**
     * Keyed by the harmonic order boxed as Double (2.0 to 25.0), so lookups must pass a double; an
     * Integer key would never match.
     */
    private Map<Double, List<CtdatParameterValues>> vHarmsResult = new HashMap<>();
    private Map<Double, List<CtdatParameterValues>> iHarmsResult = new HashMap<>();
    /**
     * Filled by doAllQueries and walked by exportEventSections.
     */
    private List<RecordedEvent> eventList;
    /**
     * Created on each export over the caller's stream; OutputStreamWriter without a charset
     * encodes with the platform default.
     */
    private Writer writer;

    /**
     * Run queries for all data required by the export
     */
    private void doAllQueries(IntervalAtPosition setup) throws Exception
    {
        // Find the last config file up to the end of this period
        List<ConfigFileRef> configSessions = dataSource.findConfigs(setup.getPosition(), null, setup.getEndDate());
        // Takes the last entry of the list findConfigs returns, or null when the list is empty.
        configFile = configSessions.size() > 0 ? configSessions.get(configSessions.size() - 1) : null;

        // Run queries
        QueryByMeterPoint query = new QueryByMeterPoint(dataSource, setup);
        // Every addQuery call registers against one query object; the returned lists hold data
        // only after queryByMeterPoint runs further down.
        vRMSCalc = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams", "V.ALL.MAG.RMS"));
        iRMSResult = query.addQuery("Storer.Trend.AveParams", "I.ALL.MAG.RMS");
        vFundResult = query.addQuery("Storer.Trend.AveParams", "V.1.MAG.RMS");
        iFundResult = query.addQuery("Storer.Trend.AveParams", "I.1.MAG.RMS");
        vTHDCalc = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams.Derived", "VTHD.ALL.MAG.RMS"));
        iTHDResult = query.addQuery("Storer.Trend.AveParams.Derived", "ITHD.ALL.MAG.RMS");
        vUnbalanceResult = query.addQuery("Storer.Trend.AveParams", "VUNBALANCE.1.MAG.RMS");
        iUnbalanceResult = query.addQuery("Storer.Trend.AveParams", "IUNBALANCE.1.MAG.RMS");
        // Registers 24 voltage and 24 current harmonic series, orders 2 to 25, with the order as
        // the map key.
        for (int h = 2; h <= 25; h++)
        {
            vHarmsResult.put(new Double(h), query.addQuery("Storer.Trend.AveVHarms.Derived", "RELREGUL." + h + ".MAG.RMS"));
            iHarmsResult.put(new Double(h), query.addQuery("Storer.Trend.AveIHarms", "I." + h + ".MAG.RMS"));
        }


        wattRMSResult = query.addQuery("Storer.Trend.AveParams.Derived", "P.ALL.MAG.TOTAL");
        vaRMSResult = query.addQuery("Storer.Trend.AveParams.Derived", "S.ALL.MAG.TOTAL");
        varRMSResult = query.addQuery("Storer.Trend.AveParams.Derived", "Q.ALL.MAG.TOTAL");
        wattFundResult = query.addQuery("Storer.Trend.AveParams.Derived", "S.1.RE.TOTAL");
        vaFundResult = query.addQuery("Storer.Trend.AveParams.Derived", "S.1.MAG.TOTAL");
        varFundResult = query.addQuery("Storer.Trend.AveParams.Derived", "S.1.IM.TOTAL");
        query.queryByMeterPoint();

        // Query for NRS events
        NRS048EventQuery eventQuery = new NRS048EventQuery(dataSource);
        // The event query runs separately, after the trend query, over the same setup interval.
        eventList = eventQuery.runQuery(setup);
    }

    /**
     * Arrays are indexed directly by harmonic order, so slots 0 and 1 stay null and are never
     * read. Each row holds the date and time, three THD fields, 72 harmonic fields (phase 1's
     * orders 2 to 25, then phase 2's, then phase 3's), and a closing "1".
     */
    private void writeVoltageHarmonicsSection() throws IOException
    {
        // Gather data into arrays
        final int maxHarms = 25;
        final int maxPhases = 3;
        double[][][] vHarm = new double[maxPhases][maxHarms + 1][];
        double[][] vTHD = new double[maxPhases][];
        for (int p = 0; p < maxPhases; p++)
        {
            vTHD[p] = vTHDCalc.getCombinedValuesForChannel(p);
            for (int h = 2; h <= maxHarms; h++)
            {
                // Map keys are Double, so look up with a double key
                boolean gotValue = vHarmsResult.containsKey((double) h) && !vHarmsResult.get((double) h).isEmpty();
                vHarm[p][h] = gotValue
                        ? new CtdatValuesFacade(vHarmsResult.get((double) h)).getCombinedValuesForChannel(p)
                        : new double[0];
            }
        }

        // Write results
        double[] dates = vRMSCalc.getCombinedTimeValues();
        writer.write("\r\n[Harmonic Voltages]\r\n");
        for (int s = 0; s < dates.length; s++)
        {
            writer.write(DATE_FORMATTER.format(new Date((long) dates[s])) + ",");  // Date field
            // If phase 1 has no THD data, the three THD fields are written empty.
            writer.write((vTHD[0].length > 0)
                    ? (ONE_DEC_FORMATTER.format(vTHD[0][s]) + "," + ONE_DEC_FORMATTER.format(vTHD[1][s]) + "," + ONE_DEC_FORMATTER.format(vTHD[2][s]) + ",")
                    : ",,,");                                // THD fields
            for (int p = 0; p < vHarm.length; p++)
            {  // Individual harmonics for each phase
                for (int h = 2; h <= maxHarms; h++)
                {
                    final double[] samples = vHarm[p][h];
                    // A series shorter than the timestamp list leaves that field empty instead of
                    // indexing past its end.
                    if (samples.length > s)
                        writer.write(TWO_DEC_FORMATTER.format(samples[s] / configSettings.vtRatio));
                    writer.write(",");
                }
            }
            writer.write("1\r\n");
        }
    }

    /**
     * Same row layout as the voltage harmonics, with rows following the RMS current timestamps and
     * values divided by ctRatio instead of vtRatio.
     */
    private void writeCurrentHarmonicsSection() throws IOException
    {
        // Gather data into arrays
        double[][][] iHarm = new double[3][26][];
        double[][] iTHD = new double[3][];
        for (int p = 0; p < 3; p++)
        {
            iTHD[p] = new CtdatValuesFacade(iTHDResult).getCombinedValuesForChannel(p);
            for (int h = 2; h <= 25; h++)
            {
                // Map keys are Double, so look up with a double key
                boolean gotValue = iHarmsResult.containsKey((double) h) && !iHarmsResult.get((double) h).isEmpty();
                iHarm[p][h] = gotValue
                        ? new CtdatValuesFacade(iHarmsResult.get((double) h)).getCombinedValuesForChannel(p)
                        : new double[0];
            }
        }

        // Write output
        double[] dates = new CtdatValuesFacade(iRMSResult).getCombinedTimeValues();
        writer.write("\r\n[Harmonic Currents]\r\n");
        // One Date object is reused and reset for each row.
        Date d = new Date();
        for (int s = 0; s < dates.length; s++)
        {
            d.setTime((long) dates[s]);
            writer.write(DATE_FORMATTER.format(d) + "," +
                    ONE_DEC_FORMATTER.format(iTHD[0][s]) + "," + ONE_DEC_FORMATTER.format(iTHD[1][s]) + "," + ONE_DEC_FORMATTER.format(iTHD[2][s]) + "," // THD
            );
            for (int p = 0; p < 3; p++)
            {  // Individual harmonics for each phase
                for (int h = 2; h <= 25; h++)
                {
                    if (iHarm[p][h].length > s)
                        writer.write(TWO_DEC_FORMATTER.format(iHarm[p][h][s] / configSettings.ctRatio));
                    writer.write(",");
                }
            }

            writer.write("1\r\n");
        }
    }

    /**
     * Each row holds the date and time, three RMS voltages, three fundamental voltages (empty when
     * there is no fundamental data), the unbalance from channel 0, and a closing "1". For example,
     * a sample of 22000.0 with vtRatio 100 is written as "220.00".
     */
    private void writeVoltageSection() throws IOException
    {
        double[] vUnbalance = new CtdatValuesFacade(vUnbalanceResult).getCombinedValuesForChannel(0);
        double[][] vRMS = new double[3][], vFund = new double[3][];
        for (int p = 0; p < 3; p++)
        {
            vRMS[p] = vRMSCalc.getCombinedValuesForChannel(p);
            vFund[p] = new CtdatValuesFacade(vFundResult).getCombinedValuesForChannel(p);
        }


        // Write voltage data
        writer.write("\r\n[Voltages]\r\n");
        double[] dates = vRMSCalc.getCombinedTimeValues();
        for (int s = 0; s < dates.length; s++)
        {
            String fundVoltages = (vFund[0].length <= 0)
                    ? ",,,"
                    : TWO_DEC_FORMATTER.format(vFund[0][s] / configSettings.vtRatio) + "," +
                    TWO_DEC_FORMATTER.format(vFund[1][s] / configSettings.vtRatio) + "," +
                    TWO_DEC_FORMATTER.format(vFund[2][s] / configSettings.vtRatio) + ",";
            writer.write(DATE_FORMATTER.format(new Date((long) dates[s])) + "," +
                    TWO_DEC_FORMATTER.format(vRMS[0][s] / configSettings.vtRatio) + "," +
                    TWO_DEC_FORMATTER.format(vRMS[1][s] / configSettings.vtRatio) + "," +
                    TWO_DEC_FORMATTER.format(vRMS[2][s] / configSettings.vtRatio) + "," +
                    fundVoltages +
                    ONE_DEC_FORMATTER.format(vUnbalance[s]) + "," +
                    "1\r\n");  // Always same value
        }
    }

    /**
     * Rows follow the RMS current timestamps: three RMS values, an empty field, three fundamental
     * values, an empty field, the unbalance from channel 0, then "1". Currents are divided by
     * ctRatio.
     */
    private void writeCurrentSection() throws IOException
    {
        double[] dates = new CtdatValuesFacade(iRMSResult).getCombinedTimeValues();
        double[] iUnbalance = new CtdatValuesFacade(iUnbalanceResult).getCombinedValuesForChannel(0);
        double[][] iRMS = new double[3][], iFund = new double[3][];
        for (int p = 0; p < 3; p++)
        {
            iRMS[p] = new CtdatValuesFacade(iRMSResult).getCombinedValuesForChannel(p);
            iFund[p] = new CtdatValuesFacade(iFundResult).getCombinedValuesForChannel(p);
        }


        // Write current data
        Date d = new Date();
        writer.write("\r\n[Currents]\r\n");
        for (int s = 0; s < dates.length; s++)
        {
            d.setTime((long) dates[s]);
            writer.write(DATE_FORMATTER.format(d) + "," +
                    TWO_DEC_FORMATTER.format(iRMS[0][s] / configSettings.ctRatio) + "," +
                    TWO_DEC_FORMATTER.format(iRMS[1][s] / configSettings.ctRatio) + "," +
                    TWO_DEC_FORMATTER.format(iRMS[2][s] / configSettings.ctRatio) + "," +
                    "," +
                    TWO_DEC_FORMATTER.format(iFund[0][s] / configSettings.ctRatio) + "," +
                    TWO_DEC_FORMATTER.format(iFund[1][s] / configSettings.ctRatio) + "," +
                    TWO_DEC_FORMATTER.format(iFund[2][s] / configSettings.ctRatio) + "," +
                    "," +
                    ONE_DEC_FORMATTER.format(iUnbalance[s]) + "," +
                    "1\r\n");  // Always the same value
        }
    }

    /**
     * Each total is divided by both vtRatio and ctRatio; for example, 500000.0 with vtRatio 100
     * and ctRatio 10 gives "500.00". Only channel 0 is read, since these series hold totals.
     */
    private void writePowerSection() throws IOException
    {
        // Query results
        double[] dates = new CtdatValuesFacade(wattRMSResult).getCombinedTimeValues();
        double[] wattRMS = new CtdatValuesFacade(wattRMSResult).getCombinedValuesForChannel(0);
        double[] varRMS = new CtdatValuesFacade(varRMSResult).getCombinedValuesForChannel(0);
        double[] vaRMS = new CtdatValuesFacade(vaRMSResult).getCombinedValuesForChannel(0);
        double[] wattFund = new CtdatValuesFacade(wattFundResult).getCombinedValuesForChannel(0);
        double[] varFund = new CtdatValuesFacade(varFundResult).getCombinedValuesForChannel(0);
        double[] vaFund = new CtdatValuesFacade(vaFundResult).getCombinedValuesForChannel(0);


        // Write power data
        Date d = new Date();
        writer.write("\r\n[Power]\r\n");
        for (int s = 0; s < dates.length; s++)
        {
            d.setTime((long) dates[s]);
            writer.write(DATE_FORMATTER.format(d) + "," +
                    TWO_DEC_FORMATTER.format((wattRMS[s] / configSettings.vtRatio) / configSettings.ctRatio) + "," +
                    TWO_DEC_FORMATTER.format((varRMS[s] / configSettings.vtRatio) / configSettings.ctRatio) + "," +
                    TWO_DEC_FORMATTER.format((vaRMS[s] / configSettings.vtRatio) / configSettings.ctRatio) + "," +
                    "," +
                    TWO_DEC_FORMATTER.format((wattFund[s] / configSettings.vtRatio) / configSettings.ctRatio) + "," +
                    TWO_DEC_FORMATTER.format((varFund[s] / configSettings.vtRatio) / configSettings.ctRatio) + "," +
                    TWO_DEC_FORMATTER.format((vaFund[s] / configSettings.vtRatio) / configSettings.ctRatio) + "," +
                    "," +
                    "1\r\n"  // Always one
            );
        }
    }

    /**
     * Yields the capitalised True or False that the config section writes.
     */
    private String trueFalseString(boolean flag)
    {
        return flag ? "True" : "False";
    }
}
