/*
 * Holds the device's Ethernet settings as plain fields and converts them to and from Properties.
 * read uses "ethernet/" keys, and save writes the same keys with or without that prefix.
 */
package com.melvanix.recorders.impedo1;

import com.melvanix.pq.query.configs.PropertiesReader;
import com.melvanix.pq.query.configs.PropertiesWriter;

import java.util.Properties;

public class EthernetCommsConfiguration {

	
	private boolean enabled;
	private String ipAddress;
	private String subnetMask;
	private String gateway;
	private String primaryDNS;
	private String secondaryDNS;

		
	public void read(Properties settings) {
		PropertiesReader reader = new PropertiesReader(settings);
		this.enabled = reader.getBoolean(PREFIX + SETTING_ENABLE, false);
		this.ipAddress = reader.getString(PREFIX + SETTING_IPADDRESS, "10.0.0.5");
		this.subnetMask = reader.getString(PREFIX + SETTING_SUBNETMASK, "255.255.255.0");
		this.gateway = reader.getString(PREFIX + SETTING_GATEWAY, "10.0.0.1");
		this.primaryDNS = reader.getString(PREFIX + SETTING_DNS1, "");
		this.secondaryDNS = reader.getString(PREFIX + SETTING_DNS2, "");
	}
	
	/**
	 * Writes into the Properties it is given and returns that same object. CommsSession passes
	 * false, so the uploaded current.ethernet file has bare keys such as "ip"; true gives
	 * "ethernet/ip", as read expects.
	 */
	public Properties save(Properties settings, boolean includePrefix) {
		PropertiesWriter writer = new PropertiesWriter(settings);
		String pref = includePrefix ? PREFIX : "";
		writer.setBoolean(pref + SETTING_ENABLE, this.enabled);
		writer.setString(pref + SETTING_IPADDRESS, this.ipAddress);
		writer.setString(pref + SETTING_SUBNETMASK, this.subnetMask);
		writer.setString(pref + SETTING_GATEWAY, this.gateway);
		writer.setString(pref + SETTING_DNS1, this.primaryDNS);
		writer.setString(pref + SETTING_DNS2, this.secondaryDNS);
		return settings;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
	public String getGateway() {
		return gateway;
	}
	
	
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}
	
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	
	public String getPrimaryDNS() {
		return primaryDNS;
	}
	
	
	public void setPrimaryDNS(String primaryDNS) {
		this.primaryDNS = primaryDNS;
	}
	
	
	public String getSecondaryDNS() {
		return secondaryDNS;
	}
	
	
	public void setSecondaryDNS(String secondaryDNS) {
		this.secondaryDNS = secondaryDNS;
	}
	
	
	public String getSubnetMask() {
		return subnetMask;
	}
	
	
	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}
	

	public static String GROUP = "ethernet";
	private static String PREFIX = GROUP + "/";
	/**
	 * The enable key "alwaysOn" is also used by the alert group; the group prefix keeps the two
	 * apart.
	 */
	public static String SETTING_ENABLE = "alwaysOn";
	public static String SETTING_IPADDRESS = "ip";
	public static String SETTING_SUBNETMASK = "subnetmask";
	public static String SETTING_GATEWAY = "gateway";
	public static String SETTING_DNS1 = "dns1";
	public static String SETTING_DNS2 = "dns2";
	
}
