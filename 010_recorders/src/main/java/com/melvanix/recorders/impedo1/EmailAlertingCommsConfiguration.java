/*
 * Converts the email alert settings to and from Properties. read takes keys under "alert/" and
 * uses a default for each missing key. save writes the same keys with or without that prefix;
 * CommsSession uploads the unprefixed form as current.alert. Recipients are stored under numbered
 * keys starting at 1.
 */
package com.melvanix.recorders.impedo1;

import com.melvanix.pq.query.configs.PropertiesReader;
import com.melvanix.pq.query.configs.PropertiesWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class EmailAlertingCommsConfiguration {
	
	private boolean enabled;
	private String smtpServer;
	private String fromAddress;
	private int pollingInterval;
	
	public void read(Properties settings) {
		PropertiesReader reader = new PropertiesReader(settings);
		this.enabled = reader.getBoolean(PREFIX + SETTING_ENABLE, false);
		this.smtpServer = reader.getString(PREFIX + SETTING_SERVER, "");
		this.pollingInterval = reader.getInt(PREFIX + SETTING_CHECKINTERVAL, 30);
		this.fromAddress = reader.getString(PREFIX +SETTING_FROM, "ImpedoGraph");
		this.recipientAddresses.clear();
		int position = 1;
		// Reads alert1, alert2 and so on until the first missing number, so a gap ends the list.
		// With the prefix, the keys are "alert/alert1" and so on.
		while (reader.getString(PREFIX + SETTING_ADDRESSES_PREFIX + position) != null) {
			this.recipientAddresses.add(reader.getString(PREFIX + SETTING_ADDRESSES_PREFIX + position++, null));
		}
	}
	
	public Properties save(Properties settings, boolean includePrefix) {
		PropertiesWriter writer = new PropertiesWriter(settings);
		String pref = includePrefix ? PREFIX : "";
		writer.setBoolean(pref + SETTING_ENABLE, this.enabled);
		writer.setString(pref + SETTING_SERVER, this.smtpServer);
		writer.setString(pref + SETTING_FROM, this.fromAddress);
		writer.setInt(pref + SETTING_CHECKINTERVAL, this.pollingInterval);
		int position = 1;
		for (String address : recipientAddresses) {
			writer.setString(pref + SETTING_ADDRESSES_PREFIX + position++, address);
		}
		// Removes the key one past the last one written. After saving two addresses, alert3 is
		// gone, so read stops at two.
		writer.removeSetting(pref + SETTING_ADDRESSES_PREFIX + position);
		return settings;
	}

	private List<String> recipientAddresses = new ArrayList<String>();
	
	public static String GROUP = "alert";
	private static String PREFIX = GROUP + "/";
	public static String SETTING_ENABLE = "alwaysOn";
	public static String SETTING_SERVER = "SMTPserver";
	public static String SETTING_FROM = "fromAddress";
	public static String SETTING_CHECKINTERVAL = "checkInterval";
	public static String SETTING_ADDRESSES_PREFIX = "alert";
	public boolean isEnabled() {
		return enabled;
	}

	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
	public String getFromAddress() {
		return fromAddress;
	}

	
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	
	public int getPollingInterval() {
		return pollingInterval;
	}

	
	public void setPollingInterval(int pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	
	/**
	 * Returns a new array, so changing it leaves the stored list unchanged.
	 */
	public String[] getRecipientAddresses() {
		return recipientAddresses.toArray(new String[recipientAddresses.size()]);
	}

	
	public void setRecipientAddresses(String[] addresses) {
		this.recipientAddresses.clear();
		for (String address : addresses) this.recipientAddresses.add(address);
	}

	
	public String getSmtpServer() {
		return smtpServer;
	}

	
	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}
}
