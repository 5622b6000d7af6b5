/*
 * Runs the Provo recorder window against a ProvoRecorder server started for each test, with a
 * window opened by RecorderWindowFixture over a fresh temporary home. connect starts the server
 * before it builds the controller from the server's port, and disconnect undoes these steps in
 * reverse. Tests act through the controller and the navigator, then read actions, tables, prompts,
 * the data source and files under the home.
 */
package com.melvanix.pqswing.provocomms;

import static com.melvanix.pqswing.commons.RecorderWindowFixture.find;
import static com.melvanix.pqswing.commons.RecorderWindowFixture.onEdt;
import static com.melvanix.pqswing.commons.RecorderWindowFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.commons.RecorderWindowFixture;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ProvoRecorder;

/** The Provo recorder window against the stand-in on a loopback port. */
public class ProvoCommsControllerTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test, so each test has its own recorder; the port it really
     * uses is read with getPort after start.
     */
    private ProvoRecorder recorder = new ProvoRecorder(0);
    private RecorderWindowFixture fixture;
    private ProvoCommsController controller;

    @Before
    public void connect() throws Exception {
        // Must come before the controller, whose address is built from the running recorder's
        // port.
        recorder.start();
        fixture = new RecorderWindowFixture(home.getRoot());
        controller = new ProvoCommsController(fixture.context,
                RecorderWindowFixture.tcpAddress(RecorderCommsAddress.RECORDERTYPE_PROVO, recorder.getPort()));
        fixture.open(controller, "syncclock-provocomms-command");
    }

    @After
    public void disconnect() throws Exception {
        // The controller is cleaned up on the event thread before its recorder stops; the fixture
        // closes last.
        onEdt(() -> controller.cleanupOnClose());
        recorder.stop();
        fixture.close();
    }

    @Test
    public void connectShowsMetersRunsCyclicRecordingAndReconnects() throws Exception {
        assertEquals("PRO1234 at Lab Provo", fixture.window.getFrame().getTitle());
        // the user picks Meter in the navigator
        onEdt(() -> find(fixture.window.getFrame(), JTree.class, t -> true).setSelectionRow(4));
        // TableModel is not imported, so it is the provocomms class of that name; the filter keeps
        // the meter table among any other tables.
        JTable meters = find(fixture.window.getFrame(), JTable.class, t -> t.getModel() instanceof TableModel);
        // Delta 5: a reading from 105 to 115 passes.
        assertEquals(110, (Double) meters.getValueAt(0, 1), 5);

        onEdt(() -> controller.doStartRecording());
        // No waitFor here: the stop action must be enabled as soon as onEdt returns.
        assertTrue(fixture.window.getAction("stoprecording-provocomms-command").isEnabled());
        onEdt(() -> controller.doStopRecording());
        assertTrue(fixture.window.getAction("startrecording-provocomms-command").isEnabled());

        onEdt(() -> controller.doUserDisconnect());
        assertFalse(fixture.window.getAction("syncclock-provocomms-command").isEnabled());
        onEdt(() -> controller.doConnect());
        // Polled rather than asserted at once, unlike the disconnect above.
        waitFor(() -> fixture.window.getAction("syncclock-provocomms-command").isEnabled());
    }

    @Test
    public void appliedConfigurationShowsAndAnEventInProgressRefusesClockSync() throws Exception {
        // Queued with invokeLater so the test thread can poll for the panel instead of waiting on
        // doEditConfig.
        SwingUtilities.invokeLater(() -> controller.doEditConfig());
        waitFor(() -> RecorderWindowFixture.findShowing(EditConfigPanel.class) != null);
        EditConfigPanel edit = RecorderWindowFixture.findShowing(EditConfigPanel.class);
        RecorderWindowFixture.answerNextInput("");
        onEdt(() -> {
            edit.dipThresholdField.setText("120");
            find(edit, JButton.class, b -> "Accept".equals(b.getText())).doClick();
        });
        onEdt(() -> find(fixture.window.getFrame(), JTree.class, t -> true).setSelectionRow(3));
        // Row 3 shows the configuration; the typed 120 comes back as 120.0 % once applied.
        waitFor(() -> find(fixture.window.getFrame(), JTextField.class, f -> f.getText().equals("120.0 %")) != null);

        // The returned reference receives the next prompt's message, here the refusal from
        // doSyncClock.
        AtomicReference<Object> refusal = RecorderWindowFixture.answerNextInput("");
        onEdt(() -> controller.doSyncClock());
        assertEquals("Cannot synchronize clock when and event is in progress", refusal.get());
    }

    @Test
    public void retrievalKeepsTheRepAndStoresRecordingsOfTheMeterPoint() throws Exception {
        onEdt(() -> controller.doStartRetrieval());
        // The checks below run only once syncclock is enabled again after the retrieval.
        waitFor(() -> fixture.window.getAction("syncclock-provocomms-command").isEnabled());
        // Exactly one .rep file in the data folder named after the serial PRO1234.
        assertEquals(1, new File(home.getRoot(), ".melvanix/pq/data/PRO1234").list((d, n) -> n.endsWith(".rep")).length);
        assertTrue(fixture.context.dataSource.findAllDistinctMeterPoints().contains("Lab Provo"));
        assertNotNull(fixture.context.dataSource.findMostRecentCtdat("Lab Provo", "Storer.Trend.AveParams"));
        assertNotNull(fixture.context.dataSource.findMostRecentCtdat("Lab Provo", "Event.Dip.%"));
    }
}
