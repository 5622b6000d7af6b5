/*
 * Computes statistics for each channel over one fixed time window and merges them into a single
 * assessment record. Exclusions come from flag channels or from events that overlap the window,
 * and they collect in one shared set that is never cleared. assess copies each channel's samples,
 * trims them to the window and removes excluded dates, then hands the rest, with the expected
 * count, to AssessmentRecord.
 */
package com.melvanix.pq.query.assessment;

import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.query.trends.IntervalAtPosition;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatisticalAssessor
{
  private final long			samplingInterval;
  private IntervalAtPosition	meterPointFromTo;

  public StatisticalAssessor(final IntervalAtPosition meterPointFromTo, final long samplingIntervalMillis)
  {
    this.meterPointFromTo = meterPointFromTo;
    samplingInterval = samplingIntervalMillis;
  }

  private Set<Date>	datesToExclude	= new HashSet<Date>();

  public AssessmentRecord assess(final double percentile, List<Map<Date, Double>> allSamples, final int numChannels)
  {
    if (percentile > 1.0) throw new IllegalArgumentException("percentile <= 1.0");

    // With no sample data, the result carries only the window's start and end dates.
    if (allSamples == null || allSamples.isEmpty()) return createAssessmentRecord();
    AssessmentRecord[] arPerChannel = new AssessmentRecord[numChannels];
    for (int channel = 0; channel < numChannels; channel++)
    {
      // Channel i reads the i-th map, so allSamples must hold at least numChannels maps.
      arPerChannel[channel] = assessSingleChannel(allSamples.get(channel), percentile);
    }

    return AssessmentRecord.createCombination(arPerChannel);
  }

  public void setExcludedSamples(final List<Map<Date, Double>> flagSamples, final int numChannels)
  {
    // If there are fewer flag maps than channels, no flags are applied at all.
    if (numChannels > flagSamples.size()) return;
    for (int chan = 0; chan < numChannels; chan++)
    {
      Map<Date, Double> flags = new HashMap<Date, Double>(flagSamples.get(chan));
      filterSamplesToOurDuration(flags);
      for (Map.Entry<Date, Double> element : flags.entrySet())
      {
        double value = element.getValue();
        // Only a flag value of exactly 1.0 marks its timestamp for exclusion.
        if (value == 1.0)
        {
          datesToExclude.add(element.getKey());
        }
      }
    }
  }

  public void setExcludedEvents(final Collection<RecordedEvent> events)
  {
    for (RecordedEvent candidateEvent : events)
    {
      // Events lying wholly before or wholly after the window are skipped, while an event touching
      // either edge still counts.
      if (candidateEvent.getEndDate().before(meterPointFromTo.getStartDate())) continue;
      if (candidateEvent.getStartDate().after(meterPointFromTo.getEndDate())) continue;
      excludeSamples(candidateEvent.getStartDate(), candidateEvent.getEndDate());
    }
  }

  private void excludeSamples(final Date from, final Date to)
  {
    // Both ends round up to the next interval multiple strictly after them; with 1000 ms, an event
    // from 2500 to 4000 marks 3000, 4000 and 5000.
    long first = samplingInterval * (from.getTime() / samplingInterval + 1L);
    long last = samplingInterval * (to.getTime() / samplingInterval + 1L);

    for (long i = first; i <= last; i += samplingInterval)
    {
      datesToExclude.add(new Date(i));
    }
  }

  private long getDurationInMilliSeconds()
  {
    return meterPointFromTo.getEndDate().getTime() - meterPointFromTo.getStartDate().getTime();
  }

  private AssessmentRecord createAssessmentRecord()
  {
    AssessmentRecord ar = new AssessmentRecord();
    ar.setStartDate(meterPointFromTo.getStartDate());
    ar.setEndDate(meterPointFromTo.getEndDate());
    return ar;
  }

  private int excludeSamples(Map<Date, Double> samples)
  {
    int numExcludedSamples = 0;
    for (Date dateToExclude : datesToExclude)
    {
      if (samples.containsKey(dateToExclude))
      {
        samples.remove(dateToExclude);
        numExcludedSamples++;
      }
    }
    return numExcludedSamples;
  }

  private void filterSamplesToOurDuration(Map<Date, Double> samples)
  {
    for (Iterator<Date> it = samples.keySet().iterator(); it.hasNext();)
    {
      Date sample = it.next();
      // Keeps start < time <= end, so a sample exactly at the window start is dropped and one at
      // its end is kept.
      if (sample.after(meterPointFromTo.getStartDate()) && !sample.after(meterPointFromTo.getEndDate())) continue;
      it.remove(); // if sample is out of boundaries
    }
  }

  private AssessmentRecord assessSingleChannel(final Map<Date, Double> candidateSamples, final double percentile)
  {
    Map<Date, Double> samples = new HashMap<Date, Double>(candidateSamples);
    filterSamplesToOurDuration(samples);

    // Integer division truncates, so a 3600000 ms window with a 600000 ms interval expects 6
    // samples.
    int numExpectedSamples = (int) (getDurationInMilliSeconds() / samplingInterval);
    // Counts how many of the window's samples were removed, and passes that number on as the
    // discarded count.
    int numDiscardedSamples = excludeSamples(samples);
    AssessmentRecord ar = createAssessmentRecord();
    ar.calcFrom(samples.values(), numExpectedSamples, numDiscardedSamples, percentile);

    return ar;
  }
}
