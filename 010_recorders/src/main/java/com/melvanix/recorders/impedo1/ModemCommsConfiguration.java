/*
 * Holds the modem and GPRS access settings and copies them to and from a Properties set. read
 * always looks up keys under the "modem/" prefix, passing defaults of both flags off, 57600 baud,
 * APN "internet" and empty strings for the other text values. save can write either prefixed or
 * bare keys, so read only finds values that were saved with includePrefix set to true.
 */
package com.melvanix.recorders.impedo1;

import com.melvanix.pq.query.configs.PropertiesReader;
import com.melvanix.pq.query.configs.PropertiesWriter;

import java.util.Properties;

/** How we communicate directly with the ImpedoServer, using a modem */
public class ModemCommsConfiguration 
{
	public void read( Properties settings )
	{
		PropertiesReader reader = new PropertiesReader( settings );
		// SETTING_ENABLE is "alwaysOn", so the enabled flag lives under the key "modem/alwaysOn".
		enabled 	= reader.getBoolean( PREFIX+SETTING_ENABLE, false );
		gprsMode 	= reader.getBoolean( PREFIX+SETTING_GPRSMODE, false );
		baudrate 	= reader.getInt(PREFIX+SETTING_BAUDRATE, 57600 );
		initString 	= reader.getString( PREFIX+SETTING_INITSTRING, "" );
		APNName		= reader.getString( PREFIX+SETTING_APN_NAME, "internet" );
		APNUsername = reader.getString( PREFIX+SETTING_APN_USERNAME, "" );
		APNPassword = reader.getString( PREFIX+SETTING_APN_PASSWORD, "" );
	}
	
	/**
	 * Writes into the given settings object and returns that same object, so calls can be chained;
	 * with includePrefix false the keys come out as "baud" rather than "modem/baud".
	 */
	public Properties save( Properties settings, boolean includePrefix )
	{
		PropertiesWriter writer = new PropertiesWriter( settings );
		String pref = includePrefix ? PREFIX : "";
		writer.setBoolean( pref+SETTING_ENABLE, enabled );
		writer.setBoolean( pref+SETTING_GPRSMODE, gprsMode );
		writer.setInt( pref+SETTING_BAUDRATE, baudrate );
		writer.setString( pref+SETTING_INITSTRING,  initString );
		writer.setString( pref+SETTING_APN_NAME, APNName );
		writer.setString( pref+SETTING_APN_USERNAME, APNUsername );
		writer.setString( pref+SETTING_APN_PASSWORD, APNPassword );
		return settings;
	}

	/**
	 * GROUP is public and can be reassigned, but PREFIX is built from it once when the class
	 * loads, so a later change to GROUP does not change the keys used by read or save.
	 */
	public static String GROUP 		= "modem";
	private static String 
		PREFIX 					= GROUP+"/";
	public static String
		SETTING_ENABLE 			= "alwaysOn",
		SETTING_GPRSMODE		= "GPRSon",
		SETTING_BAUDRATE 		= "baud",
		SETTING_INITSTRING 		= "init",
		SETTING_APN_NAME 		= "APN",
		SETTING_APN_USERNAME 	= "username",
		SETTING_APN_PASSWORD 	= "password"
		;

	public String getAPNName()
	{
		return APNName;
	}
	public void setAPNName( String name )
	{
		APNName = name;
	}
	public String getAPNPassword()
	{
		return APNPassword;
	}
	public void setAPNPassword( String password )
	{
		APNPassword = password;
	}
	public String getAPNUsername()
	{
		return APNUsername;
	}
	public void setAPNUsername( String username )
	{
		APNUsername = username;
	}
	public int getBaudrate()
	{
		return baudrate;
	}
	public void setBaudrate( int baudrate )
	{
		this.baudrate = baudrate;
	}
	public boolean isEnabled()
	{
		return enabled;
	}
	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}
	public boolean isGprsMode()
	{
		return gprsMode;
	}
	public void setGprsMode( boolean gprsMode )
	{
		this.gprsMode = gprsMode;
	}
	public String getInitString()
	{
		return initString;
	}
	public void setInitString( String initString )
	{
		this.initString = initString;
	}
	private boolean enabled;
	private boolean gprsMode;
	/** Baudrate configured in the modem itself.  */
	private int baudrate;
	private String initString;
	private String APNName;
	private String APNUsername;
	private String APNPassword;
}
