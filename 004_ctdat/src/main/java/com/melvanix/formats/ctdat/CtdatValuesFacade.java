package com.melvanix.formats.ctdat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CtdatValuesFacade is a list of CtdatParameterValues objects.
 * <p>
 * Most clients will find the getSections() method all they need to access the data. The utility
 * methods allow the list to be sorted chronologically, subset by date range, and searched for
 * duplicate sections.
 * <p>
 * Does not guarantee chronological ordering.
 *
 * @see MultiTrendCtdatCollector
 */
public class CtdatValuesFacade {
    private List<CtdatParameterValues> sections;

    /**
     * Initializes the CtdatValuesFacade with the given list of sections. The list is used directly, not copied.
     */
    public CtdatValuesFacade(List<CtdatParameterValues> values) {
        sections = values;
    }

    public List<CtdatParameterValues> getSections() {
        return new ArrayList<>(sections);
    }

    public int getNumSections() {
        return sections.size();
    }

    public void appendSection(CtdatParameterValues newSection) {
        sections.add(newSection);
    }

    public boolean isEmpty() {
        return ((sections == null) || sections.isEmpty());
    }

    /**
     * Sorts the sections in the list, by time, oldest first.
     */
    public void sortResultsChronologically() {
        Collections.sort(sections, new Comparator<CtdatParameterValues>() {
            public int compare(CtdatParameterValues s1, CtdatParameterValues s2) {
                return Long.compare(s1.startTime, s2.startTime);
            }
        });
    }

    /**
     * Returns a concatenated array of values for a particular channel, aggregated across the sections in a CtdatValuesFacade.
     *
     * @param chan The channel of interest.
     */
    public double[] getCombinedValuesForChannel(int chan) {
        double[] values;
        CtdatParameterValues sectionData;
        int numValues = getTotalSampleCount(chan);

        values = new double[numValues];
        int sample = 0;
        for (CtdatParameterValues ctdatParameterValues : sections) {
            sectionData = ctdatParameterValues;
            if (chan >= sectionData.getNumChannels()) {
                continue;
            }
            double[] sectionChannelData = sectionData.samples[chan];
            System.arraycopy(sectionChannelData, 0, values, sample, sectionChannelData.length);
            sample += sectionChannelData.length;
        }

        return (values);
    }

    /**
     * Checks for a "following" relationship across two CtdatValues. Allows a tenth of a sampling interval of slack
     * for non-coincidence. This is a static method so one has ready access to both sections (for example, section i and section i+1).
     *
     * @param first A CtdatParameterValues upon which the second must follow.
     * @param potentialFollower  The later CtdatParameterValues.
     * @return True if they "follow", false otherwise.
     */
    public static boolean followsAfter(CtdatParameterValues first, CtdatParameterValues potentialFollower) {
        if ((first == null) || (potentialFollower == null)) {
            return false;
        }

        // Permitted gap, in units of the first section's sampling interval.
        final double ALLOWANCE = 0.1;
        long discrepancy;
        double discrepancyInUnits;

        discrepancy = potentialFollower.startTime - first.getEndDate().getTime() - (long) (potentialFollower.samplingInterval / 1000.0);
        discrepancyInUnits = 1000.0 * discrepancy / first.samplingInterval;

        return (Math.abs(discrepancyInUnits) < ALLOWANCE);
    }

    /**
     * Copies the sections overlapping the given interval, each trimmed to the interval.
     *
     * @param start The beginning date of the interval.
     * @param finish The finishing date of the interval.
     * @return A new list with only the required sections in it.
     */
    public List<CtdatParameterValues> copySubset(Date start, Date finish) {
        List<CtdatParameterValues> l = new ArrayList<>();
        for (CtdatParameterValues section : sections) {
            if (overlaps(section, start, finish)) {
                l.add(trimParameterValues(section, start, finish));
            }
        }
        return l;
    }

    /**
     * Returns the part of a section whose samples fall between the given dates. If the whole
     * section falls inside, the original section is returned; otherwise a trimmed copy.
     *
     * @param start The beginning date of the interval.
     * @param finish The finishing date of the interval.
     */
    private static CtdatParameterValues trimParameterValues(CtdatParameterValues source, Date start, Date finish) {

        int lastToInclude = Math.max(0, Math.min(source.getNumSamples() - 1, getLastSampleNumberBefore(source, finish)));
        int firstToInclude = Math.max(0, Math.min(source.getNumSamples() - 1, getFirstSampleNumberAfter(source, start)));

        if ((firstToInclude == 0) && (lastToInclude == source.getNumSamples() - 1)) {
            return source; // no change, return the original
        }

        CtdatParameterValues newData = source.createCopy(false);
        newData.startTime += firstToInclude * newData.samplingInterval / 1000L;
        newData.samples = new double[source.getNumChannels()][lastToInclude - firstToInclude + 1];

        for (int c = 0; c < newData.getNumChannels(); c++) {
            System.arraycopy(source.samples[c], firstToInclude, newData.samples[c], 0, newData.samples[c].length);
        }
        return newData;
    }

    private static int getFirstSampleNumberAfter(CtdatParameterValues source, Date d) {
        long sampleStart;
        long dMillis;

        dMillis = d.getTime();
        for (int i = source.getNumSamples() - 1; i >= 0; i--) {
            sampleStart = source.getTimestampOfSampleNumber(i);
            if (dMillis > sampleStart) {
                return i + 1;
            }
        }

        return 0;
    }

    private static int getLastSampleNumberBefore(CtdatParameterValues source, Date d) {
        int i;
        long sampleStart;
        long dMillis;

        dMillis = d.getTime();
        for (i = 0; i < source.getNumSamples(); i++) {
            sampleStart = source.getTimestampOfSampleNumber(i);
            if (sampleStart > dMillis) {
                return i - 1;
            }
        }
        return source.getNumSamples() - 1;
    }

    /**
     * Returns the total length of a specific channel stored in all sections.
     *
     * @param channel The channel of interest; sections without this channel are skipped.
     * @return The total number of data points of that channel.
     */
    public int getTotalSampleCount(int channel) {
        CtdatParameterValues sectionData;
        int numValues;

        numValues = 0;
        for (CtdatParameterValues ctdatParameterValues : sections) {
            sectionData = ctdatParameterValues;
            if (sectionData.getNumChannels() > channel) {
                numValues += sectionData.samples[channel].length;
            }
        }

        return (numValues);
    }

    public CtdatParameterValues getSection(int i) {
        return sections.get(i);
    }

    private static boolean overlapsCompletely(CtdatParameterValues candidate1, CtdatParameterValues candidate2) {
        return ((candidate1.startTime == candidate2.startTime) && (candidate1.samplingInterval == candidate2.samplingInterval) && (candidate1.getNumSamples() == candidate2.getNumSamples()));
    }

    public boolean overlaps(CtdatParameterValues candidate, Date start, Date finish) {
        return ((start.getTime() <= candidate.getEndDate().getTime()) && (finish.getTime() >= candidate.getStartDate().getTime()));
    }

    /**
     * @return True iff a stored section has the same start time, sampling interval and number of samples as <code>toMatch</code>.
     */
    public boolean containsAnOverlappingSection(CtdatParameterValues toMatch) {
        return (getSectionOverlappingWith(toMatch) != null);
    }

    /**
     * Returns the first stored section that matches <code>toMatch</code> in start time, number of samples,
     * and sampling interval, or null if there is none.
     */
    public CtdatParameterValues getSectionOverlappingWith(CtdatParameterValues toMatch) {
        for (CtdatParameterValues section : sections) {
            if (overlapsCompletely(toMatch, section)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Returns the timestamps, in milliseconds, of every sample of channel zero, concatenated across the sections.
     */
    public double[] getCombinedTimeValues() {
        double[] values;
        int sample;
        int numValues = getTotalSampleCount(0);

        values = new double[numValues];
        sample = 0;
        for (CtdatParameterValues section : sections) {
            for (int t = 0; t < section.samples[0].length; t++) {
                values[sample++] = section.startTime + (t * section.samplingInterval) / 1000.0;
            }
        }

        return (values);
    }

    /**
     * Collects all of the data into one list of Java Maps -- one map per channel. If there is no data, returns an empty List.
     *
     * @param from and <code>to</code> delimit the range of samples; both ends are exclusive.
     * @return The maps may be zero-size; if no values fall into this range, all maps are thus.
     */
    public List<Map<Date, Double>> getSamples(Date from, Date to) {
        double[] sampleTimes;
        double[] sampleValues;
        List<Map<Date, Double>> maps = new ArrayList<>();
        if (isEmpty()) {
            return maps;
        }

        sampleTimes = getCombinedTimeValues();
        for (int c = 0; c < getSection(0).getNumChannels(); c++) {
            Map<Date, Double> thisMap = new HashMap<>(getTotalSampleCount(c));
            maps.add(thisMap);

            int offset = 0;
            for (CtdatParameterValues section : sections) {
                if (c < section.getNumChannels()) {
                    sampleValues = section.samples[c];
                    for (int i = 0; i < sampleValues.length; i++) {
                        Date d = new Date((long) sampleTimes[offset + i]);
                        if (d.after(from)) {
                            if (to.after(d)) {
                                thisMap.put(d, Double.valueOf(sampleValues[i]));
                            }
                        }
                    }
                }
                offset += section.samples[0].length;
            }
        }
        return maps;
    }

    @Override
    public String toString() {
        return ("Sectional Processor has " + sections.size() + " sections");
    }
}
