package com.melvanix.autoretriever.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvanix.autoretriever.model.pqrm.GlobalPreferencesStore;
import com.melvanix.autoretriever.model.pqrm.PqrmContext;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.XmppRecorderLink;

/** The AutoRetriever's roster schedules through prosody (stubs/xmpp/start.sh). */
public class JabberScheduleUpdaterTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void rosterRecordersBecomeSchedulesThatFollowPresence() throws Exception {
        try {
            new Socket("127.0.0.1", 5222).close();
        } catch (IOException e) {
            Assume.assumeNoException("no XMPP server on 127.0.0.1:5222", e);
        }
        FileUtils.writeStringToFile(new File(home.getRoot(), ".melvanix/pq/preferences/global_preferences.properties"),
                "xmpp.enabled=true\nxmpp.server=127.0.0.1\nxmpp.servername=localhost\nxmpp.username=pqrm\nxmpp.password=pqrm\n");
        PqrmContext.singleton.globalPreferencesStore = new GlobalPreferencesStore(home.getRoot().getAbsolutePath());
        XmppRecorderLink vecto = new XmppRecorderLink("vec0001", "recorder", 1, "127.0.0.1", "localhost");
        vecto.connect();
        Schedule schedule = new Schedule(home.newFolder("schedules").getPath());
        JabberScheduleUpdater updater = new JabberScheduleUpdater(schedule);
        try {
            // the updater gives the roster 5 s to arrive
            Thread.sleep(7000);
            Map<String, ScheduleEntry> byAddress = new HashMap<String, ScheduleEntry>();
            for (ScheduleEntry e : schedule.entries) byAddress.put(e.getAddress(), e);
            ScheduleEntry vec = byAddress.get("vec0001@localhost");
            assertEquals(ScheduleEntry.RECORDER_VECTO, vec.getRecorderType());
            assertTrue(vec.isXMPPCommmsResource());
            assertTrue(vec.isOnline());
            assertFalse(byAddress.get("imp0001@localhost").isOnline());
            // a job for an offline recorder fails at once
            assertFalse(PqrmContext.singleton.isOnline("imp0001@localhost"));
            vecto.disconnect();
            Thread.sleep(1000);
            assertFalse(vec.isOnline());
            assertNotNull(vec.getLastPresenceUpdate());
        } finally {
            updater.shutdown();
            vecto.disconnect();
        }
    }
}
