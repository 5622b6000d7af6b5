/*
 * Covers each ProvoCommsSession job against a ProvoRecorder over TCP on the port the recorder
 * reports. Setup searches, logs in at view level with an empty password and reads the settings, so
 * every test starts with session.contents filled. Tests assert on values read back: recorder name,
 * calibration, config, meter readings, clock lag and storage position. The retrieval test swaps in
 * a proxy store that records storer names, and the upgrade tests build packages in memory with
 * upp().
 */
package com.melvanix.recorders.provo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvanix.comms.transports.TCPTransport;
import com.melvanix.ctdatstore.CtdatFilesStore;
import com.melvanix.ctdatstore.ICtdatStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ProvoRecorder;

/** Each job of the Provo recorder window, through TCP against the recorder stand-in. */
public class ProvoCommsSessionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ProvoRecorder recorder = new ProvoRecorder(0);
    private TCPTransport transport = new TCPTransport();
    private ProvoProtocol protocol;
    private ProvoCommsSession session;

    @Before
    public void connect() throws IOException {
        recorder.start();
        transport.setIp("127.0.0.1");
        transport.setPort(recorder.getPort());
        transport.connect();
        protocol = new ProvoProtocol(transport);
        session = new ProvoCommsSession(protocol);
        session.search();
        assertTrue(session.login(ProvoCommsSession.ACCESSLEVEL_VIEW, ""));
        session.retrieveSettings();
    }

    @After
    public void disconnect() throws IOException {
        transport.disconnect();
        recorder.stop();
    }

    @Test
    public void connectReadsSettingsAndMeters() {
        assertEquals("PRO1234", session.contents.getRecorderName());
        assertTrue(session.contents.calib.isValid());
        assertEquals("Lab Provo", session.contents.config.getMeterPointName(""));
        assertEquals(100, session.contents.config.getVTRatio(), 0.1);
        // Index 2 of the percentage meter reading must be within 3 of 100. timeLag is in
        // milliseconds, so the expected lag is -42 s ± 2 s.
        assertEquals(100, session.getVoltageAsPercentageMeterReading()[2], 3);
        assertEquals(-42, session.contents.status.timeLag / 1000, 2);
    }

    @Test
    public void changedPasswordsLetOnlyTheRightOneIn() throws IOException {
        // The admin password is set through level 0 and the config password to "Config". An empty
        // or wrong password is then refused, while "CONFIG" is accepted, so the test expects
        // case-insensitive matching.
        assertTrue(session.changePassword((byte) 0, "Admin"));
        assertTrue(session.changePassword(ProvoCommsSession.ACCESSLEVEL_CONFIG, "Config"));
        assertFalse(session.login(ProvoCommsSession.ACCESSLEVEL_CONFIG, ""));
        assertFalse(session.login(ProvoCommsSession.ACCESSLEVEL_CONFIG, "wrong"));
        assertTrue(session.login(ProvoCommsSession.ACCESSLEVEL_CONFIG, "CONFIG"));
    }

    @Test
    public void clockSyncRemovesTheLagAndIsRefusedDuringAnEvent() throws IOException {
        // syncClock returns true when the recorder accepts the sync, and the lag read afterwards
        // must be under 2000 ms.
        assertTrue(session.syncClock());
        session.readMeters();
        assertEquals(0, session.contents.status.timeLag, 2000);

        // a dip threshold above the voltage puts the recorder in a dip
        session.contents.config.dipLowerTrigger[0] = 2 * session.contents.config.vDeclared[0];
        session.applyConfiguration();
        assertFalse(session.syncClock());
    }

    @Test
    public void appliedConfigurationIsReadBackAndStartsANewRecording() throws IOException {
        // config is the same object as session.contents.config, so retrieveSettings refills it in
        // place and the assertions read the recorder's values through this reference. After
        // configure, storage restarts at position 0 and the lag must be under 1 s.
        ProvoConfig config = session.contents.config;
        config.site = "Feeder 7";
        config.trendIntervalSeconds = 300;
        config.vDeclared = new double[] {230, 230, 230};
        session.configure();
        session.retrieveSettings();
        assertEquals("Feeder 7", config.getMeterPointName(""));
        assertEquals(300, config.trendIntervalSeconds);
        assertEquals(230, session.getVoltageMeterReading()[1], 10);
        assertEquals(0, session.contents.status.getStoragePosition());
        assertEquals(0, session.contents.status.timeLag, 1000);
    }

    @Test
    public void cyclicRecordingStartsAndStops() throws Exception {
        // The 300 ms sleep gives the cycle trender time to record before it is stopped; more than
        // 60 storage words must be added.
        long before = session.contents.status.getStoragePosition();
        session.activateCycleTrender(true);
        assertTrue(session.contents.status.activeHSProfile);
        Thread.sleep(300);
        session.activateCycleTrender(false);
        assertFalse(session.contents.status.activeHSProfile);
        // three phases every half cycle
        assertTrue(session.contents.status.getStoragePosition() - before > 60);
    }

    @Test
    public void retrievalKeepsTheRepAndStoresTrendsAndEvents() throws IOException {
        File base = folder.getRoot();
        final List<String> storers = new ArrayList<String>();
        final CtdatFilesStore files = new CtdatFilesStore(base.getAbsolutePath());
        // The proxy answers only getFilesStore and saveCtdat and returns null for every other
        // call. saveCtdat's second argument is collected as the storer name, and its output goes
        // to a throwaway ByteArrayOutputStream, so the only file checked on disk is the .rep under
        // the recorder-name folder.
        ICtdatStore store = (ICtdatStore) Proxy.newProxyInstance(ICtdatStore.class.getClassLoader(), new Class[] {ICtdatStore.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getFilesStore")) return files;
                    if (!method.getName().equals("saveCtdat")) return null;
                    storers.add((String) args[1]);
                    return new ByteArrayOutputStream();
                });
        VectoProvoNativeRetrievalService retriever = new VectoProvoNativeRetrievalService(store, new ProvoRetrievalFacade(session));

        // Fewer than 10 storage words may remain unretrieved. Exactly one .rep must exist, holding
        // two dips and a first trend section whose vRMS[0][1] is 11000 ± 400.
        assertTrue(retriever.retrieveAll() > 0);
        assertTrue(retriever.getUnretrievedStorageSize() < 10);
        assertTrue(storers.toString(), storers.containsAll(Arrays.asList("Storer.Trend.AveParams", "Event.Dip.0", "Event.Dip.1", "Event.System")));
        File[] reps = new File(base, "PRO1234").listFiles((dir, name) -> name.endsWith(".rep"));
        assertEquals(1, reps.length);
        ProvoRepFileContents rep = new ProvoRepFactory().parse(new FileInputStream(reps[0]));
        assertEquals(2, rep.dips.size());
        assertEquals(11000, rep.trendSections.get(0).vRMS[0][1], 400);
    }

    @Test
    public void upgradeProgramsTheRecorderAndRefusesOtherHardware() throws IOException {
        // After the accepted upgrade, the session searches and reads its settings again before
        // checking xilinxOK and the calibration. Hardware byte 31 must be refused with that exact
        // message.
        session.upgrade(new ByteArrayInputStream(upp(21)));
        session.search();
        session.retrieveSettings();
        assertTrue(protocol.xilinxOK);
        assertTrue(session.contents.calib.isValid());
        try {
            session.upgrade(new ByteArrayInputStream(upp(31)));
            fail();
        } catch (IOException expected) {
            assertEquals("Invalid target hardware", expected.getMessage());
        }
    }

    /**
     * The timeout makes a hang on the truncated section fail the test instead of blocking the
     * build.
     */
    @Test(timeout = 20000)
    public void truncatedUpgradeFileIsRefused() throws IOException {
        // putInt(4, 8000) overwrites the 4088 section length that upp() writes at offset 4.
        byte[] upp = upp(21);
        // the Xilinx section claims more bytes than the file holds
        ByteBuffer.wrap(upp).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 8000);
        try {
            session.upgrade(new ByteArrayInputStream(upp));
            fail();
        } catch (IOException expected) {
        }
    }

    /** Header, a Xilinx section whose start word comes after 8 bytes, and a 500-byte 251 section. */
    private static byte[] upp(int hardware) {
        // The layout is an 8-byte header whose last 4 bytes hold the section length 4088, then
        // that section, then a 4-byte length of 500 and 500 zero bytes, 8600 bytes in all. Bytes
        // 16 and 17 sit 8 bytes into the first section.
        ByteBuffer b = ByteBuffer.allocate(8 + 4088 + 4 + 500).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'h').put((byte) hardware).put((byte) 5).put((byte) 26).putInt(4088);
        b.put(16, (byte) 0xFF).put(17, (byte) 0x2A);
        b.putInt(8 + 4088, 500);
        return b.array();
    }
}
