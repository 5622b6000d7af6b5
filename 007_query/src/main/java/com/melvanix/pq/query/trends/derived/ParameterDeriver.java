package com.melvanix.pq.query.trends.derived;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides a data container for tasks to derive parameters from existing
 * parameters
 * 
 * The requiredParameters field stores essential information on what parameters
 * are needed to perform the calculation represented by this parameter deriver
 * object.
 * 
 * Each time data from the DB is collected it should be stored in the sourceData
 * field. Once this field is full of all required data the calculator can be
 * launched using the deriveNow() function.
 * 
 * canCompute assumes the parameter name may be wildcarded, so the storer title
 * and data title as well as any additional derived parameter name (filter,
 * options etc.) can be given using wildcards.
 * 
 * getRequiredParameter assumes the same thing and will return the name of the
 * parameter that needs to be queried.
 * 
 */
public class ParameterDeriver implements Cloneable {
  private static final Logger LOG = Logger.getLogger(ParameterDeriver.class);

  /**
   * Gives the name of the storer that this parameter resides in
   */
  public String storer;

  /**
   * Gives the name of the derived parameter that is to be returned by the
   * calculation instance
   * 
   */
  public String parameter;

  /**
   * unit of measure to display
   */
  public String unit;

  /**
   * Gives the number of parameters required to perform the calculation of the
   * resulting parameter
   */
  public int numRequiredParameters;

  /**
   * Gives the name of the storer for required parameter
   */
  public String requiredStorers[];

  /**
   * Gives a list of parameters that this parameter stores requires to perform the
   * calculation that will yield this stores final result.
   */
  private ParameterParts requiredParameters[];

  /**
   * Special parameters for the calculator to know what calculation to apply etc.
   */
  public String constants[]; // parameters for the calculation

  ParameterDeriver(int noRequired) {
    numRequiredParameters = noRequired;
    requiredStorers = new String[numRequiredParameters];
    requiredParameters = new ParameterParts[numRequiredParameters];
    // constants has one slot per required parameter, filled by setRequiredValues at the same
    // index.
    constants = new String[numRequiredParameters];
  }

  /**
   * Sets the parameters required to perform the calculation
   */
  public void setRequiredValues(int index, String storer, String parameter, String con) {
    requiredStorers[index] = storer;
    requiredParameters[index] = new ParameterParts(parameter);
    constants[index] = con;
  }

  /**
   * Stores the parameters as they are collected from the database. Will be used
   * by the deriveNow and calculate functions
   */
  public Map<Integer, List<CtdatParameterValues>> sourceData = new HashMap<Integer, List<CtdatParameterValues>>();
  /**
   * Helper data that the calculator will use to store new values in.
   */
  public List<CtdatParameterValues> collector = null;

  public Calculator calculator = null;

  /**
   * Defines equals such that one parameter deriver is equal to another if their
   * storer and paramter is equal. Useful if the class is to be used in lists or
   * vectors
   */
  public boolean equals(Object test) {
    if (!(test instanceof ParameterDeriver))
      return false;
    final ParameterDeriver pd = (ParameterDeriver) test;
    // Only storer and parameter are compared. Both must be non-null on each side.
    return pd.storer.equals(storer) && pd.parameter.equals(parameter);
  }

  /**
   * Convenience save operation. Creates a new instance and clears the temporary
   * data structures
   */
  public ParameterDeriver newInstance() {
    try {
      // Object.clone is shallow, so the arrays and calculator stay shared with the original. Only
      // collector and sourceData are replaced below.
      final ParameterDeriver pd = (ParameterDeriver) clone();
      pd.collector = new ArrayList<CtdatParameterValues>();
      pd.sourceData = new HashMap<Integer, List<CtdatParameterValues>>();
      return pd;
    } catch (Exception ex) {
      LOG.fatal("Trying to clone " + getClass().getName(), ex);
    }
    // Reached only when cloning fails.
    return null;
  }

  /**
   * Runs the calculator and returns true if all required data is present for
   * computation. Otherwise logs the first missing required parameter and returns
   * false.
   */
  public boolean deriveNow(ICtdatStore dataStore) {
    // sourceData must hold keys 0..numRequiredParameters-1 before calculating. These are the same
    // keys groupSources reads.
    for (int i = 0; i < numRequiredParameters; i++) {
      if (!sourceData.containsKey(i)) {
        LOG.debug("Deferring calculation of " + parameter + " for " + storer + ". Waiting for "
            + requiredParameters[i] + "@" + requiredStorers[i]);
        return false;
      }
    }
    // Must come before calculate, as the Calculator contract requires.
    calculator.setDataStore(dataStore);
    calculator.calculate(this);
    return true;
  }

  /**
   * Will return true if this deriver produces the given parameter of the given
   * storer. The storer is compared ignoring case and the parameter may match via
   * wildcards.
   */
  public boolean canCompute(String testStorer, String testParam) {
    return storer.equalsIgnoreCase(testStorer) && isParameterNameCompatible(testParam);
  }

  /**
   * Tests whether the given name matches this parameter, ignoring case. Without
   * a wildcard the names must be equal; otherwise both must have the same number
   * of '.' separated parts, and every part without a wildcard must be equal.
   */
  private boolean isParameterNameCompatible(String parameterToTest) {
    // Without '*' this is a whole-name, case-insensitive comparison.
    if (parameter.indexOf('*') < 0)
      return parameter.equalsIgnoreCase(parameterToTest);
    final String[] searchParts = parameter.split("\\.");
    final String[] testParts = parameterToTest.split("\\.");
    if (searchParts.length != testParts.length) {
      LOG.warn("Length of " + parameter + " != " + parameterToTest);
      return false;
    }
    for (int p = 0; p < searchParts.length; p++) // Each part in name
      if (searchParts[p].indexOf('*') < 0 && !testParts[p].equalsIgnoreCase(searchParts[p])) // No wildcards
        return false;
    LOG.debug("Got wildcard match " + parameter + " = " + parameterToTest);
    return true;
  }

  /**
   * Name of parameter that should be queried This could contain a wildcard
   * depending on the generic data that was used to provide the request.
   */
  public String getRequiredParameter(String template, int index) {
    final ParameterParts rp = requiredParameters[index];
    // Wildcard parts are taken from the template at the same position. The template must have at
    // least as many parts.
    return rp.containsWildcards ? rp.populateWith(new ParameterParts(template)) : rp.toString();
  }

  /**
   * Makes a wildcard parameter exact. For instance cut up parts of the string
   * between separators "." and work out if part contains wildcard. For example,
   * input of TUREX.CW*RMS could be TUREX.CW2RMS
   * 
   * With no wildcard, this object simply returns.
   */
  private static class ParameterParts {
    private String title;
    private String[] parts;
    private boolean[] isWildcardPart;

    ParameterParts(String key) {
      title = key;
      parts = title.split("\\.");
      isWildcardPart = new boolean[parts.length];
      for (int i = 0; i < parts.length; i++) {
        // A part with '*' anywhere is replaced whole when populated, not matched as a pattern.
        isWildcardPart[i] = parts[i].indexOf("*") >= 0;
        if (isWildcardPart[i])
          containsWildcards = true;
      }
    }

    /**
     * Field initialisers run before the constructor body, so this false does not overwrite the
     * true set above.
     */
    public boolean containsWildcards = false;

    public String toString() {
      return title;
    }

    /**
     * Example: "TUREX.CW*RMS" populated with "X.CW2RMS" gives "TUREX.CW2RMS".
     */
    public String populateWith(ParameterParts toPopulateWith) {
      final StringBuffer filledParam = new StringBuffer();
      for (int i = 0; i < parts.length; i++) {
        filledParam.append('.');
        if (isWildcardPart[i])
          filledParam.append(toPopulateWith.parts[i]); // wildcard mimic other
        else
          filledParam.append(parts[i]); // no wildcard, copy over spec
      }
      return filledParam.substring(1); // get rid of initial point
    }
  }
}
