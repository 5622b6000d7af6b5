package com.melvanix.autoretriever.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvanix.autoretriever.model.pqrm.GlobalPreferencesStore;
import com.melvanix.autoretriever.model.pqrm.PqrmContext;
import com.melvanix.recorders.vecto1.VectoRetrievalFacade;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.VectoRecorder;
import standin.XmppRecorderLink;

/** The AutoRetriever's roster schedules through prosody (stubs/xmpp/start.sh). */
public class JabberScheduleUpdaterTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Before
    public void messagingOn() throws IOException {
        try {
            new Socket("127.0.0.1", 5222).close();
        } catch (IOException e) {
            Assume.assumeNoException("no XMPP server on 127.0.0.1:5222", e);
        }
        // These preferences turn XMPP on and give the server address, service name and account.
        // The updater and PqrmContext read them through the store set on the next line.
        FileUtils.writeStringToFile(new File(home.getRoot(), ".melvanix/pq/preferences/global_preferences.properties"),
                "xmpp.enabled=true\nxmpp.server=127.0.0.1\nxmpp.servername=localhost\nxmpp.username=pqrm\nxmpp.password=pqrm\n");
        // The store is replaced on the shared singleton, so the setting outlasts the test.
        PqrmContext.singleton.globalPreferencesStore = new GlobalPreferencesStore(home.getRoot().getAbsolutePath());
    }

    @Test
    public void rosterRecordersBecomeSchedulesThatFollowPresence() throws Exception {
        // Only presence matters here, so no recorder is started behind the link.
        XmppRecorderLink vecto = new XmppRecorderLink("vec0001", "recorder", 1, "127.0.0.1", "localhost");
        vecto.connect();
        Schedule schedule = new Schedule(home.newFolder("schedules").getPath());
        JabberScheduleUpdater updater = new JabberScheduleUpdater(schedule);
        try {
            // the updater gives the roster 5 s to arrive
            Thread.sleep(7000);
            Map<String, ScheduleEntry> byAddress = new HashMap<String, ScheduleEntry>();
            for (ScheduleEntry e : schedule.entries) byAddress.put(e.getAddress(), e);
            // imp0001 has an entry even though no link logs in as it, so it is expected to be a
            // roster contact and offline.
            ScheduleEntry vec = byAddress.get("vec0001@localhost");
            assertEquals(ScheduleEntry.RECORDER_VECTO, vec.getRecorderType());
            assertTrue(vec.isXMPPCommmsResource());
            assertTrue(vec.isOnline());
            assertFalse(byAddress.get("imp0001@localhost").isOnline());
            // a job for an offline recorder fails at once
            assertFalse(PqrmContext.singleton.isOnline("imp0001@localhost"));
            // After the link disconnects, 1 s is given for its unavailable presence to reach the
            // updater.
            vecto.disconnect();
            Thread.sleep(1000);
            assertFalse(vec.isOnline());
            assertNotNull(vec.getLastPresenceUpdate());
        } finally {
            updater.shutdown();
            vecto.disconnect();
        }
    }

    @Test
    public void onlineRosterRecorderIsRetrievedIntoTheStore() throws Exception {
        String profile = PqrmContext.LOCALPROFILE_PATH;
        // The profile path is set before createLocalDataSource so the store is made under the
        // temporary folder. The old value is put back in finally.
        PqrmContext.LOCALPROFILE_PATH = home.getRoot().getPath();
        PqrmContext.singleton.dataSource = PqrmContext.singleton.createLocalDataSource();
        VectoRecorder recorder = new VectoRecorder(0);
        recorder.start();
        // The link relays requests to the VectoRecorder's free port.
        XmppRecorderLink vecto = new XmppRecorderLink("vec0001", "recorder", recorder.getPort(), "127.0.0.1", "localhost");
        vecto.connect();
        Schedule schedule = new Schedule(home.newFolder("schedules").getPath());
        JabberScheduleUpdater updater = new JabberScheduleUpdater(schedule);
        try {
            Thread.sleep(7000);
            for (ScheduleEntry e : schedule.entries) {
                if (!e.getAddress().equals("vec0001@localhost")) continue;
                // the job JobScheduler makes for a Vecto schedule, run as its executor runs it
                JobStatus job = new JobStatus(e, new VectoProvoRetrieveJob(new VectoRetrievalFacade(), false));
                // The job runs on the test thread, so its status is final when the checks below
                // read it.
                job.getJob().run();
                assertEquals("Success", job.getStatus());
                assertEquals("VEC1234", job.getRecorder());
                assertNotNull(PqrmContext.singleton.dataSource.findMostRecentCtdat(job.getMeterPoint()));
                return;
            }
            throw new AssertionError("no schedule for vec0001");
        } finally {
            updater.shutdown();
            vecto.disconnect();
            recorder.stop();
            // The data store is closed before the profile path is restored, so the next test
            // starts with the original path.
            PqrmContext.singleton.dataSource.close();
            PqrmContext.LOCALPROFILE_PATH = profile;
        }
    }
}
