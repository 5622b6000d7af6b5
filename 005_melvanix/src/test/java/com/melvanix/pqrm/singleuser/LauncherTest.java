/*
 * Runs Launcher and the preferences dialog with user.home set to a temporary folder, so each test
 * starts with no profile and the real home is untouched. The first test starts the program twice.
 * One start stores a meter point's configuration, and the next must list that meter point in the
 * main window. The second test saves preferences edited through the dialog and reads them back
 * with a new store. The third fakes a modem on a pseudo-terminal and checks that the dialog's
 * Search installs a transport that connects.
 */
package com.melvanix.pqrm.singleuser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.melvanix.comms.transports.modem.ModemTransport;
import com.melvanix.pqswing.addressbook.TransportFactory;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.mainmenu.PreferencesDialog;
import com.melvanix.pqswing.settings.GlobalPreferences;
import com.melvanix.pqswing.settings.GlobalPreferencesStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PQ Recorder Manager's start-up, preferences and modem search as the program joins them, on an
 * empty home folder.
 */
public class LauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The real user.home, put back after each test.
     */
    private String userHome;
    /**
     * Set only by the modem test; it is destroyed afterwards.
     */
    private Process socat;

    @Before
    public void emptyHome() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void restore() {
        System.setProperty("user.home", userHome);
        // Set only by the modem test; it is cleared so the pty path does not reach other tests.
        System.clearProperty("serialio.ports");
        if (socat != null)
            socat.destroy();
    }

    @Test
    public void firstStartInstallsProfileAndNextStartListsTheStoresMeterPoints() throws Exception {
        Launcher first = new Launcher();
        first.initStorage();
        assertTrue(new File(tmp.getRoot(), ".melvanix/pq/preferences/global_preferences.properties").exists());
        Properties config = new Properties();
        config.setProperty("config/MeterpointID", "3");
        config.setProperty("config/ConfigDate", "2010/05/01 00:00:00.000");
        config.setProperty("config/MeterpointName", "Substation A");
        first.storage.dataSource.saveConfig("imp42", config);
        // Closed before the second Launcher opens the store under the same home.
        first.storage.dataSource.close();

        Launcher next = new Launcher();
        next.initStorage();
        next.showGUI();
        // An empty task waited on with invokeAndWait returns only after the event thread has run
        // what showGUI queued, so the frame is built before its lists are read.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        List<Object> listed = new ArrayList<Object>();
        for (Frame frame : Frame.getFrames())
            if (frame.isVisible() && "PQ Recorder Manager".equals(frame.getTitle())) {
                for (JList list : find(frame, JList.class))
                    for (int i = 0; i < list.getModel().getSize(); i++)
                        listed.add(list.getModel().getElementAt(i));
                // Hidden so that later tests, which check isVisible, skip this frame.
                frame.setVisible(false);
            }
        next.storage.dataSource.close();
        // Comparing the string form of every listed entry at once makes an extra or duplicated
        // entry fail.
        assertEquals("[Substation A]", listed.toString());
    }

    @Test
    public void preferencesEditedInTheDialogAreReadAfterARestart() throws Exception {
        GUIContext context = installedProfile();
        GlobalPreferences prefs = context.globalPreferencesStore.getPreferences();
        prefs.trendsQueryIntervalInWeeks = 3;
        prefs.eventClassification = GlobalPreferences.EVENT_CLASS_EN50160;
        prefs.xmppUsername = "alice";
        prefs.fastTrendsDefaultLayout = "Mine";
        // no 3-second layouts to list: the choice made before stays
        FileUtils.deleteDirectory(new File(tmp.getRoot(), ".melvanix/pq/chartlayouts/sec3"));
        // as WindowController.doShowPreferences: the controls are filled, read back and saved
        PreferencesDialog dialog = new PreferencesDialog(context, null, false);
        dialog.showModal(prefs);
        dialog.readSettings(prefs);
        dialog.dispose();
        context.globalPreferencesStore.savePreferences();

        // A fresh store is used, so the assertions pass only if the values were written by
        // savePreferences.
        GlobalPreferences read = new GlobalPreferencesStore(null).getPreferences();
        assertEquals(3, read.trendsQueryIntervalInWeeks);
        assertEquals(GlobalPreferences.EVENT_CLASS_EN50160, read.eventClassification);
        assertEquals("alice", read.xmppUsername);
        assertEquals("Mine", read.fastTrendsDefaultLayout);
    }

    @Test
    public void modemSearchInstallsTheModemAnsweringOnAPty() throws Exception {
        // Skipped rather than failed where socat is not installed at that path.
        assumeTrue(new File("/usr/bin/socat").canExecute());
        File script = tmp.newFile("modem.sh");
        FileWriter w = new FileWriter(script);
        // The script reads lines ending in carriage return. It answers dial commands with CONNECT
        // 9600 and any other line containing AT with OK.
        w.write("while IFS= read -r -d $'\\r' l; do case \"$l\" in ATD*) printf 'CONNECT 9600\\r\\n' ;;"
                + " *AT*) printf 'OK\\r\\n' ;; esac; done\n");
        w.close();
        String port = new File(tmp.getRoot(), "ttyM0").getPath();
        // Links a raw pty with echo off at the port path, wired to the script's input and output.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "SYSTEM:bash " + script).start();
        // Waits up to 50 x 100 ms = 5 s for the link to appear.
        for (int i = 0; i < 50 && !new File(port).exists(); i++)
            Thread.sleep(100);
        System.setProperty("serialio.ports", port);
        GUIContext context = installedProfile();

        PreferencesDialog dialog = new PreferencesDialog(context, null, false);
        for (AbstractButton button : find(dialog, AbstractButton.class))
            if ("Search".equals(button.getText()))
                button.doClick();
        dialog.dispose();

        TransportFactory transports = new TransportFactory(context.addressStore.folder);
        // The listed name uses the port's file name, not its full path.
        assertArrayEquals(new String[] {"Hayes compatible modem on ttyM0"}, transports.listModemTransports());
        ModemTransport modem = (ModemTransport) transports.createModemTransport("Hayes compatible modem on ttyM0", "5551234");
        modem.connect();
        assertTrue(modem.isConnected());
        modem.disconnect();
    }

    private GUIContext installedProfile() throws Exception {
        new ProfileSettingsInstaller().installDefaultProfile();
        GUIContextFactory factory = new GUIContextFactory("5.0", "20111111");
        factory.setProfile(new File(tmp.getRoot(), ".melvanix/pq").getPath());
        return factory.getGUIContext();
    }

    /**
     * Searches depth first; a matching container's children are searched too.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(find((Container) c, type));
        }
        return found;
    }
}
