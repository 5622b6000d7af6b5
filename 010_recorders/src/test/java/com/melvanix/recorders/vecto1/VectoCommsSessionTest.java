package com.melvanix.recorders.vecto1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvanix.comms.transports.TCPTransport;
import com.melvanix.ctdatstore.CtdatFilesStore;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.recorders.provo2.VectoProvoNativeRetrievalService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.VectoRecorder;

/** The Vecto recorder-window jobs, through VectoCommsSession as VectoCommsController joins them. */
public class VectoCommsSessionTest {

    /**
     * JUnit makes a new temporary folder for each test and deletes it afterwards; retrieval writes
     * its rev files there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VectoRecorder recorder;
    private TCPTransport transport = new TCPTransport();
    private VectoCommsSession session;

    @Before
    public void connect() throws IOException {
        // The recorder is made with port 0 and the real port is read back with `getPort`, rather
        // than fixed in the test.
        recorder = new VectoRecorder(0);
        recorder.start();
        transport.setIp("127.0.0.1");
        transport.setPort(recorder.getPort());
        transport.connect();
        session = VectoCommsSession.searchForSingleVecto(new VectoProtocol(transport));
        session.grabComms();
        assertTrue(session.login(VectoCommsSession.ACCESSLEVEL_VIEW, ""));
        // Configuration is read before meters; the tests read both `session.contents` and
        // `session.status`.
        session.getConfiguration();
        session.readMeters();
    }

    @After
    public void disconnect() throws IOException {
        transport.disconnect();
        recorder.stop();
    }

    @Test
    public void connectReadsSettings() {
        assertEquals("VEC1234", session.contents.getRecorderName());
        assertEquals("Vecto Lab", session.contents.getMeterPointName());
        assertTrue(session.contents.calib.isValid());
        assertEquals(230, session.contents.config.declaredV, 0.01);
        assertEquals(-10, session.contents.config.dipLowerTrigger, 0.1);
        // The trend interval is in milliseconds: 600000 is ten minutes.
        assertEquals(600000, session.contents.config.trendInterval);
    }

    @Test
    public void metersAndWaveformsShowTheSupply() throws IOException {
        session.readWaveforms();
        // Harmonics are computed on the status after the waveforms have been read into it.
        session.status.calcHarmonics();
        assertEquals(50, session.status.frequency, 0.05);
        assertEquals(230, session.status.vMag[0], 4);
        // Phase B's angle relative to phase A is expected near -120, within 1.
        assertEquals(-120, session.status.vAngleRelative[1], 1);
        assertEquals(3.0, session.status.harmonicsMag[0][3], 0.1);
        assertEquals(0, session.status.harmonicsMag[0][4], 0.1);
        // Entry 1 of phase C's `harmonicsVolt` is checked against that phase's magnitude, within
        // 1.
        assertEquals(session.status.vMag[2], session.status.harmonicsVolt[2][1], 1);
    }

    @Test
    public void clockSyncTakesTheLagAway() throws IOException {
        // The recorder starts about 7500 ms adrift. The 7 s clock-sync event checked in
        // `retrievalKeepsARevAndStoresItsRecordings` comes from this lag.
        assertEquals(7500, session.status.timeLag, 1000);
        session.syncClock();
        session.readMeters();
        assertEquals(500, session.status.timeLag, 1000);
    }

    @Test
    public void configureStartsTheNewConfiguration() throws IOException {
        Date configDate = new Date();
        session.contents.config.trendInterval = 60000;
        session.contents.config.metaData.get(0).value = "Feeder 7";
        session.configure(configDate);

        // The config is replaced with a blank one so that the asserts below can only pass on
        // values read back from the recorder.
        session.contents.config = new VectoConfig();
        session.getConfiguration();
        session.readMeters();
        assertEquals("Feeder 7", session.contents.getMeterPointName());
        assertEquals(60000, session.contents.config.trendInterval);
        // The dip trigger was not changed, so it must still read -10 after reconfiguring.
        assertEquals(-10, session.contents.config.dipLowerTrigger, 0.1);
        // The dates are compared in whole seconds, so lost milliseconds do not fail the test.
        assertEquals(configDate.getTime() / 1000, session.contents.config.configDate.getTime() / 1000);
        // Storage is expected to be back at position 0 after `configure`.
        assertEquals(0, session.status.getStoragePosition());
    }

    @Test
    public void retrievalKeepsARevAndStoresItsRecordings() throws IOException {
        // Syncing first puts a clock-sync event into storage for retrieval to find.
        session.syncClock();
        VectoRetrievalFacade facade = new VectoRetrievalFacade();
        facade.init(session);
        final List<String> storers = new ArrayList<String>();
        final CtdatFilesStore files = new CtdatFilesStore(folder.getRoot().getAbsolutePath());
        // `getFilesStore` gets a real `CtdatFilesStore` in the temp folder, so the rev is written
        // to disk. `saveCtdat` only notes the storer name and returns a throwaway stream.
        ICtdatStore store = (ICtdatStore) Proxy.newProxyInstance(ICtdatStore.class.getClassLoader(),
                new Class[] {ICtdatStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getFilesStore")) return files;
                    if (method.getName().equals("saveCtdat")) storers.add((String) args[1]);
                    return method.getName().equals("saveCtdat") ? new ByteArrayOutputStream() : null;
                });
        VectoProvoNativeRetrievalService retriever = new VectoProvoNativeRetrievalService(store, facade);

        assertTrue(retriever.retrieveAll() > 6000);
        // After `retrieveAll`, nothing is left unretrieved.
        assertEquals(0, retriever.getUnretrievedStorageSize());
        assertTrue(storers.toString(), storers.contains("Storer.Trend.AveVHarms") && storers.contains("Event.Dip.0")
                && storers.contains("Storer.Cycle.RMS") && storers.contains("Event.System"));
        // Revs are filed under a folder named after the recorder; the first file listed is parsed.
        File[] revs = new File(folder.getRoot(), "VEC1234").listFiles();
        VectoRevFileContents rev = new VectoRevFactory().parseREV(new FileInputStream(revs[0]));
        // 288 samples at the 10-minute interval cover 48 hours.
        assertEquals(288, rev.trendSamples.size());
        assertEquals(230, rev.trendSamples.get(0).vRMS[0], 4);
        assertEquals(3.8, rev.trendSamples.get(0).vTHD[0], 0.1);
        assertEquals(8, rev.dipEvents.size());
        // The first dip's minimum is 0.63 of its pre-dip RMS on phase A.
        assertEquals(0.63, rev.dipEvents.get(0).minRMS[0] / rev.dipEvents.get(0).preRMS[0], 0.01);
        assertEquals(7, rev.clockSyncEvents.get(0).adjustmentInSeconds);
    }

    @Test
    public void passwordChangeTakesEffectByLevel() throws IOException {
        session.changePassword(VectoCommsSession.ACCESSLEVEL_ADMIN, "", "boss");
        // Once changed, the admin level no longer takes the old empty password.
        assertFalse(session.login(VectoCommsSession.ACCESSLEVEL_ADMIN, ""));
        assertFalse(session.login(VectoCommsSession.ACCESSLEVEL_ADMIN, "wrong"));
        assertTrue(session.login(VectoCommsSession.ACCESSLEVEL_ADMIN, "boss"));
        // The config level keeps its own empty password.
        assertTrue(session.login(VectoCommsSession.ACCESSLEVEL_CONFIG, ""));
        // The session is now logged in at config level, and the old admin password given is wrong,
        // so the change must throw `IOException`.
        try {
            session.changePassword(VectoCommsSession.ACCESSLEVEL_ADMIN, "", "mine");
            fail("changed the admin password with the config one");
        } catch (IOException refused) {
        }
    }

    @Test
    public void upgradeSendsTheFirmwareAndStartsAgain() throws IOException {
        // Storage must hold data first, so that the drop to 0 after the upgrade shows a restart.
        assertTrue(session.status.getStoragePosition() > 0);
        // The firmware sent is 3000 zero bytes.
        session.upgrade(new ByteArrayInputStream(new byte[3000]), new Date());
        session.readMeters();
        assertFalse(session.status.halted);
        assertEquals(0, session.status.getStoragePosition());
    }
}
