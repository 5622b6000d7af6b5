/*
 * Holds whether the relay link is on and which server and port it uses, and moves these three
 * values to and from a Properties set. read always looks keys up under the "impstarter/" group
 * prefix. save writes them with or without that prefix, as the caller asks, and returns the same
 * Properties object it was given.
 */
package com.melvanix.recorders.impedo1;

import com.melvanix.pq.query.configs.PropertiesReader;
import com.melvanix.pq.query.configs.PropertiesWriter;

import java.util.Properties;

public class RelayCommsConfiguration {
    private boolean enabled;

    public void read(Properties settings) {
        PropertiesReader reader = new PropertiesReader(settings);
        // Missing keys fall back to defaults: off, port 5221 and the given server name.
        enabled = reader.getBoolean(PREFIX + SETTING_ENABLE, false);
        this.port = reader.getInt(PREFIX + SETTING_PORT, 5221);
        this.server = reader.getString(PREFIX + SETTING_SERVER, "mail.example");
    }

    public Properties save(Properties settings, boolean includePrefix) {

        PropertiesWriter writer = new PropertiesWriter(settings);
        // With includePrefix false the keys are bare, e.g. "alwaysOn" instead of
        // "impstarter/alwaysOn".
        String pref = includePrefix ? PREFIX : "";
        writer.setBoolean(pref + SETTING_ENABLE, enabled);
        writer.setInt(pref + SETTING_PORT, port);
        writer.setString(pref + SETTING_SERVER, server);
        return settings;
    }


    public static String GROUP = "impstarter";
    private static String PREFIX = GROUP + "/";
    public static String SETTING_ENABLE = "alwaysOn";
    public static String SETTING_SERVER = "impstarterServer";
    public static String SETTING_PORT = "impstarterPort";


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    private int port;
    private String server;
}
