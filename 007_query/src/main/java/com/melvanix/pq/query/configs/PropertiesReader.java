/*
 * Gives typed read access to a Properties object. Each single-argument getter throws when the key
 * is missing or its value will not parse, and each overload with a default catches any exception
 * and returns that default. Dates use one shared formatter, pattern yyyy/MM/dd HH:mm:ss.SSS in
 * GMT, which PropertiesWriter also uses for writing.
 */
package com.melvanix.pq.query.configs;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class PropertiesReader {
  final static SimpleDateFormat dateTimeGMTFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  static {
    // Pinning the formatter to GMT makes the stored times independent of the host's default zone.
    dateTimeGMTFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  Properties p;
  public PropertiesReader(Properties source) {
    p = source;
  }
  public boolean contains(String settingName) {
    return p.containsKey(settingName);
  }

  public String getString(String settingName) {
    return p.getProperty(settingName);
  }

  public String getString(String settingName, String defaultValue) {
    return p.getProperty(settingName, defaultValue);
  }

  public double getDouble(String settingName) {
    return Double.parseDouble(p.getProperty(settingName));
  }

  public double getDouble(String settingName, double defaultValue) {
    try {
      return getDouble(settingName);
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  public boolean getBoolean(String settingName) {
    // Comparison ignores case, so "true" and "TRUE" both give true and any other text gives false.
    // A missing key throws NullPointerException, which the overload below turns into its default.
    return (p.getProperty(settingName).toUpperCase().equals("TRUE"));
  }

  public boolean getBoolean(String settingName, boolean defaultValue) {
    try {
      return getBoolean(settingName);
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  public int getInt(String settingName) {
    return Integer.parseInt(p.getProperty(settingName));
  }

  public int getInt(String settingName, int defaultValue) {
    try {
      return getInt(settingName);
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  public long getLong(String settingName) {
    return Long.parseLong(p.getProperty(settingName));
  }

  public Date getDate(String settingName, Date defaultValue) {
    try {
      Date d = getDate(settingName);
      // Both an absent key (null) and an unparsable value give defaultValue.
      return d == null ? defaultValue : d;
    } catch (Exception ex) {
      return defaultValue;
    }
  }

public void getAllWithPrefix(Properties putThemHere,
                             String prefix) {
  for (Map.Entry<?, ?> mapEntry : p.entrySet()) {
    // Copies matching entries with the prefix stripped, so "config/frequency" with prefix
    // "config/" is stored as "frequency".
    if (mapEntry.getKey().toString().startsWith(prefix))
      putThemHere.setProperty(
              mapEntry.getKey().toString().substring(prefix.length()),
              mapEntry.getValue().toString());
  }
}

public Date getDate(String settingName) throws ParseException {
  String value = p.getProperty(settingName);
  return (value == null) ? null : dateTimeGMTFormatter.parse(value);
}

public Timestamp getTimestamp(String settingName) throws ParseException {
  // A missing key makes getDate return null, and this line then throws NullPointerException.
  return new Timestamp(getDate(settingName).getTime());
}

}
