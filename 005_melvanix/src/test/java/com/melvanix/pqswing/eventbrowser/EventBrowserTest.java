/*
 * Opens the event browser on a freshly installed default profile whose data source is
 * StoreFixture's store, limited to StoreFixture.METER_POINT. The tests check classification,
 * interval stepping, the quick view and the clipboard export. openBrowser points user.home at a
 * temporary folder, installs the profile, builds the GUIContext and swaps in the fixture data
 * before the controller is built, so the browser reads that store from its first load. The tests
 * change the eventClassification of the kept prefs object, then call doReload so the browser
 * classifies again. close is guarded because a headless skip leaves context null.
 */
package com.melvanix.pqswing.eventbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jgoodies.swing.panels.SimpleInternalFrame;
import com.melvanix.pq.standards.EN50160S_1995_Standard;
import com.melvanix.pq.standards.NRS048_1996_Standard;
import com.melvanix.pq.standards.NRS048_2003_Standard;
import com.melvanix.pqrm.singleuser.GUIContextFactory;
import com.melvanix.pqrm.singleuser.ProfileSettingsInstaller;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.manager.StoreFixture;
import com.melvanix.pqswing.settings.GlobalPreferences;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The event browser on the dip of StoreFixture, opened as the main menu's view-events opens it. */
public class EventBrowserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GUIContext context;
    private GlobalPreferences prefs;
    private EventBrowserController browser;

    @Before
    public void openBrowser() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File home = tmp.newFolder("home");
        // Redirecting user.home makes the profile installer and factory write under the temporary
        // folder.
        System.setProperty("user.home", home.getPath());
        new ProfileSettingsInstaller().installDefaultProfile();
        GUIContextFactory factory = new GUIContextFactory("5.0", "test");
        factory.setProfile(home + "/.melvanix/pq");
        context = factory.getGUIContext();
        context.dataSource = StoreFixture.create(tmp.newFolder("data"));
        prefs = context.globalPreferencesStore.getPreferences();
        // The classification is set before the controller is built, so the first load already uses
        // NRS048 2003.
        prefs.eventClassification = GlobalPreferences.EVENT_CLASS_NRS048_2003;
        browser = new EventBrowserController(context);
        browser.setMeterPoints(new String[] {StoreFixture.METER_POINT});
        new WindowController(context, null).changeContents(browser, 600, 600);
    }

    @After
    public void close() {
        if (context != null)
            context.dataSource.close();
    }

    @Test(timeout = 60000)
    public void dipIsClassifiedPerPreferenceAndTheDatesStep() throws Exception {
        // 200 ms down to 150 of 230 V
        EventListTableModel events = browser.mainPanel.tableModel;
        // The fixture holds a single dip. Each reload after a preference change must put that same
        // event under the chosen standard's class, which is checked by identity against the
        // standard's constant.
        assertEquals(1, events.getRowCount());
        assertSame(NRS048_2003_Standard.DIP_S_EVENTCLASS, events.getEventAt(0).getClassification());
        prefs.eventClassification = GlobalPreferences.EVENT_CLASS_NRS048;
        browser.doReload();
        assertSame(NRS048_1996_Standard.DIP_S_EVENTCLASS, events.getEventAt(0).getClassification());
        prefs.eventClassification = GlobalPreferences.EVENT_CLASS_EN50160;
        browser.doReload();
        assertSame(EN50160S_1995_Standard.DIP_EVENTCLASS, events.getEventAt(0).getClassification());

        // two whole weeks up to the Monday after the last recording, stepped by two weeks
        assertEquals("Events from Mon 19 Apr 2010 to Sun 02 May 2010 at Substation A", browser.mainPanel.eventListBorder.getTitle());
        // The interval steps back by its full fourteen days: from Mon 19 Apr to Mon 05 Apr, now
        // ending on Sun 18 Apr. No event lies there, so the table is empty until doNextInterval
        // brings the dip's row back.
        browser.doPreviousInterval();
        assertEquals("Events from Mon 05 Apr 2010 to Sun 18 Apr 2010 at Substation A", browser.mainPanel.eventListBorder.getTitle());
        assertEquals(0, events.getRowCount());
        browser.doNextInterval();
        assertEquals(1, events.getRowCount());
    }

    @Test(timeout = 60000)
    public void selectedDipShowsItsQuickViewChartAndConfiguration() throws Exception {
        // Selecting the row fills the quick view container; its first component is a framed view
        // titled for dips and swells.
        browser.mainPanel.eventTable.setRowSelectionInterval(0, 0);
        assertEquals("Dip/Swell View", ((SimpleInternalFrame) browser.mainPanel.quickViewContainer.getComponent(0)).getTitle());
        // its cycle RMS in the charter, and its configuration in the template editor
        browser.doShowPhasors();
        browser.doViewTemplate();
        List<String> titles = new ArrayList<String>();
        // The phasor and template views open as separate frames, so they are found by title among
        // all frames of the process.
        for (Frame f : Frame.getFrames())
            titles.add(f.getTitle());
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("PQ Event Profile", "Configuration Template Editor")));
    }

    @Test(timeout = 60000)
    public void exportCopiesTheListToTheClipboard() throws Exception {
        // In the expected line, the residual of 65.2% is 150 V of 230 V (150 / 230 = 0.652), and
        // 0.200 is the 200 ms duration in seconds.
        browser.doExport();
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied, copied.contains("\nSubstation A\tSat 1 May 2010\t00:15:00.000\tDip type S\t1\t0.200\t65.2%\t150.0 Volt minimum"));
    }
}
