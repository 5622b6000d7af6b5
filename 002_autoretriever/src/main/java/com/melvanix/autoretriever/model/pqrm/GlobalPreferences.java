/*
 * Holds the global settings as public mutable fields. GlobalPreferencesStore fills them from a
 * properties file and writes them back, and the constants name the event classification schemes a
 * user can choose.
 */
package com.melvanix.autoretriever.model.pqrm;

public class GlobalPreferences {
	public String defaultSerialConnectionName;
	public String defaultPPPConnectionName;
	public String defaultModemConnectionName;
	
	public static final String EVENT_CLASS_NRS048 = "NRS048 (1996)";
	public static final String EVENT_CLASS_NRS048_2003 = "NRS048 (2003)";
	public static final String EVENT_CLASS_EN50160 = "EN50160 (1994)";
	/**
	 * The order here puts the 2003 scheme first, but the store's load default is
	 * EVENT_CLASS_NRS048 (1996).
	 */
	public static final String[] EVENT_CLASSES = new String[] { EVENT_CLASS_NRS048_2003, EVENT_CLASS_NRS048, EVENT_CLASS_EN50160 };
	
	public String eventClassification;
	public String eventPhasorDetailsLayout;
	public String eventWaveformDetailsLayout;
	public double eventPreviewPrePostSeconds; // amount of time padding before and after event;
	public double eventPreviewMaxSeconds; //maximum length of event;
	public int eventQueryIntervalInWeeks;
	
	public String trendsDefaultLayout;
	public int trendsQueryIntervalInWeeks;
	
	public String fastTrendsDefaultLayout;
	public String dataSourcePath;
	
	public boolean enableMessaging;
	public String xmppServerAddress;
	public String xmppServerName;
	
	public String xmppUsername, xmppPassword;
	
	public int xmppTimeoutSeconds;
	
	/**
	 * These initial values hold only for instances that GlobalPreferencesStore.load did not build,
	 * because load replaces them with 10, 10 and 60.
	 */
	public int maxSimultaneousXMPPJobs = 10;
	public int maxSimultaneousTCPJobs = 20;
	public int tolerableClockDifference = 20;
	
}
