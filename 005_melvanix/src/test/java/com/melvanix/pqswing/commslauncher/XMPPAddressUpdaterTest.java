package com.melvanix.pqswing.commslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.settings.GlobalPreferencesStore;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.XmppRecorderLink;

/** The Online Recorders list through prosody (stubs/xmpp/start.sh), as AddressbookController fills it. */
public class XMPPAddressUpdaterTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void rosterRecordersAreListedWithTheirPresence() throws Exception {
        try {
            // Probing port 5222 first turns a missing server into a skipped test, not a failure
            // deep in the connection setup.
            new Socket("127.0.0.1", 5222).close();
        } catch (IOException e) {
            Assume.assumeNoException("no XMPP server on 127.0.0.1:5222", e);
        }
        // The path is relative to the root that GlobalPreferencesStore is given on the lines
        // below.
        FileUtils.writeStringToFile(new File(home.getRoot(), ".melvanix/pq/preferences/global_preferences.properties"),
                "xmpp.enabled=true\nxmpp.server=127.0.0.1\nxmpp.servername=localhost\nxmpp.username=pqrm\nxmpp.password=pqrm\n");
        GUIContext context = new GUIContext();
        context.globalPreferencesStore = new GlobalPreferencesStore(home.getRoot().getAbsolutePath());
        XmppRecorderLink provo = new XmppRecorderLink("pro0001", "recorder", 1, "127.0.0.1", "localhost");
        provo.connect();
        XMPPConnection con = context.getXMPPConnection();
        EventList<LiveConnection> addresses = new BasicEventList<LiveConnection>();
        XMPPAddressUpdater updater = new XMPPAddressUpdater(addresses, con);
        updater.start();
        try {
            // The list is filled while the test sleeps; if pro0001 has not appeared after one
            // second, pro stays null and the next assertion throws.
            Thread.sleep(1000);
            LiveConnection pro = null;
            for (LiveConnection c : addresses) {
                if (c.getNetworkAddress().equals("pro0001@localhost")) pro = c;
            }
            assertEquals("Provo Lab", pro.getName());
            assertEquals(RecorderCommsAddress.RECORDERTYPE_PROVO, pro.getRecorderType());
            assertTrue(pro.isAvailable());
            provo.disconnect();
            Thread.sleep(1000);
            // The same LiveConnection object is checked after the disconnect, so the updater must
            // change the entry in place rather than replace it.
            assertFalse(pro.isAvailable());
        } finally {
            updater.stop();
            con.disconnect();
            // This runs on the failure paths too, which is why it is repeated after the disconnect
            // in the try body.
            provo.disconnect();
        }
    }
}
