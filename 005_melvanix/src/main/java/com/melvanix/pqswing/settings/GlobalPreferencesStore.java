/*
 * Loads application-wide preferences from the "global_preferences" entry of the user's preferences
 * store into a GlobalPreferences object, and writes that object back. getPreferences loads once
 * and caches the result, so every caller shares and edits the same instance. savePreferences
 * writes that cached instance, so getPreferences must have been called first. Loading never fails:
 * an unreadable or missing file is logged and every field takes its default. Saving merges into
 * the existing file, so keys that this class does not set stay in it.
 */
package com.melvanix.pqswing.settings;

import com.melvanix.pq.query.configs.PropertiesReader;
import com.melvanix.pq.query.configs.PropertiesWriter;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Global preferences storage.
 *
 */
public class GlobalPreferencesStore {
  private static final Logger LOG = Logger.getLogger(GlobalPreferencesStore.class);
  private static final String DEFAULT_STORAGE_NAME = "global_preferences";

  private PropertiesStore storage;

  public GlobalPreferencesStore(String userHomeVFSPath) {
    storage = new PropertiesStore(userHomeVFSPath, "preferences", ".properties");
  }

  /**
   * Cache filled by the first getPreferences call and null until then; savePreferences reads it
   * without a check.
   */
  private GlobalPreferences prefs = null;
  /**
   * These key strings are the names stored in the file; renaming one makes values saved under the
   * old name fall back to defaults on the next load.
   */
  public static final String PROPERTY_COMMS_SERIAL = "comms.defaultSerialPort";
  public static final String PROPERTY_COMMS_MODEM_PPP = "comms.defaultModemPPP";
  public static final String PROPERTY_COMMS_MODEM_SERIAL = "comms.defaultModemSerial";
  public static final String PROPERTY_EVENT_CLASS = "event.classification";
  public static final String PROPERTY_EVENT_PHASORS_LAYOUT = "event.phasorsLayout";
  public static final String PROPERTY_EVENT_WAVEFORMS_LAYOUT = "event.waveformsLayout";
  public static final String PROPERTY_EVENT_PREVIEW_PREPOST = "event.previewPrePostSeconds";
  public static final String PROPERTY_EVENT_PREVIEW_MAX = "event.previewMaxSeconds";
  public static final String PROPERTY_EVENT_QUERY_INTERVAL = "event.queryIntervalWeeks";
  public static final String PROPERTY_AVAILABILITY_TIMEINTERVAL = "availibility.timeintervalWeeks";
  public static final String PROPERTY_TRENDS_LAYOUT = "trends.defaultLayout";
  public static final String PROPERTY_TRENDS_QUERY_INTERVAL = "trends.queryIntervalWeeks";
  public static final String PROPERTY_FASTTRENDS_LAYOUT = "fastTrends.defaultLayout";
  public static final String PROPERTY_DATASOURCE_PATH = "datasource.path";

  public static final String PROPERTY_XMPP_ENABLED = "xmpp.enabled";
  public static final String PROPERTY_XMPP_SERVERADDRESS = "xmpp.server";
  public static final String PROPERTY_XMPP_SERVERNAME = "xmpp.servername";
  public static final String PROPERTY_XMPP_USERNAME = "xmpp.username";
  public static final String PROPERTY_XMPP_PASSWORD = "xmpp.password";
  public static final String PROPERTY_XMPP_TIMEOUT = "xmpp.timeoutSeconds";
  public static final String PROPERTY_MAX_TCP_JOBS = "max.tcp.jobs";
  public static final String PROPERTY_MAX_XMPP_JOBS = "max.xmpp.jobs";


  /**
   * Returns the same object on every call, so one caller's edits are seen by others and by
   * savePreferences; later changes to the file are not reloaded.
   */
  public GlobalPreferences getPreferences() {
    if (prefs == null) {
      prefs = load();
    }
    return prefs;
  }

  private GlobalPreferences load() {
    Properties props;
    try {
      props = storage.loadAsProperties(DEFAULT_STORAGE_NAME);
    } catch (Exception ex) {
      props = new Properties();
      LOG.error("Cannot load global prefs: Using defaults.", ex);
    }
    // Each getter takes the key and, as its second argument, the value to use when nothing usable
    // is stored.
    PropertiesReader reader = new PropertiesReader(props);

    GlobalPreferences settings = new GlobalPreferences();
    settings.defaultSerialConnectionName = reader.getString(PROPERTY_COMMS_SERIAL, "");
    settings.defaultModemConnectionName = reader.getString(PROPERTY_COMMS_MODEM_SERIAL, "");
    settings.defaultPPPConnectionName = reader.getString(PROPERTY_COMMS_MODEM_PPP, "");
    settings.eventClassification = reader.getString(PROPERTY_EVENT_CLASS, GlobalPreferences.EVENT_CLASS_NRS048);
    settings.eventPhasorDetailsLayout = reader.getString(PROPERTY_EVENT_PHASORS_LAYOUT, "browser_phasor");
    settings.eventWaveformDetailsLayout = reader.getString(PROPERTY_EVENT_WAVEFORMS_LAYOUT, "broswer_waveform");
    settings.eventPreviewPrePostSeconds = reader.getDouble(PROPERTY_EVENT_PREVIEW_PREPOST, 0.5);
    settings.eventPreviewMaxSeconds = reader.getDouble(PROPERTY_EVENT_PREVIEW_MAX, 3.0);
    // With an empty file the query intervals are 2 weeks for events and 1 week for trends, and the
    // availability view covers 12 weeks.
    settings.eventQueryIntervalInWeeks = reader.getInt(PROPERTY_EVENT_QUERY_INTERVAL, 2);
    settings.trendsDefaultLayout = reader.getString(PROPERTY_TRENDS_LAYOUT, "default");
    settings.trendsQueryIntervalInWeeks = reader.getInt(PROPERTY_TRENDS_QUERY_INTERVAL, 1);
    settings.fastTrendsDefaultLayout = reader.getString(PROPERTY_FASTTRENDS_LAYOUT, "default");
    settings.dataSourcePath = reader.getString(PROPERTY_DATASOURCE_PATH, "");
    // Messaging stays off unless xmpp.enabled is stored as true.
    settings.enableMessaging = reader.getBoolean(PROPERTY_XMPP_ENABLED, false);
    settings.xmppServerAddress = reader.getString(PROPERTY_XMPP_SERVERADDRESS, "xmpp.company.example");
    settings.xmppServerName = reader.getString(PROPERTY_XMPP_SERVERNAME, "chathost.example");
    settings.xmppUsername = reader.getString(PROPERTY_XMPP_USERNAME, "");
    settings.xmppPassword = reader.getString(PROPERTY_XMPP_PASSWORD, "");
    settings.xmppTimeoutSeconds = reader.getInt(PROPERTY_XMPP_TIMEOUT, 10);
    settings.availabilityViewTimeIntervalInWeeks = reader.getInt(PROPERTY_AVAILABILITY_TIMEINTERVAL, 12);
    return settings;
  }

  public void savePreferences() throws IOException {
    Properties props;
    // Start from an empty set when no preferences have been saved yet
    if (storage.entryExists(DEFAULT_STORAGE_NAME)) {
      // Starting from the stored file keeps any keys not written below, such as max.tcp.jobs or
      // max.xmpp.jobs, in the saved output.
      props = storage.loadAsProperties(DEFAULT_STORAGE_NAME);
    } else {
      props = new Properties();
    }
    // The writer sets values on props in place; nothing reaches the disk until saveProperties at
    // the end.
    PropertiesWriter writer = new PropertiesWriter(props);
    writer.setString(PROPERTY_COMMS_SERIAL, prefs.defaultSerialConnectionName);
    writer.setString(PROPERTY_COMMS_MODEM_SERIAL, prefs.defaultModemConnectionName);
    writer.setString(PROPERTY_COMMS_MODEM_PPP, prefs.defaultPPPConnectionName);
    writer.setString(PROPERTY_EVENT_CLASS, prefs.eventClassification);
    writer.setString(PROPERTY_EVENT_PHASORS_LAYOUT, prefs.eventPhasorDetailsLayout);
    writer.setString(PROPERTY_EVENT_WAVEFORMS_LAYOUT, prefs.eventWaveformDetailsLayout);
    writer.setDouble(PROPERTY_EVENT_PREVIEW_PREPOST, prefs.eventPreviewPrePostSeconds);
    writer.setDouble(PROPERTY_EVENT_PREVIEW_MAX, prefs.eventPreviewMaxSeconds);
    writer.setInt(PROPERTY_EVENT_QUERY_INTERVAL, prefs.eventQueryIntervalInWeeks);
    writer.setInt(PROPERTY_AVAILABILITY_TIMEINTERVAL, prefs.availabilityViewTimeIntervalInWeeks);
    writer.setString(PROPERTY_TRENDS_LAYOUT, prefs.trendsDefaultLayout);
    writer.setInt(PROPERTY_TRENDS_QUERY_INTERVAL, prefs.trendsQueryIntervalInWeeks);
    writer.setString(PROPERTY_FASTTRENDS_LAYOUT, prefs.fastTrendsDefaultLayout);
    writer.setString(PROPERTY_DATASOURCE_PATH, prefs.dataSourcePath);

    writer.setBoolean(PROPERTY_XMPP_ENABLED, prefs.enableMessaging);
    writer.setString(PROPERTY_XMPP_SERVERADDRESS, prefs.xmppServerAddress);
    writer.setString(PROPERTY_XMPP_SERVERNAME, prefs.xmppServerName);
    writer.setString(PROPERTY_XMPP_USERNAME, prefs.xmppUsername);
    writer.setString(PROPERTY_XMPP_PASSWORD, prefs.xmppPassword);
    writer.setInt(PROPERTY_XMPP_TIMEOUT, prefs.xmppTimeoutSeconds);
    // Replaces the whole file with the merged set of properties.
    storage.saveProperties(DEFAULT_STORAGE_NAME, props);
  }

}
