/*
 * Stores the given start and end Dates without copying, so the getters return the same mutable
 * objects that the DateUtils shift methods change.
 */
package com.melvanix.util.time;

import java.util.Date;

public class DefaultTimeInterval implements TimeInterval, Cloneable {

  public DefaultTimeInterval(long t1, long t2){
      this(new Date(t1), new Date(t2));
  }

  public DefaultTimeInterval(Date s, Date e){
    t1 = s;
    t2 = e;
  }

  public Date getStartDate() {
    return t1;
  }

  public Date getEndDate() {
    return t2;
  }

  public String toString(){
      return "Time interval from " + t1 + " to " + t2;
  }

  /**
   * Builds new Date objects, so shifting the copy leaves this interval unchanged.
   */
  public Object clone(){
    return new DefaultTimeInterval(t1.getTime(), t2.getTime());
  }

  protected Date t1, t2;
}
