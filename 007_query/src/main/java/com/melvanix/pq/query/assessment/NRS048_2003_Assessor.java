/*
 * Assesses power quality at one meter point over a run of whole days, judged against levels taken
 * from NRS048_2003_Standard. getRecordings must run first: it pulls events and 10-minute trend
 * samples from the store over the assessment days plus a six-day lead-in, and builds one
 * StatisticalAssessor for each trailing seven-day window that ends on an assessment day. The
 * assessment getters then percentile-assess one sample set per window into AssessmentRecords,
 * several of them cached. The VsStandard methods compare those records with the standard's levels
 * through AssessmentEvaluation. Harmonic results also need getHarmonicRecordings to have run
 * first.
 */
package com.melvanix.pq.query.assessment;

import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatValuesFacade;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.events.NRS048EventQuery;
import com.melvanix.pq.query.events.NRS048_2003_EventQuery;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;
import com.melvanix.pq.standards.EventClass;
import com.melvanix.pq.standards.NRS048_2003_Standard;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;

/**
 * Per-window results are arrays with one entry per assessment day, and each entry covers the seven
 * days ending at the end of that day.
 */
public class NRS048_2003_Assessor {
  
  /** Assessment parameters **/
  public NRS048_2003_Assessor(ICtdatStore ds, String meterPoint, Date firstDay, Date lastDay, boolean isAnInvestigation, boolean useExclusionSamples) {
    // Equal start and end days are accepted and give a one-day assessment.
    if(lastDay.before(firstDay)) throw new IllegalArgumentException("End Date may not be before Start Date");
    dataSource = ds;
    ignoreExclusionSamples = !useExclusionSamples;
    // Both ends are truncated to midnight and the end is moved one day on, so the last day counts
    // in full; first day D at 14:30 and last day D+2 at 09:00 give D 00:00 to D+3 00:00.
    assessmentPeriod = new IntervalAtPosition(meterPoint, DateUtils.truncate(firstDay, Calendar.DATE), new Date(DateUtils.truncate(lastDay, Calendar.DATE).getTime() + 24*60*60*1000L));
    // Starts six days before the assessment start, so the seven-day window that ends with the
    // first assessment day is fully covered by fetched data.
    queryPeriod = new IntervalAtPosition(assessmentPeriod.getPosition(), new Date(assessmentPeriod.getStartDate().getTime() - WEEK_DURATION + 24*60*60*1000L), assessmentPeriod.getEndDate());
    // One window per assessment day, each one week long and ending at midnight after its day; see
    // getSlidingIntervals for the count.
    dailySlidingWeeks = getSlidingIntervals(assessmentPeriod, TimeUnit.DAYS.toMillis(1), WEEK_DURATION);
    tenMinuteAssessors = new StatisticalAssessor[dailySlidingWeeks.length];
    // An investigation and a normal assessment may need different availability ratios; the value
    // is handed to every AssessmentEvaluation.
    requiredAvailability = NRS048_2003_Standard.getRequiredAvailabilityRatio(isAnInvestigation);
    // The bound uses <=, so there are HARMONIC_COMPATIBILITY_LEVELS.length + 1 lists, indexed by
    // harmonic number from 0. They stay empty until getHarmonicRecordings replaces them.
    for(int h=0; h<=NRS048_2003_Standard.HARMONIC_COMPATIBILITY_LEVELS.length; h++) {
      harmonicSamples.add(new ArrayList<Map<Date,Double>>());
    }
  } 
  
  //Assessment state
  private double requiredAvailability;
  /**
   * Parallel to tenMinuteAssessors, so index i in either array refers to the same week.
   */
  private IntervalAtPosition[] dailySlidingWeeks;
  /**
   * Allocated by the constructor but filled only in getRecordings; before then every entry is
   * null.
   */
  private StatisticalAssessor[] tenMinuteAssessors;
  private IntervalAtPosition assessmentPeriod, queryPeriod;
  private ICtdatStore dataSource;
  private boolean ignoreExclusionSamples;
  
  /**
   * Also used as the period length for every AssessmentEvaluation.
   */
  private static long WEEK_DURATION = 1000L * 60L * 60L * 24L * 7L;
  private static long TEN_MINUTES = 1000L * 60L * 10L;
  
  /** Assessment inputs, each 1 per channel() **/
  private List<Map<Date,Double>> exclusionFlagSamples, flickerSamples, vRegSamples, pStSamples;
  private List<Map<Date,Double>> thdSamples, unbalanceSamples, freqSamples, vReg30MinSamples, vReg30MaxSamples;
  /**
   * Outer index is the harmonic number; inner list has one map per channel from timestamp to
   * value.
   */
  private List<List<Map<Date,Double>>> harmonicSamples=new ArrayList<List<Map<Date,Double>>>();
  /**
   * events holds only events that overlap the assessment period. eventsToFlag holds the flaggable
   * events from the whole query period, lead-in included.
   */
  private List<RecordedEvent> events, eventsToFlag;
  
  /**
   * Must be called before any assessment or event getter, since it sets events, all trend samples
   * and the per-week assessors.
   */
  public void getRecordings() {
    
    NRS048_2003_EventQuery eventQuery = new NRS048_2003_EventQuery(dataSource);
    events = eventQuery.runQuery(queryPeriod);
    // Taken before the trim below, so weekly windows that reach back into the lead-in days still
    // exclude flaggable events recorded there.
    eventsToFlag = extractFlaggableEvents(events);
    // Keeps an event when it touches the assessment period at all, with both ends inclusive; an
    // event ending exactly at the assessment start is kept.
    Iterator<RecordedEvent> iter = events.iterator();
    while(iter.hasNext()) {
      RecordedEvent event = iter.next();
      if(!event.getStartDate().after(assessmentPeriod.getEndDate()) && !event.getEndDate().before(assessmentPeriod.getStartDate()))
        continue;
      iter.remove();
    }
    
    // Fills pStSamples, which getFlickerSamples on the next line needs, and so it must come first.
    getRecordingSamples(queryPeriod);
    flickerSamples = getFlickerSamples(queryPeriod);
    // Each kept timestamp gets the lowest and highest of three consecutive 10-minute values,
    // ending at that timestamp, giving a 30-minute extreme.
    vReg30MinSamples = getMinCombined(vRegSamples, TEN_MINUTES, 3);
    vReg30MaxSamples = getMaxCombined(vRegSamples, TEN_MINUTES, 3);
    
    // Every weekly assessor gets the same exclusion flags, with 3 as the channel count, and the
    // same flaggable events.
    for(int i=0; i<tenMinuteAssessors.length; i++) {
      tenMinuteAssessors[i] = new StatisticalAssessor(dailySlidingWeeks[i], TEN_MINUTES);
      tenMinuteAssessors[i].setExcludedSamples(exclusionFlagSamples, 3);
      tenMinuteAssessors[i].setExcludedEvents(eventsToFlag);
    }
  }

  /**
   * Works on a copy, so the candidate collection is left unchanged; events whose class is in
   * FLAGGABLE_EVENTS are kept.
   */
  private List<RecordedEvent> extractFlaggableEvents(Collection<RecordedEvent> candidates) {
    List<RecordedEvent> flagThese = new ArrayList<RecordedEvent>(candidates);
    Iterator<RecordedEvent> it = flagThese.iterator();
    while(it.hasNext()) {
      RecordedEvent candidateEvent = it.next();
      if(!NRS048_2003_Standard.FLAGGABLE_EVENTS.contains(candidateEvent.getClassification())) it.remove();
    }
    return flagThese;
  }

  // Assess Magnitude only
  private AssessmentRecord[] vRegulation=null;
  /**
   * Computed once on the first call and cached; later calls return the same array even if
   * getRecordings has run again since.
   */
  public AssessmentRecord[] getVoltageRegulationAssessments() {
    if(vRegulation!=null) return vRegulation;
      
    vRegulation = doTenMinuteAssessment(0.95, vRegSamples, 3);
    return vRegulation;
  }
  
  private AssessmentRecord[] vUnbalance=null;
  public AssessmentRecord[] getUnbalanceAssessments() {
    if(vUnbalance!=null) return vUnbalance;
    // Unbalance is assessed as a single channel, whereas regulation, THD and flicker use three.
    vUnbalance = doTenMinuteAssessment(0.95, unbalanceSamples, 1);
    return vUnbalance;
  }
    
  
  private AssessmentRecord[] vTHD=null;
  public AssessmentRecord[] getVoltageTHDAssessments() {
    if(vTHD!=null) return vTHD;
      
    vTHD = doTenMinuteAssessment(0.95, thdSamples, 3);
    return vTHD;
  }
  
  /**
   * Asks each weekly assessor for the given percentile of the samples, so entry i is the result
   * for the week ending with assessment day i.
   */
  private AssessmentRecord[] doTenMinuteAssessment(double percentile, List<Map<Date, Double>> samples, int channels) {
    AssessmentRecord[] assessments = new AssessmentRecord[dailySlidingWeeks.length];
    for(int i=0; i<tenMinuteAssessors.length; i++) {
      assessments[i] = tenMinuteAssessors[i].assess(percentile, samples, channels);
    }
    return assessments;
  }
  
  private AssessmentRecord[] frequency=null;
  private boolean frequencyIsland;
  /**
   * Cached per island flag: a call with the other flag value recomputes and replaces the cache,
   * with the percentile taken from the standard for that flag.
   */
  public AssessmentRecord[] getFrequencyAssessments(boolean island) {
    if(frequency!=null && frequencyIsland==island) return frequency;
    frequencyIsland = island;
    frequency = doTenMinuteAssessment(NRS048_2003_Standard.getRequiredFrequencyPercentileToRetain(island), freqSamples, 1);
    return frequency;
  }
  

  private AssessmentRecord[] vFlicker=null;
  public AssessmentRecord[] getFlickerAssessments() {
    if(vFlicker!=null) return vFlicker;
    vFlicker = doTenMinuteAssessment(0.95, flickerSamples, 3);
    return vFlicker;
  }
  
  //Assess Magnitude and Scope
  private AssessmentRecord[] vRegulation30Min=null;
  /**
   * For each week, the 95% assessment of the 30-minute minimum series and of the 30-minute maximum
   * series are merged into one record. The lower evaluation uses its minimum and the upper uses
   * its maximum.
   */
  public AssessmentRecord[] getVoltageRegulation30MinAssessments() {
    
    if(vRegulation30Min!=null) return vRegulation30Min;
    vRegulation30Min = new AssessmentRecord[dailySlidingWeeks.length];
    
    for(int i=0; i<tenMinuteAssessors.length; i++) {
      AssessmentRecord[] vReg30Assessments = new AssessmentRecord[]{
          tenMinuteAssessors[i].assess(0.95, vReg30MinSamples, 3),
          tenMinuteAssessors[i].assess(0.95, vReg30MaxSamples, 3),
      };
      vRegulation30Min[i] = AssessmentRecord.createCombination(vReg30Assessments);
    }
  
    return vRegulation30Min;
  }
  
  /**
   * Not cached, so every call assesses each harmonic in each week again; result[h][i] is harmonic
   * h for week i. Harmonics 0 and 1 are included.
   */
  public HarmonicAssessmentRecord[][] getIndividualHarmonicAssessments() {
    HarmonicAssessmentRecord[][] assessments = new HarmonicAssessmentRecord[harmonicSamples.size()][dailySlidingWeeks.length];
    for(int i=0; i<tenMinuteAssessors.length; i++) {
      for(int h=0; h<harmonicSamples.size(); h++) {
        assessments[h][i] = new HarmonicAssessmentRecord(h, tenMinuteAssessors[i].assess(0.95, harmonicSamples.get(h), 3));
      }
    }
    return assessments;
  }
  
  /** Combined values per harmonic over all slices. */
  public HarmonicAssessmentRecord[] getHarmonicsAssessments() {
    // Merges each harmonic's weekly records into a single record, so entry h sums up harmonic h
    // over the whole assessment.
    HarmonicAssessmentRecord[][] individualHarmonicAssessments = getIndividualHarmonicAssessments();
    HarmonicAssessmentRecord[] totalPerHarmonicAssessment = new HarmonicAssessmentRecord[harmonicSamples.size()];
    for(int h=0; h<harmonicSamples.size(); h++) {
      totalPerHarmonicAssessment[h] = new HarmonicAssessmentRecord(h, AssessmentRecord.createCombination(individualHarmonicAssessments[h]));
    }
    
    return totalPerHarmonicAssessment;
  }
  
  public Collection<EventCountRecord> getAssessedDipCounts() {
    // One assessor spanning the whole assessment period with no exclusions set. It is used only
    // for the excluded and discarded amounts that each count record needs alongside the period.
    StatisticalAssessor eventAvailabilityAssessor = new StatisticalAssessor(assessmentPeriod, TEN_MINUTES);
    AssessmentRecord dipAr = eventAvailabilityAssessor.assess(1, vRegSamples, 1);
    
    // Ordered by description text, so records whose descriptions are equal collapse into one
    // entry.
    Set<EventCountRecord> dipSurgeEventCounts = new TreeSet<EventCountRecord>(new Comparator<EventCountRecord>() {
      public int compare(EventCountRecord first, EventCountRecord second) {
        return first.getEventClassDescription().compareTo(second.getEventClassDescription());
      }
    });

    for(EventClass element : NRS048_2003_Standard.OFFICIAL_DIP_EVENTS) {
      EventCountRecord ecr = new EventCountRecord(element);
      ecr.setPeriod(assessmentPeriod.getStartDate(), assessmentPeriod.getEndDate(), dipAr.getExcluded(), dipAr.getDiscarded());
      dipSurgeEventCounts.add(ecr);
    }
    // Every event, with its classification and duration, is offered to every count record.
    for(final RecordedEvent rawEvent : events) {
      for(final EventCountRecord element : dipSurgeEventCounts) {
        element.count(rawEvent.getClassification(), rawEvent.getDuration());
      }
    }
    return dipSurgeEventCounts;
  }
  
  public List<AssessedPQEvent> getAssessedDips() {
    List<AssessedPQEvent> assessedEvents = new ArrayList<AssessedPQEvent>();
    for(final RecordedEvent rawEvent : events) {
      AssessedPQEvent event = new AssessedPQEvent(rawEvent.getStartDate(), rawEvent.getEndDate(), 
          rawEvent.getResidualVoltageRatio(), phasesAsString(rawEvent), rawEvent.getClassification());
      // Only events whose class is one of OFFICIAL_DIP_EVENTS are returned, in the order they were
      // queried.
      if(NRS048_2003_Standard.OFFICIAL_DIP_EVENTS.contains(event.getClassification()))
        assessedEvents.add(event);
    }
    return assessedEvents;
  }
  
  /**
   * Compares the event class by equals with the standard's undervoltage class, so only exact
   * matches are returned.
   */
  public List<AssessedPQEvent> getAssessedUnderVoltages() {
    List<AssessedPQEvent> assessedEvents = new ArrayList<AssessedPQEvent>();
    for(final RecordedEvent rawEvent : events) {
      if(!rawEvent.getClassification().equals(NRS048_2003_Standard.UNDERVOLTAGE_EVENTCLASS)) continue;
      AssessedPQEvent event = new AssessedPQEvent(rawEvent.getStartDate(), rawEvent.getEndDate(), 
          rawEvent.getResidualVoltageRatio(), phasesAsString(rawEvent), rawEvent.getClassification());
      assessedEvents.add(event);
    }
    return assessedEvents;
  }
  
  /**
   * Lists the 1-based numbers of the involved phases, comma-separated; phases {true,false,true}
   * build "1,3," and the trailing comma is cut to give "1,3". No phases gives "".
   */
  public static String phasesAsString(RecordedEvent e) {
    String s = "";
    for(int i=0; i < e.getInvolvedPhases().length; i++) {
      if(e.getInvolvedPhases()[i]) s += (i+1)+",";
    }
    return s.length() > 0 ? s.substring(0, s.lastIndexOf(",")) : "";
  }

  public ConfigFileRef getInitialConfiguration() {
    // Store lookup by meter point, bounded by the assessment start date.
    List<ConfigFileRef> all = dataSource.findConfigs(assessmentPeriod.getPosition(), null, assessmentPeriod.getStartDate());
    ConfigFileRef result = null;
    for(ConfigFileRef c : all) {
      // Keeps the newest timestamp; on equal timestamps the first one found stays. Returns null
      // when the lookup gives nothing.
      if(result==null || c.getConfigTimestamp().after(result.getConfigTimestamp())) result=c; 
    }
    return result;
  }
  
  /**
   * Loading the configuration files can throw IOException, which is passed to the caller.
   */
  public List<AssessedRecorderEvent> getRecorderEvents() throws IOException {
    List<AssessedRecorderEvent> all = new ArrayList<AssessedRecorderEvent>();
    
    ConfigFileRef config = getInitialConfiguration();
    // When a starting configuration exists it comes first in the list and is always marked as a
    // configuration.
    if(config!=null) {
      all.add(new AssessedRecorderEvent(
          config.getConfigTimestamp(), 
          config.getRecorderName(), 
          "Configuration", 
          new ConfigSettingsParser(dataSource.loadConfig(config), config.getRecorderName()),
          "",
          true));
    }
    
    // Only recorder-class events within the trimmed event list count. Such an event is marked as a
    // configuration when its description contains "configuration" in any letter case.
    for(RecordedEvent e : events) {
      if(e.getClassification().equals(NRS048EventQuery.RECORDER_EVENTCLASS)) {
        all.add(new AssessedRecorderEvent(
            e.getStartDate(),
            e.getRecorderName(),
            e.getDescription(),
            new ConfigSettingsParser(e.loadConfigSettings(dataSource), e.getRecorderName()),
            "",
            e.getDescription().toLowerCase().contains("configuration")));
      }
    }
    
    return all;
  }
  
  /**
   * The interruption class is chosen from each event's duration and residual voltage ratio at the
   * given voltage level, in place of the event's own class.
   */
  public List<AssessedPQEvent> getAssessedInterruptions(double voltageLevel) {
    List<AssessedPQEvent> assessedInterruptions = new ArrayList<AssessedPQEvent>();
    for(final RecordedEvent rawEvent : events) {
      EventClass interruptionClass = NRS048_2003_Standard.getInterruptionCategory(rawEvent.getDuration(), rawEvent.getResidualVoltageRatio(), voltageLevel);
      // A null category means the event is not an interruption at this voltage level.
      if(interruptionClass==null) continue;
      AssessedPQEvent event = new AssessedPQEvent(rawEvent.getStartDate(), rawEvent.getEndDate(), 
          rawEvent.getResidualVoltageRatio(), phasesAsString(rawEvent), interruptionClass);
      assessedInterruptions.add(event);
    }
    return assessedInterruptions;
  }
  
  /**
   * Same availability basis as getAssessedDipCounts, but the list keeps the order of
   * OFFICIAL_INTERRUPTION_EVENTS rather than sorting.
   */
  public List<EventCountRecord> getAssessedInterruptionCounts(double voltageLevel) {
    StatisticalAssessor eventAvailabilityAssessor = new StatisticalAssessor(assessmentPeriod, TEN_MINUTES);
    AssessmentRecord dipAr = eventAvailabilityAssessor.assess(1, vRegSamples, 1);
    List<EventCountRecord> eventCounts = new ArrayList<EventCountRecord>();
    
    for(EventClass element : NRS048_2003_Standard.OFFICIAL_INTERRUPTION_EVENTS) {
      EventCountRecord ecr = new EventCountRecord(element);
      ecr.setPeriod(assessmentPeriod.getStartDate(), assessmentPeriod.getEndDate(), dipAr.getExcluded(), dipAr.getDiscarded());
      eventCounts.add(ecr);
    }
    
    for(final RecordedEvent rawEvent : events) {
      // The category may be null for non-interruptions; it is still passed to each count record.
      EventClass interruptionClass = NRS048_2003_Standard.getInterruptionCategory(rawEvent.getDuration(), rawEvent.getResidualVoltageRatio(), voltageLevel);
      for(final EventCountRecord element : eventCounts) {
        element.count(interruptionClass, rawEvent.getDuration());
      }
    }
    return eventCounts;
  }
  
  public AssessmentRecord[] getAvailability() {
    // Interval and period are both one day, giving back-to-back calendar days; three assessment
    // days give three intervals.
    IntervalAtPosition[] individualDays = getSlidingIntervals(assessmentPeriod, TimeUnit.DAYS.toMillis(1), TimeUnit.DAYS.toMillis(1));
    AssessmentRecord[] dailyAvailability = new AssessmentRecord[individualDays.length];
    
    for(int i=0; i<individualDays.length; i++) {
      StatisticalAssessor assessor = new StatisticalAssessor(individualDays[i], TEN_MINUTES);
      assessor.setExcludedSamples(exclusionFlagSamples, 3);
      assessor.setExcludedEvents(eventsToFlag);
      // A fresh assessor per day with the same exclusions as the weekly ones, assessing the
      // regulation series as a single channel.
      dailyAvailability[i] = assessor.assess(0.95, vRegSamples, 1);
    }
    
    return dailyAvailability;
  }
  
  
  public AssessmentEvaluation[] getVoltageRegulationCompatibilityVsStandard(double voltageLevelInVolts) {
    
    // Levels are in percent of nominal; a deviation ratio of 0.05 gives 95 and 105.
    double lowerRegulationCompatibilityLevel = 100.*(1. - NRS048_2003_Standard.getMagnitudeCompatibilityDeviationRatio(voltageLevelInVolts));
    double higherRegulationCompatibilityLevel = 100.*(1. + NRS048_2003_Standard.getMagnitudeCompatibilityDeviationRatio(voltageLevelInVolts));
    
    AssessmentEvaluation lowest95 = new AssessmentEvaluation("95% lowest weekly value", lowerRegulationCompatibilityLevel, false, requiredAvailability, WEEK_DURATION);
    lowest95.assessMinPercentile(getVoltageRegulationAssessments());
    AssessmentEvaluation highest95 = new AssessmentEvaluation("95% highest weekly value", higherRegulationCompatibilityLevel, true, requiredAvailability, WEEK_DURATION);
    highest95.assessMaxPercentile(getVoltageRegulationAssessments());
    
    AssessmentEvaluation lowest30Min = new AssessmentEvaluation("Minimum 30 min weekly value", lowerRegulationCompatibilityLevel, false, requiredAvailability, WEEK_DURATION);
    lowest30Min.assessMin(getVoltageRegulation30MinAssessments());
    AssessmentEvaluation highest30Min = new AssessmentEvaluation("Maximum 30 min weekly value", higherRegulationCompatibilityLevel, true, requiredAvailability, WEEK_DURATION);
    highest30Min.assessMax(getVoltageRegulation30MinAssessments());
    
    // Ordered from the lowest bound to the highest: 30-minute minimum, 95% low, 95% high,
    // 30-minute maximum.
    return new AssessmentEvaluation[]{lowest30Min, lowest95, highest95, highest30Min};
  }
  
  public AssessmentEvaluation[] getVoltageRegulationLimitsVsStandard(double voltageLevelInVolts) {
    
    double lowerRegulationLimitLevel = 100.*(1. - NRS048_2003_Standard.getMagnitudeLimitDeviationRatio(voltageLevelInVolts));
    double higherRegulationLimitLevel = 100.*(1. + NRS048_2003_Standard.getMagnitudeLimitDeviationRatio(voltageLevelInVolts));
    
    AssessmentEvaluation maxWeekly = new AssessmentEvaluation("Maximum weekly value", higherRegulationLimitLevel, true, requiredAvailability, WEEK_DURATION);
    maxWeekly.assessMax(getVoltageRegulationAssessments());
    
    AssessmentEvaluation minWeekly = new AssessmentEvaluation("Minimum weekly value", lowerRegulationLimitLevel, false, requiredAvailability, WEEK_DURATION);
    minWeekly.assessMin(getVoltageRegulationAssessments());
    
    // The standard's maximum voltage as a percentage of nominal; a 440 V maximum on a 400 V level
    // gives 110.
    double maxVoltageLimitLevel = 100.*NRS048_2003_Standard.getMagnitudeMaxVoltage(voltageLevelInVolts)/voltageLevelInVolts;
    AssessmentEvaluation maxVoltage = new AssessmentEvaluation("Maximum voltage", maxVoltageLimitLevel, true, requiredAvailability, WEEK_DURATION);
    maxVoltage.assessMax(getVoltageRegulationAssessments());
    
    return new AssessmentEvaluation[]{minWeekly, maxWeekly, maxVoltage};
  }
  
  public AssessmentEvaluation[] getUnbalanceCompatibilityVsStandard(boolean mainlyThreePhaseCustomers) {
    
    double unbalanceCompatibilityLevel = NRS048_2003_Standard.getUnbalanceCompatibilityLevel(mainlyThreePhaseCustomers);
    
    AssessmentEvaluation highest95 = new AssessmentEvaluation("95% highest weekly value", unbalanceCompatibilityLevel, true, requiredAvailability, WEEK_DURATION);
    highest95.assessMaxPercentile(getUnbalanceAssessments());
    
    return new AssessmentEvaluation[]{highest95};
  }
  
  public AssessmentEvaluation[] getFlickerCompatibilityVsStandard() {
    // The 95% weekly long-term flicker value is compared with a level of 1.
    AssessmentEvaluation highest95 = new AssessmentEvaluation("95% highest weekly value", 1, true, requiredAvailability, WEEK_DURATION);
    highest95.assessMaxPercentile(getFlickerAssessments());
    return new AssessmentEvaluation[]{highest95};
  }
  
  public AssessmentEvaluation[] getFrequencyCompatibilityVsStandard(boolean island) {
    
    double percentile = NRS048_2003_Standard.getRequiredFrequencyPercentileToRetain(island);
    double deviationRatio = NRS048_2003_Standard.getFrequencyCompatibilityRatio(island);
    // Formats the retained fraction as a percentage with at most one decimal; 0.95 gives "95%" and
    // 0.995 gives "99.5%".
    String percString = new DecimalFormat("00.#%").format(percentile);
    // Frequency levels are on a 50 Hz base; a ratio of 0.01 gives 49.5 and 50.5.
    AssessmentEvaluation lowest95 = new AssessmentEvaluation(percString + " lowest weekly value", 50.*(1.-deviationRatio), false, requiredAvailability, WEEK_DURATION);
    lowest95.assessMinPercentile(getFrequencyAssessments(island));
    AssessmentEvaluation highest95 = new AssessmentEvaluation(percString + " highest weekly value", 50.*(1.+deviationRatio), true, requiredAvailability, WEEK_DURATION);
    highest95.assessMaxPercentile(getFrequencyAssessments(island));
    
    return new AssessmentEvaluation[]{lowest95, highest95};
  }
  
  public AssessmentEvaluation[] getFrequencyLimitsVsStandard(boolean island) {
    double deviationRatio = NRS048_2003_Standard.getFrequencyLimitRatio(island);
    AssessmentEvaluation min = new AssessmentEvaluation("Minimum weekly value", 50.*(1.-deviationRatio), false, requiredAvailability, WEEK_DURATION);
    min.assessMin(getFrequencyAssessments(island));
    AssessmentEvaluation max = new AssessmentEvaluation("Maximum weekly value", 50.*(1.+deviationRatio), true, requiredAvailability, WEEK_DURATION);
    max.assessMax(getFrequencyAssessments(island));
    
    return new AssessmentEvaluation[]{min, max};
  }
   
  public AssessmentEvaluation[] getHarmonicCompatibilityVsStandard() {
    HarmonicAssessmentRecord[][] harms = getIndividualHarmonicAssessments();
    // THD takes slot 0 and harmonics 2 up to length-1 take slots 1 up to length-2, so the length
    // is the number of levels minus one.
    AssessmentEvaluation[] evals = new AssessmentEvaluation[NRS048_2003_Standard.HARMONIC_COMPATIBILITY_LEVELS.length-2+1];
    
    // Maximum weekly THD is checked against a fixed level of 8, not a level read from the
    // standard.
    evals[0] = new AssessmentEvaluation("Maximum weekly THD", 8, true, requiredAvailability, WEEK_DURATION);
    evals[0].assessMax(getVoltageTHDAssessments());
    
    // Starts at 2, so harmonics 0 and 1 are fetched and assessed but never evaluated here.
    for(int h=2; h<NRS048_2003_Standard.HARMONIC_COMPATIBILITY_LEVELS.length; h++) {
      AssessmentEvaluation highest95 = new AssessmentEvaluation("95% highest weekly harmonic " + h, NRS048_2003_Standard.HARMONIC_COMPATIBILITY_LEVELS[h], 
          true, requiredAvailability, WEEK_DURATION);
      highest95.assessMaxPercentile(harms[h]);
      evals[h-1] = highest95;
    }
    
    return evals;
  }
  
  
  
  
  
  
  /**
   * All six parameters are registered on one query and fetched in a single queryByMeterPoint call.
   * Facades must be created before that call and read after it.
   */
  private void getRecordingSamples(IntervalAtPosition iap) {
    
    QueryByMeterPoint query = new QueryByMeterPoint(dataSource);
    query.setMeterPointTimeInterval(iap);
    
    CtdatValuesFacade facadePst = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams", "VPST.ALL.MAG.AVE"));
    CtdatValuesFacade facadeExclusionFlagSamples = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams.Derived", "IECCONFORMANCE..FLAG.BOOL"));
    CtdatValuesFacade facadeVRegSamples = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams.Derived", "ABSREGUL.ALL.MAG.RMS"));
    CtdatValuesFacade facadeThdSamples = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams.Derived", "VTHD.ALL.MAG.RMS"));
    CtdatValuesFacade facadeUnbalanceSamples = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams", "VUNBALANCE.1.MAG.RMS"));
    CtdatValuesFacade facadeFreqSamples = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams.Derived", "FREQ.1.MAG.AVE"));
    query.queryByMeterPoint();
    
    
    pStSamples = facadePst.getSamples(iap.getStartDate(), iap.getEndDate());
    // With exclusion samples turned off, an empty channel list stands in, so the assessors get no
    // exclusion flags.
    exclusionFlagSamples = ignoreExclusionSamples ? new ArrayList<Map<Date, Double>>() : facadeExclusionFlagSamples.getSamples(iap.getStartDate(), iap.getEndDate());
    vRegSamples = facadeVRegSamples.getSamples(iap.getStartDate(), iap.getEndDate());
    thdSamples = facadeThdSamples.getSamples(iap.getStartDate(), iap.getEndDate());
    unbalanceSamples = facadeUnbalanceSamples.getSamples(iap.getStartDate(), iap.getEndDate());
    freqSamples = facadeFreqSamples.getSamples(iap.getStartDate(), iap.getEndDate());
    
  }
  
  /**
   * Must run after construction and before any harmonic getter. Until it runs, every harmonic
   * entry is an empty list.
   */
  public void getHarmonicRecordings() {
    QueryByMeterPoint query = new QueryByMeterPoint(dataSource);
    query.setMeterPointTimeInterval(queryPeriod);
    
    // One facade per harmonic number, starting at 0; the parameter name carries that number.
    CtdatValuesFacade[] facadeHarm = new CtdatValuesFacade[harmonicSamples.size()];
    for(int harmonicNum=0; harmonicNum<facadeHarm.length; harmonicNum++) {
      String parameter = "RELREGUL." + harmonicNum + ".MAG.RMS";
      facadeHarm[harmonicNum] = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveVHarms.Derived", parameter));
    }
    query.queryByMeterPoint();
    
    for(int harmonicNum=0; harmonicNum<facadeHarm.length; harmonicNum++) {
      // The whole list for each harmonic is replaced, so a second call overwrites the earlier
      // samples.
      harmonicSamples.set(harmonicNum, facadeHarm[harmonicNum].getSamples(queryPeriod.getStartDate(), queryPeriod.getEndDate()));
    }
  }
  
  
  /**
   * Builds one long-term flicker map per channel from pStSamples, so getRecordingSamples must
   * already have run.
   */
  public List<Map<Date,Double>> getFlickerSamples(IntervalAtPosition iap) {
    List<Map<Date,Double>> pLtSamples = new ArrayList<Map<Date,Double>>();
    for(Map<Date,Double> channelSamples : pStSamples) {
      pLtSamples.add(calcFlickerPlt(channelSamples));
    }
    return pLtSamples;
  }
  
  
  /** Static methods, useful in use case specific situations **/
  
  public static Map<Date, Double> calcFlickerPlt(Map<Date, Double> flickerPst) {
    // Moving window: every timestamp with eleven earlier exact 10-minute samples gets a value, so
    // the results overlap rather than forming separate blocks.
    Map<Date, Double> pltSamples = new HashMap<Date, Double>();
    for(Date at : flickerPst.keySet()) {
      double[] sourceSamples = findSourceSamples(flickerPst, at, TEN_MINUTES, 12);
      if(sourceSamples==null) continue;
      double accum = 0;
      for(int i=0; i<sourceSamples.length; i++) {
        accum+=Math.pow(sourceSamples[i], 3); 
      }
      // Cube root of the mean of the cubed values; twelve values all equal to 1.0 give 12/12 = 1
      // and a result of 1.
      double plt = Math.pow(accum / 12., 1./3.);
      pltSamples.put(at, plt);
    }
    return pltSamples;
  }

  /**
   * Looks back from the given time in steps of sampleRate, the given time included, and needs
   * exact timestamp keys. Any gap returns null, so callers skip that timestamp. Multiplying by the
   * long rate keeps the step product in long arithmetic.
   */
  public static double[] findSourceSamples(Map<Date, Double> candidates, Date from, long sampleRate, int numSamples) {
    double[] values = new double[numSamples];
    for(int i=0; i<numSamples; i++) {
      Date searchFor = new Date(from.getTime() - i*sampleRate);
      if(!candidates.containsKey(searchFor)) return null; 
      values[i] = candidates.get(searchFor);
    }
    return values;
  }
  
  /**
   * Channel order is kept and each channel gets its own map. A timestamp appears only when all its
   * look-back samples exist; with samples at 10:00, 10:10 and 10:20, only 10:20 gets the largest
   * of the three.
   */
  public static List<Map<Date, Double>> getMaxCombined(List<Map<Date,Double>> samples, long originalSampleRate, int numSamplesToCombine) {
    List<Map<Date,Double>> maxSamples = new ArrayList<Map<Date,Double>>();
    for(Map<Date,Double> channelSamples : samples) {
      Map<Date,Double> ms = new HashMap<Date, Double>();
      maxSamples.add(ms);
      for(Date at : channelSamples.keySet()) {
        double[] sourceSamples = findSourceSamples(channelSamples, at, originalSampleRate, numSamplesToCombine);
        if(sourceSamples==null) continue;
        // Starts at -Double.MAX_VALUE so the first sample always replaces it, even when it is
        // negative.
        double max = -Double.MAX_VALUE;
        for(double sourceSampleValue : sourceSamples) {
          max = Math.max(max, sourceSampleValue);
        }
        ms.put(at, max);
      }
    }
    return maxSamples;
  }
  
  /**
   * Mirrors getMaxCombined, taking the smallest look-back value instead.
   */
  public static List<Map<Date, Double>> getMinCombined(List<Map<Date,Double>> samples, long originalSampleRate, int numSamplesToCombine) {
    List<Map<Date,Double>> minSamples = new ArrayList<Map<Date,Double>>();
    for(Map<Date,Double> channelSamples : samples) {
      Map<Date,Double> ms = new HashMap<Date, Double>();
      minSamples.add(ms);
      for(Date at : channelSamples.keySet()) {
        double[] sourceSamples = findSourceSamples(channelSamples, at, originalSampleRate, numSamplesToCombine);
        if(sourceSamples==null) continue;
        double min = Double.MAX_VALUE;
        for(double sourceSampleValue : sourceSamples) {
          min = Math.min(min, sourceSampleValue);
        }
        ms.put(at, min);
      }
    }
    return minSamples;
  }
  
  /** Generate a number of queries, each of length 'period', starting over the entire min and maxDate range, separated by the value 'interval' in ms **/
  private static IntervalAtPosition[] getSlidingIntervals(IntervalAtPosition source, long interval, long period) {
    // The first interval is moved back so it ends one step after the source start. With a 1-day
    // step and a 7-day period it starts six days before the assessment start, matching
    // queryPeriod.
    long startMillis = source.getStartDate().getTime() - period + interval;
    long totalDuration = source.getEndDate().getTime() - startMillis;
    // Three assessment days with a 1-day step and 7-day period give startMillis six days early and
    // a 9-day span; (9-7)/1+1 = 3 intervals, one ending at each day's end.
    int numAssessments = (int)((totalDuration - period) / interval + 1);
    IntervalAtPosition[] periods = new IntervalAtPosition[numAssessments];
    for(int i=0; i<periods.length; i++) {
      Date from = new Date(startMillis + i*interval);
      Date to = new Date(from.getTime() + period);
      periods[i] = new IntervalAtPosition(source.getPosition(), from, to);
    }
    return periods;
  }
}
