/*
 * Exercises CommsSession end to end over a real TCP connection to an ImpedoRecorder. Before each
 * test a fresh recorder is started, an HSQLDB-backed store is opened in a temporary folder, and a
 * session is opened at view level with its settings already read. Each test raises the login level
 * where its job needs it, runs one job (meters, password change, clock sync and clock source,
 * retrieval, configuration, comms settings or upgrade), and checks the outcome by reading it back
 * from the recorder or the store. Teardown ends the protocol session before dropping the
 * transport, then stops the recorder and closes the store.
 */
package com.melvanix.recorders.impedo1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvanix.comms.transports.TCPTransport;
import com.melvanix.ctdatstore.CtdatFilesStore;
import com.melvanix.ctdatstore.DefaultDataSource;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.configs.ConfigTemplate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ImpedoRecorder;

/**
 * The recorder-window jobs as ImpedoCommsController joins them, through a TCP transport to the
 * Impedo stand-in on a loopback port.
 */
public class CommsSessionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Constructed with 0; the port actually used is the one start() returns in connect(), which is
	 * kept in port and passed to every open().
	 */
	private ImpedoRecorder recorder = new ImpedoRecorder(0);
	private int port;
	private TCPTransport transport;
	private DefaultDataSource store;
	private CommsSession session;

	/**
	 * The order matters: the recorder must be listening before open() connects, and the store must
	 * exist first because CommsSession takes it. retrieveSettings fills session.settings, which
	 * later tests read, for example when saving the config to the store or building a template.
	 */
	@Before
	public void connect() throws Exception {
		port = recorder.start();
		store = openStore(tmp.newFolder("data"));
		session = open("");
		session.retrieveSettings();
	}

	/** A store on an HSQLDB file database in the folder, with the shipped mappings. */
	static DefaultDataSource openStore(File data) throws IOException {
		// With hbm2ddl.auto set to update, Hibernate creates the tables on first use, so the empty
		// temporary folder needs no prepared schema; the database files are named pqrm3 inside
		// that folder.
		Configuration cfg = new Configuration();
		cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
		cfg.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver");
		cfg.setProperty("hibernate.connection.username", "sa");
		cfg.setProperty("hibernate.hbm2ddl.auto", "update");
		cfg.setProperty("hibernate.connection.url", "jdbc:hsqldb:" + data + File.separator + "pqrm3");
		cfg.addResource("com/melvanix/ctdatstore/ConfigFileRef.hbm.xml");
		cfg.addResource("com/melvanix/ctdatstore/CtdatFileRef.hbm.xml");
		return new DefaultDataSource(cfg, new CtdatFilesStore(data.getAbsolutePath()));
	}

	/** A new connection, logged in as viewer with the given password, the way the GUI connects. */
	private CommsSession open(String password) throws IOException {
		// Each call replaces the transport field, so disconnect() always closes the latest
		// connection, including the one reopened by the password test.
		transport = new TCPTransport();
		transport.setIp("127.0.0.1");
		transport.setPort(port);
		transport.connect();
		CommsSession s = new CommsSession(store, transport, new ImpedoProtocol(transport));
		s.protocol.refreshInfo();
		s.doLogin(password, CommsSession.ACCESS_VIEW);
		return s;
	}

	/**
	 * The protocol session is ended while the transport is still up, because ending it needs the
	 * connection; the store is closed last.
	 */
	@After
	public void disconnect() throws Exception {
		session.protocol.endSession();
		transport.disconnect();
		recorder.stop();
		store.close();
	}

	@Test
	public void metersShowTheRecordersReadings() throws Exception {
		// The raw meters are read first, and the facade's refresh calls then turn them into the
		// values asserted below. Tolerances are 230 ± 15 V, 50 ± 0.1 Hz and -120 ± 1 for phase 1's
		// relative angle.
		session.readAllRealtimeMeters();
		session.realtimeFacade.refresh();
		session.realtimeFacade.refreshHarmonics();
		RealtimeMeterFacade meters = session.realtimeFacade;
		assertEquals(230, meters.vRMS[0], 15);
		assertEquals(50, meters.frequency, 0.1);
		assertEquals(-120, meters.vAngleRelative[1], 1);
		assertTrue(meters.pfRMS[0] > 0.5 && meters.pfRMS[0] < 1);
		assertEquals(100, meters.harmVPerc[1][0], 1);
		assertTrue(meters.harmVPerc[3][0] > 0.5);
		assertEquals(345, session.sec3Meter.getFullScale("V.ALL.MAG.RMS"), 1);
	}

	@Test
	public void changedPasswordIsNeededForThatLevel() throws Exception {
		// With admin access from an empty password, the CONFIG password is set to "secret". After
		// reconnecting, "wrong" must fail and "Secret" must pass, so the test expects the check to
		// ignore letter case.
		assertTrue(session.doLogin("", CommsSession.ACCESS_ADMIN));
		session.changePassword(CommsSession.ACCESS_CONFIG, "secret");
		session.protocol.endSession();
		transport.disconnect();
		session = open("");
		assertFalse(session.doLogin("wrong", CommsSession.ACCESS_CONFIG));
		assertEquals(CommsSession.ACCESS_VIEW, session.accessLevel); // back on the viewer login
		assertTrue(session.doLogin("Secret", CommsSession.ACCESS_CONFIG));
	}

	@Test
	public void clockIsSyncedAndItsSourceConfigured() throws Exception {
		// Before the sync, the recorder's clock must be more than 10 s away from system time, and
		// afterwards within 2 s. The LISTEN mode is then checked by reading the settings back.
		assertTrue(session.doLogin("", CommsSession.ACCESS_CONFIG));
		session.protocol.getClocks();
		assertTrue(session.protocol.systemTime.getTime() - session.protocol.impedoTime.getTime() > 10000);
		session.protocol.syncClock(true);
		session.protocol.getClocks();
		assertEquals(session.protocol.systemTime.getTime(), session.protocol.impedoTime.getTime(), 2000);

		Properties clock = new Properties();
		clock.setProperty("mode", "LISTEN");
		session.configureClocks(clock);
		session.retrieveSettings();
		assertTrue(session.clockSettings.syncingFromSerial());
	}

	@Test
	public void recordingsAreDownloadedIntoTheStore() throws Exception {
		// The retrievable byte count must be positive before retrieval and 0 after it. The store
		// is given the recorder's settings under its name before retrieveAll, and trend and dip
		// files must then exist for meter point "Lab".
		session.refreshRecordingsInfo();
		assertTrue(session.recordingsInfo.getTotalRetrievableBytes() > 0);
		store.saveConfig(session.protocol.recorderName, session.settings);
		assertTrue(session.doLogin("", CommsSession.ACCESS_RETRIEVE));
		assertTrue(session.retriever.retrieveAll(session.recordingsInfo.getTotalRetrievableBytes()));
		session.refreshRecordingsInfo();
		assertEquals(0, session.recordingsInfo.getTotalRetrievableBytes());
		assertFalse(store.findCtdats("Lab", "Storer.Trend.AveParams", null, null).isEmpty());
		assertFalse(store.findCtdats("Lab", "Event.Dip.0", null, null).isEmpty());
	}

	@Test
	public void appliedConfigurationStartsANewSession() throws Exception {
		// The template comes from the current settings and is uploaded while in configuration
		// mode. The clocks are read so the new session starts at the recorder's own time. After
		// the settings are read back, storage must not be paused and the meter point name and
		// session ID must match.
		assertTrue(session.doLogin("", CommsSession.ACCESS_CONFIG));
		ConfigTemplate template = new ConfigTemplate();
		template.readFrom(session.settings);
		session.enterConfigurationMode();
		session.uploadTemplate(template);
		session.protocol.getClocks();
		ConfigSettingsParser config = new ConfigSettingsParser(session.settings, session.protocol.recorderName);
		config.meterpointName = "Feeder 7";
		config.startNewSession(session.protocol.impedoTime);
		session.applyConfiguration(config.asProperties());
		session.retrieveSettings();
		assertFalse(session.protocol.statusStoragePaused);
		assertEquals("Feeder 7", session.configSettings.meterpointName);
		assertEquals(config.sessionID, session.configSettings.sessionID);
	}

	@Test
	public void commsSettingsAreSentToTheRecorder() throws Exception {
		// The new address is expected to come back from the recorder after retrieveSettings
		// re-reads the settings.
		assertTrue(session.doLogin("", CommsSession.ACCESS_ADMIN));
		session.ethernetCommsSettings.setIpAddress("127.0.0.2");
		session.applyCommsConfiguration();
		session.retrieveSettings();
		assertEquals("127.0.0.2", session.ethernetCommsSettings.getIpAddress());
	}

	@Test
	public void upgradePackageIsUploadedWhole() throws Exception {
		assertTrue(session.doLogin("", CommsSession.ACCESS_ADMIN));
		// The byte pattern repeats every 251 bytes, so a chunk that is dropped, repeated or
		// shifted by a transfer block size is likely to break the final byte-for-byte comparison
		// with the file downloaded back.
		byte[] pack = new byte[70000];
		for (int i = 0; i < pack.length; i++)
			pack[i] = (byte) (i % 251);
		session.upgrade(new ByteArrayInputStream(pack));
		final ByteArrayOutputStream onRecorder = new ByteArrayOutputStream();
		session.protocol.downloadFile("../impedo/impedo.tar.F", 0, new ImpedoProtocol.DownloadDestination() {
			public void process(int size, byte[] data) {
				onRecorder.write(data, 0, size);
			}
		});
		assertArrayEquals(pack, onRecorder.toByteArray());
	}
}
