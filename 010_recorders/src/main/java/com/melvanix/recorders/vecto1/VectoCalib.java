package com.melvanix.recorders.vecto1;

import com.melvanix.pq.query.configs.PropertiesWriter;
import com.melvanix.recorders.provo2.LittleEndianDataInputStream;
import com.melvanix.recorders.provo2.LittleEndianDataOutputStream;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Per-phase ADC and impulse calibration for three phases, with its binary layout. The layout is
 * ProvoCalib's with the impulse gains in place of its 24 unused bytes: 3 x i8 ADC offset, bool
 * valid, 3 x f64 ADC gain (volts per count), 3 x f64 impulse gain, ShortString21 calibrator,
 * ShortString21 location, 8-byte Delphi date; 102 bytes. The GetCalib reply and the SetCalib
 * request carry these 102 bytes followed by 26 zero bytes (128 in all); read takes the 102.
 */
public class VectoCalib {
    public boolean calibValid = false;
    public Date calibDate = new Date(0);
    public int adcOffset[] = new int[3];
    public double adcGain[] = new double[3];
    public double impulseGain[] = new double[3];
    public String calibrator = "";
    public String location = "";

    /**
     * Counts from zero to a peak at the ADC's full scale.
     */
    private static final int ADC_FULL_SCALE_COUNTS = 2048;

    /**
     * Whether the values are valid (reasonable) - used for detecting corrupted calibrations.
     */
    public boolean isValid() {
        Calendar testTime = Calendar.getInstance();
        testTime.set(1994, 1, 1);
        if (calibDate.before(testTime.getTime())) return false;
        testTime.set(2100, 1, 1);
        if (calibDate.after(testTime.getTime())) return false;

        for (int p = 0; p < adcGain.length; p++) {
            if ((adcGain[p] < 0.1) || (adcGain[p] > 0.5)) return false;
            if ((adcOffset[p] < -20) || (adcOffset[p] > 20)) return false;
            if (impulseGain[p] <= 0) return false;
        }
        return true;
    }

    public double calibrateAdc(int phase, int adc) {
        return adc * adcGain[phase];
    }

    public double calibrateImpulse(int phase, int adc) {
        return adc * impulseGain[phase];
    }

    public int deCalibrateVoltageToAdc(int phase, double volts) {
        return (int) Math.round(volts / adcGain[phase]);
    }

    public int deCalibrateVoltageToImpulse(int phase, double volts) {
        return (int) Math.round(volts / impulseGain[phase]);
    }

    /**
     * Peak volts at the ADC's full scale.
     */
    public double getADCFullScale(int phase) {
        return calibrateAdc(phase, ADC_FULL_SCALE_COUNTS);
    }

    /**
     * The calib/ settings ProvoCtdatWriter writes, with the impulse gains as the positive and
     * negative peak balancing gains.
     */
    public void exportAsConfiguration(Properties configProps) {
        PropertiesWriter writer = new PropertiesWriter(configProps);
        writer.setDate("calib/CalibrationDate", calibDate);
        writer.setString("calib/CalibrationCertificate", location);
        writer.setString("calib/Calibrator", calibrator);
        writer.setInt("calib/V_BG", 1);
        writer.setInt("calib/PP_RG", 1);
        writer.setInt("calib/PN_RG", 1);
        for (int p = 0; p < 3; p++) {
            writer.setInt("calib/V_O_" + p, adcOffset[p]);
            writer.setDouble("calib/V_BG_" + p, adcGain[p]);
            writer.setDouble("calib/PP_BG_" + p, impulseGain[p]);
            writer.setDouble("calib/PN_BG_" + p, impulseGain[p]);
        }
    }

    public void read(LittleEndianDataInputStream in) throws IOException {
        for (int p = 0; p < adcOffset.length; p++)
            adcOffset[p] = in.readByte();
        calibValid = in.readBoolean();
        for (int p = 0; p < adcGain.length; p++)
            adcGain[p] = in.readDouble();
        for (int p = 0; p < impulseGain.length; p++)
            impulseGain[p] = in.readDouble();
        calibrator = in.readDelphiShortString(21);
        location = in.readDelphiShortString(21);
        calibDate = in.readDelphi32DateTime();
    }

    public void write(LittleEndianDataOutputStream out) throws IOException {
        for (int p = 0; p < adcOffset.length; p++)
            out.writeByte(adcOffset[p]);
        out.writeBoolean(calibValid);
        for (int p = 0; p < adcGain.length; p++)
            out.writeDouble(adcGain[p]);
        for (int p = 0; p < impulseGain.length; p++)
            out.writeDouble(impulseGain[p]);
        out.writeDelphiShortString(calibrator, 21);
        out.writeDelphiShortString(location, 21);
        out.writeDelphi32DateTime(calibDate);
        out.write(new byte[26]);
    }
}
