/*
 * Holds a calibration date, a certificate string and five groups of per-input correction values,
 * and converts them to and from Properties. readFrom and asProperties pass the same prefix choice
 * through all five groups in the same order. Keys written with the prefix must therefore be read
 * back with it.
 */
package com.melvanix.pq.query.configs;

import java.util.Date;
import java.util.Properties;

public class CalibSettingsParser
{
  public Date					calibrationDate;
  public String				calibrationCertificate;

  /**
   * The groups differ only in their key prefix, and because the inner class is non-static a group
   * exists only inside a parser instance.
   */
  public InputCalibrationSettings	voltageInputs			= new InputCalibrationSettings("V");
  public InputCalibrationSettings	currentInputsV			= new InputCalibrationSettings("IV");
  public InputCalibrationSettings	currentInputsI			= new InputCalibrationSettings("II");
  public InputCalibrationSettings	peakInputsPositive	= new InputCalibrationSettings("PP");
  public InputCalibrationSettings	peakInputsNegative	= new InputCalibrationSettings("PN");

  public static final String			PROPERTY_PREFIX						= "calib/";
  public static final String			SETTING_CALIBRATIONCERTIFICATE	= "CalibrationCertificate";
  public static final String			SETTING_CALIBRATIONDATE					= "CalibrationDate";

  public void readFrom(Properties p, final boolean withPrefix)
  {
    String prefix = (withPrefix) ? PROPERTY_PREFIX : "";
    final PropertiesReader reader = new PropertiesReader(p);
    // Missing keys fall back to the epoch date and the text "Not Found" rather than null.
    calibrationDate = reader.getDate(prefix + SETTING_CALIBRATIONDATE, new Date(0L));
    calibrationCertificate = reader.getString(prefix + SETTING_CALIBRATIONCERTIFICATE, "Not Found");
    voltageInputs.readFrom(reader, withPrefix);
    currentInputsV.readFrom(reader, withPrefix);
    currentInputsI.readFrom(reader, withPrefix);
    peakInputsPositive.readFrom(reader, withPrefix);
    peakInputsNegative.readFrom(reader, withPrefix);
  }

  public Properties asProperties(final boolean withPrefix)
  {
    String prefix = (withPrefix) ? PROPERTY_PREFIX : "";
    Properties p = new Properties();
    final PropertiesWriter writer = new PropertiesWriter(p);
    writer.setString(prefix + SETTING_CALIBRATIONCERTIFICATE, calibrationCertificate);
    writer.setDate(prefix + SETTING_CALIBRATIONDATE, calibrationDate);
    voltageInputs.writeTo(writer, withPrefix);
    currentInputsV.writeTo(writer, withPrefix);
    currentInputsI.writeTo(writer, withPrefix);
    peakInputsPositive.writeTo(writer, withPrefix);
    peakInputsNegative.writeTo(writer, withPrefix);
    return p;
  }

  public class InputCalibrationSettings
  {
    public InputCalibrationSettings(final String prefixForChannel)
    {
      channelPrefix = prefixForChannel;
    }

    public String	channelPrefix;
    /**
     * Each array holds four entries, stored at indexes 0 to 3 but keyed 1 to 4.
     */
    public int[]	offset				= new int[4];
    public int[]	balancingGain	= new int[4];
    public double	rangingGain;

    public void writeTo(final PropertiesWriter writer, final boolean usePrefix)
    {
      // For the voltage group with the prefix on, keys run "calib/V_O_1" and "calib/V_BG_1" up to
      // "_4", then "calib/V_RG".
      String prefix = (usePrefix ? PROPERTY_PREFIX : "") + channelPrefix;
      for (int c = 1; c <= 4; c++)
      {
        writer.setInt(prefix + "_O_" + c, offset[c - 1]);
        writer.setInt(prefix + "_BG_" + c, balancingGain[c - 1]);
      }
      writer.setDouble(prefix + "_RG", rangingGain);
    }

    public void readFrom(final PropertiesReader reader, final boolean usePrefix)
    {
      String prefix = (usePrefix ? PROPERTY_PREFIX : "") + channelPrefix;
      for (int c = 1; c <= 4; c++)
      {
        offset[c - 1] = reader.getInt(prefix + "_O_" + c, 0);
        balancingGain[c - 1] = reader.getInt(prefix + "_BG_" + c, 0);
      }
      // Absent values read as 0 for offsets and gains but as 1.0 for the ranging gain.
      rangingGain = reader.getDouble(prefix + "_RG", 1.0);
    }
  }
}
