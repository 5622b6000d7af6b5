/*
 * Writes typed values into a Properties object as strings, mirroring PropertiesReader: booleans as
 * "TRUE"/"FALSE", numbers through Long or Double toString, and dates through the reader's shared
 * GMT formatter. A null string is stored as empty and a null date writes nothing.
 */
package com.melvanix.pq.query.configs;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

public class PropertiesWriter {

  Properties p;

  public PropertiesWriter(Properties dest) {
    p = dest;
  }

  public void removeSetting(String settingName) {
    p.remove(settingName);
  }

  public void setString(String settingName, String value) {
    // Storing "" instead of null matters because Properties rejects null values.
    p.setProperty(settingName, value == null ? "" : value);
  }

  public void setDouble(String settingName, double value) {
    p.setProperty(settingName, Double.toString(value));
  }

  public void setBoolean(String settingName, boolean value) {
    p.setProperty(settingName, value ? "TRUE" : "FALSE");
  }

  public void setInt(String settingName, long value) {
    // Taking a long lets int and long callers share one method.
    p.setProperty(settingName, Long.toString(value));
  }

  public void setDate(String settingName, Date date) {
    addDateAsGMT(p, settingName, date);
  }

  public void addAllWithPrefix(Properties source,
                               String prefix) {
    addAllWithPrefix(source, p, prefix);
  }

  public static void addAllWithPrefix(Properties source,
                                      Properties dest,
                                      String prefix) {
    for (Map.Entry<?, ?> mapEntry : source.entrySet()) {
      // Prepends the prefix to every key, the inverse of PropertiesReader.getAllWithPrefix:
      // "frequency" with prefix "config/" becomes "config/frequency".
      dest.setProperty(
              prefix +
                      mapEntry.getKey(),
              mapEntry.getValue().toString());
    }
  }

  public static void addDateAsGMT(Properties props, String settingName, Date date) {
    if (date == null)
      return;
    props.setProperty(settingName, PropertiesReader.dateTimeGMTFormatter.format(date));
  }

}
