/*
 * Copies the fixture recorder folder imp42 into an empty store whose database knows nothing of it,
 * then drives the Maintenance window's store check. A check stopped before it starts must index
 * nothing, and a full check, awaited until its action is enabled again, must index the meter point
 * and four recordings.
 */
package com.melvanix.pqswing.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The store check of the Maintenance window. */
public class MaintenanceControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checkIndexesRecordingsCopiedBehindTheStoresBack() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Installs the profile and creates the fixture store under .melvanix/pq/data, the source
        // of the copy.
        GUIContext context = StoreFixture.context(tmp.getRoot());
        File store = tmp.newFolder("store");
        context.dataSource = StoreFixture.open(store);
        FileUtils.copyDirectory(new File(tmp.getRoot(), ".melvanix/pq/data/imp42"), new File(store, "imp42"));
        MaintenanceController maintenance = new MaintenanceController();
        WindowController window = new WindowController(context, null);
        window.changeContents(maintenance);

        // stopped before the first recorder: nothing is indexed
        maintenance.doStopDbCheck();
        try {
            // Called directly on this thread with the stop already requested, so it must throw.
            maintenance.backgroundCheckDb();
            fail("not stopped");
        } catch (Exception stopped) {
            assertTrue(context.dataSource.findAllDistinctMeterPoints().isEmpty());
        }

        maintenance.doCheckDb();
        // The check action turns enabled again when the background check ends; the loop waits up
        // to 20 s for that.
        for (int i = 0; i < 200 && !window.getAction("check-dbmanager-command").isEnabled(); i++)
            Thread.sleep(100);
        assertEquals(Arrays.asList(StoreFixture.METER_POINT), context.dataSource.findAllDistinctMeterPoints());
        assertEquals(4, StoreFixture.findChosenTypes(context.dataSource).size());
    }
}
