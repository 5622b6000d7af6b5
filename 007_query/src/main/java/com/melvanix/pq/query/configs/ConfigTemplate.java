/*
 * Holds a configuration template: a name, a description, a list of field titles, and a copy of
 * every other property except those under "config/", "calib/" and "clock/". Settings are addressed
 * as "storer/parameter" keys in that copy, and typed getters fall back to defaults when a value is
 * absent or unparsable. AttachedStorer reads and writes the slot keys "<trigger>/s<n>", plus the
 * "pre", "post" and "cycleLimit" suffixes, that link a storer to an event trigger.
 * exportAsProperties writes name, description, the kept properties and the field titles back into
 * one Properties set.
 */
package com.melvanix.pq.query.configs;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Stores data of a particular configuration.
 * Is used during the export/import of configurations.
 */
public class ConfigTemplate {
    public String templateName;
    public String templateDescription;
    public List<String> fields = new ArrayList<>();
    /**
     * Keyed by "storer/parameter"; readFrom replaces the whole content.
     */
    private Properties allProperties = new Properties();

    public void readFrom(Properties p) {
        PropertiesReader reader = new PropertiesReader(p);

        templateName = reader.getString(
                SETTING_TEMPLATENAME, "");

        templateDescription = reader.getString(
                SETTING_TEMPLATEDESCRIPTION, "");

        fields.clear();
        fields.addAll(ConfigSettingsParser.extractList(reader, SETTING_FIELDTITLES));

        // Name and description live under "config/" and are therefore filtered out below; they are
        // held only in the two fields.
        allProperties.clear();

        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            String propName = e.nextElement().toString();
            if (canImportThisProperty(propName)) {
                allProperties.put(propName, p.getProperty(propName));
            }
        }
    }

    public void activateStorer(String storer, boolean onOff) {
        makeSetting(storer, ENABLE_STORER_STRING, onOff ? "TRUE" : "FALSE");
    }

    public boolean isStorerActivated(String storer) {
        return getBooleanSetting(storer, ENABLE_STORER_STRING, false);
    }

    public boolean getBooleanSetting(String storer, String parameter, boolean defaultValue) {
        // Only the exact upper-case string "TRUE" counts as true, so "true" reads as false.
        String val = allProperties.getProperty(storer + '/' + parameter);
        if (val == null)
            return defaultValue;
        return val.equals("TRUE");
    }

    public double getDoubleSetting(String storer, String parameter, double defaultValue) {
        try {
            // The default goes through a string and is parsed back, and any unparsable stored
            // value also returns defaultValue.
            return Double.parseDouble(getStringSetting(storer, parameter, "" + defaultValue));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public void makeSetting(String storer, String parameter, String value) {
        allProperties.setProperty(storer + '/' + parameter, value);
    }

    public void makeSetting(String storer, String parameter, boolean value) {
        allProperties.setProperty(storer + '/' + parameter, value ? "TRUE" : "FALSE");
    }

    public int getIntSetting(String storer, String parameter, int defaultValue) {
        try {
            return Integer.parseInt(getStringSetting(storer, parameter, "" + defaultValue));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public boolean containsSetting(String storer, String parameter) {
        return (allProperties.getProperty(storer + '/' +
                parameter, null) != null);
    }

    public String getStringSetting(String storer, String parameter, String defaultValue) {
        try {
            return allProperties.getProperty(storer + '/' + parameter, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static class AttachedStorer {
        public int storerNum;
        public String eventStorer;
        public String storerName;
        public int preTriggerSamples;
        public int postTriggerSamples;
        public int maxContinuousSamples;
        public boolean enabled = false;

        public AttachedStorer(int attachedStorerNumber) {
            this.storerNum = attachedStorerNumber;
        }

        public boolean readFrom(Properties p) {
            // eventStorer must be set before this call. For trigger "Event.Dip.0" and slot 1 the
            // base key is "Event.Dip.0/s1".
            String prefix = eventStorer + "/s" + storerNum;
            storerName = p.getProperty(prefix);
            enabled = (storerName != null);
            if (!enabled)
                return false;
            // Once the storer name is present, a missing or non-numeric pre, post or cycleLimit
            // value throws NumberFormatException.
            preTriggerSamples = Integer.parseInt(p.getProperty(prefix + "pre"));
            postTriggerSamples = Integer.parseInt(p.getProperty(prefix + "post"));
            maxContinuousSamples =
                    Integer.parseInt(p.getProperty(prefix + "cycleLimit"));
            return true;
        }

        public void writeTo(Properties p) {
            String prefix = eventStorer + "/s" + storerNum;
            // Disabling removes only the name key; the pre, post and cycleLimit entries stay in p,
            // and readFrom ignores them because it checks the name first.
            if (!enabled) {
                p.remove(prefix);
                return;
            }

            p.setProperty(prefix, storerName);
            p.setProperty(prefix + "pre", "" + preTriggerSamples);
            p.setProperty(prefix + "post", "" + postTriggerSamples);
            p.setProperty(prefix + "cycleLimit", "" + maxContinuousSamples);
        }
    }

    /**
     * Slots 0 to 9 are searched by findAttachedStorer.
     */
    private static int MAX_ATTACHED_STORERS = 10;

    public void clearAllStorerSettings(String storer) {
        Enumeration e = allProperties.propertyNames();
        while (e.hasMoreElements()) {
            String propName = e.nextElement().toString();
            // Matching on storer plus '/' avoids also clearing a storer whose name merely starts
            // the same way, such as "Event.Dip.01".
            if (propName.startsWith(storer + '/'))
                allProperties.remove(propName);
        }
    }

    public AttachedStorer findAttachedStorer(String eventStorer, String attachedStorer) {
        // Returns the first slot whose stored name equals attachedStorer, so a storer attached
        // twice is reported from its lowest slot.
        for (int i = 0; i < MAX_ATTACHED_STORERS; i++) {
            String storer = allProperties.getProperty(
                    eventStorer + "/s" + i);
            if (storer != null) {
                if (storer.equals(attachedStorer)) {
                    return getAttachedStorer(eventStorer, i);
                }
            }
        }
        // With no match, a disabled placeholder for slot 0 is returned rather than null, so
        // callers can still read storerName and eventStorer.
        AttachedStorer empty = new AttachedStorer(0);
        empty.eventStorer = eventStorer;
        empty.enabled = false;
        empty.storerName = attachedStorer;
        return empty;
    }

    private AttachedStorer getAttachedStorer(String eventStorer, int storerNum) {
        AttachedStorer as = new AttachedStorer(storerNum);
        as.eventStorer = eventStorer;
        if (!as.readFrom(allProperties))
            return null;
        return as;
    }

    public void attachStorer(int storerNum, String trigger, String storer,
                             int pre, int post, int max) {
        AttachedStorer as = new AttachedStorer(storerNum++);
        as.enabled = true;
        as.eventStorer = trigger;
        as.storerName = storer;
        as.preTriggerSamples = pre;
        as.postTriggerSamples = post;
        as.maxContinuousSamples = max;
        // Writes straight into slot storerNum and overwrites any storer already there.
        as.writeTo(allProperties);
    }

    public void exportAsProperties(Properties props) {
        PropertiesWriter writer = new PropertiesWriter(props);

        writer.setString(
                SETTING_TEMPLATENAME, templateName);
        writer.setString(
                SETTING_TEMPLATEDESCRIPTION, templateDescription);

        Enumeration e = allProperties.propertyNames();
        while (e.hasMoreElements()) {
            String propName = e.nextElement().toString();
            // Field title keys were copied as ordinary properties on import and are rewritten from
            // the fields list below.
            props.put(propName, allProperties.getProperty(propName));
        }

        ConfigSettingsParser.listToProperties(fields, props, SETTING_FIELDTITLES);
    }

    private static boolean canImportThisProperty(String name) {
        for (int i = 0; i < IGNORE_PREFIXES.length; i++)
            if (name.startsWith(IGNORE_PREFIXES[i]))
                return false;
        return true;
    }

    /**
     * Recorder-specific entries, the "config/" block plus calibration and clock data, are kept out
     * of the template.
     */
    private static final String[] IGNORE_PREFIXES = {
            ConfigSettingsParser.PROPERTY_PREFIX,
            "calib/",
            "clock/"};

    private static final String ENABLE_STORER_STRING = "alwaysOn";
    private static final String SETTING_TEMPLATENAME = "config/ConfigTemplateName";
    private static final String SETTING_TEMPLATEDESCRIPTION = "config/ConfigTemplateDescription";
    private static final String SETTING_FIELDTITLES = "fieldtitles_";

    /**
     * Parameter names under a dip event storer such as "Event.Dip.0/"; ConfigSettingsParser reads
     * the start thresholds and useNominal with that prefix.
     */
    public static final String SETTING_DIP_V_START_TOP = "Vstart_top";
    public static final String SETTING_DIP_V_START_BOT = "Vstart_bot";
    public static final String SETTING_DIP_V_STOP_TOP = "Vstop_top";
    public static final String SETTING_DIP_V_STOP_BOT = "Vstop_bot";
    public static final String SETTING_DIP_VA_START_TOP = "Va_start_top";
    public static final String SETTING_DIP_VA_START_BOT = "Va_start_bot";
    public static final String SETTING_DIP_VA_STOP_TOP = "Va_stop_top";
    public static final String SETTING_DIP_VA_STOP_BOT = "Va_stop_bot";
    public static final String SETTING_DIP_FIXED_TRIGGER = "useNominal";
    public static final String SETTING_DIP_VA_LIMIT_TOP = "Va_limit_top";
    public static final String SETTING_DIP_VA_LIMIT_BOT = "Va_limit_bot";
    public static final String[] ALL_SETTINGS_DIP = {SETTING_DIP_V_START_TOP,
            SETTING_DIP_V_START_BOT, SETTING_DIP_V_STOP_TOP,
            SETTING_DIP_V_STOP_BOT, SETTING_DIP_VA_START_TOP,
            SETTING_DIP_VA_START_BOT, SETTING_DIP_VA_STOP_TOP,
            SETTING_DIP_VA_STOP_BOT, SETTING_DIP_FIXED_TRIGGER,
            SETTING_DIP_VA_LIMIT_TOP, SETTING_DIP_VA_LIMIT_BOT};

    public static final String SETTING_PHASEJUMP_UNBALANCE_START =
            "UnbalanceStart";
    public static final String SETTING_PHASEJUMP_UNBALANCE_STOP =
            "UnbalanceStop";
    public static final String SETTING_PHASEJUMP_JUMP_START =
            "PhaseJumpStart";
    public static final String SETTING_PHASEJUMP_JUMP_STOP =
            "PhaseJumpStop";
    public static final String[] ALL_SETTINGS_PHASEJUMP = {
            SETTING_PHASEJUMP_UNBALANCE_START,
            SETTING_PHASEJUMP_UNBALANCE_STOP,
            SETTING_PHASEJUMP_JUMP_START,
            SETTING_PHASEJUMP_JUMP_STOP};

    /**
     * Read by ConfigSettingsParser under "Event.Impulse.0/".
     */
    public static final String SETTING_IMPULSE_THRESHOLD =
            "VabsLimit";
}
