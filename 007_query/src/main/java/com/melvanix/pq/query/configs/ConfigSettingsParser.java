/*
 * Holds one recorder's configuration values and turns them into derived quantities such as scaled
 * voltage, channel mapping and dip thresholds. readFrom keeps a reference to the Properties it is
 * given, then fills the public fields from keys under "config/" through PropertiesReader, using a
 * default for every key that is missing or unparsable. The dip, harmonic, profile and transient
 * getters read other keys straight from that kept Properties, so readFrom (or the two-argument
 * constructor) must run before any of them. asProperties goes the other way and writes the fields
 * through PropertiesWriter with keys that lack the "config/" prefix.
 */
package com.melvanix.pq.query.configs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This is a helper class for extracting common information from PQ recorder files.
 * Mainly this is devoted reading the <tt>current.config</tt> file from the required PQ recorder directory.
 */
public class ConfigSettingsParser {

    /**
     * Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(ConfigSettingsParser.class);
    /**
     * declared voltage at the input terminals of the power analyzer
     */
    public double vDeclaredAtTerminal = 230;
    /**
     * current rated at the input terminals of the power analyzer
     */
    public double iRatedAtTerminal = 15;
    /**
     * transformation ratio of external VT
     */
    public double vtRatio = 1;
    /**
     * transformation ratio of external CT
     */
    public double ctRatio = 1;
    public boolean vOffsetCompensate = false;
    public boolean iOffsetCompensate = false;

    public boolean useVoltageCurrentInputs = false;
    public boolean validCurrentInputs = true;


    public double frequency = 50;

    /**
     * time of when the current meterpoint was started.
     */
    public Date configDate;
    public String configTemplateName;
    public String configTemplateDescription;
    public List<String> commentFieldValues = new ArrayList<>();
    public String meterpointName = "";
    public String meterpointDescription = "";
    public String firmwareVersion = "";
    public int sessionID;
    /**
     * Each entry is a 1-based input channel number for power channel c, and the identity 1,2,3,4
     * is the default. For currents, 0 means no source and a negative value means the source
     * channel is inverted.
     */
    public int vForPower[] = new int[4],
            iForPower[] = new int[4];
    public int vCalculatedChannel = 0;
    /**
     * If zero - no derived current, otherwise, number+1 of input channel used as source for derived current for all powers
     */
    public int iCalculatedChannel = 0;
    private Properties settings;
    public String recorderName;
    public static final String PROPERTY_PREFIX = "config/";
    public static final String EXT_PROPERTY_PREFIX = PROPERTY_PREFIX;
    public static final String SETTING_FIELDVALUES = "fieldvalues_";
    public static final String SETTING_VSCALE = "V_EG";
    public static final String SETTING_ISCALE = "I_EG";
    public static final String SETTING_PEAKSCALE = "P_EG";
    public static final String SETTING_CONFIGDATE = "ConfigDate";
    public static final String SETTING_FIRMWAREVERSION = "FirmwareVersion";
    public static final String SETTING_METERPOINTNAME = "MeterpointName";
    public static final String SETTING_METERPOINTDESCRIPTION = "MeterpointDescription";
    public static final String SETTING_CONFIGTEMPLATENAME = "ConfigTemplateName";
    public static final String SETTING_CONFIGTEMPLATEDESCRIPTION = "ConfigTemplateDescription";
    public static final String SETTING_SESSIONID = "MeterpointID";
    public static final String SETTING_VNOMINAL = "vNominal";
    public static final String SETTING_IRATED = "iRated";
    public static final String SETTING_USEVOLTAGESOURCEFORI = "useVoltageSourceForI";

    public static final String SETTING_FREQUENCY = "frequency";
    public static final String SETTING_VOFFSETCOMPENSATE = "VoffsetCompensateON";
    public static final String SETTING_IOFFSETCOMPENSATE = "IoffsetCompensateON";
    public static final String SETTING_VFORPOWER_PREFIX = "V";
    public static final String SETTING_IFORPOWER_PREFIX = "I";
    public static final String SETTING_CALCULATE_V = "Vcalc";
    public static final String SETTING_CALCULATE_I = "Icalc";
    public static final String SETTING_VALID_CURRENT_INPUTS = "ValidCurrentInputs";


    public double getVDeclared() {
        // Scales the terminal voltage by the external VT ratio, so 230 at the terminal with
        // vtRatio 100 gives 23000.
        return vDeclaredAtTerminal * vtRatio;
    }

    public double getIRated() {
        return iRatedAtTerminal * ctRatio;
    }

    public boolean isDerivedCurrent() {
        return iCalculatedChannel != 0;
    }

    public int getDerivedCurrent() {
        // Undoes the +1 encoding of iCalculatedChannel, so a stored 3 gives channel 2, and the
        // "none" value 0 gives -1.
        return iCalculatedChannel - 1;
    }

    public boolean isSourceIChannelInverted(int pChan) {
        // A negative entry marks an inverted source; setDelta(true) stores -3 at index 1, so power
        // channel 1 is inverted.
        return iForPower[pChan] < 0;
    }

    public int getIChannelForPowerChannel(int pChan) {
        // Zero means power channel pChan has no current source, reported as -1. pChan must be 0 to
        // 3, or the array access throws.
        if (iForPower[pChan] == 0)
            return -1;
        // Drops the sign and the +1 encoding: an entry of -3 maps to input channel 2.
        return Math.abs(iForPower[pChan]) - 1;
    }

    /**
     * Reports delta whenever any current mapping differs from the identity. The default 1,2,3,4
     * gives false, while 1,-3,0,4 after setDelta(true) gives true; vForPower is not examined.
     */
    public boolean isDelta() {
        for (int c = 0; c < 4; c++) {
            if (iForPower[c] != c + 1)
                return true;
        }
        return false;
    }

    public void setDelta(boolean deltaOn) {
        // Resets both mappings to the identity first, so any earlier custom mapping is lost even
        // when deltaOn is false.
        for (int c = 0; c < 4; c++)
            vForPower[c] = iForPower[c] = c + 1;
        if (deltaOn) {
            iForPower[1] = -3;
            iForPower[2] = 0;
        }
    }

    public void setDerivedCurrent(boolean derivedOn, int derivedChannel) {
        // Stores the channel with +1 so that 0 can mean "off"; setDerivedCurrent(true, 2) stores
        // 3.
        iCalculatedChannel = derivedOn ? (1 + derivedChannel) : 0;
    }

    /**
     * Sets the {@link #configDate} and also sets, accordingly, {@link #sessionID}.
     * <br>Use this instead of setting the config date directly.
     *
     * @param startDate start of the new session
     */
    public void startNewSession(Date startDate) {
        configDate = startDate;
        // Session ID is whole seconds since the epoch, so a start at 12,345 ms gives 12. The int
        // cast keeps only the low 32 bits, so values past 2^31−1 seconds wrap negative.
        sessionID = (int) (startDate.getTime() / 1000);
    }

    /**
     * settings stays null here until readFrom is called.
     */
    public ConfigSettingsParser(String recorder) {
        recorderName = recorder;
    }

    public ConfigSettingsParser(Properties p, String recorder) {
        this(recorder);
        readFrom(p);
    }

    public double getLowerDipThreshold() {
        // The stored value is in hundredths of a percent of nominal, so the default 1100 gives 1 -
        // 0.11 = 0.89 of nominal.
        return 1 - Double.parseDouble(settings.getProperty(
                "Event.Dip.0/" + ConfigTemplate.SETTING_DIP_V_START_BOT,
                "1100")) / 10000;
    }

    public double getUpperDipThreshold() {
        // Same encoding as the lower threshold on the other side of nominal: the default 1100
        // gives 1.11.
        return 1 + Double.parseDouble(settings.getProperty(
                "Event.Dip.0/" + ConfigTemplate.SETTING_DIP_V_START_TOP,
                "1100")) / 10000;
    }

    public boolean movingDipThresholds() {
        return Boolean.parseBoolean(settings.getProperty(
                "Event.Dip.0/" + ConfigTemplate.SETTING_DIP_FIXED_TRIGGER,
                "FALSE"));
    }

    public boolean isVHarmonicEnabled(int h) {
        // A harmonic counts as enabled only when the averaged-harmonics storer itself is switched
        // on and its own "h<n>" flag is set. For h = 5 the second key is
        // "Storer.Trend.AveVHarms/h5".
        boolean enabled = Boolean.parseBoolean(settings.getProperty(
                "Storer.Trend.AveVHarms/alwaysOn",
                "FALSE")
        );

        if (!enabled)
            return false;

        String interPostFix = (h - Math.floor(h) > 0.4 ? ".5" : "");
        return Boolean.parseBoolean(settings.getProperty(
                "Storer.Trend.AveVHarms/h" + Math.round(Math.floor(h)) + interPostFix,
                "FALSE"
        ));
    }

    public double getDipProfileMaxDuration() {
        // A profile length exists only when the first attached storer of the dip event is the
        // cycle RMS storer; otherwise the result is 0. The limit is read from the "s1cycleLimit"
        // key that AttachedStorer writes for slot 1.
        if (!settings.getProperty("Event.Dip.0/s1", "")
                .equals("Storer.Cycle.RMS"))
            return 0;
        return Double.parseDouble(settings.getProperty(
                "Event.Dip.0/s1cycleLimit",
                "0"));
    }

    public double getVoltageTranscientTriggerThreshold() {
        // Reads the impulse event's absolute voltage limit, defaulting to 200 when the key is
        // absent.
        return Double.parseDouble(settings.getProperty(
                "Event.Impulse.0/" + ConfigTemplate.SETTING_IMPULSE_THRESHOLD,
                "200"));
    }


    /**
     * This processes properties as a list of values indexed one after another, e.g.
     * <br>typename_0=xxx
     * <br>typename_1=xxx <br>typename_2=xxx
     * <br>typename_3=xxx
     * <br>extracting all the values up to the last index (until no property with given index is found).
     *
     * @param reader source of the properties
     * @param fieldTitle prefix of the indexed properties
     * @return list of the contained values.
     */
    public static List<String> extractList(PropertiesReader reader, String fieldTitle) {
        // Stops at the first missing index, so keys _0, _1 and _3 yield only two values. An absent
        // _0 yields an empty list.
        List<String> list = new ArrayList<>();
        int pos = 0;
        String search = composeListField(fieldTitle, pos);
        while (reader.contains(search)) {
            String val = reader.getString(search);
            list.add(val);
            pos += 1;
            search = composeListField(fieldTitle, pos);
        }
        return list;
    }

    public static void listToProperties(List<String> list, Properties destination, String prefix) {
        for (int i = 0; i < list.size(); i++) {
            // A null element throws NullPointerException here. Keys already in destination beyond
            // list.size() are left in place.
            String element = list.get(i).toString();
            destination.put(composeListField(prefix, i), element);
        }
    }

    private static String composeListField(String prefix, int number) {
        // No separator is added, so the caller's prefix must carry its own, for example
        // "fieldvalues_" + 2 gives "fieldvalues_2".
        return prefix + number;
    }

    public void readFrom(Properties p) {
        // Kept so that the threshold getters can read event and storer keys that this method does
        // not copy into fields.
        this.settings = p;
        PropertiesReader reader = new PropertiesReader(p);

        sessionID = reader.getInt(
                PROPERTY_PREFIX + SETTING_SESSIONID, 0);  // session ID / meterpointID
        configDate = reader.getDate(
                PROPERTY_PREFIX + SETTING_CONFIGDATE, null);
        // A missing or unparsable date falls back to the epoch, so configDate is never null after
        // readFrom.
        if (configDate == null) {
            LOG.error("ConfigDate not found in current.config, session " + sessionID + ". Using zero date. ");
            configDate = new Date(0);
        }

        // Cleared first so that calling readFrom twice does not append the second file's values to
        // the first.
        commentFieldValues.clear();
        commentFieldValues.addAll(extractList(reader, PROPERTY_PREFIX + SETTING_FIELDVALUES));

        firmwareVersion = reader.getString(
                PROPERTY_PREFIX + SETTING_FIRMWAREVERSION, "");
        vCalculatedChannel = reader.getInt(
                PROPERTY_PREFIX + SETTING_CALCULATE_V, 0);
        iCalculatedChannel = reader.getInt(
                PROPERTY_PREFIX + SETTING_CALCULATE_I, 0);
        validCurrentInputs = reader.getBoolean(
                PROPERTY_PREFIX + SETTING_VALID_CURRENT_INPUTS, true);

        vtRatio = reader.getDouble(
                PROPERTY_PREFIX + SETTING_VSCALE, 1);
        ctRatio = reader.getDouble(
                PROPERTY_PREFIX + SETTING_ISCALE, 1);
        // Keys are "config/V1" to "config/V4" and "config/I1" to "config/I4", each defaulting to
        // the identity channel c + 1.
        for (int c = 0; c < 4; c++) {
            vForPower[c] = reader.getInt(
                    PROPERTY_PREFIX + SETTING_VFORPOWER_PREFIX + (c + 1), c + 1);
            iForPower[c] = reader.getInt(
                    PROPERTY_PREFIX + SETTING_IFORPOWER_PREFIX + (c + 1), c + 1);
        }

        vOffsetCompensate = reader.getBoolean(
                PROPERTY_PREFIX + SETTING_VOFFSETCOMPENSATE, false);
        iOffsetCompensate = reader.getBoolean(
                PROPERTY_PREFIX + SETTING_IOFFSETCOMPENSATE, false);
        useVoltageCurrentInputs = reader.getBoolean(
                PROPERTY_PREFIX + SETTING_USEVOLTAGESOURCEFORI, false);

        configTemplateName = reader.getString(
                PROPERTY_PREFIX + SETTING_CONFIGTEMPLATENAME, "");
        configTemplateDescription = reader.getString(
                PROPERTY_PREFIX + SETTING_CONFIGTEMPLATEDESCRIPTION, "");

        // Frequency is stored in tenths of a hertz: the default 500 gives 50.0 and a stored 600
        // gives 60.0.
        frequency = reader.getInt(
                PROPERTY_PREFIX + SETTING_FREQUENCY, 500) / 10d;

        vDeclaredAtTerminal = reader.getDouble(
                PROPERTY_PREFIX + SETTING_VNOMINAL, 230);
        iRatedAtTerminal = reader.getDouble(
                PROPERTY_PREFIX + SETTING_IRATED, 15);

        meterpointDescription = reader.getString(
                PROPERTY_PREFIX + SETTING_METERPOINTDESCRIPTION, "");
        // Defaults to "None", unlike the field initializer's empty string, whenever readFrom runs
        // without this key.
        meterpointName = reader.getString(
                PROPERTY_PREFIX + SETTING_METERPOINTNAME, "None");
    }

    /**
     * Exports the settings with keys without the {@link #PROPERTY_PREFIX}.
     */
    public Properties asProperties() {
        // Comment field values are written first, as "fieldvalues_0", "fieldvalues_1" and so on,
        // again without the "config/" prefix.
        Properties props = new Properties();
        listToProperties(commentFieldValues, props, SETTING_FIELDVALUES);
        PropertiesWriter writer = new PropertiesWriter(props);

        writer.setString(SETTING_METERPOINTDESCRIPTION, meterpointDescription);
        writer.setString(SETTING_METERPOINTNAME, meterpointName);

        writer.setDouble(SETTING_VNOMINAL, vDeclaredAtTerminal);
        writer.setDouble(SETTING_IRATED, iRatedAtTerminal);

        writer.setInt(SETTING_CALCULATE_V, vCalculatedChannel);
        writer.setInt(SETTING_CALCULATE_I, iCalculatedChannel);
        writer.setBoolean(SETTING_VALID_CURRENT_INPUTS, validCurrentInputs);

        writer.setBoolean(SETTING_USEVOLTAGESOURCEFORI, useVoltageCurrentInputs);
        // Converts back to tenths and truncates toward zero, so 59.95 becomes 599.
        writer.setInt(SETTING_FREQUENCY, (int) (10 * frequency));

        writer.setBoolean(SETTING_VOFFSETCOMPENSATE, vOffsetCompensate);
        writer.setBoolean(SETTING_IOFFSETCOMPENSATE, iOffsetCompensate);

        writer.setString(SETTING_CONFIGTEMPLATENAME, configTemplateName);
        writer.setString(SETTING_CONFIGTEMPLATEDESCRIPTION, configTemplateDescription);

        // When configDate is null the writer skips the key, so no ConfigDate entry appears.
        writer.setDate(SETTING_CONFIGDATE, configDate);

        writer.setString(SETTING_FIRMWAREVERSION, firmwareVersion);

        writer.setInt(SETTING_SESSIONID, sessionID);

        writer.setDouble(SETTING_VSCALE, vtRatio);
        // The peak scale key is written with the VT ratio; readFrom never reads it back.
        writer.setDouble(SETTING_PEAKSCALE, vtRatio);
        writer.setDouble(SETTING_ISCALE, ctRatio);
        for (int c = 0; c < 4; c++) {
            writer.setInt(SETTING_VFORPOWER_PREFIX + (c + 1), vForPower[c]);
            writer.setInt(SETTING_IFORPOWER_PREFIX + (c + 1), iForPower[c]);
        }
        return props;
    }


    public Date getConfigDate() {
        return configDate;
    }

    public String getConfigTemplateName() {
        return configTemplateName;
    }

    public double getCtRatio() {
        return ctRatio;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getMeterpointName() {
        return meterpointName;
    }

    public double getDeclaredAtTerminal() {
        return vDeclaredAtTerminal;
    }

    public double getVtRatio() {
        return vtRatio;
    }

    public String getConfigTemplateDescription() {
        return configTemplateDescription;
    }

    public String getRecorderName() {
        return recorderName;
    }

    public double getDeclaredCurrentAtTerminal() {
        return iRatedAtTerminal;
    }
}
