/*
 * Wraps a ProvoProtocol link to a recorder and keeps one ProvoRepFileContents holding the latest
 * status, calibration and configuration. Reading calls such as retrieveSettings, readMeters and
 * search fill that shared object, and configure and applyConfiguration send its configuration back
 * to the device. The meter getters only read contents.status, so readMeters must have run first
 * for them to show current values. upgrade reads a file header, programs the Xilinx from the
 * stream, rewinds and skips the Xilinx section, programs the 251, then restores calibration,
 * configuration and passwords.
 */
package com.melvanix.recorders.provo2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A condensation of a comms session.
 */
public class ProvoCommsSession {
	private static final Logger LOG = Logger.getLogger(ProvoCommsSession.class);
	
	private ProvoProtocol protocol;
	
	public ProvoCommsSession(ProvoProtocol provoProtocol) {
		protocol = provoProtocol;
	}

	public ProvoRepFileContents contents = new ProvoRepFileContents();
	
	
	private static byte ACCESSLEVEL_ADMIN = 0;
	public static byte ACCESSLEVEL_CONFIG = 1;
	public static byte ACCESSLEVEL_RETRIEVE = 2;
	public static byte ACCESSLEVEL_VIEW = 3;
	
	public static String[] ACCESS_DESCRIPTIONS = new String[]{
		"Administration",
		"Configuration",
		"Retrieval",
		"View"
	};

	/**
	 * Lower levels grant more access, so the login succeeds when the device's level for the
	 * lowercased password is at or below the requested one; a password at level 1 asked for level
	 * 2 passes, since 1 <= 2. The password is stored as typed, not lowercased.
	 */
	public boolean login(byte accessLevel, String password) throws IOException {
		byte actualLevel = protocol.readLevelOfPassword(password.toLowerCase());
		boolean success = actualLevel <= accessLevel;
		if(success)
			lastSuccessfulPassword = password;
		return success;
	}
	/**
	 * Used as the old password by changePassword; it stays empty until a login succeeds.
	 */
	private String lastSuccessfulPassword = "";

	public boolean changePassword(byte accessLevel, String newPassword) throws IOException {
		return protocol.changePassword(lastSuccessfulPassword, accessLevel, newPassword);
	}
	
	
	
	public double[] getVoltageMeterReading() {
		return contents.status.vRms;
	}


	/**
	 * Each phase's rms is taken as a percent of its declared voltage, so 230 V rms against 240 V
	 * declared gives about 95.8. config.vDeclared needs at least as many entries as status.vRms.
	 */
	public double[] getVoltageAsPercentageMeterReading() {
		double[] perc = new double[contents.status.vRms.length];
		for (int i = 0; i < perc.length; i++) {
			perc[i] = 100 * contents.status.vRms[i] / contents.config.vDeclared[i];
		}
		return perc;
	}


	public int[] requestStorageSection(long from, ProvoStatus status) throws IOException {
		return protocol.requestStorageSection(from, status);
	}


	public void upgrade(InputStream source) throws IOException  {
		// Settings are read first so the calibration and configuration held in memory can be
		// written back after the device resets.
		retrieveSettings();
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(new BufferedInputStream(source));
		int protocolID = in.readByte();
		int u1Version = in.readByte();
		int xilVersion = in.readByte();
		int u2CodeVersion = in.readByte();
		int xilSize = in.readInt();
		if(protocolID != 'h')
			throw new IOException("Not a ProvoGraph upgrade file");
		// Only the tens digit has to match, so an hwVersion of 21 accepts u1Version values 20 to
		// 29.
		if(u1Version / 10 != protocol.hwVersion / 10) 
			throw new IOException("Invalid target hardware");
		if(u2CodeVersion < 13) 
			throw new IOException("Incompatible older upgrade");

		LOG.debug("Attempting to program xilix with version " + xilVersion);
		// programXilinx reads an unknown number of bytes while it hunts for the start word, so
		// this mark lets reset return to the start of the Xilinx section afterwards.
		in.mark(xilSize);
		programXilinx(in);

		in.reset();
		// After the rewind the whole Xilinx section is skipped, which leaves the stream at the 251
		// section.
		skipFully(in, xilSize);
		LOG.debug("Attempting to program 251 with version " + u2CodeVersion);
		program251(in);  //xilinx loads over the towers and enables 251

		waitALittle(2000);  //allow reset to execute
		protocol.applyCalibration(contents.calib); //has been changed and reset
		configure();  //configure again after the reset
		resetPasswords();
	}


	private void waitALittle(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}


	/**
	 * skip may return zero before the end of the stream. Reading one byte then tells real progress
	 * apart from end of file, and that byte counts as skipped.
	 */
	private void skipFully(InputStream stream, int len) throws IOException {
		int skipped = 0;
		while(skipped != len) {
			long n = stream.skip(len - skipped);
			if(n <= 0) {
				if(stream.read() < 0)
					throw new IOException("Unexpected end of upgrade file");
				n = 1;
			}
			skipped += n;
		}
	}




	public void search() throws IOException {
		protocol.refreshInfo();
		contents.serialNumber = protocol.getLatestSerialNumber();
	}




	public void activateCycleTrender(boolean activate) throws IOException {
		protocol.enableCycleTrender(activate);
		readMeters();
	}
	
	
	public void readMeters() throws IOException {
		protocol.readStatus(contents.status, contents.calib, contents.config);
	}
	
	
	public void retrieveSettings() throws IOException {
		protocol.readCalibration(contents.calib);
		protocol.readConfiguration(contents.config, contents.calib);
		try {
			protocol.readScratch(contents.config, contents.calib);
		} catch(StringIndexOutOfBoundsException sioobe) { 
			LOG.warn("Reading scratch", sioobe);
			//malformed scratch - just log and continue
		}
		readMeters();
	}
	
	
	public void resetPasswords() throws IOException {
		if(isNewProvo())
			resetPasswordsNewProvo();
		else 
			resetPasswordsOldProvo();
	}
	private static String RESET_PASSWORD_NEW_PROVO = "RESET_PASSWORD_PLACEHOLDER";
	private void resetPasswordsNewProvo() throws IOException {
		// On newer firmware, the reset succeeds only if the reset password reads back as
		// administration level 0.
		if(protocol.readLevelOfPassword(RESET_PASSWORD_NEW_PROVO) != ACCESSLEVEL_ADMIN)
			throw new IOException("Cannot reset passwords");
	}

	private static String MASTER_PASSWORD_OLD_PROVO = "MASTER_PASSWORD_PLACEHOLDER";
	private void resetPasswordsOldProvo() throws IOException {
		// On older firmware, the master password clears the passwords for levels 1 to 7 in turn,
		// and the loop stops at the first level the device refuses.
		for(int i = ACCESSLEVEL_CONFIG ; i < 8 ; i ++) {
			if(!protocol.changePassword(MASTER_PASSWORD_OLD_PROVO, i, "")) {
				throw new IOException("Cannot reset password " + i);
			}
		}
	}




	public void configure() throws IOException {
		contents.config.configDate = new Date();
		// Seconds since UTC midnight: getTime modulo 86,400,000 ms, divided by 1000, so 12:00:30
		// UTC gives 43230.
		contents.config.configSecondsInDay = (int) ((contents.config.configDate.getTime() % 86400000) / 1000);
		protocol.applyConfiguration(contents.config, contents.calib);
		protocol.applyScratch(contents.config, contents.calib);
	}




	private boolean isNewProvo() throws IOException {
		// A firmwareVersion of zero is taken to mean nothing has been read yet, so settings are
		// fetched before the version 26 threshold is checked.
		if(contents.config.firmwareVersion == 0) { //no settings retrieved yet
			retrieveSettings();
		}
		return contents.config.firmwareVersion >= 26;
	}




	private void program251(LittleEndianDataInputStream in) throws IOException {
		// The section length is only logged. The loop sends 240-byte chunks until a read returns
		// fewer bytes. A short final chunk is trimmed to its length, and end of stream (-1) sends
		// nothing.
		long sectionLen = in.readInt();
		LOG.debug("80251 program size=" + sectionLen);
		int offset = 0;
		byte[] data = new byte[240];
		int len = data.length;
		while((len == 240)) {
			len = in.read(data);
			if(len != 240) {
				byte[] refinedData = new byte[Math.max(len, 0)];
				System.arraycopy(data, 0, refinedData, 0, refinedData.length);
				data = refinedData;
			}
			if(len > 0)
				offset = protocol.send251Data(false, offset, data);
		}
		protocol.disable251(false);
	}




	/**
	 * Upper bound on the offset returned by sendXilinxCode; full blocks are sent until the device
	 * reports this offset.
	 */
	private static int XILINX_BUFFER_SIZE = 3854;
	private void programXilinx(LittleEndianDataInputStream in) throws IOException {
		byte[] data = new byte[240];

		//skip leading Xilinx upgrade data up to the start word - complicated because shorts are not necessarily aligned with block
		boolean found = false;
		int k = 0,m = 0;
		// Scans byte pairs for 0xFF followed by a byte whose upper nibble is 2, for example 0xFF
		// 0x2A. That pair then opens the first 240-byte block.
		while(!found)
		{
			k = m;
			m = in.readUnsignedByte();
			found = k == 255 && (m >> 4) == 2;
		}
		data[0] = (byte) k;
		data[1] = (byte) m;

		in.readFully(data, 2, data.length - 2);

		int offset = protocol.sendXilinxCode(0, data);
		while(offset < XILINX_BUFFER_SIZE) {
			in.readFully(data);
			offset = protocol.sendXilinxCode(offset, data);
		}
		protocol.programXilinx();
	}


	public double getPhaseUnbalance() {
		return ProvoTrendSection.estimateUnbalance(contents.config.starConnected, contents.config.singlePhase, contents.status.vRms);
	}


	public void applyConfiguration() throws IOException {
		protocol.applyConfiguration(contents.config, contents.calib);
		protocol.applyScratch(contents.config, contents.calib);
	}

	public String getDefaultUpgradeFilename() throws IOException {
		return isNewProvo() ? "provo26.upp" : "provo18.upp";
	}


	public boolean syncClock() throws IOException {
		// timeLag is negated and cast before an integer division by 1000, which truncates toward
		// zero; a lag of 2500 ms sends -2.
		return protocol.syncClock((int) -contents.status.timeLag / 1000);
	}
}
