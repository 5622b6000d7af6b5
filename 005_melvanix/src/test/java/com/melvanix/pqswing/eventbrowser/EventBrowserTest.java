package com.melvanix.pqswing.eventbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jgoodies.swing.panels.SimpleInternalFrame;
import com.melvanix.pqrm.singleuser.GUIContextFactory;
import com.melvanix.pqrm.singleuser.ProfileSettingsInstaller;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.manager.StoreFixture;
import com.melvanix.pqswing.settings.GlobalPreferences;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The event browser on the dip of StoreFixture, opened as the main menu's view-events opens it. */
public class EventBrowserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void dipIsClassifiedPerPreferenceShownInItsQuickViewAndStepsWithTheDates() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File home = tmp.newFolder("home");
        System.setProperty("user.home", home.getPath());
        new ProfileSettingsInstaller().installDefaultProfile();
        GUIContextFactory factory = new GUIContextFactory("5.0", "test");
        factory.setProfile(home + "/.melvanix/pq");
        GUIContext context = factory.getGUIContext();
        context.dataSource = StoreFixture.create(tmp.newFolder("data"));
        GlobalPreferences prefs = context.globalPreferencesStore.getPreferences();
        prefs.eventClassification = GlobalPreferences.EVENT_CLASS_NRS048_2003;
        EventBrowserController browser = new EventBrowserController(context);
        browser.setMeterPoints(new String[] {StoreFixture.METER_POINT});
        new WindowController(context, null).changeContents(browser, 600, 600);

        // 200 ms down to 150 of 230 V
        EventListTableModel events = browser.mainPanel.tableModel;
        assertEquals(1, events.getRowCount());
        assertEquals("Dip type S", String.valueOf(events.getValueAt(0, EventListTableModel.COL_CLASS)));
        prefs.eventClassification = GlobalPreferences.EVENT_CLASS_NRS048;
        browser.doReload();
        assertEquals("Dip type S", String.valueOf(events.getValueAt(0, EventListTableModel.COL_CLASS)));
        prefs.eventClassification = GlobalPreferences.EVENT_CLASS_EN50160;
        browser.doReload();
        assertEquals("Dip", String.valueOf(events.getValueAt(0, EventListTableModel.COL_CLASS)));

        browser.mainPanel.eventTable.setRowSelectionInterval(0, 0);
        assertEquals("Dip/Swell View", ((SimpleInternalFrame) browser.mainPanel.quickViewContainer.getComponent(0)).getTitle());
        // its cycle RMS in the charter, and its configuration in the template editor
        browser.doShowPhasors();
        browser.doViewTemplate();
        List<String> titles = new ArrayList<String>();
        for (Frame f : Frame.getFrames())
            titles.add(f.getTitle());
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("PQ Event Profile", "Configuration Template Editor")));

        // two whole weeks up to the Monday after the last recording, stepped by two weeks
        assertEquals("Events from Mon 19 Apr 2010 to Sun 02 May 2010 at Substation A", browser.mainPanel.eventListBorder.getTitle());
        browser.doPreviousInterval();
        assertEquals("Events from Mon 05 Apr 2010 to Sun 18 Apr 2010 at Substation A", browser.mainPanel.eventListBorder.getTitle());
        assertEquals(0, events.getRowCount());
        browser.doNextInterval();
        assertEquals(1, events.getRowCount());
        context.dataSource.close();
    }
}
