/*
 * Ties one recorder connection together. The constructor builds recording analysis, retrieval and
 * seven realtime meters, all sharing one protocol object, and the session tracks the logged-in
 * access level. Settings come in through retrieveSettings, which gathers every current.* file into
 * one flat map keyed "file/key" and has each parser read from it. They go out through the apply
 * and upload methods, which write Properties to current.<group> files and then tell the device to
 * act. Several methods poll status flags and block until the device changes state.
 */
package com.melvanix.recorders.impedo1;

import com.melvanix.comms.transports.Transport;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.pq.query.configs.CalibSettingsParser;
import com.melvanix.pq.query.configs.ClockSettingsParser;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pq.query.configs.PropertiesWriter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CommsSession {
	private Transport transport;

	public ImpedoProtocol protocol;
	public RecordingsAnalysis recordingsInfo;
	public RetrievalService retriever;
	public RealtimeMeter digitalWaveformMeter;
	public RealtimeMeter waveformMeter;
	public RealtimeMeter cycleRMSMeter;
	public RealtimeMeter sec3Meter;
	public RealtimeMeter vHarmonicsMeter;
	public RealtimeMeter iHarmonicsMeter;
	public RealtimeMeter transientMeter;
	public RealtimeMeterFacade realtimeFacade;
	
	public CommsSession(ICtdatStore ds, Transport ourTransport, ImpedoProtocol impedoProtocol) {
		this.transport = ourTransport;
		this.protocol = impedoProtocol;
		this.recordingsInfo = new RecordingsAnalysis(ds, protocol);
		this.retriever = new RetrievalService(ds, protocol);
		this.waveformMeter = new RealtimeMeter(protocol, 67);
		this.cycleRMSMeter = new RealtimeMeter(protocol, 70);
		this.sec3Meter = new RealtimeMeter(protocol, 71);
		this.vHarmonicsMeter = new RealtimeMeter(protocol, 72);
		this.iHarmonicsMeter = new RealtimeMeter(protocol, 73);
		this.digitalWaveformMeter = new RealtimeMeter(protocol, 68);
		this.transientMeter = new RealtimeMeter(protocol, 69);
		// Field initializers run before the constructor body, so the facade gets the
		// configSettings parser that retrieveSettings later fills. It receives five of the seven
		// meters; the digital waveform and transient meters are left out.
		this.realtimeFacade = new RealtimeMeterFacade(configSettings, cycleRMSMeter, sec3Meter, waveformMeter, vHarmonicsMeter, iHarmonicsMeter);
	}

	/////////////////////////////////
	// user names and passwords/////
	///////////////////////////////
	public static class AccessLevel {
		public String username;
		public byte rightsID;
		public String shortDescription;
		public String longDescription;
		
		AccessLevel(String user, byte level, String shortDescr, String longDescr) {
			this.username = user;
			this.rightsID = level;
			this.shortDescription = shortDescr;
			this.longDescription = longDescr;
		}
		
		@Override
		public String toString() { 
			return "Access Level " + shortDescription + " (0x" + Integer.toHexString(rightsID) + ")";
		}
		
		public boolean isLowerThan(AccessLevel level) {
			return this.rightsID < level.rightsID;
		}
	}

	/**
	 * Levels are ranked only by rightsID, so admin (0x10) is above configurer, then retriever,
	 * then viewer, then none (0x00).
	 */
	public static AccessLevel ACCESS_ADMIN = new AccessLevel("admin", (byte) 0x10, "Administrator", "Administrator (full access)");
	public static AccessLevel ACCESS_CONFIG = new AccessLevel("configurer", (byte) 0x04, "Configuration", "Configuration Access (cannot change comms or passwords)");
	public static AccessLevel ACCESS_RETRIEVE = new AccessLevel("retriever", (byte) 0x02, "Retrieval", "Retrieve Access (cannot configure)");
	public static AccessLevel ACCESS_VIEW = new AccessLevel("viewer", (byte) 0x01, "View", "View Access (realt-time display only)");
	public static AccessLevel ACCESS_NONE = new AccessLevel("none", (byte) 0x00, "None", "No access");
	
	/**
	 * Kept in descending rightsID order. getAccessLevel depends on this order to return the
	 * highest level that fits.
	 */
	public static AccessLevel[] ALL_ACCESS_LEVELS = { ACCESS_ADMIN, ACCESS_CONFIG, ACCESS_RETRIEVE, ACCESS_VIEW, ACCESS_NONE };
	
	//////////////////////////////
	// Login/////////////////////
	////////////////////////////
	
	public AccessLevel accessLevel = ACCESS_NONE;
	/**
	 * Holds the last successful password, already trimmed and upper-cased, and starts empty. It is
	 * sent as the previous credentials together with accessLevel on the next login.
	 */
	private String currentLogonPassword = "";
	
	/**
	 * Sends the requested and the current credentials in one safeLogin call, then maps the rights
	 * byte that comes back. accessLevel is updated even when the method returns false. For
	 * example, requesting ACCESS_CONFIG and getting 0x02 leaves ACCESS_RETRIEVE and returns false,
	 * and the stored password is unchanged.
	 */
	public boolean doLogin(String password, AccessLevel requestedLevel) throws IOException {
		byte achievedRights = protocol.safeLogin(requestedLevel.username, password.trim().toUpperCase(), requestedLevel.rightsID, accessLevel.username, currentLogonPassword, accessLevel.rightsID);		
		this.accessLevel = getAccessLevel(achievedRights);
		if (this.accessLevel == null) { this.accessLevel = ACCESS_NONE; return false; }
		if (this.accessLevel.isLowerThan(requestedLevel)) return false;
		currentLogonPassword = password.trim().toUpperCase();
		return true;
	}
	
	/**
	 * Returns false when accessLevel is null.
	 */
	public boolean hasAccessFor(AccessLevel request) {
		if (accessLevel == null) return false;
		return accessLevel.rightsID >= request.rightsID;
	}
	
	/**
	 * Returns the first entry whose rightsID is not above level, which is the highest level the
	 * byte covers: 0x06 gives ACCESS_CONFIG and 0x00 gives ACCESS_NONE. Only a negative byte,
	 * below every entry, gives null.
	 */
	public static AccessLevel getAccessLevel(byte level) {
		// to do a find for proper mask of different levels
		for (int i = 0; i < ALL_ACCESS_LEVELS.length; ++i)
			if (level >= ALL_ACCESS_LEVELS[i].rightsID) return ALL_ACCESS_LEVELS[i];
		return null;
	}

	
	public boolean canChangePasswords() {
		return isDSP2();
	}

	private boolean isDSP2() {
		return this.protocol.qnxMajorVersion > 0;
	}
	
	//////////////////////////////////////
	// Events //////////////////////////////
	////////////////////////////////////
	

	public void configureClocks(Properties props) throws IOException {
		this.protocol.uploadPropertiesToFile(props, "current.clock");
		this.protocol.configClocks();
	}
	
	/**
	 * Calls refreshInfo in an unbounded loop until storage reports paused, then deletes all data
	 * with a two-minute read timeout (1000 * 60 * 2 = 120000 ms). The clock is synced from the
	 * host only if the last retrieved clockSettings do not sync from serial.
	 */
	public void enterConfigurationMode() throws IOException {
		this.protocol.applyConfigMode();
		while (!this.protocol.statusStoragePaused) this.protocol.refreshInfo(); 
		// delete all data 
		this.runLongScript("/home/impedo/rm_alldata", 1000 * 60 * 2);
		if (!this.clockSettings.syncingFromSerial()) this.protocol.syncClock(false);
		this.protocol.getClocks();
	}

	private InputStream runLongScript(String command, int timeout) throws IOException {
		// The old timeout is restored in finally, so a failing script never leaves the transport
		// on the long timeout.
		int currentTimeout = transport.getReadTimeout();
		try {
			transport.setReadTimeout(timeout);
			return protocol.runScript(command);
		} finally {
			transport.setReadTimeout(currentTimeout);
		}
	}

	public void updateTriggerStatus() throws IOException {
		if (!isDSP2()) return ;
		this.protocol.getTriggersStatus();
	}

	private String[] triggersToDetect = new String[] {
			"Event.Dip.", "Event.Frequency", "Event.CurrentInrush"
	};
	
	/**
	 * True only if some trigger whose name contains one of triggersToDetect is both enabled and
	 * triggering. The three protocol arrays are read in parallel by index, using the state from
	 * the last updateTriggerStatus.
	 */
	public boolean isInTrigger() {
		if (!isDSP2()) return false;
		for (int i = 0; i < this.protocol.triggerNames.length; ++i)
			for (int t = 0; t < triggersToDetect.length; ++t)
				if (this.protocol.triggerNames[i].indexOf(triggersToDetect[t]) >= 0 &&
					this.protocol.triggerEnabled[i] &&
					this.protocol.triggering[i]) return true;
		return false;
	}

	///////////////////////////////////
	// passworsd and login ////////////////
	/////////////////////////////////
	
	public void changePassword(AccessLevel access, String newPassword) throws IOException {
		this.protocol.addUserLogin(access.username, newPassword, access.rightsID);
	}
	
	public void resetDefaultLogins() throws IOException {
		// Deletes every login, then recreates one for each of the five levels with an empty
		// password.
		this.protocol.deleteAllUserLogins();
		for (int i = 0; i < ALL_ACCESS_LEVELS.length; ++i)
			this.protocol.addUserLogin(ALL_ACCESS_LEVELS[i].username, "", ALL_ACCESS_LEVELS[i].rightsID);
	}

	/////////////////////////////////////
	// realtime ///////////////////////
	///////////////////////////////////
	
	public void readAllRealtimeMeters() throws IOException {
		this.updateTriggerStatus();
		this.digitalWaveformMeter.refresh();
		this.waveformMeter.refresh();
		this.cycleRMSMeter.refresh();
		this.sec3Meter.refresh();
		this.vHarmonicsMeter.refresh();
		this.iHarmonicsMeter.refresh();
		this.transientMeter.refresh();
		this.protocol.getClocks();
	}

	/////////////////////////////////
	// upgrade /////////////////////
	//////////////////////////////
	
	public void upgrade(InputStream source) throws IOException {
		// The archive is fully uploaded before the upgrade script starts, and the script is not
		// awaited. source is closed whether or not the upload succeeds.
		try {
			this.protocol.uploadFile(source, "../impedo/impedo.tar.F");
			this.protocol.runScriptAsync("/home/impedo/sup_script");
		} finally {
			if (source != null) source.close();
		}
	}
	
	//////////////////////////////////////////
	// Configuration settings //////////////
	/////////////////////////////////////////
	public ConfigSettingsParser configSettings = new ConfigSettingsParser("");
	public CalibSettingsParser calibSettings = new CalibSettingsParser();
	public ClockSettingsParser clockSettings = new ClockSettingsParser();
	public EthernetCommsConfiguration ethernetCommsSettings = new EthernetCommsConfiguration();
	public ModemCommsConfiguration modemCommsSettings = new ModemCommsConfiguration();
	public RelayCommsConfiguration relayCommsSettings = new RelayCommsConfiguration();
	public EmailAlertingCommsConfiguration emailAlertingCommsSettings = new EmailAlertingCommsConfiguration();

	/**
	 * A flat map of every retrieved setting keyed "file/key", for example "ethernet/ip". It is
	 * rebuilt by retrieveSettings and read by all the parsers.
	 */
	public Properties settings = new Properties();
	

	public void uploadTemplate(ConfigTemplate template) throws IOException {
		Map<String, Properties> fileMap = new HashMap<String, Properties>();
		Properties templateProps = new Properties();
		template.exportAsProperties(templateProps);
		
		for (Enumeration<?> e = templateProps.propertyNames(); e.hasMoreElements(); ) {
			String longPropName = e.nextElement().toString();
			if (longPropName.indexOf('/') < 0) continue;
			String filename = longPropName.substring(0, longPropName.indexOf('/'));
			if (filename.equals("config")) continue;
			String propName = longPropName.substring(filename.length() + 1);
			if (!fileMap.containsKey(filename)) fileMap.put(filename, new Properties());
			fileMap.get(filename).setProperty(propName, templateProps.getProperty(longPropName));
		}
		
		for (String name : fileMap.keySet())
			this.protocol.uploadPropertiesToFile(fileMap.get(name), "current." + name);
	}
	

	//////////////////////////////////////////////
	// configuration /////////////////////////
	//////////////////////////////////////////
	
	
	public void applyConfiguration(Properties configProps) throws IOException {
		// After applying, calls refreshInfo until storage is no longer paused, the reverse of the
		// wait in enterConfigurationMode.
		this.protocol.uploadPropertiesToFile(configProps, "current.config");
		this.protocol.applyConfiguration();
		while (this.protocol.statusStoragePaused) this.protocol.refreshInfo();
	}
	public void applyTestConfiguration(Properties props) throws IOException {
		// Refreshes status once without waiting, then copies props into settings under the config/
		// prefix so that configSettings re-reads the test setup.
		this.protocol.uploadPropertiesToFile(props, "test.config");
		this.protocol.applyTestConfiguration();
		this.protocol.refreshInfo();
		PropertiesWriter.addAllWithPrefix(props, settings, "config/");
		configSettings.readFrom(settings);
		
	}
	
	//////////////////////////////////////////////////////////
	// comms configuration /////////////////////////
	///////////////////////////////////////////////////////
	
	public void applyCommsConfiguration() throws IOException {
		// Saved without prefix because each group goes to its own current.<group> file.
		// reconfig_comms starts only after all four uploads.
		this.protocol.uploadPropertiesToFile(ethernetCommsSettings.save(new Properties(), false), "current." + EthernetCommsConfiguration.GROUP);
		this.protocol.uploadPropertiesToFile(modemCommsSettings.save(new Properties(), false), "current." + ModemCommsConfiguration.GROUP);
		this.protocol.uploadPropertiesToFile(relayCommsSettings.save(new Properties(), false), "current." + RelayCommsConfiguration.GROUP);
		this.protocol.uploadPropertiesToFile(emailAlertingCommsSettings.save(new Properties(), false), "current." + EmailAlertingCommsConfiguration.GROUP);
		this.protocol.runScriptAsync("/home/impedo/reconfig_comms");		
	}

	//////////////////////////////////////////////////
	// recordings stuff ////////////////////////
	////////////////////////////////////////////
	
	public void refreshRecordingsInfo() throws Exception {
		this.recordingsInfo.refreshRecordingsInfo(this.configSettings.meterpointName, protocol.dataAvailableFrom);
	}

	//////////////////////////////////////////
	// Settings parser refresh /////////////////
	/////////////////////////////////////////
	
	private void retrieveAllCurrentConfigSettings() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(protocol.runScriptWithCompressedResult("grep -s -v \"^#\" /home/xxx/current.*")));
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		OutputStreamWriter sinkWriter = new OutputStreamWriter(sink);
		try {
			String line = reader.readLine();
			while (line != null) {
				if (line.startsWith("/home/xxx/current.")) {
					line = line.substring("/home/xxx/current.".length(), line.length());
					int seperatorPos = line.indexOf(':');
					line = line.substring(0, seperatorPos) + '/' + line.substring(seperatorPos + 1);
					sinkWriter.write(line + '\r');
				}
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
		sinkWriter.flush();
		// Cleared only after all output is read, so a read failure keeps the previous settings.
		settings.clear();
		settings.load(new ByteArrayInputStream(sink.toByteArray()));
	}
	
	public void retrieveSettings() throws IOException {
		// The map must be rebuilt before any parser reads it. The firmware version is added under
		// config/ like any other setting.
		this.retrieveAllCurrentConfigSettings();
		this.settings.setProperty("config/FirmwareVersion", this.protocol.firmwareVersion);
		this.configSettings.readFrom(this.settings);
		this.calibSettings.readFrom(this.settings, true);
		this.clockSettings.readFrom(this.settings, true);
		this.ethernetCommsSettings.read(this.settings);
		this.modemCommsSettings.read(this.settings);
		this.relayCommsSettings.read(this.settings);
		this.emailAlertingCommsSettings.read(this.settings);
		this.protocol.refreshInfo();
		this.protocol.getClocks();
	}
}
