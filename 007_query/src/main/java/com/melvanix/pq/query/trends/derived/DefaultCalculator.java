package com.melvanix.pq.query.trends.derived;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.formats.ctdat.CtdatValuesFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Abstract class that other calculators can extend. Most calculations will now
 * extend this class as calculators.
 * 
 * Suggested course of action is to override calcValues() for calculations that
 * involve more than one source. In the case of calculations that are done for
 * each source separately, simpleFunction should be overridden instead. It is
 * easier to override simpleFunction.
 * 
 * HOWEVER at this point calcValues() can do anything it likes with the data so
 * it is possible to override calcValues() in any operation. In this case
 * simpleFunction need not be implemented.
 * 
 * Error handling:
 * 
 * If deriving a section throws an exception, the exception is logged and that
 * section is left out of the results.
 * 
 * @see ParameterDeriver
 */
abstract class DefaultCalculator implements Calculator {
  private static final Logger LOG = Logger.getLogger(DefaultCalculator.class);

  protected ICtdatStore dataSource;

  /**
   * MUST be called with a CtdatStore object BEFORE calling calculate. In any case
   * references the database whereabouts
   */
  public void setDataStore(ICtdatStore ds) {
    dataSource = ds;
  }

  /**
   * Utility function. Will take in the incoming data as a map keyed by source
   * index and output List of List of the Ctdat containing the data
   * 
   * The incoming Map<Integer, List<CtdatParameterValues>> sources contains each
   * list of raw sections for the parameter sources. Only sections of the first
   * source for which every other source has an overlapping section are grouped.
   */
  private static List<List<CtdatParameterValues>> groupSources(Map<Integer, List<CtdatParameterValues>> sources) {
    List<List<CtdatParameterValues>> groups = new ArrayList<List<CtdatParameterValues>>();
    // Source key 0 drives the grouping. Keys must run 0..size-1 without gaps, or get returns null.
    for (CtdatParameterValues toMatch : sources.get(0)) {
      List<CtdatParameterValues> matchList = new ArrayList<CtdatParameterValues>();
      matchList.add(toMatch);
      for (int s = 1; s < sources.size(); s++) {
        CtdatValuesFacade matcher = new CtdatValuesFacade(sources.get(s));
        CtdatParameterValues match = matcher.getSectionOverlappingWith(toMatch);
        if (match != null)
          matchList.add(match);
      }
      // A section of source 0 that lacks an overlapping section in any other source is dropped,
      // not partly derived.
      if (matchList.size() == sources.size())
        groups.add(matchList);
    }
    return groups;
  }

  /**
   * Calculates the new derived values as specified by the passed parameter
   * deriver. Standard implementation is to group the incoming data sections and
   * derive one new section per group, which is added to the collector. A group
   * whose derivation fails is logged and skipped.
   * 
   * @param dest
   *          contains sources, destination and all information necessary
   * @see Calculator
   */
  public void calculate(ParameterDeriver dest) {
    // Each group is derived on its own, so one failing section does not stop the rest.
    for (List<CtdatParameterValues> group : groupSources(dest.sourceData)) {
      try {
        dest.collector.add(deriveNewSection(group, dest.constants));
      } catch (Exception ex) {
        LOG.warn("Calculating derived parameter: " + dest.parameter + "@" + dest.storer, ex);
      }
    }
  }

  /**
   * Default implementation is to copy the first data set as a template and then
   * copy the calculated values into this template. If any changes need to be made
   * to the Ctdat then it is easier to override this method and change the
   * contents.
   * 
   * @param group
   *          a list where each section contains the data steam for one source
   *          parameter
   * @return a single Ctdat section with new data
   */
  protected CtdatParameterValues deriveNewSection(List<CtdatParameterValues> group, String[] constants) {
    // createCopy(false) keeps the first section's metadata as a template. Its samples are replaced
    // below.
    CtdatParameterValues dest = group.get(0).createCopy(false);
    double[][][] sourceValues = new double[group.size()][][];
    for (int s = 0; s < group.size(); s++)
      sourceValues[s] = group.get(s).samples;
    // Source order in the group matches the source keys, which the calculators rely on for data1,
    // data2 and so on.
    dest.samples = calcValues(sourceValues, constants);
    return dest;
  }

  /**
   * Will calculate a new2D value array from an arbitrary number of 2D arrays.
   * Uses simpleFunction
   */
  protected double[][] calcValues(double[][][] src, String[] constants) {
    // Output shape comes from the first source. Every other source must have at least as many
    // channels and samples.
    final double[][] dest = new double[src[0].length][src[0][0].length];
    for (int channel = 0; channel < dest.length; channel++) {
      final double[][] singleChannelSources = new double[src.length][];
      for (int s = 0; s < src.length; s++)
        singleChannelSources[s] = src[s][channel];
      // The dest row is fresh and zeroed, so a simpleFunction that writes nothing leaves zeros.
      simpleFunction(dest[channel], singleChannelSources, constants);
    }
    return dest;
  }

  /**
   * Should perform a transform on the incoming data from one or more parameters
   * to yield the required data
   */
  protected void simpleFunction(double answerToReturn[], double[][] singleChannelValues, String[] constants) {
  };
}
