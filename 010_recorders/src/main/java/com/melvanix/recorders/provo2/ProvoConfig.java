/*
 * Holds a recorder's settings as public fields and converts them to and from the device's
 * little-endian packets: a 28-byte configuration packet and a scratch packet of text and voltage
 * fields. Dip triggers and declared voltages go through ProvoCalib's calibrateAdc when read and
 * unCalibrateAdc when written, so a round trip needs the same calibration. It also derives values
 * such as the VT ratio, cycle period and trend sample size, and builds a metadata Properties set
 * and a meter point name from the text fields.
 */
package com.melvanix.recorders.provo2;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class ProvoConfig {

	public boolean isValid() {
		return true;
	}

	//config
	public int firmwareVersion;
	public int frequency;
	public boolean trendsOn;
	public boolean dipsOn;

	public boolean singlePhase;
	public boolean starConnected;
	public boolean rotatingMemory;
	public boolean timeFromFundamental;
	public double[] dipUpperTrigger = new double[3];
	public double[] dipLowerTrigger = new double[3];
	public String getFirmwareVersion() {
		// The version is stored in tenths, so 26 reads as "2.6".
		return String.valueOf(firmwareVersion / 10.0);
	}

	public double[] vPrimary = new double[3];
	public double[] vDeclared = new double[3];
	/**
	 * Only phase 0 is used, so the ratio assumes all phases share one transformer ratio.
	 */
	public double getVTRatio() {return vPrimary[0] / vDeclared[0];}

	public int configSecondsInDay;
	public int trendIntervalSeconds;
	public Date configDate;

	public String site = "";
	public String filename = "";
	public String feeder = "";
	public String operator = "";
	public String client = "";
	public String description = "";
	public int errorCount;
	public int analogFullScale;
	/**
	 * Whole milliseconds per cycle: 50 Hz gives 20 and 60 Hz gives 16 after truncation. A
	 * frequency of zero throws ArithmeticException.
	 */
	public long getCyclePeriod() {return 1000 / frequency;}

	public int numBytesPerTrendSample() {
		// Three 2-byte phase values, plus 2 bytes when unbalance is trended, so 6 or 8 bytes.
		return 3 * 2 + (hasUnbalanceTrends() ? 2 : 0);
	}

	public boolean hasUnbalanceTrends() {
		// 0x11 is 17; unbalance is trended only on three-phase delta (not star) connections.
		return firmwareVersion >= 0x11 && !singlePhase && !starConnected;
	}


	/**
	 * 28 bytes in this packet.
	 */
	public void readConfig(LittleEndianDataInputStream in, ProvoCalib calib) throws IOException  {
		// The field order here must match writeConfig byte for byte, or every later field shifts.
		firmwareVersion = in.readUnsignedByte();
		frequency = in.readUnsignedByte();
		rotatingMemory = in.readBoolean();
		trendsOn = in.readBoolean();

		for(int k = 0 ; k < 3 ; k ++)
			dipUpperTrigger[k] = calib.calibrateAdc(k, in.readShort());
		for(int k = 0 ; k < 3 ; k ++) {
			dipLowerTrigger[k] = calib.calibrateAdc(k, in.readShort());
		}

		// readShort is signed, so an interval above 32767 seconds would read as negative.
		trendIntervalSeconds = in.readShort();
		configSecondsInDay = in.readInt(); //time
		starConnected = in.readBoolean();
		dipsOn = in.readBoolean();
		singlePhase = in.readBoolean();
		analogFullScale = in.readUnsignedShort();
		timeFromFundamental = in.readBoolean();

	}

	public void writeConfig(LittleEndianDataOutputStream out, ProvoCalib calib) throws IOException {
		out.writeByte(firmwareVersion);
		out.writeByte(frequency);
		out.writeBoolean(rotatingMemory);
		out.writeBoolean(trendsOn);
		for(int k = 0 ; k < 3 ; k ++)
			out.writeShort(calib.unCalibrateAdc(k, dipUpperTrigger[k]));
		for(int k = 0 ; k < 3 ; k ++) {
			out.writeShort(calib.unCalibrateAdc(k, dipLowerTrigger[k]));
		}
		out.writeShort(trendIntervalSeconds);
		out.writeInt(configSecondsInDay);
		out.writeBoolean(starConnected);
		out.writeBoolean(dipsOn);
		out.writeBoolean(singlePhase);
		out.writeShort(analogFullScale);
		out.writeBoolean(timeFromFundamental);
	}
	/**
	 * Pads the packet with zeros up to len. A len below 28 makes the array size negative and
	 * throws.
	 */
	public void writeConfig(LittleEndianDataOutputStream out, ProvoCalib calib, int len) throws IOException {
		writeConfig(out, calib);
		out.write(new byte[len - 28]);
	}

	/**
	 * 240 bytes for this packet.
	 */
	public void readScratch(LittleEndianDataInputStream in, ProvoCalib calib) throws IOException {
		configDate = in.readDelphi32DateTime();
		for(int k = 0 ; k < 3 ; k ++)
			vDeclared[k] = calib.calibrateAdc(k, in.readShort());
		for(int k = 0 ; k < 3 ; k ++)
			vPrimary[k] = in.readFloat();
		// Each text field has a fixed width, so the scratch layout does not depend on what the
		// strings contain.
		site = in.readDelphiShortString(21);
		filename = in.readDelphiShortString(21);
		feeder = in.readDelphiShortString(21);
		operator = in.readDelphiShortString(21);
		client = in.readDelphiShortString(21);
		description = in.readDelphiShortString(108);
		errorCount = in.readUnsignedByte();
	}

	/**
	 * Returns the first usable field, checked in the order site, client, feeder; for example a
	 * blank site and a client of "North" give "North".
	 */
	public String getMeterPointName(String defaultName) {
		if(isFieldUsable(site)) return site.trim();
		if(isFieldUsable(client)) return client.trim();
		if(isFieldUsable(feeder)) return feeder.trim();
		return defaultName;
	}

	private boolean isFieldUsable(String field) {
		if(field == null) return false;
		String canonicalValue = field.trim();
		if(canonicalValue.length() == 0) return false;
		// A field containing "DEFAULT" in any case is treated as an unset value.
		if(canonicalValue.toUpperCase().indexOf("DEFAULT") >= 0) return false;
		return true;
	}

	public void writeScratch(LittleEndianDataOutputStream out, ProvoCalib calib) throws IOException {
		out.writeDelphi32DateTime(configDate);
		for(int k = 0 ; k < 3 ; k ++)
			out.writeShort(calib.unCalibrateAdc(k, vDeclared[k]));
		for(int k = 0 ; k < 3 ; k ++)
			out.writeFloat((float) vPrimary[k]);
		out.writeDelphiShortString(site,21);
		out.writeDelphiShortString(filename,21);
		out.writeDelphiShortString(feeder,21);
		out.writeDelphiShortString(operator,21);
		out.writeDelphiShortString(client,21);
		out.writeDelphiShortString(description,108);
		out.writeByte(errorCount);
	}
	/**
	 * Pads to len with zeros, and a len below 240 throws.
	 */
	public void writeScratch(LittleEndianDataOutputStream out, ProvoCalib calib, int len) throws IOException {
		writeScratch(out, calib);
		out.write(new byte[len - 240]);
	}



	public Properties getMetaDataProperties() {
		// Properties.setProperty rejects null values, so every text field must be non-null here.
		Properties p = new Properties();
		p.setProperty("Site", site);
		p.setProperty("Filename", filename);
		p.setProperty("Feeder", feeder);
		p.setProperty("Operator", operator);
		p.setProperty("Client", client);
		p.setProperty("Description", description);
		return p;
	}


}
