/*
 * Keeps the clock synchronisation mode, serial baud rate and time protocol name, and converts them
 * to and from Properties. The mode string decides both query methods, and apart from readFrom only
 * the two setters change it.
 */
package com.melvanix.pq.query.configs;

import java.util.Properties;

public class ClockSettingsParser
{
  /**
   * Field defaults differ from readFrom's fallbacks: a fresh object starts in LISTEN at 9600 baud,
   * but missing keys give OFF and 4800.
   */
  private String			mode				= MODE_LISTEN;
  public int				baudRate		= 9600;
  public String			timeProtocol	= "";

  public static final String PROPERTY_PREFIX		= "clock/";
  public static final String SETTING_MODE				= "mode";
  public static final String SETTING_PROTOCOL		= "protocol";
  public static final String SETTING_BAUDRATE		= "baud";

  public static final String MODE_OFF				= "OFF";
  public static final String MODE_LISTEN			= "LISTEN";
  public static final String MODE_ECHO			= "ECHO";
  public static final String MODE_BROADCAST = "TALK";

  public boolean syncingFromSerial()
  {
    // ECHO counts as both syncing and broadcasting, and matching ignores case, so a stored "echo"
    // also works.
    return (mode.equalsIgnoreCase(MODE_LISTEN) || mode.equalsIgnoreCase(MODE_ECHO));
  }

  public boolean isBroadcasting()
  {
    return (mode.equalsIgnoreCase(MODE_BROADCAST) || mode.equalsIgnoreCase(MODE_ECHO));
  }

  public void setSyncFromSerial(final boolean echoAndListen)
  {
    mode = (echoAndListen) ? MODE_ECHO : MODE_LISTEN;
  }

  public void setManualSync(final boolean broadcast)
  {
    mode = (broadcast) ? MODE_BROADCAST : MODE_OFF;
  }

  public void readFrom(final Properties p, final boolean usePrefix)
  {
    // A null Properties leaves every current value untouched.
    if (p == null) return;
    String prefix = (usePrefix) ? PROPERTY_PREFIX : "";
    final PropertiesReader reader = new PropertiesReader(p);
    mode = reader.getString(prefix + SETTING_MODE, MODE_OFF);
    timeProtocol = reader.getString(prefix + SETTING_PROTOCOL, "");
    baudRate = reader.getInt(prefix + SETTING_BAUDRATE, 4800);
  }

  public Properties asProperties(final boolean usePrefix)
  {
    String prefix = (usePrefix) ? PROPERTY_PREFIX : "";
    final Properties p = new Properties();
    final PropertiesWriter writer = new PropertiesWriter(p);
    writer.setString(prefix + SETTING_MODE, mode);
    writer.setString(prefix + SETTING_PROTOCOL, timeProtocol);
    writer.setInt(prefix + SETTING_BAUDRATE, baudRate);
    return p;
  }
}
