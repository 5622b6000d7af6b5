/*
 * Builds the named values that an NRS048 assessment report is rendered from, reading one meter
 * point's recordings from an ICtdatStore through an NRS048_2003_Assessor and a
 * ConsumptionAssessor. Calls must run in order: setMeterPointFromTo or setMeterPointMonth creates
 * both assessors and stores the frame parameters, then query loads recordings, then the populate
 * methods pull assessments and events. Every value goes through addParameter, which wraps arrays
 * and collections as JRBeanCollectionDataSource and charts as JCommonDrawableRenderer, and stores
 * anything else unchanged. Per-date summaries build up in assessmentSummaries while populating,
 * and populateAll sorts and publishes them with the NRS limit levels.
 */
package com.melvanix.pq.reporting;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.pq.query.assessment.AssessedPQEvent;
import com.melvanix.pq.query.assessment.AssessmentRecord;
import com.melvanix.pq.query.assessment.ConsumptionAssessor;
import com.melvanix.pq.query.assessment.HarmonicAssessmentRecord;
import com.melvanix.pq.query.assessment.NRS048_2003_Assessor;
import com.melvanix.pq.standards.NRS048_2003_Standard;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.renderers.JCommonDrawableRenderer;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

/**
 * Produces a Map of data to be used to render an NRS048_2003_AssessmentReportMelvaNix jasper report.
 * The organization of the returned Map is such that it contains data all to be found on the first page of the report.
 * Once populated by methods in this class, the Map may be used with an Java object hierarchy as the data source during report rendering.
 */
public class NRS048AssessmentJasperDataSource {

    /**
     * The only constructor, so generatorTitle always replaces the field's default, even when null,
     * because field initializers run before this body.
     */
    public NRS048AssessmentJasperDataSource(ICtdatStore dataStore, String generatorTitle) {
        dataSource = dataStore;
        generator = generatorTitle;
    }

    /**
     * Never reaches the footer as "CT Lab", because the constructor always overwrites it before
     * configureFrame reads it.
     */
    private String generator = "CT Lab";
    /**
     * Raw data source. No analytics
     */
    private ICtdatStore dataSource;
    /**
     * Final form of every value, keyed by the constants below: data sources, renderers or plain
     * objects, exactly as addParameter left them.
     */
    private Map<String, Object> parameters = new HashMap<String, Object>();
    /**
     * Keeps the raw JFreeChart under the same key as its renderer in parameters, so getChart can
     * return the chart after it has been wrapped.
     */
    private Map<String, JFreeChart> charts = new HashMap<String, JFreeChart>();
    /**
     * Null until configureFrame runs, so calling query or any populate method before a
     * setMeterPoint method throws NullPointerException.
     */
    private NRS048_2003_Assessor assessor;
    private ConsumptionAssessor consumptionAssessor;

    /**
     * Replaced by configureFrame; read by the regulation evaluations, the interruption assessments
     * and getNRSLevels.
     */
    private double declaredVoltageLevel = 22000;

    /**
     * Passed to the assessor's constructor and published as PARAM_IS_INVESTIGATION.
     */
    private boolean isAnInvestigation = false;
    /**
     * Selects the unbalance compatibility level, both in the evaluation and in getNRSLevels.
     */
    private boolean mainlyThreePhaseCustomers = true;
    /**
     * Selects the frequency compatibility and limit ratios in the assessments, evaluations and
     * getNRSLevels.
     */
    private boolean isIslandTypeNetwork = false;

    /**
     * To be invoked before retrieving data from Map.
     *
     * @param meterPoint
     * @param firstDay
     * @param lastDay
     * @param voltageLevel
     * @param investigation
     * @param threePhaseCustomers
     * @param islandNetwork
     * @throws IOException
     */
    public void setMeterPointFromTo(String meterPoint, Date firstDay, Date lastDay, double voltageLevel, boolean investigation, boolean threePhaseCustomers, boolean islandNetwork) throws IOException {
        // The short date format of the default locale is used for both ends, so the subtitle reads
        // " of <meterPoint> from <first> to <last>" in local style.
        String subTitle = " of " + meterPoint + " from " + DateFormat.getDateInstance(DateFormat.SHORT).format(firstDay) +
                " to " + DateFormat.getDateInstance(DateFormat.SHORT).format(lastDay);
        configureFrame(subTitle, firstDay, lastDay, meterPoint, voltageLevel, investigation, threePhaseCustomers, islandNetwork);
    }

    /**
     * To be invoked before retrieving data from Map.
     *
     * @param meterPoint
     * @param monthToReportOn
     * @param voltageLevel
     * @param investigation
     * @param threePhaseCustomers
     * @param islandNetwork
     * @throws IOException
     */
    public void setMeterPointMonth(String meterPoint, Date monthToReportOn, double voltageLevel, boolean investigation, boolean threePhaseCustomers, boolean islandNetwork) throws IOException {
        // Works on a copy so the caller's Date object is not touched by the month arithmetic
        // below.
        Date month = new Date(monthToReportOn.getTime());
        // Truncation to Calendar.MONTH gives midnight on the first day of that month in the
        // default time zone.
        month = DateUtils.truncate(month, Calendar.MONTH);
        Calendar endOfMonth = Calendar.getInstance();
        endOfMonth.setTimeInMillis(month.getTime());
        // Adding one month and then subtracting one day lands on the month's last day at midnight,
        // so a 30-day month ends on day 30 and February ends on day 28 or 29.
        endOfMonth.add(Calendar.MONTH, 1);
        endOfMonth.add(Calendar.DAY_OF_MONTH, -1);

        // "MMMMM yyyy" prints the full month name and a four-digit year, so the subtitle reads "
        // of <meterPoint> for <Month> <Year>".
        String subTitle = " of " + meterPoint + " for " + DateFormatUtils.format(month.getTime(), "MMMMM yyyy");
        configureFrame(subTitle, month, endOfMonth.getTime(), meterPoint, voltageLevel, investigation, threePhaseCustomers, islandNetwork);
    }

    /**
     * Set to 'true' before invoking @setMeterPoint* methods if you need to exclude undesirable samples from results.
     * Defaults to 'false';
     */
    public boolean useExclusionSamples = false;

    /**
     * Shared tail of both setMeterPoint methods: it records the report flags, replaces both
     * assessors with new ones for the given span, and publishes the frame parameters.
     * useExclusionSamples is read here, so it must be set before this runs. Results loaded by an
     * earlier query belong to the discarded assessor, so query must be called again afterwards.
     */
    private void configureFrame(String subTitleText, Date fromDay, Date toDay, String meterPoint, double voltageLevel, boolean investigation, boolean threePhaseCustomers, boolean islandNetwork) throws IOException {
        this.declaredVoltageLevel = voltageLevel;
        this.isAnInvestigation = investigation;
        this.mainlyThreePhaseCustomers = threePhaseCustomers;
        this.isIslandTypeNetwork = islandNetwork;

        // investigation and exclusion choices are fixed at construction, so changing them later
        // needs another setMeterPoint call.
        assessor = new NRS048_2003_Assessor(dataSource, meterPoint, fromDay, toDay, isAnInvestigation, this.useExclusionSamples);
        consumptionAssessor = new ConsumptionAssessor(dataSource, meterPoint, fromDay, toDay);

        addParameter(PARAM_SUBTITLE, subTitleText);
        // The timestamp is taken when the frame is configured, not when the report is rendered.
        addParameter(PARAM_FOOTERTEXT, "Generated by " + this.generator + " on " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(new java.util.Date()));
        // Stored as boxed objects; none is an array, Collection or chart, so addParameter keeps
        // them unchanged.
        addParameter(PARAM_VOLTAGE_LEVEL, new Double(voltageLevel));
        addParameter(PARAM_IS_INVESTIGATION, new Boolean(isAnInvestigation));
        addParameter(PARAM_IS_ISLAND_NETWORK, new Boolean(isIslandTypeNetwork));
        addParameter(PARAM_CUSTOMERS_3PHASE, new Boolean(mainlyThreePhaseCustomers));
    }

    /**
     * Execute queries. Must be invoked before any rendering methods
     *
     * @param includeHarmonics
     * @throws Exception
     */
    public void query(boolean includeHarmonics) throws Exception {
        // Return values are discarded; these calls matter only for the state they leave inside the
        // assessor that the populate methods read.
        assessor.getRecordings();
        if (includeHarmonics) assessor.getHarmonicRecordings();
    }

    /**
     * Used only as the offset at which the event-exclusion sum starts, which is index 6.
     */
    private int DAYS_PER_WEEK = 7;

    /**
     * Publishes the daily availability records, a chart that combines them with the regulation
     * records, and two exclusion ratios. The common-trend ratio is the mean excluded value over
     * the daily records: excluded values 0, 0.5 and 1 give 1.5 / 3 = 0.5. An empty daily array
     * gives 0/0, which is NaN in double arithmetic rather than an exception.
     */
    public void populateDailyAvailability() throws IOException {
        AssessmentRecord[] items = assessor.getAvailability();

        // The same regulation records as populateRegulation; here they serve as the second series
        // of the availability chart and as the divisor of the event ratio.
        AssessmentRecord[] items10Min = assessor.getVoltageRegulationAssessments();

        addParameter(PARAM_DAILY_AVAILABILITY, items);
        addAvailabilityTrendChart(PARAM_DAILY_AVAILABILITY_CHART, items, items10Min);

        double trendExclusionAccum = 0;
        for (AssessmentRecord item : items) {
            trendExclusionAccum += item.getExcluded();
        }
        double eventExclusionAccum = 0;
        // Exclusion ratio by assessment records is the average exclusion ratio of assessments records below it
        // The reported value has an assumption that the exclusion of fully included days has been done into daily trend assessment records' exclude values
        addParameter(PARAM_EXCLUSION_RATIO_COMMON_TRENDS, new Double(trendExclusionAccum / items.length));
        // Sums the daily records from index 6 onward: with 10 daily records, indexes 6 to 9 (four
        // records) are added.
        for (int i = (DAYS_PER_WEEK - 1); i < items.length; i++) {
            eventExclusionAccum += items[i].getExcluded();
        }
        // The divisor is the count of regulation records, not the count of records summed, so with
        // 10 daily and 5 regulation records the four summed values are divided by 5. An empty
        // regulation array gives NaN or Infinity.
        addParameter(PARAM_EXCLUSION_RATIO_EVENTS, new Double(eventExclusionAccum / items10Min.length));

        // If the events come back as a Collection, addParameter wraps them as a bean data source;
        // otherwise they are stored as they are.
        addParameter(EVENT_RECORDEREVENTS, assessor.getRecorderEvents());
    }

    /**
     * Each evaluation uses the voltage level or network flags captured by configureFrame, so it
     * reflects the most recent setMeterPoint call.
     */
    public void populateStandardEvaluations() throws IOException {
        addParameter(PARAM_REGULATION_EVALUATION_COMPABILITITY, assessor.getVoltageRegulationCompatibilityVsStandard(declaredVoltageLevel));
        addParameter(PARAM_REGULATION_EVALUATION_LIMITS, assessor.getVoltageRegulationLimitsVsStandard(declaredVoltageLevel));
        addParameter(PARAM_UNBALANCE_EVALUATION_COMPATIBILITY, assessor.getUnbalanceCompatibilityVsStandard(mainlyThreePhaseCustomers));
        addParameter(PARAM_FLICKER_EVALUATION_COMPATIBILITY, assessor.getFlickerCompatibilityVsStandard());
        addParameter(PARAM_FREQUENCY_EVALUATION_COMPATIBILITY, assessor.getFrequencyCompatibilityVsStandard(isIslandTypeNetwork));
        addParameter(PARAM_FREQUENCY_EVALUATION_LIMITS, assessor.getFrequencyLimitsVsStandard(isIslandTypeNetwork));
    }

    public void populateHarmonicEvaluations() throws IOException {
        addParameter(PARAM_HARMONIC_EVALUATION_COMPATIBILITY, assessor.getHarmonicCompatibilityVsStandard());
    }

    /**
     * Intermediate collection of weekly Summaries of NRS048
     */
    Map<Date, WeeklyNRSAssessment> assessmentSummaries = new HashMap<Date, WeeklyNRSAssessment>();

    /**
     * Get-or-create lookup keyed by exact Date equality: records from different populate methods
     * land in one summary only when their end dates are equal to the millisecond. Entries persist
     * for the life of this object; nothing in this class removes them.
     */
    private WeeklyNRSAssessment getWeeklyAssessment(Date d) {
        WeeklyNRSAssessment w = assessmentSummaries.get(d);
        if (w != null) return w;
        w = new WeeklyNRSAssessment(d);
        assessmentSummaries.put(d, w);
        return w;
    }

    /**
     * Feeds both the 10-minute and the 30-minute regulation records into the per-date summaries
     * and publishes each with a trend chart. The charts differ only in axis range, 85 to 115
     * against 80 to 120 percent, and both use a 0.95 percentile.
     */
    public void populateRegulation() throws IOException {
        AssessmentRecord[] items10Min = assessor.getVoltageRegulationAssessments();
        for (AssessmentRecord ar : items10Min) getWeeklyAssessment(ar.getEndDate()).importRegulation(ar);
        addParameter(PARAM_DAILY_VREGULATION_ASSESSMENTS, items10Min);
        addAssessmentTrendChart(PARAM_DAILY_VREGULATION_ASSESSMENTS_CHART, items10Min, "Voltage Regulation (% of Vdeclared)", 85, 115, 0.95);

        AssessmentRecord[] items30Min = assessor.getVoltageRegulation30MinAssessments();
        for (AssessmentRecord ar : items30Min) getWeeklyAssessment(ar.getEndDate()).importRegulation30Min(ar);
        addParameter(PARAM_DAILY_VREGULATION_30MIN_ASSESSMENTS, items30Min);
        addAssessmentTrendChart(PARAM_DAILY_VREGULATION_30MIN_ASSESSMENTS_CHART, items30Min, "Voltage Regulation (% of Vdeclared)", 80, 120, 0.95);

        // A List is a Collection, so addParameter stores it as a JRBeanCollectionDataSource.
        List<AssessedPQEvent> underVoltages = assessor.getAssessedUnderVoltages();
        addParameter(EVENT_UNDERVOLTAGES, underVoltages);
    }

    /**
     * Same pattern as the other trend populators: import each record into its date's summary,
     * publish the array, then chart it on a 0 to 4 percent axis.
     */
    public void populateUnbalance() throws IOException {
        AssessmentRecord[] items = assessor.getUnbalanceAssessments();
        for (AssessmentRecord ar : items) getWeeklyAssessment(ar.getEndDate()).importUnbalance(ar);
        addParameter(PARAM_DAILY_VUNBALANCE_ASSESSMENTS, items);
        addAssessmentTrendChart(PARAM_DAILY_VUNBALANCE_ASSESSMENTS_CHART, items, "Voltage Unbalance (%)", 0, 4, 0.95);
    }

    /**
     * The THD chart axis runs 0 to 10 percent at the 0.95 percentile.
     */
    public void populateTHD() throws IOException {
        AssessmentRecord[] items = assessor.getVoltageTHDAssessments();
        for (AssessmentRecord ar : items) getWeeklyAssessment(ar.getEndDate()).importTHD(ar);
        addParameter(PARAM_DAILY_VTHD_ASSESSMENTS, items);
        addAssessmentTrendChart(PARAM_DAILY_VTHD_ASSESSMENTS_CHART, items, "Voltage THD (%)", 0, 10, 0.95);
    }

    /**
     * Only this trend uses a 0.995 percentile and a 49 to 51 Hz axis; the assessments themselves
     * depend on the island-network flag.
     */
    public void populateFrequency() throws IOException {
        AssessmentRecord[] items = assessor.getFrequencyAssessments(isIslandTypeNetwork);
        for (AssessmentRecord ar : items) getWeeklyAssessment(ar.getEndDate()).importFrequency(ar);
        addParameter(PARAM_DAILY_FREQUENCY_ASSESSMENTS, items);
        addAssessmentTrendChart(PARAM_DAILY_FREQUENCY_ASSESSMENTS_CHART, items, "Frequency (Hz)", 49, 51, 0.995);
    }

    /**
     * The flicker chart axis runs 0 to 5 at the 0.95 percentile.
     */
    public void populateFlicker() throws IOException {
        AssessmentRecord[] items = assessor.getFlickerAssessments();
        for (AssessmentRecord ar : items) getWeeklyAssessment(ar.getEndDate()).importFlicker(ar);
        addParameter(PARAM_DAILY_FLICKER_ASSESSMENTS, items);
        addAssessmentTrendChart(PARAM_DAILY_FLICKER_ASSESSMENTS_CHART, items, "Flicker (Plt)", 0, 5, 0.95);
    }

    /**
     * The dip list is published twice, once as a bean data source and once as the input of the
     * scatter plot. addParameter picks the wrapping from the runtime type of whatever
     * buildScatterplot returns. The under- and over-voltage totals are also derived from this same
     * list.
     */
    public void populateDips() throws IOException {
        List<AssessedPQEvent> dips = assessor.getAssessedDips();
        addParameter(EVENT_DIPS_SWELLS, dips);
        addParameter(EVENT_SCATTERPLOT_CHART, scatterPlotFactory.buildScatterplot(dips));
        addParameter(EVENT_INTERRUPTIONS, assessor.getAssessedInterruptions(declaredVoltageLevel));
        addParameter(EVENT_COUNT_INTERRUPTIONS, assessor.getAssessedInterruptionCounts(declaredVoltageLevel));
        addParameter(EVENT_COUNT_BY_CATEGORY, assessor.getAssessedDipCounts());

        populateUnderVoltageEventSummary(dips);
    }

    /**
     * For operational use
     *
     * @param candidateEvents
     */
    private void populateUnderVoltageEventSummary(Collection<AssessedPQEvent> candidateEvents) throws IOException {
        // Durations are summed as long values in whatever unit getDuration returns. Events of any
        // other classification are skipped, and a null classification throws NullPointerException
        // at the equals call.
        long durationUnderV = 0, durationOverV = 0;
        int numEventsUnderV = 0, numEventsOverV = 0;
        for (AssessedPQEvent event : candidateEvents) {
            if (event.getClassification().equals(NRS048_2003_Standard.UNDERVOLTAGE_EVENTCLASS)) {
                numEventsUnderV++;
                durationUnderV += event.getDuration();
            } else if (event.getClassification().equals(NRS048_2003_Standard.OVERVOLTAGE_EVENTCLASS)) {
                numEventsOverV++;
                durationOverV += event.getDuration();
            }
        }

        // Both counts stay 0 and both durations stay 0 when the list holds no matching event.
        addParameter(EVENT_UNDERVOLTAGES_COUNT, new Integer(numEventsUnderV));
        addParameter(EVENT_UNDERVOLTAGES_TOTALDURATION, new Long(durationUnderV));
        addParameter(EVENT_OVERVOLTAGES_COUNT, new Integer(numEventsOverV));
        addParameter(EVENT_OVERVOLTAGES_TOTALDURATION, new Long(durationOverV));
    }

    /**
     * Publishes the whole-period spectrum with its chart, plus one data source and one chart per
     * harmonic index. Map keys are the array index as a Double, so index 5 becomes 5.0 and index 0
     * becomes 0.0. The maps are not Collections, so addParameter stores them unchanged. Their
     * charts are wrapped here directly, so getChart cannot return them.
     */
    public void populateHarmonics() throws IOException {
        // Presumably filled only when query ran with includeHarmonics true; the outer array index
        // is the harmonic key used below.
        HarmonicAssessmentRecord[][] individualHarmonicAssessments = assessor.getIndividualHarmonicAssessments();

        HarmonicAssessmentRecord[] totalPerHarmonicAssessment = assessor.getHarmonicsAssessments();
        addParameter(PARAM_VHARMONIC_ASSESSMENTS_SPECTRUM, totalPerHarmonicAssessment);
        addHarmonicAssessmentChart(PARAM_VHARMONIC_ASSESSMENTS_SPECTRUM_CHART, totalPerHarmonicAssessment, "% of Vfundamental", 0, 8);

        Map<Double, JRBeanCollectionDataSource> assessmentsMap = new HashMap<Double, JRBeanCollectionDataSource>();
        Map<Double, JCommonDrawableRenderer> chartsMap = new HashMap<Double, JCommonDrawableRenderer>();
        for (int h = 0; h < individualHarmonicAssessments.length; h++) {
            Double harm = new Double(h);
            // Each inner array becomes its own data source, so the report can iterate one
            // harmonic's records independently.
            assessmentsMap.put(harm, new JRBeanCollectionDataSource(Arrays.asList(individualHarmonicAssessments[h])));
            // TODO Chart thresholds should be NRS048 driven
            chartsMap.put(harm, new JCommonDrawableRenderer(buildAssessmentTrendChart(individualHarmonicAssessments[h], "% of Vfundamental", 0, 8, 0.95)));
        }
        addParameter(PARAM_DAILY_VHARMONIC_ASSESSMENTS_MAP, assessmentsMap);
        addParameter(PARAM_DAILY_VHARMONIC_ASSESSMENT_CHARTS_MAP, chartsMap);
    }

    /**
     * Builds the multi-panel consumption chart, the period statistics and one block per kVA sample
     * date. The assessor's sample maps are read only after assess has run, so the charts and
     * statistics must come after that call.
     */
    public void populateConsumption() throws IOException {
        ConsumptionChartFactory chartFactory = new ConsumptionChartFactory();
        chartFactory.dataSource = consumptionAssessor;

        // Build Consumption Chart Panel
        consumptionAssessor.assess();

        List<XYPlot> plots = new ArrayList<XYPlot>();
        // kVA and watt samples share one panel; the other panels each take a single series.
        plots.add(chartFactory.buildSubPlot("kVA, kWatt", consumptionAssessor.kVASamples, consumptionAssessor.wattSamples, 0.001, Double.NaN));

        plots.add(chartFactory.buildSubPlot("kVAR", consumptionAssessor.varSamples, null, 0.001, Double.NaN));
        plots.add(chartFactory.buildSubPlot("p.u.", consumptionAssessor.pfSamples, null, 1, 0.5));
        plots.add(chartFactory.buildSubPlot("p.u.", consumptionAssessor.crestSamples, null, 1, 1.4));
        plots.add(chartFactory.buildSubPlot("A", consumptionAssessor.iSamples, null, 1, Double.NaN));
        plots.add(chartFactory.buildSubPlot("%", consumptionAssessor.iUnbalanceSamples, null, 1, Double.NaN));
        addParameter(PARAM_CONSUMPTION_MEGA_CHART, chartFactory.buildMultiTrendChart(plots));

        /*
         Calculate Consumption Statistics:
         kVAh = half-hour value in kVA accumulated for the period / 2
         kWatts = half-hour value in kWatts accumulated for the period /2
         kVAR = half-hour value of kVAR accumulated for the period /2
         p.f. = average of half-hour p.f values
         Crest = average of half-hour crest factor values
         Imax = average of half-hour values of average highest phase current
         I-unbalance = average of half hour values of current unbalance

         */
        addParameter(PARAM_CONSUMPTION_ACCUM_VAH, new Double(accum(consumptionAssessor.kVASamples.values()) / 2));
        // Following the formula above, four half-hour samples of 100 give 400 / 2 = 200.
        addParameter(PARAM_CONSUMPTION_ACCUM_WH, new Double(accum(consumptionAssessor.wattSamples.values()) / 2));
        // max starts from 0, so an empty or all-negative sample set reports 0 as the maximum
        // demand.
        addParameter(PARAM_CONSUMPTION_MAX_DEMAND, new Double(max(consumptionAssessor.kVASamples.values())));
        // valueAt returns NaN when maxDemandDate is not a key of the watt samples.
        addParameter(PARAM_CONSUMPTION_W_ATMAXDEMAND, new Double(valueAt(consumptionAssessor.wattSamples, consumptionAssessor.maxDemandDate)));
        addParameter(PARAM_CONSUMPTION_DATE_ATMAXDEMAND, consumptionAssessor.maxDemandDate);
        addParameter(PARAM_CONSUMPTION_ACCUM_VARH, new Double(accum(consumptionAssessor.varSamples.values()) / 2));
        // Import and export are split by sign: samples 10, -4 and 6 give imported (10 + 6) / 2 =
        // 8, exported 4 / 2 = 2 and net (10 - 4 + 6) / 2 = 6.
        addParameter(PARAM_CONSUMPTION_IMPORTED_VARH, new Double(accumPositives(consumptionAssessor.varSamples.values()) / 2));
        addParameter(PARAM_CONSUMPTION_EXPORTED_VARH, new Double(accumNegatives(consumptionAssessor.varSamples.values()) / 2));
        addParameter(PARAM_CONSUMPTION_VAR_ATMAXDEMAND, new Double(valueAt(consumptionAssessor.varSamples, consumptionAssessor.maxDemandDate)));
        // An empty sample map makes average divide 0 by 0, which is NaN.
        addParameter(PARAM_CONSUMPTION_PF_AVERAGE, new Double(average(consumptionAssessor.pfSamples.values())));
        addParameter(PARAM_CONSUMPTION_PF_ATMAXDEMAND, new Double(valueAt(consumptionAssessor.pfSamples, consumptionAssessor.maxDemandDate)));
        addParameter(PARAM_CONSUMPTION_CREST_AVERAGE, new Double(average(consumptionAssessor.crestSamples.values())));
        addParameter(PARAM_CONSUMPTION_CREST_ATMAXDEMAND, new Double(valueAt(consumptionAssessor.crestSamples, consumptionAssessor.maxDemandDate)));
        addParameter(PARAM_CONSUMPTION_IMAX_AVERAGE, new Double(average(consumptionAssessor.iSamples.values())));
        addParameter(PARAM_CONSUMPTION_IMAX_ATMAXDEMAND, new Double(valueAt(consumptionAssessor.iSamples, consumptionAssessor.maxDemandDate)));
        addParameter(PARAM_CONSUMPTION_IUNBALANCE_AVERAGE, new Double(average(consumptionAssessor.iUnbalanceSamples.values())));
        addParameter(PARAM_CONSUMPTION_IUNBALANCE_ATMAXDEMAND, new Double(valueAt(consumptionAssessor.iUnbalanceSamples, consumptionAssessor.maxDemandDate)));

        // One block per kVA sample date; the blocks follow the key order of the kVA map, and no
        // sort is done here.
        ConsumptionAssessment[] blocks = new ConsumptionAssessment[consumptionAssessor.kVASamples.keySet().size()];
        int i = 0;
        for (Date d : consumptionAssessor.kVASamples.keySet()) {
            // Fills the array slot and the local variable in one step, then advances i.
            ConsumptionAssessment ca = (blocks[i++] = new ConsumptionAssessment());

            ca.setBlockEnd(d);

            // getValueAt yields NaN for any series that lacks this date or is null, so each block
            // has a value in every field.
            ca.setVa(getValueAt(consumptionAssessor.kVASamples, d));
            ca.setWatt(getValueAt(consumptionAssessor.wattSamples, d));
            ca.setVar(getValueAt(consumptionAssessor.varSamples, d));
            ca.setPf(getValueAt(consumptionAssessor.pfSamples, d));
            ca.setCrestFactor(getValueAt(consumptionAssessor.crestSamples, d));
            ca.setImax(getValueAt(consumptionAssessor.iSamples, d));
            ca.setIunbalance(getValueAt(consumptionAssessor.iUnbalanceSamples, d));
        }
        addParameter(PARAM_CONSUMPTION_BLOCKS, blocks);
    }


    /**
     * Null-tolerant lookup: a null map or a missing date both give NaN, used for filling the
     * per-block fields.
     */
    private double getValueAt(Map<Date, Double> data, Date d) {
        if (data != null && data.containsKey(d)) {
            return data.get(d).doubleValue();
        }
        return Double.NaN;
    }


    /**
     * Unlike getValueAt, a null map throws NullPointerException here; a missing date gives NaN.
     */
    private static double valueAt(Map<Date, Double> samples, Date d) {
        if (!samples.containsKey(d)) return Double.NaN;
        return samples.get(d).doubleValue();
    }

    /**
     * Starting at 0 makes 0 the floor: values -3 and -1 return 0, not -1.
     */
    private static double max(Collection<Double> values) {
        double max = 0;
        for (double d : values)
            max = Math.max(max, d);
        return max;
    }

    /**
     * Mean through accum: 2, 4 and 6 give 12 / 3 = 4; an empty collection gives NaN.
     */
    private static double average(Collection<Double> values) {
        return accum(values) / values.size();
    }

    /**
     * Unboxes each element, so a null element throws NullPointerException.
     */
    private static double accum(Collection<Double> values) {
        double total = 0;
        for (double d : values)
            total += d;
        return total;
    }

    /**
     * Adds only values above zero, so 5, -2 and 3 give 8.
     */
    private static double accumPositives(Collection<Double> values) {
        double total = 0;
        for (double d : values)
            if (d > 0) total += d;
        return total;
    }

    /**
     * Subtracting each negative value builds a positive magnitude: -2 and -3 give 5.
     */
    private static double accumNegatives(Collection<Double> values) {
        double total = 0;
        for (double d : values)
            if (d < 0) total -= d;
        return total;
    }

    /**
     * Runs the trend, event and consumption populators, then publishes the summaries those calls
     * filled. The summary array must be built after every import has happened, so it stays last.
     */
    public void populateAll() throws IOException {
        populateDailyAvailability();
        populateRegulation();
        populateUnbalance();
        populateTHD();
        populateFrequency();
        populateFlicker();
        populateDips();
        populateConsumption();

        // Each summary object appears once, whatever number of imports it received.
        WeeklyNRSAssessment[] sorted = assessmentSummaries.values().toArray(new WeeklyNRSAssessment[0]);
        // Sorts by WeeklyNRSAssessment's natural ordering; Arrays.sort on objects requires them to
        // be Comparable.
        java.util.Arrays.sort(sorted);
        // The static type is an array, so the Object[] overload wraps it as a bean data source.
        addParameter(PARAM_DAILY_ASSESSMENTS_ALL, sorted);

        addParameter(PARAM_NRS_LEVELS, getNRSLevels());
    }

    /**
     * Reuses the summary type with a null date as a holder of threshold values, so the report can
     * show limits in the same fields as measured values. Voltage levels are percent of declared
     * voltage: a deviation ratio of 0.05 would give 95 and 105. Frequency levels are 50 times one
     * plus or minus the ratio: 0.005 would give 49.75 and 50.25 Hz.
     */
    private WeeklyNRSAssessment getNRSLevels() {
        WeeklyNRSAssessment levels = new WeeklyNRSAssessment(null);

        levels.halfHourMinRegulation = levels.lowest95Regulation = 100.0 * (1.0 - NRS048_2003_Standard.getMagnitudeCompatibilityDeviationRatio(declaredVoltageLevel));
        levels.halfHourMaxRegulation = levels.highest95Regulation = 100.0 * (1.0 + NRS048_2003_Standard.getMagnitudeCompatibilityDeviationRatio(declaredVoltageLevel));
        levels.minRegulation = 100.0 * (1.0 - NRS048_2003_Standard.getMagnitudeLimitDeviationRatio(declaredVoltageLevel));
        levels.maxRegulation = 100.0 * (1.0 + NRS048_2003_Standard.getMagnitudeLimitDeviationRatio(declaredVoltageLevel));
        // Expresses the standard's absolute maximum voltage as a percentage of
        // declaredVoltageLevel.
        levels.absMaxRegulation = 100.0 * NRS048_2003_Standard.getMagnitudeMaxVoltage(declaredVoltageLevel) / declaredVoltageLevel;

        levels.highest95Unbalance = NRS048_2003_Standard.getUnbalanceCompatibilityLevel(mainlyThreePhaseCustomers);

        // Flicker and THD levels are fixed here rather than looked up from the standard.
        levels.highest95Flicker = 1.0;

        levels.lowest95Frequency = 50.0 * (1.0 - NRS048_2003_Standard.getFrequencyCompatibilityRatio(isIslandTypeNetwork));
        levels.highest95Frequency = 50.0 * (1.0 + NRS048_2003_Standard.getFrequencyCompatibilityRatio(isIslandTypeNetwork));
        levels.minFrequency = 50.0 * (1.0 - NRS048_2003_Standard.getFrequencyLimitRatio(isIslandTypeNetwork));
        levels.maxFrequency = 50.0 * (1.0 + NRS048_2003_Standard.getFrequencyLimitRatio(isIslandTypeNetwork));
        levels.maxTHD = 8;

        return levels;
    }

    /**
     * Built once, when the object is constructed, from the standard's scatter-plot event types,
     * and reused by each populateDips call.
     */
    private ScatterPlotChartFactory scatterPlotFactory = new ScatterPlotChartFactory(NRS048_2003_Standard.scatterPlotEventTypes, 1.4, 10, 60000);

    /**
     * These strings are the keys under which values appear in getParameters and getJRDataSource;
     * renaming one changes the key every consumer must use.
     */
    public static final String PARAM_LOGO = "logo";

    public static final String SHORT_DATE_FORMAT = "short_date_format";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_SUBTITLE = "subtitle";
    public static final String PARAM_FOOTERTEXT = "footer_text";
    public static final String PARAM_REPORT_GENERATOR = "report_generator";
    public static final String PARAM_METERPOINT = "meter_point";
    public static final String PARAM_FIRST_DAY = "first_day";
    public static final String PARAM_LAST_DAY = "last_day";
    public static final String PARAM_TIMEZONE = "timezone";
    public static final String PARAM_IS_INVESTIGATION = "purpose_investigation";
    public static final String PARAM_IS_ISLAND_NETWORK = "network_island";
    public static final String PARAM_VOLTAGE_LEVEL = "voltage_level";
    public static final String PARAM_CUSTOMERS_3PHASE = "customers_3phase";

    public static final String PARAM_EXCLUSION_RATIO_COMMON_TRENDS = "exclusion_ratio_common_trends";
    public static final String PARAM_EXCLUSION_RATIO_EVENTS = "exclusion_ratio_events";

    public static final String PARAM_DAILY_AVAILABILITY = "daily_availability";
    public static final String PARAM_DAILY_AVAILABILITY_CHART = "daily_availability_chart";

    public static final String PARAM_DAILY_VREGULATION_ASSESSMENTS = "daily_vregulation_assessments";
    public static final String PARAM_DAILY_VREGULATION_ASSESSMENTS_CHART = "daily_vregulation_assessments_chart";
    public static final String PARAM_DAILY_VREGULATION_30MIN_ASSESSMENTS = "daily_vregulation_30min_assessments";
    public static final String PARAM_DAILY_VREGULATION_30MIN_ASSESSMENTS_CHART = "daily_vregulation_30min_assessments_chart";

    public static final String PARAM_DAILY_VUNBALANCE_ASSESSMENTS = "daily_vunbalance_assessments";
    public static final String PARAM_DAILY_VUNBALANCE_ASSESSMENTS_CHART = "daily_vunbalance_assessments_chart";
    public static final String PARAM_DAILY_VTHD_ASSESSMENTS = "daily_vthd_assessments";
    public static final String PARAM_DAILY_VTHD_ASSESSMENTS_CHART = "daily_vthd_assessments_chart";
    public static final String PARAM_DAILY_FREQUENCY_ASSESSMENTS = "daily_frequency_assessments";
    public static final String PARAM_DAILY_FREQUENCY_ASSESSMENTS_CHART = "daily_frequency_assessments_chart";
    public static final String PARAM_DAILY_FLICKER_ASSESSMENTS = "daily_flicker_assessments";
    public static final String PARAM_DAILY_FLICKER_ASSESSMENTS_CHART = "daily_flicker_assessments_chart";

    public static final String PARAM_DAILY_VHARMONIC_ASSESSMENTS_MAP = "daily_vharmonic_assessments_map";
    public static final String PARAM_DAILY_VHARMONIC_ASSESSMENT_CHARTS_MAP = "daily_vharmonic_assessment_charts_map";
    public static final String PARAM_VHARMONIC_ASSESSMENTS_SPECTRUM_CHART = "total_vharmonic_assessments_spectrum_chart";
    public static final String PARAM_VHARMONIC_ASSESSMENTS_SPECTRUM = "total_vharmonic_assessments_spectrum";

    public static final String EVENT_SCATTERPLOT_CHART = "event_scatterplot_chart";
    public static final String EVENT_COUNT_BY_CATEGORY = "event_count_by_category";
    public static final String EVENT_DIPS_SWELLS = "event_dips_swells";
    public static final String EVENT_INTERRUPTIONS = "event_interruptions";
    public static final String EVENT_COUNT_INTERRUPTIONS = "event_count_interruptions";
    public static final String EVENT_UNDERVOLTAGES = "event_undervoltages";
    public static final String EVENT_UNDERVOLTAGES_COUNT = "event_undervoltages_count";
    public static final String EVENT_UNDERVOLTAGES_TOTALDURATION = "event_undervoltages_totalduration";
    public static final String EVENT_OVERVOLTAGES_COUNT = "event_overvoltages_count";
    public static final String EVENT_OVERVOLTAGES_TOTALDURATION = "event_overvoltages_totalduration";

    public static final String EVENT_RECORDEREVENTS = "event_recorderevents";

    public static final String PARAM_CONFIGURATIONS = "configurations";
    public static final String PARAM_REGULATION_EVALUATION_COMPABILITITY = "regulation_evaluation_compatibility";
    public static final String PARAM_REGULATION_EVALUATION_LIMITS = "regulation_evaluation_limits";
    public static final String PARAM_UNBALANCE_EVALUATION_COMPATIBILITY = "unbalance_evaluation_compatibility";
    public static final String PARAM_FLICKER_EVALUATION_COMPATIBILITY = "flicker_evaluation_compatibility";
    public static final String PARAM_FREQUENCY_EVALUATION_COMPATIBILITY = "frequency_evaluation_compatibility";
    public static final String PARAM_FREQUENCY_EVALUATION_LIMITS = "frequency_evaluation_limits";
    public static final String PARAM_HARMONIC_EVALUATION_COMPATIBILITY = "harmonic_evaluation_compatibility";

    public static final String PARAM_CONSUMPTION_BLOCKS = "consumption_blocks";
    public static final String PARAM_CONSUMPTION_MEGA_CHART = "consumption_mega_chart";

    public static final String PARAM_CONSUMPTION_ACCUM_VAH = "consumption_accum_vah";
    public static final String PARAM_CONSUMPTION_ACCUM_WH = "consumption_accum_wh";
    public static final String PARAM_CONSUMPTION_MAX_DEMAND = "consumption_max_demand";
    public static final String PARAM_CONSUMPTION_W_ATMAXDEMAND = "consumption_w_atmaxdemand";
    public static final String PARAM_CONSUMPTION_DATE_ATMAXDEMAND = "consumption_date_atmaxdemand";
    public static final String PARAM_CONSUMPTION_ACCUM_VARH = "consumption_accum_varh";
    public static final String PARAM_CONSUMPTION_IMPORTED_VARH = "consumption_imported_varh";
    public static final String PARAM_CONSUMPTION_EXPORTED_VARH = "consumption_exported_varh";
    public static final String PARAM_CONSUMPTION_VAR_ATMAXDEMAND = "consumption_var_atmaxdemand";
    public static final String PARAM_CONSUMPTION_PF_AVERAGE = "consumption_pf_average";
    public static final String PARAM_CONSUMPTION_PF_ATMAXDEMAND = "consumption_pf_atmaxdemand";
    public static final String PARAM_CONSUMPTION_CREST_AVERAGE = "consumption_crest_average";
    public static final String PARAM_CONSUMPTION_CREST_ATMAXDEMAND = "consumption_crest_atmaxdemand";
    public static final String PARAM_CONSUMPTION_IMAX_AVERAGE = "consumption_imax_average";
    public static final String PARAM_CONSUMPTION_IMAX_ATMAXDEMAND = "consumption_imax_atmaxdemand";
    public static final String PARAM_CONSUMPTION_IUNBALANCE_AVERAGE = "consumption_iunbalance_average";
    public static final String PARAM_CONSUMPTION_IUNBALANCE_ATMAXDEMAND = "consumption_iunbalance_atmaxdemand";

    public static final String PARAM_DAILY_ASSESSMENTS_ALL = "daily_assessments_all";
    public static final String PARAM_NRS_LEVELS = "nrs_levels";

    /**
     * Creates a new factory for each chart and returns the raw chart. The harmonic loop uses it
     * directly, so those charts bypass addParameter and the charts map.
     */
    private JFreeChart buildAssessmentTrendChart(AssessmentRecord[] data, String axisTitle, double axisMin, double axisMax, double percentile) {
        AssessmentChartFactory chartFactory = new AssessmentChartFactory(null, 1.0);
        return chartFactory.buildDailyTrendChart("Date", axisTitle, data, axisMin, axisMax, percentile);
    }

    /**
     * Routing the chart through addParameter wraps it in a renderer and also records it for
     * getChart.
     */
    private void addAssessmentTrendChart(String parameterName, AssessmentRecord[] data, String axisTitle, double axisMin, double axisMax, double percentile) throws IOException {
        addParameter(parameterName, buildAssessmentTrendChart(data, axisTitle, axisMin, axisMax, percentile));
    }

    /**
     * Spectrum charts come from a separate factory whose x axis is labelled "Harmonic".
     */
    private void addHarmonicAssessmentChart(String parameterName, AssessmentRecord[] data, String axisTitle, double axisMin, double axisMax) throws IOException {
        HarmonicAssessmentChartFactory chartFactory = new HarmonicAssessmentChartFactory();
        addParameter(parameterName, chartFactory.buildHarmonicSpectrumChart("Harmonic", axisTitle, data, axisMin, axisMax));
    }

    /**
     * Uses the same factory class as the trend charts but with 0.1 as its second argument instead
     * of 1.0.
     */
    private void addAvailabilityTrendChart(String parameterName, AssessmentRecord[] dailyData, AssessmentRecord[] weeklyData) throws IOException {
        AssessmentChartFactory chartFactory = new AssessmentChartFactory(null, 0.1);
        addParameter(parameterName, chartFactory.buildDailyAvailabilityTrendChart("Day", dailyData, weeklyData));
    }

    /**
     * Simple to populate items: can contain any Object readily accepted by JRBeanCollectionDataSource constructor
     *
     * @param title
     * @param assessments
     * @throws IOException
     */
    public void addParameter(String title, Object[] assessments) throws IOException {
        // Overloads are chosen at compile time: an argument statically typed as an array lands
        // here and becomes a bean data source, while an array held in an Object variable goes to
        // the other overload and is stored unchanged.
        addParameter(title, new JRBeanCollectionDataSource(Arrays.asList(assessments)));
    }

    /**
     * Charts are stored twice: the raw chart in charts, and its renderer through a recursive call
     * that falls into the final branch. Collections become bean data sources the same way, and
     * anything else, including null, goes straight into parameters.
     */
    public void addParameter(String title, Object value) throws IOException {
        if (value instanceof JFreeChart) {
            JFreeChart chart = ((JFreeChart) value);
            addParameter(title, new JCommonDrawableRenderer(chart));
            charts.put(title, chart);
        } else if (value instanceof Collection) {
            addParameter(title, new JRBeanCollectionDataSource((Collection) value));
        } else parameters.put(title, value);
    }

    public JFreeChart getChart(String title) {
        return charts.get(title);
    }

    public Map<String, Object> getParameters() {
        // Adding or removing keys in the returned map leaves this object untouched, but its values
        // are the same instances held here.
        return new HashMap<String, Object>(parameters); // Shallow copy
    }

    public JRDataSource getJRDataSource(String dataSourceTitle) {
        // Returns null for an unknown key and throws ClassCastException when the key holds a value
        // that is not a data source, such as a renderer or a plain Double.
        return (JRDataSource) parameters.get(dataSourceTitle);
    }
}
