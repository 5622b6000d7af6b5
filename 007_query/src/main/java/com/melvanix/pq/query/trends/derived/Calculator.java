package com.melvanix.pq.query.trends.derived;

import com.melvanix.ctdatstore.ICtdatStore;

/**
 * Implemented for every calculator that can operate as one step to derive
 * parameters.
 * 
 * @see ParameterDeriver
 */
public interface Calculator {
  /**
   * Should calculate the new derived values as specified by the passed parameter
   * deriver.
   * 
   * @param dest
   *          contains sources, destination and all information necessary
   */
  void calculate(ParameterDeriver dest);

  /**
   * Notifies the calculator what DB the data comes from so that config option may
   * be read and other data loaded if necessary.
   * 
   * MUST be called before calculate
   * 
   * @param ds
   *          to load custom data from
   */
  void setDataStore(ICtdatStore ds);
}
