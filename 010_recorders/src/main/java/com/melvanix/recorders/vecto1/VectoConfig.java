/*
 * Holds a voltage recorder's measurement settings and converts them between three forms:
 * fixed-size little-endian binary blocks, one per recorder function keyed by a VR id byte; a
 * ConfigTemplate of named storers and settings; and a ConfigSettingsParser export. The public
 * fields are the shared state for every conversion, with declaredV, calibration data and frequency
 * turning percentages, volts, ADC counts, milliseconds and sample counts into one another.
 * readConfigPart must run in its own order: metadata, then the slot list that sets the enable
 * flags, then each 250-byte VR block, then consolidateVRConfigs, which turns the dip and phasor
 * levels read as volts into percent deviation from declaredV.
 */
package com.melvanix.recorders.vecto1;

import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.recorders.provo2.LittleEndianDataInputStream;
import com.melvanix.recorders.provo2.LittleEndianDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Fields are public and changed in place by the read, template and slot methods, so one instance
 * carries a single configuration through every conversion.
 */
@SuppressWarnings("unused")
public class VectoConfig {
    /**
     * Number of slots that populateVRSlots fills; an array given to setVRSlots keeps whatever
     * length it arrived with.
     */
    public static final byte NUM_VR_SLOTS = 8;
    /**
     * VR ids used in slots and as the first byte of each binary block; none is 0, so an unused
     * slot (0) never matches getSlotOf.
     */
    public static final byte VR_SYSTEM_ID = 2;
    public static final byte VR_DIP_ID = 3;
    public static final byte VR_FUNDAM_ID = 4;
    public static final byte VR_IMPULSE_ID = 5;
    public static final byte VR_TREND_ID = 6;
    public static final byte VR_RELAYS_ID = 7;
    public static final byte[] ALL_VR_IDS = {VR_SYSTEM_ID, VR_DIP_ID, VR_FUNDAM_ID, VR_IMPULSE_ID, VR_TREND_ID, VR_RELAYS_ID};

    /**
     * Sizes every relay array when an instance is created and bounds the relay loops in
     * readVRConfig and writeVRConfig.
     */
    public static int NUM_RELAYS = 2;
    public static final String METERPOINT_FIELDTITLE = "METERPOINT";
    public String description;
    public List<MetaDataField> metaData = new ArrayList<MetaDataField>();
    public byte[] permanenetVRs;
    public byte[] availableVRs;
    /**
     * Each entry holds the VR id in that slot, or 0 when empty; the position of an id is what
     * getSlotOf returns.
     */
    public byte[] vrSlotContents = new byte[NUM_VR_SLOTS];
    public boolean rotatingMemory = true;
    /**
     * Mains frequency in Hz, used to turn profile durations in milliseconds into sample counts and
     * back.
     */
    public int frequency = 50;
    public boolean starConnected;
    public boolean timeFromFundamental;
    public boolean movingDipThreshold;
    /**
     * Milliseconds; the binary form stores whole seconds, so writing truncates, e.g. 2500 becomes
     * 2.
     */
    public int discardDuration;
    public int dipProfileMaxDuration;
    public int phasorProfileMaxDuration;
    /**
     * Percent deviation from declaredV, e.g. 10 means 110 % of the declared voltage when written
     * as ADC counts.
     */
    public double upperDiscard;
    public double lowerDiscard;
    /**
     * Percent deviation from declaredV once consolidateVRConfigs has run (e.g. -10 for 90 %), but
     * ratios such as -0.1 after applyFromTemplate.
     */
    public double dipUpperTrigger;
    public double dipLowerTrigger;
    public double dipMovingUpperLimit;
    public double dipMovingLowerLimit;
    public double phasorUpperTrigger;
    public double phasorLowerTrigger;
    public double phasorAngleTrigger;
    public double impulseTriggerVolts;
    /**
     * Declared voltage on the secondary side, read as the average of three calibrated phase
     * values; every percent and ratio conversion divides or multiplies by it.
     */
    public double declaredV;
    /**
     * Peak trigger voltage as a multiple of the declared peak, e.g. 3252.7 / (1.4142 * 230) gives
     * about 10; extractConfigTemplate writes this value as VabsLimit.
     */
    public double getImpulseTriggerRatio() {
        return impulseTriggerVolts / (Math.sqrt(2.0) * declaredV);
    }
    /**
     * Flag per index 0 to 25; the binary block carries only indices 2 to 25, while getNumHarmonics
     * counts all 26.
     */
    public boolean[] harmonicOn = new boolean[26];

    public String configTemplateTitle;
    public boolean
            enableSystemEvents, enableDipEvents, enablePhasorEvents, enableVoltageTransientEvents, enableTrends, enableRelayEvents;
    public boolean[] relayEventOnDip = new boolean[NUM_RELAYS];
    public boolean[] relayEventOnTHD = new boolean[NUM_RELAYS];
    public boolean[] relayEventOnUnbalance = new boolean[NUM_RELAYS];
    public boolean[] relayDefaultOpen = new boolean[NUM_RELAYS];
    public double[] relayTHDThreshold = new double[NUM_RELAYS];
    public double[] relayUnbalanceThreshold = new double[NUM_RELAYS];
    public boolean[] relayEventOnRegulation = new boolean[NUM_RELAYS];
    public double[] relayRegulationHighThreshold = new double[NUM_RELAYS];
    public double[] relayRegulationLowThreshold = new double[NUM_RELAYS];
    /**
     * Multiplies declaredV to give the primary-side value; readVRConfig resets values outside its
     * accepted range to 1.
     */
    public float vtRatio = 1.0f;
    public Date configDate = new Date(0L);

    public boolean trendRmsOn = true;
    public boolean trendPhasorsOn = true;
    public boolean trendTHDOn = true;
    public boolean trendUnbalanceOn = true;
    public boolean trendHarmonicsOn = true;
    /**
     * Milliseconds, 600000 being ten minutes; the binary block stores it as seconds, here 600.
     */
    public long trendInterval = 10l * 60000L;

    /**
     * Joins titles with CRLF and no trailing separator, the form setFields splits again.
     */
    public String getMetaFieldTitlesAsString() {
        StringBuffer s = new StringBuffer();
        for (Iterator<MetaDataField> it = metaData.iterator(); it.hasNext(); ) {
            s.append(it.next().title);
            if (it.hasNext()) s.append("\r\n");
        }
        return s.toString();
    }

    /**
     * Primary-side declared voltage, e.g. 230 V times a vtRatio of 100 gives 23000.
     */
    public double getVdeclaredPrimary() {
        return declaredV * vtRatio;
    }

    /**
     * Joins values in the same order and with the same separator as the titles, so line i of both
     * strings belongs to one field.
     */
    public String getMetaFieldValuesAsString() {
        StringBuffer s = new StringBuffer();
        for (Iterator<MetaDataField> it = metaData.iterator(); it.hasNext(); ) {
            s.append(it.next().value);
            if (it.hasNext()) s.append("\r\n");
        }
        return s.toString();
    }

    /**
     * A title that occurs twice keeps only the value of its later field, as setProperty
     * overwrites.
     */
    public Properties getMetaDataProperties() {
        Properties props = new Properties();
        for (MetaDataField element : metaData) props.setProperty(element.title, element.value);
        return props;
    }

    /**
     * Replaces all metadata fields. Values are split into at most as many parts as there are
     * titles, so extra CRLF stays inside the last value and missing values become empty; e.g.
     * titles "A\r\nB" with values "1" give A=1 and B="". An empty titles string still yields one
     * field with an empty title.
     */
    public void setFields(String titles, String values) {
        String[] fieldTitles = titles.split("\r\n");
        String[] fieldValues = values.split("\r\n", fieldTitles.length);
        metaData.clear();

        for (int i = 0; i < fieldTitles.length; i++) {
            String fieldValue = i < fieldValues.length ? fieldValues[i] : "";
            metaData.add(new MetaDataField(fieldTitles[i], fieldValue));
        }
    }

    /**
     * Matches the first field whose title equals the argument after trimming and ignoring case;
     * returns null when none does.
     */
    public MetaDataField getField(String title) {
        for (MetaDataField element : metaData) {
            if (element.title.trim().equalsIgnoreCase(title.trim())) return element;
        }

        return null;
    }

    public boolean isValid() {
        return true;
    }


    /**
     * Returns 0 whenever harmonic trending is off, whatever the individual flags say.
     */
    public int getNumHarmonics() {
        if (!this.trendHarmonicsOn) return 0;
        int num = 0;
        for (int h = 0; h < harmonicOn.length; h++) if (harmonicOn[h]) num++;
        return num;
    }


    /**
     * Channel count as three per phase quantity plus one for unbalance; e.g. all trends on with 3
     * harmonics gives 3+3+3+1+9 = 19.
     */
    public int getNumTrendChannels() {

        int numParams = 0;
        if (trendRmsOn) numParams += 3;
        if (trendPhasorsOn) numParams += 3;
        if (trendTHDOn) numParams += 3;
        if (trendUnbalanceOn) numParams += 1;
        numParams += 3 * getNumHarmonics();

        return numParams;
    }

    /**
     * Returns the first slot holding the id, or -1; presence in any slot is what the enable flags
     * and template export test.
     */
    public int getSlotOf(byte vrID) {
        for (int i = 0; i < vrSlotContents.length; i++) if (vrSlotContents[i] == vrID) return i;
        return -1;
    }

    /**
     * hand over config settings to destination ConfigSettingsParser
     *
     * @param config - destination storage for transfered config of Vecto
     */
    public void exportConfiguration(ConfigSettingsParser config) {

        // Only these scalar settings and the metadata values are handed over; current inputs are
        // marked invalid and the CT ratio is set to 0.
        config.configTemplateName = this.configTemplateTitle;
        config.configTemplateDescription = this.description;
        config.frequency = this.frequency;

        config.validCurrentInputs = false;
        config.vCalculatedChannel = -1;
        config.vDeclaredAtTerminal = declaredV;
        config.vOffsetCompensate = false;
        config.vtRatio = this.vtRatio;

        // The parser takes a delta flag, the inverse of starConnected.
        config.setDelta(!this.starConnected);
        config.ctRatio = 0;

        // Values are appended in metadata order without titles, and existing entries in
        // commentFieldValues are kept.
        for (MetaDataField element : metaData) config.commentFieldValues.add(element.value);
    }

    /**
     * Reads settings only from phase 0 storers. declaredV and frequency must already hold their
     * final values, because the impulse trigger and dip profile duration are computed from them
     * here.
     */
    public void applyFromTemplate(ConfigTemplate template) {
        configTemplateTitle = template.templateName;

        // storers
        enableSystemEvents = true;
        // System events and trends are always enabled by a template; the relay flag is left
        // unchanged.
        enableTrends = true;
        for (int h = 0; h < harmonicOn.length; h++)
            harmonicOn[h] = template.getBooleanSetting("Storer.Trend.AveVHarms", "h" + h, false);

        String dipStorer = "Event.Dip.0";
        // Phasor events follow the dip storer's activation, since the template has no storer of
        // their own.
        enableDipEvents = enablePhasorEvents = template.isStorerActivated(dipStorer);
        movingDipThreshold = !template.getBooleanSetting(dipStorer, "useNominal", true);
        // Integer percent settings become signed ratios: Vstart_bot 10 gives -0.1 and Vstart_top
        // 10 gives 0.1.
        dipUpperTrigger = template.getIntSetting(dipStorer, "Vstart_top", 0) / 100.0;
        dipLowerTrigger = template.getIntSetting(dipStorer, "Vstart_bot", 0) / -100.0;
        dipMovingUpperLimit = template.getIntSetting(dipStorer, "Va_limit_top", 0) / 100.0;
        dipMovingLowerLimit = template.getIntSetting(dipStorer, "Va_limit_bot", 0) / -100.0;

        ConfigTemplate.AttachedStorer dipTrendSettings = template.findAttachedStorer(dipStorer, "Storer.Cycle.RMS");
        // Sample count to milliseconds; e.g. 250 samples at 50 Hz give 5000 ms, and 0 when no RMS
        // storer is attached.
        dipProfileMaxDuration = dipTrendSettings == null ? 0 : 1000 * dipTrendSettings.maxContinuousSamples / frequency;

        // Phasor triggers are the dip triggers widened by 2 on each side, with a fixed angle
        // trigger of 15.
        phasorLowerTrigger = dipLowerTrigger - 2;
        phasorUpperTrigger = dipUpperTrigger + 2;
        phasorAngleTrigger = 15;
        phasorProfileMaxDuration = dipProfileMaxDuration;

        String transientStorer = "Event.Impulse.0";
        enableVoltageTransientEvents = template.isStorerActivated(transientStorer);
        // VabsLimit is a multiple of the declared peak; with the default 10 and declaredV 230 this
        // gives about 3252.7 V.
        impulseTriggerVolts = template.getDoubleSetting(transientStorer, "VabsLimit", 10.0) * declaredV * Math.sqrt(2);
    }

    /**
     * Convert from VectoConfig to ConfigTemplate
     *
     * @return template representing current config
     */
    public ConfigTemplate extractConfigTemplate() {
        // Builds a new template; storers are activated from the slot contents, not from the enable
        // flags.
        ConfigTemplate template = new ConfigTemplate();
        template.templateName = configTemplateTitle;
        template.templateDescription = description;

        // Exact, case-sensitive comparison, unlike getField, so a title differing only in case is
        // still exported.
        for (MetaDataField element : metaData)
            if (!element.title.equals(METERPOINT_FIELDTITLE))
                template.fields.add(element.title);

        // storers
        template.activateStorer("Event.System", true);
        // activate trend storer even if all harmonics off
        template.activateStorer("Storer.Trend.AveParams", true);
        // The harmonics storer is active only when getNumHarmonics counts at least one, which also
        // requires trendHarmonicsOn.
        template.activateStorer("Storer.Trend.AveVHarms", getNumHarmonics() > 0);
        for (int h = 0; h < harmonicOn.length; h++)
            if (harmonicOn[h]) template.makeSetting("Storer.Trend.AveVHarms", "h" + h, true);

        // The same dip settings are written for all three phase storers 0 to 2.
        if (getSlotOf(VR_DIP_ID) >= 0) for (int p = 0; p < 3; p++) {
            String dipStorer = "Event.Dip." + p;
            template.activateStorer(dipStorer, true);

            // Reverses the ratio form used by applyFromTemplate: a dipLowerTrigger of -0.1 becomes
            // 10; casting drops any fraction.
            int dipThresh = (int) (-dipLowerTrigger * 100);
            int surgeThresh = (int) (dipUpperTrigger * 100);

            // Start and stop levels get the same value, so each threshold is written as a single
            // level.
            template.makeSetting(dipStorer, "Vstart_top", "" + surgeThresh);
            template.makeSetting(dipStorer, "Vstop_top", "" + surgeThresh);
            template.makeSetting(dipStorer, "Vstart_bot", "" + dipThresh);
            template.makeSetting(dipStorer, "Vstop_bot", "" + dipThresh);

            template.makeSetting(dipStorer, "useNominal", !movingDipThreshold);

            template.makeSetting(dipStorer, "Va_start_top", "" + surgeThresh);
            template.makeSetting(dipStorer, "Va_stop_top", "" + surgeThresh);
            template.makeSetting(dipStorer, "Va_start_bot", "" + dipThresh);
            template.makeSetting(dipStorer, "Va_stop_bot", "" + dipThresh);

            template.makeSetting(dipStorer, "Va_limit_top", "" + (int) (dipMovingUpperLimit * 100));
            template.makeSetting(dipStorer, "Va_limit_bot", "" + (int) (-dipMovingLowerLimit * 100));

            // Milliseconds back to samples, e.g. 5000 ms at 50 Hz gives 250; no storer is attached
            // when the duration is 0.
            if (dipProfileMaxDuration > 0)
                template.attachStorer(0, dipStorer, "Storer.Cycle.RMS", 0, 0,
                        dipProfileMaxDuration * frequency / 1000);
        }

        // Each impulse phase storer gets the same ratio, which needs a non-zero declaredV.
        if (getSlotOf(VR_IMPULSE_ID) >= 0) for (int p = 0; p < 3; p++) {
            String storer = "Event.Impulse." + p;
            template.activateStorer(storer, true);
            template.makeSetting(storer, "VabsLimit", "" + getImpulseTriggerRatio());
        }
        return template;
    }

    /**
     * @param calib - calibration data
     * @param phase - channel number, index to calibration data
     * @param adc   - raw ADC value
     * @return percent deviation from declared voltage
     */
    private double deviationFromNominal(VectoCalib calib, int phase, int adc) {
        // Calibrates the raw count to volts for the given channel before converting to percent.
        return deviationFromNominal(calib.calibrateAdc(phase, adc));
    }

    private double deviationFromNominal(double vSecondary) {
        // E.g. 207 V against a declaredV of 230 gives -10.
        return 100.0 * vSecondary / declaredV - 100.0;
    }

    /**
     * Reads the whole configuration record in a fixed order: description, metadata, template
     * title, the VR id lists, then one 250-byte block per available VR, and finally the
     * volt-to-percent conversion.
     */
    public void readConfigPart(LittleEndianDataInputStream in, VectoCalib calib) throws IOException {
        description = in.readDelphiLongString();
        // The two arguments are read in order, titles first and values second.
        setFields(in.readDelphiLongString(), in.readDelphiLongString());
        in.skipBytes(26);
        configTemplateTitle = in.readDelphiShortString(32);
        in.skipBytes(148);

        // Each array is read with the length stored in the stream.
        permanenetVRs = in.readDelphiShortStringAsArray();
        availableVRs = in.readDelphiShortStringAsArray();
        // The slot array takes the length read from the stream and may differ from NUM_VR_SLOTS.
        // Enable flags are derived from it.
        setVRSlots(in.readDelphiShortStringAsArray());

        // each VR config occupies a fixed 250-byte block
        for (int vr = 0; vr < availableVRs.length; vr++) {
            // Marks the block start so that, however many bytes readVRConfig uses, reset plus skip
            // moves the stream exactly 250 bytes ahead to the next block.
            in.mark(250);
            readVRConfig(in, calib);
            in.reset();
            in.skipBytes(250);
        }

        // Must follow the loop: the dip and phasor blocks leave volts in these fields, and
        // declaredV comes from the system block, which may come in any position.
        consolidateVRConfigs();
    }

    /**
     * Converts the volt levels left by readVRConfig into percent deviation from declaredV; calling
     * it twice would convert values that are already percentages.
     */
    public void consolidateVRConfigs() {
        dipUpperTrigger = deviationFromNominal(dipUpperTrigger);
        dipLowerTrigger = deviationFromNominal(dipLowerTrigger);
        dipMovingUpperLimit = deviationFromNominal(dipMovingUpperLimit);
        dipMovingLowerLimit = deviationFromNominal(dipMovingLowerLimit);

        phasorUpperTrigger = deviationFromNominal(phasorUpperTrigger);
        phasorLowerTrigger = deviationFromNominal(phasorLowerTrigger);
    }

    /**
     * Percent of declaredV to a raw count, e.g. 90 with declaredV 230 targets 207 V on the given
     * channel.
     */
    private int deCalibratePercentageToAdc(VectoCalib calib, int phase, double perc) {
        return calib.deCalibrateVoltageToAdc(phase, declaredV * perc / 100.0);
    }

    /**
     * Writes only the body of one VR block, without the id byte that readVRConfig expects first,
     * laid out in the order readVRConfig reads it.
     */
    public void writeVRConfig(LittleEndianDataOutputStream out, VectoCalib calib, byte vrId) throws IOException {
        switch (vrId) {
            case VR_SYSTEM_ID -> {
                // The first flag is the inverse of starConnected, matching the negation on read.
                out.writeBoolean(!starConnected);
                out.writeBoolean(rotatingMemory);
                out.writeBoolean(false); // term6
                for (int p = 0; p < 3; p++) out.writeBoolean(true); // freeV
                out.writeInt(frequency);
                out.writeInt((int) (trendInterval /
                        1000)); // write in seconds
                // Discard limits go from percent deviation to one raw count per phase, e.g.
                // upperDiscard 10 targets 110 % of declaredV.
                for (int p = 0; p < 3; p++) out.writeInt(deCalibratePercentageToAdc(calib, p, 100 + upperDiscard));
                for (int p = 0; p < 3; p++) out.writeInt(deCalibratePercentageToAdc(calib, p, 100 + lowerDiscard));
                out.writeInt(discardDuration / 1000);
                // Only indices 2 to 25 are sent, 24 flags in all.
                for (int h = 2; h < 26; /*hSlow*/ h++) out.writeBoolean(harmonicOn[h]);
                out.writeBoolean(false); //ps100
                out.writeBoolean(timeFromFundamental);
                out.writeFloat(vtRatio);
                out.writeInt(VectoProtocol.convertDateToVectoFormat(configDate));
                // The declared voltage is sent as a raw count per phase; reading averages the
                // three back into declaredV.
                for (int p = 0; p < 3; p++) {
                    int raw = calib.deCalibrateVoltageToAdc(p, declaredV);
                    out.writeInt(raw);
                }
            }
            case VR_DIP_ID -> {
                out.writeBoolean(movingDipThreshold);
                out.writeBoolean(dipProfileMaxDuration > 0);
                // Milliseconds to a sample count at twice the mains rate, e.g. 5000 ms at 50 Hz
                // gives 500.
                out.writeInt(2 * dipProfileMaxDuration * frequency / 1000); // always calc, even if not recc
                out.writeInt(calib.deCalibrateVoltageToAdc(0, 1.0));
                for (int p = 0; p < 3; p++) out.writeInt(deCalibratePercentageToAdc(calib, p, 100 + dipUpperTrigger));
                for (int p = 0; p < 3; p++) out.writeInt(deCalibratePercentageToAdc(calib, p, 100 + dipLowerTrigger));
                for (int p = 0; p < 3; p++) out.writeInt(deCalibratePercentageToAdc(calib, p, 100 + dipMovingUpperLimit));
                for (int p = 0; p < 3; p++) out.writeInt(deCalibratePercentageToAdc(calib, p, 100 + dipMovingLowerLimit));

            }
            case VR_FUNDAM_ID -> {
                out.writeBoolean(phasorProfileMaxDuration > 0);
                out.writeInt(2 * phasorProfileMaxDuration * frequency / 1000); // always calc, even if not recc
                out.writeInt(calib.deCalibrateVoltageToAdc(0, 1.0));
                out.writeInt(10); // tCalc_tenth
                // Levels are percent deviations added to 100, so 12 targets 112 % of declaredV.
                for (int p = 0; p < 3; p++) out.writeInt(deCalibratePercentageToAdc(calib, p, 100 + phasorUpperTrigger));
                for (int p = 0; p < 3; p++) out.writeInt(deCalibratePercentageToAdc(calib, p, 100 + phasorLowerTrigger));
                // Tenths of a degree, e.g. 15 becomes 150, repeated for each of three phases.
                for (int p = 0; p < 3; p++) out.writeInt((int) (phasorAngleTrigger * 10));
            }
            case VR_IMPULSE_ID -> {
                for (int p = 0; p < 3; p++) out.writeInt(calib.deCalibrateVoltageToImpulse(p, impulseTriggerVolts));
            }
            case VR_TREND_ID -> {
                out.writeBoolean(trendRmsOn);
                out.writeBoolean(trendPhasorsOn);
                out.writeBoolean(trendHarmonicsOn);
                out.writeBoolean(trendTHDOn);
                out.writeBoolean(trendUnbalanceOn);
            }
            case VR_RELAYS_ID -> {
                for (int r = 0; r < NUM_RELAYS; r++) {
                    out.writeBoolean(relayEventOnDip[r]);
                    out.writeBoolean(relayEventOnTHD[r]);
                    out.writeBoolean(relayEventOnUnbalance[r]);
                    out.writeBoolean(relayDefaultOpen[r]);
                    // Thresholds in tenths, e.g. 5.0 becomes 50, stored as 16-bit values.
                    out.writeShort((int) (relayTHDThreshold[r] * 10));
                    out.writeShort((int) (relayUnbalanceThreshold[r] * 10));
                    out.writeBoolean(relayEventOnRegulation[r]);
                    out.writeShort(calib.deCalibrateVoltageToAdc(0, relayRegulationHighThreshold[r]));
                    out.writeShort(calib.deCalibrateVoltageToAdc(0, relayRegulationLowThreshold[r]));
                }
            }

        } // end switch
    }

    /**
     * Packs enabled functions into slots from 0 upward in a fixed order and leaves the rest 0; at
     * most six are enabled, so they fit in the eight slots.
     */
    public void populateVRSlots() {
        vrSlotContents = new byte[NUM_VR_SLOTS];

        int firstEmptySlot = 0;
        if (enableSystemEvents)
            vrSlotContents[firstEmptySlot++] = VR_SYSTEM_ID;
        if (enableDipEvents)
            vrSlotContents[firstEmptySlot++] = VR_DIP_ID;
        if (enablePhasorEvents)
            vrSlotContents[firstEmptySlot++] = VR_FUNDAM_ID;
        if (enableVoltageTransientEvents)
            vrSlotContents[firstEmptySlot++] = VR_IMPULSE_ID;
        if (enableTrends)
            vrSlotContents[firstEmptySlot++] = VR_TREND_ID;
        if (enableRelayEvents)
            vrSlotContents[firstEmptySlot++] = VR_RELAYS_ID;
    }

    /**
     * Keeps the given array as the slot contents and sets each enable flag by whether its id
     * occurs in any slot.
     */
    public void setVRSlots(byte[] slots) {
        vrSlotContents = slots;
        enableSystemEvents = getSlotOf(VR_SYSTEM_ID) >= 0;
        enableDipEvents = getSlotOf(VR_DIP_ID) >= 0;
        enablePhasorEvents = getSlotOf(VR_FUNDAM_ID) >= 0;
        enableVoltageTransientEvents = getSlotOf(VR_IMPULSE_ID) >= 0;
        enableTrends = getSlotOf(VR_TREND_ID) >= 0;
        enableRelayEvents = getSlotOf(VR_RELAYS_ID) >= 0;
    }

    /**
     * Reads three consecutive ints as channels 0, 1 and 2, calibrates each and returns the mean
     * volts.
     */
    public double readAverageOfPhases(LittleEndianDataInputStream in, VectoCalib calib) throws IOException {
        double accum = calib.calibrateAdc(0, in.readInt());
        accum += calib.calibrateAdc(1, in.readInt());
        accum += calib.calibrateAdc(2, in.readInt());
        return accum / 3.0;
    }

    public void readVRConfig(LittleEndianDataInputStream in, VectoCalib calib) throws IOException {
        // The first byte selects the layout; an unknown id reads nothing further, and
        // readConfigPart still moves past the block.
        int vrId = in.readByte();

        switch (vrId) {
            case VR_SYSTEM_ID -> {
                starConnected = !in.readBoolean();
                rotatingMemory = in.readBoolean();
                // Four flags skipped: one term6 byte and three freeV bytes.
                in.skipBytes(4); // term6, freeV
                frequency = in.readInt();
                trendInterval = in.readInt() * 1000L; // timebase sent in units of secs

                // Only phase 0 of each discard limit is used; phases 1 and 2 are skipped.
                int upperDiscardADC = in.readInt();
                in.skipBytes(8);
                int lowerDiscardADC = in.readInt();
                in.skipBytes(8);
                // Seconds to milliseconds.
                discardDuration = in.readInt() * 1000;

                for (int h = 2; h < 26; /*hSlow*/ h++) harmonicOn[h] = in.readBoolean();
                in.skipBytes(1); // ps100
                timeFromFundamental = in.readBoolean();
                vtRatio = in.readFloat();
                if (vtRatio < 1) vtRatio = 1;
                // Ratios outside 1 to 158730 are replaced by 1.
                if (vtRatio > 158730) vtRatio = 1;
                VectoProtocol.convertDateFromVectoFormat(in.readInt(), configDate);
                // declaredV must be set before the two lines below, which express the discard
                // counts relative to it.
                declaredV = readAverageOfPhases(in, calib);
                upperDiscard = deviationFromNominal(calib, 0, upperDiscardADC);
                lowerDiscard = deviationFromNominal(calib, 0, lowerDiscardADC);

            }
            case VR_DIP_ID -> {
                movingDipThreshold = in.readBoolean();
                // Sample count at twice the mains rate back to milliseconds, e.g. 500 at 50 Hz
                // gives 5000; this uses the frequency held when the block is read.
                if (in.readBoolean())
                    dipProfileMaxDuration = 1000 * in.readInt() / (2 * frequency);
                else {
                    dipProfileMaxDuration = 0;
                    // The count is read and dropped so the stream stays aligned with the fixed
                    // layout.
                    in.readInt();
                }
                /* vd_CalcCri */
                in.readInt();
                // Volts here; consolidateVRConfigs turns these into percentages after every block
                // is read.
                dipUpperTrigger = readAverageOfPhases(in, calib);
                dipLowerTrigger = readAverageOfPhases(in, calib);
                dipMovingUpperLimit = readAverageOfPhases(in, calib);
                dipMovingLowerLimit = readAverageOfPhases(in, calib);
            }
            case VR_FUNDAM_ID -> {
                if (in.readBoolean())
                    phasorProfileMaxDuration = 1000 * in.readInt() / (2 * frequency);
                else {
                    phasorProfileMaxDuration = 0;
                    in.skipBytes(4);
                }
                in.skipBytes(8); // vd_CalcCri, tCalc_tenth
                // Also volts until consolidateVRConfigs runs.
                phasorUpperTrigger = readAverageOfPhases(in, calib);
                phasorLowerTrigger = readAverageOfPhases(in, calib);
                // Only the first of the three angle values is read; the block skip discards the
                // rest.
                phasorAngleTrigger = in.readInt() / 10.0;
            }
            case VR_IMPULSE_ID -> {
                // Only phase 0 is read and calibrated to volts.
                impulseTriggerVolts = calib.calibrateImpulse(0, in.readInt());
            }
            case VR_TREND_ID -> {
                trendRmsOn = in.readBoolean();
                trendPhasorsOn = in.readBoolean();
                trendHarmonicsOn = in.readBoolean();
                trendTHDOn = in.readBoolean();
                trendUnbalanceOn = in.readBoolean();

            }
            // Trigger flags are kept only when relay events are enabled, which requires setVRSlots
            // to have run first, as readConfigPart does.
            case VR_RELAYS_ID -> {
                for (int r = 0; r < NUM_RELAYS; r++) {
                    relayEventOnDip[r] = in.readBoolean() && enableRelayEvents;
                    relayEventOnTHD[r] = in.readBoolean() && enableRelayEvents;
                    relayEventOnUnbalance[r] = in.readBoolean() && enableRelayEvents;
                    relayDefaultOpen[r] = in.readBoolean();
                    relayTHDThreshold[r] = in.readUnsignedShort() / 10.0;
                    relayUnbalanceThreshold[r] = in.readUnsignedShort() / 10.0;
                    relayEventOnRegulation[r] = in.readBoolean() && enableRelayEvents;
                    relayRegulationHighThreshold[r] = calib.calibrateAdc(0, in.readUnsignedShort());
                    relayRegulationLowThreshold[r] = calib.calibrateAdc(0, in.readUnsignedShort());
                }
            }
        }

    }


    /**
     * A title and value pair of free-text metadata; null arguments become empty strings, so title
     * and value are never null after construction.
     */
    public static class MetaDataField {
        public MetaDataField(String tit, String val) {
            title = tit == null ? "" : tit;
            value = val == null ? "" : val;
        }

        public String title = "";
        public String value = "";

        @Override
        public String toString() {
            return "Config field " + title + " = " + value;
        }
    }
}
