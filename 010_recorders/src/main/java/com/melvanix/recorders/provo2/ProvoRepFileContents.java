/*
 * Holds everything decoded from one recorder file: the identity header, calibration,
 * configuration, status, and the lists of dips, system events and trend sections.
 */
package com.melvanix.recorders.provo2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProvoRepFileContents  {

    public int serialNumber;
    public int hwVersion;
    public int commsProcessorFirmwareVersion;
    public boolean embeddedFpgaOkay;
    public int embeddedFpgaStatus;
    public boolean embedded251InReset;

    public Date getRetrieveDate() {
        // Retrieval time is status.secondCount seconds after the configuration date; for example,
        // 3600 gives one hour later.
        return new Date(
                1000L * status.secondCount + config.configDate.getTime());
    }


    
    public ProvoCalib calib = new ProvoCalib();
    public ProvoConfig config = new ProvoConfig();
    public ProvoStatus status = new ProvoStatus();    
    
    
    public List<ProvoDipSurge> dips = new ArrayList<ProvoDipSurge>();
    /**
     * Receives both clock sync and mains failure events, so the element type is Object.
     */
    public List<Object> systemEvents = new ArrayList<Object>();
    
    public List<ProvoTrendSection> trendSections = new ArrayList<ProvoTrendSection>();
    public List<ProvoTrendSection> detailTrendSections = new ArrayList<ProvoTrendSection>();
    
    /**
     * A null calibration or configuration, or a serial number of zero or less, makes the contents
     * invalid.
     */
    public boolean isValid() {
        if (config == null || calib == null) {
            return false;
        }
        return serialNumber > 0 
                && calib.isValid()
                && config.isValid();
    }
    
    
    public String getRecorderName() {
        return SERIALNUMBER_FORMATTER.format(serialNumber);
    }


    /**
     * Header, calibration, configuration and status are kept.
     */
    public void deleteAllRecordings() {
        dips.clear();
        systemEvents.clear();
        detailTrendSections.clear();
        trendSections.clear();
    }


    /**
     * The literal PRO is followed by at least four digits: 42 gives PRO0042, and 12345 gives
     * PRO12345.
     */
    public static DecimalFormat SERIALNUMBER_FORMATTER = new DecimalFormat("'PRO'0000");
}
