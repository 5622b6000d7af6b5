/*
 * Plain holder for application-wide settings, filled from the properties file by
 * GlobalPreferencesStore.load and written back by savePreferences; the fields have no defaults of
 * their own.
 */
package com.melvanix.pqswing.settings;

/**
 * Global preferences
 *
 */
public class GlobalPreferences {

  public String defaultSerialConnectionName;
  public String defaultPPPConnectionName;
  public String defaultModemConnectionName;
  public static final String EVENT_CLASS_NRS048 = "NRS048 (1996)";
  public static final String EVENT_CLASS_NRS048_2003 = "NRS048 (2003)";
  public static final String EVENT_CLASS_EN50160 = "EN50160 (1994)";
  /**
   * Allowed values for eventClassification; the 2003 class comes first here, but the default
   * loaded when nothing is stored is the 1996 one.
   */
  public static final String[] EVENT_CLASSES = {EVENT_CLASS_NRS048_2003, EVENT_CLASS_NRS048, EVENT_CLASS_EN50160};
  public int availabilityViewTimeIntervalInWeeks;

  public String eventClassification;
  public String eventPhasorDetailsLayout;
  public String eventWaveformDetailsLayout;
  public double eventPreviewPrePostSeconds;
  public double eventPreviewMaxSeconds;
  public int eventQueryIntervalInWeeks;

  public String trendsDefaultLayout;
  public int trendsQueryIntervalInWeeks;

  public String fastTrendsDefaultLayout;

  public String dataSourcePath;

  public boolean enableMessaging;
  public String xmppServerAddress;
  public String xmppServerName;
  public String xmppUsername;
  public String xmppPassword;
  public int xmppTimeoutSeconds;
}
