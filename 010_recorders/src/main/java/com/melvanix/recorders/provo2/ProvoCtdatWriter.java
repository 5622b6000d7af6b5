/*
 * Converts the parsed contents of one recorder report into stored data streams: a configuration
 * record, trend series, per-phase dip lists, system event lists and detail trends. Each one is
 * built as a CtdatStreamWriter by a shared CtdatImportHelper and saved under a storer name. Each
 * save method sets the writer's start time, sampling period and record count, plus a samples array
 * indexed by record then parameter, with one single-value row per channel. Event data are first
 * grouped by date with a DayBinner, so one event file is written per bin. saveAll runs the
 * configuration step first and then each data step.
 */
package com.melvanix.recorders.provo2;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterDescription;
import com.melvanix.formats.ctdat.CtdatStreamParser;
import com.melvanix.formats.ctdat.CtdatStreamWriter;
import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pq.query.configs.PropertiesWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Keeps no state besides the report contents and the helper. Every save method reads the report's
 * public fields directly and writes through the same helper.
 */
public class ProvoCtdatWriter {
    private static final Logger LOG = Logger.getLogger( ProvoCtdatWriter.class );

    private ProvoRepFileContents repContents;
    private CtdatImportHelper helper;

    public ProvoCtdatWriter(ICtdatStore ds, ProvoRepFileContents rep){
        helper = new CtdatImportHelper(ds);
        repContents = rep;

    }

    /**
     * Any IOException stops the sequence, so streams after the failing step are not saved.
     */
    public void saveAll(String meterPointName, String meterPointDescription) throws IOException {
        saveConfiguration(meterPointName, meterPointDescription);
        saveTrends();
        saveDips();
        saveSystemEvents();
        saveDetailTrends();
    }

    public void saveDetailTrends() throws IOException {
        // With no detail sections, neither the detail trend files nor their day event files are
        // written.
        if (repContents.detailTrendSections.isEmpty()) return;

        CtdatImportHelper.DayBinner<ProvoTrendSection> eventBinner = new CtdatImportHelper.DayBinner<ProvoTrendSection>();

        for (ProvoTrendSection trend: repContents.detailTrendSections) {
            saveDetailTrend(trend);
            // Each section is saved as its own stream at once, and also binned by its first sample
            // end date so its time span can be listed in that bin's event file.
            eventBinner.add(trend, trend.firstSampleEndDate);
        }

        for (Date day : eventBinner.getDates()) {
            saveDetailTrendEvents(day, eventBinner.getContentsOfDate(day));
        }
    }

    /**
     * The rows of vRMS alternate between interim and full values. Each pair of rows becomes one
     * record holding two three-channel parameters.
     */
    public void saveDetailTrend(ProvoTrendSection trend) throws IOException {
        CtdatStreamWriter writer;
        writer = helper.createWriter(new CtdatParameterDescription[] {
                        new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 3, "VINTERIM.ALL.MAG.RMS", "VOLT", 0.01),
                        new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 3, "V.ALL.MAG.RMS", "VOLT", 0.01)
        }, repContents.serialNumber);
        writer.startAt = trend.firstSampleEndDate;
        // The period is converted to whole milliseconds before doubling, because one record spans
        // two raw rows. For example, 10000 µs becomes 10 ms and then 20 ms, while 1500 µs
        // truncates to 1 ms and then 2 ms.
        writer.samplingPeriodMillis = 2*(trend.samplePeriodMicros/1000);
        // Integer division drops an unpaired last row. For example, 7 rows give 3 records.
        writer.numRecords = trend.vRMS.length / 2;

        // Readings come in pairs: even rows are interim values, odd rows the full RMS values
        writer.samples = new double[writer.numRecords] [writer.parameterDescriptions.length] [] [];
        for (int s=0; s<writer.samples.length; s+=1) {
            writer.samples[s][0] = new double[][] {
                    {trend.vRMS[2*s][0]},
                    {trend.vRMS[2*s][1]},
                    {trend.vRMS[2*s][2]}
            };
            writer.samples[s][1] = new double[][] {
                    {trend.vRMS[2*s+1][0]},
                    {trend.vRMS[2*s+1][1]},
                    {trend.vRMS[2*s+1][2]}
            };
        }
        // The stream key is the section's start time in epoch milliseconds, written as a decimal
        // string.
        helper.saveIt(writer, "Storer.Cycle.RMS", ""+trend.firstSampleEndDate.getTime());
    }

    /**
     * Writes one event file for a day, with one record per detail section giving that section's
     * start and end timestamps. The record order follows the order of the list.
     */
    public void saveDetailTrendEvents(Date day, List<ProvoTrendSection> dayTrends) throws IOException {
        int s;
        CtdatStreamWriter eventWriter = helper.createWriter(new CtdatParameterDescription[] {
                new CtdatParameterDescription(CtdatStreamParser.DTYPE_TIMESTAMP,  1, "EVENTSTART..MAG.INST",    "JAVADATE", 1.0),
                new CtdatParameterDescription(CtdatStreamParser.DTYPE_TIMESTAMP,  1, "EVENTEND..MAG.INST",      "JAVADATE", 1.0)
        }, repContents.serialNumber);
        eventWriter.startAt = day;
        // Each record carries its own timestamps, so no fixed sampling period is set.
        eventWriter.samplingPeriodMillis = 0;
        eventWriter.dataID = CtdatStreamParser.DATA_ID_EVENT_FILE;
        eventWriter.numRecords = dayTrends.size();

        eventWriter.samples = new double[eventWriter.numRecords] [eventWriter.parameterDescriptions.length] [] [];
        for (s=0;s<dayTrends.size();s+=1) {
            ProvoTrendSection element = dayTrends.get(s);

            eventWriter.samples[s][0] = new double[][] { {element.firstSampleEndDate.getTime()}};
            // The end time comes from getLastSampleEndDate, while the start comes straight from
            // the field.
            eventWriter.samples[s][1] = new double[][] { {element.getLastSampleEndDate().getTime() }};
        }

        helper.saveIt(eventWriter, "Event.Manual", day);
    }

    public void saveTrends() throws IOException {
        // Each trend section becomes a separate stream under the averaged-parameter storer, keyed
        // by its start time.
        for (ProvoTrendSection trend : repContents.trendSections){
            saveTrendSection(trend, "Storer.Trend.AveParams");
        }
    }

    private void saveTrendSection(ProvoTrendSection trend, String storer) throws IOException {
        CtdatStreamWriter writer = helper.createWriter(new CtdatParameterDescription[] {
                new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 3, "V.ALL.MAG.RMS", "VOLT", 0.01),
                new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32, 1, "VUNBALANCE.1.MAG.RMS",    "PERCENT",   0.01),
        }, repContents.serialNumber);
        writer.startAt = trend.firstSampleEndDate;
        // Unlike detail trends, each raw row is one record, so the period is not doubled. It is
        // still truncated to whole milliseconds.
        writer.samplingPeriodMillis = trend.samplePeriodMicros/1000;
        writer.numRecords = trend.vRMS.length;

        writer.samples = new double[writer.numRecords] [writer.parameterDescriptions.length] [] [];
        for (int i=0; i<trend.vRMS.length; i+=1) {
            writer.samples[i][0] = new double[][] {
                    {trend.vRMS[i][0]},
                    {trend.vRMS[i][1]},
                    {trend.vRMS[i][2]}
            };
            // vUnbalance is read with the same index as the vRMS rows, so it needs at least as
            // many entries as vRMS has rows.
            writer.samples[i][1] = new double[][] {
                    {trend.vUnbalance[i]}
            };
        }

        helper.saveIt(writer, storer, ""+trend.firstSampleEndDate.getTime());
    }


    /**
     * Gathers the configuration date, mains failures and clock syncs into date bins. It then
     * writes one system event file per bin, with a start time, a type code and a period in each
     * record.
     */
    public void saveSystemEvents() throws IOException {
        int s;
        CtdatImportHelper.DayBinner<Object> binner = new CtdatImportHelper.DayBinner<Object>();
        // The configuration date itself is binned as a bare Date, so at least one system event
        // file is written even when systemEvents is empty.
        binner.add(repContents.config.configDate, repContents.config.configDate);
        for (Object o : repContents.systemEvents){
            if (o instanceof ProvoEventMainsFail){
                ProvoEventMainsFail event = (ProvoEventMainsFail) o;
                // Mains failures are binned by their end and clock syncs by their start. Any other
                // object type in systemEvents is ignored here.
                binner.add(event, event.endAt);
            } else if (o instanceof ProvoEventClockSync){
                ProvoEventClockSync event = (ProvoEventClockSync) o;
                binner.add(event, event.startAt);
            }
        }

        CtdatStreamWriter writer = helper.createWriter(new CtdatParameterDescription[]{
                new CtdatParameterDescription(CtdatStreamParser.DTYPE_TIMESTAMP, 1, "EVENTSTART..MAG.INST",    "JAVADATE", 1.0),
                new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT16, 1,  "EVENTTYPE..ENUM.INST",    "EVENTTYPEID", 1.0),
                new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT16, 1,  "PERIOD..MAG.ACCUM",       "SECONDS", 1.0)
        }, repContents.serialNumber);
        writer.dataID = CtdatStreamParser.DATA_ID_EVENT_FILE;
        writer.samplingPeriodMillis = 0;

        // One writer is reused for all bins. Its startAt, numRecords and samples are replaced for
        // each date before saving.
        for (Date today : binner.getDates()) {
            List<Object> todayEvents = binner.getContentsOfDate(today);
            writer.startAt = today;
            // This count has to equal the number of s increments below, which is two for a mains
            // failure and one for each other entry. Otherwise the samples array is too short or
            // has empty rows.
            writer.numRecords = countNumSystemEvents(todayEvents);

            writer.samples = new double[writer.numRecords] [writer.parameterDescriptions.length] [] [];
            s=0;
            for (Object o: todayEvents) {
                if (o instanceof Date) {
                    Date eventDate = (Date) o;
                    writer.samples[s][0] = new double[][] {{ eventDate.getTime() }};
                    writer.samples[s][1] = new double[][] {{ 2.0 }};
                    writer.samples[s][2] = new double[][] {{ 0 }};
                    s+=1;
                } else if (o instanceof ProvoEventClockSync){
                    ProvoEventClockSync event = (ProvoEventClockSync) o;
                    writer.samples[s][0] = new double[][] {{ event.startAt.getTime() }};
                    writer.samples[s][1] = new double[][] {{ 4.0 }};
                    writer.samples[s][2] = new double[][] {{ event.adjustmentInSeconds }};
                    s+=1;
                } else if (o instanceof ProvoEventMainsFail){
                    // A mains failure is written as two records: its start and its end
                    ProvoEventMainsFail event = (ProvoEventMainsFail) o;
                    writer.samples[s][0] = new double[][] {{ event.startAt.getTime() }};
                    writer.samples[s][1] = new double[][] {{ 5.0 }};
                    writer.samples[s][2] = new double[][] {{ 0 }};
                    s+=1;
                    // The second row of a failure takes its end time and is written with type code
                    // 0.
                    writer.samples[s][0] = new double[][] {{ event.endAt.getTime() }};
                    writer.samples[s][1] = new double[][] {{ 0 }};
                    writer.samples[s][2] = new double[][] {{ 0 }};
                    s+=1;
                }
            }
            helper.saveIt(writer, "Event.System", today);
        }
    }

    /**
     * Counts one record per bin entry and two per mains failure. This matches the rows written in
     * saveSystemEvents.
     */
    private int countNumSystemEvents(List<Object> events) {
        int count = 0;
        for (Object o: events)
            if (o instanceof ProvoEventMainsFail) count+=2;
            else count += 1;

        return count;
    }

    /**
     * Writes three event files per date bin, one for each phase index. Each lists that phase's
     * valid dips with start, end, pre-event, minimum and maximum RMS.
     */
    public void saveDips() throws IOException {
        if (repContents.dips.isEmpty()) return;
        CtdatImportHelper.DayBinner<ProvoDipSurge> binner = new CtdatImportHelper.DayBinner<ProvoDipSurge>();
        for (ProvoDipSurge dip : repContents.dips){
            // Dips are binned by their end time.
            binner.add(dip, dip.endsAt);
        }

        // dip.phase is used directly as an index into this array, so every dip must carry a phase
        // of 0, 1 or 2.
        CtdatStreamWriter[] dipListWriter = new CtdatStreamWriter[3];
        for (int d=0;d<dipListWriter.length;d+=1)
            dipListWriter[d] = helper.createWriter(new CtdatParameterDescription[] {
                    new CtdatParameterDescription(CtdatStreamParser.DTYPE_TIMESTAMP,  1, "EVENTSTART..MAG.INST",    "JAVADATE",  1.0),
                    new CtdatParameterDescription(CtdatStreamParser.DTYPE_TIMESTAMP,  1, "EVENTEND..MAG.INST",      "JAVADATE",   1.0),
                    new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32,  1, "V.ALL.MAG.PRE",           "VOLT",   0.01),
                    new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32,  1, "V.ALL.MAG.MIN",           "VOLT",   0.01),
                    new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT32,  1, "V.ALL.MAG.MAX",           "VOLT",   0.01),
            }, repContents.serialNumber);
        for (Date today : binner.getDates()) {
            List<ProvoDipSurge> todayEvents = binner.getContentsOfDate(today);
            for (int s=0;s<dipListWriter.length;s+=1){
                dipListWriter[s].dataID = CtdatStreamParser.DATA_ID_EVENT_FILE;
                // All three writers take the start of the first dip in the bin, even when that dip
                // is invalid or on another phase.
                dipListWriter[s].startAt = todayEvents.get(0).startAt;
                dipListWriter[s].samplingPeriodMillis = 0;
                // Only valid dips on this phase are counted. Invalid ones are skipped again in the
                // loop below, so eventNum never runs past the array.
                dipListWriter[s].numRecords = countSinglePhaseDips(todayEvents, s);
                dipListWriter[s].samples = new double[dipListWriter[s].numRecords] [dipListWriter[s].parameterDescriptions.length] [] [];
            }

            // Holds the next free record row for each phase.
            int[] eventNum = new int[dipListWriter.length];
            for (ProvoDipSurge dip : todayEvents) {
                if (!dip.isValid()){ LOG.warn("Invalid dip "+dip); continue; }
                dipListWriter[dip.phase].samples[eventNum[dip.phase]][0] = new double[][] {{ dip.startAt.getTime() }};
                dipListWriter[dip.phase].samples[eventNum[dip.phase]][1] = new double[][] {{ dip.endsAt.getTime() }};
                dipListWriter[dip.phase].samples[eventNum[dip.phase]][2] = new double[][] {{ dip.preRMS }};
                dipListWriter[dip.phase].samples[eventNum[dip.phase]][3] = new double[][] {{ dip.minRMS }};
                dipListWriter[dip.phase].samples[eventNum[dip.phase]][4] = new double[][] {{ dip.maxRMS }};
                eventNum[dip.phase] += 1;
            }

            // All three phase files are saved for every bin, including phases with zero records
            // that day.
            for (int d=0;d<dipListWriter.length;d+=1)
                helper.saveIt(dipListWriter[d], "Event.Dip."+d, today);
        }
    }

    /**
     * Counts the dips that the fill loop will write for one phase, using the same validity and
     * phase test.
     */
    private int countSinglePhaseDips(List<ProvoDipSurge> dips, int phase) {
        int count = 0;
        for (ProvoDipSurge dip : dips)
            if (dip.isValid() && dip.phase == phase) count += 1;
        return count;
    }

    /**
     * Fills the helper's configuration from the report header and builds a template with comment
     * fields and active storers. It adds calibration values to a Properties object and saves it
     * through the helper.
     */
    public void saveConfiguration(String meterPointName, String meterPointDescription) throws IOException {
        helper.config.recorderName = repContents.getRecorderName();
        helper.config.validCurrentInputs = false;
        helper.config.startNewSession(repContents.config.configDate);
        helper.config.configTemplateName  = "ProvoGraph II";
        helper.config.configTemplateDescription = repContents.config.description;
        DecimalFormat firmwareVersionFormatter = new DecimalFormat("0.0#");
        helper.config.firmwareVersion = firmwareVersionFormatter.format(repContents.commsProcessorFirmwareVersion/10.0)+"."+
                                        firmwareVersionFormatter.format(repContents.config.firmwareVersion);
        helper.config.frequency = repContents.config.frequency;
        helper.config.meterpointDescription = meterPointDescription;
        helper.config.meterpointName = meterPointName;
        helper.config.vCalculatedChannel = -1;
        helper.config.vDeclaredAtTerminal = repContents.config.vDeclared[0];
        helper.config.vOffsetCompensate = false;
        // The VT ratio is the first channel's primary voltage over its declared voltage. For
        // example, 11000 over 110 gives 100.
        helper.config.vtRatio = repContents.config.vPrimary[0] / repContents.config.vDeclared[0];
        // Delta is set only when the recorder is neither star-connected nor single-phase.
        helper.config.setDelta(!(repContents.config.starConnected || repContents.config.singlePhase));
        helper.config.ctRatio = 0;

        ConfigTemplate provoTemplate = new ConfigTemplate();
        // Field names and their values are appended in the same order, so position i in fields
        // matches position i in commentFieldValues.
        provoTemplate.fields.add("Client");     helper.config.commentFieldValues.add(repContents.config.client.trim());
        provoTemplate.fields.add("Feeder");     helper.config.commentFieldValues.add(repContents.config.feeder.trim());
        provoTemplate.fields.add("Filename");   helper.config.commentFieldValues.add(repContents.config.filename.trim());
        provoTemplate.fields.add("Operator");   helper.config.commentFieldValues.add(repContents.config.operator.trim());
        provoTemplate.fields.add("Site");       helper.config.commentFieldValues.add(repContents.config.site.trim());

        Properties configProps = new Properties();
        PropertiesWriter writer = new PropertiesWriter(configProps);

        provoTemplate.activateStorer("Event.System", true);
        provoTemplate.activateStorer("Storer.Trend.AveParams", true);
        // Dip storers and their thresholds are added only when dips are on. Each phase uses its
        // own declared voltage.
        if (repContents.config.dipsOn){
            for (int p=0;p<3;p+=1){
                String dipStorer = "Event.Dip." + p;
                provoTemplate.activateStorer(dipStorer, true);
                // Thresholds relative to the declared voltage, in hundredths of a percent
                int dipThresh = (int) ((10000.0) * (1.0 - repContents.config.dipLowerTrigger[p] / repContents.config.vDeclared[p]));
                // For example, with a declared 240 V, a lower trigger of 120 V gives 10000 × 0.5 =
                // 5000 and an upper trigger of 300 V gives 10000 × 0.25 = 2500. The cast truncates
                // any fraction.
                int surgeThresh = (int) ((10000.0) * (repContents.config.dipUpperTrigger[p] / repContents.config.vDeclared[p] - 1.0));
                provoTemplate.makeSetting(dipStorer, "Vstart_top",  ""+surgeThresh);
                provoTemplate.makeSetting(dipStorer, "Vstop_top",   ""+surgeThresh);
                provoTemplate.makeSetting(dipStorer, "Vstart_bot",  ""+dipThresh);
                provoTemplate.makeSetting(dipStorer, "Vstop_bot",   ""+dipThresh);
                provoTemplate.makeSetting(dipStorer, "useNominal",  true);
                provoTemplate.makeSetting(dipStorer, "Va_start_top",  ""+surgeThresh);
                provoTemplate.makeSetting(dipStorer, "Va_stop_top",  ""+surgeThresh);
                provoTemplate.makeSetting(dipStorer, "Va_start_bot",  ""+dipThresh);
                provoTemplate.makeSetting(dipStorer, "Va_stop_bot",  ""+dipThresh);
            }
        }

        // The template settings and the calibration entries below go into the same Properties
        // object, the one that writer wraps.
        provoTemplate.exportAsProperties(configProps);

        writer.setDate("calib/CalibrationDate", repContents.calib.calibDate);
        writer.setString("calib/CalibrationCertificate", repContents.calib.location);
        writer.setString("calib/Calibrator", repContents.calib.calibrator);
        writer.setInt("calib/V_BG",        1);
        writer.setInt("calib/PP_RG",       1);
        writer.setInt("calib/PN_RG",       1);
        // The offset and gain are written for each of the three channels, with the channel index
        // as the key suffix.
        for (int p=0;p<3;p+=1){
            writer.setInt("calib/V_O_"+p, repContents.calib.adcOffset[p]);
            writer.setDouble("calib/V_BG_"+p, repContents.calib.adcGain[p]);
        }

        helper.saveConfig(configProps);
    }

    /**
     * The name is derived from the report configuration and the recorder name. It does not use the
     * name passed to saveAll.
     */
    public String getMeterPointName() {
        return repContents.config.getMeterPointName(repContents.getRecorderName());
    }
}
