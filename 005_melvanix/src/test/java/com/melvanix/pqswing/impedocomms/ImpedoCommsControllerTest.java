package com.melvanix.pqswing.impedocomms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.melvanix.pqswing.commons.RecorderWindowFixture.find;
import static org.junit.Assume.assumeTrue;

import com.melvanix.comms.transports.TCPTransport;
import com.melvanix.pq.exporters.EskomDbExporter;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pqrm.singleuser.GUIContextFactory;
import com.melvanix.pqrm.singleuser.ProfileSettingsInstaller;
import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.addressbook.TransportFactory;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ImpedoRecorder;

/**
 * The Impedo recorder window as the connect panel opens it (network address 127.0.0.1, the TCP
 * template's port pointed at the stand-in), on a fresh profile and local store.
 */
public class ImpedoCommsControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The real user.home is read when the test object is built, before setUp redirects it, so
     * tearDown can restore it.
     */
    private final String home = System.getProperty("user.home");
    private ImpedoRecorder recorder = new ImpedoRecorder(0);
    private GUIContext context;
    private int port;
    private WindowController window;
    private Process socat;
    /**
     * Every controller opened is kept, including the second one opened in
     * savedConnectionConnectsAgainFromTheAddressBook, so tearDown cleans up each one.
     */
    private List<ImpedoCommsController> opened = new ArrayList<ImpedoCommsController>();

    @Before
    public void setUp() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
        new ProfileSettingsInstaller().installDefaultProfile();
        GUIContextFactory factory = new GUIContextFactory("5.0", "test");
        factory.setProfile(tmp.getRoot() + "/.melvanix/pq");
        factory.setDataSource();
        context = factory.getGUIContext();
        context.dataSource.activate();
        // start returns the port that networkAddress gives the TCP transport.
        port = recorder.start();
    }

    @After
    public void tearDown() throws Exception {
        // Only the serial test sets socat.
        if (socat != null)
            socat.destroy();
        // closed as the window closes them; the frames are only hidden, as the last one closed ends the program
        onSwing(new Runnable() {
            public void run() {
                for (ImpedoCommsController c : opened)
                    c.cleanupOnClose();
            }
        });
        recorder.stop();
        for (Window w : Window.getWindows())
            w.setVisible(false);
        context.dataSource.close();
        // Restored last, after the data source under the temporary home is closed.
        System.setProperty("user.home", home);
    }

    private ImpedoCommsController open(RecorderCommsAddress address) throws Exception {
        // Showing the window and connecting happen in one invokeAndWait, so the window field is
        // set before awaitLog looks up its log table.
        final ImpedoCommsController controller = new ImpedoCommsController(context, address);
        opened.add(controller);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                window = new WindowController(context, controller);
                window.changeContents(controller, 720, 500);
                controller.doConnect();
            }
        });
        // The test waits for this log line before returning the controller, instead of relying on
        // doConnect having finished the connection.
        awaitLog("Connection Successful");
        return controller;
    }

    private RecorderCommsAddress networkAddress() throws Exception {
        RecorderCommsAddress address = new RecorderCommsAddress();
        address.setRecorderType(RecorderCommsAddress.RECORDERTYPE_IMPEDO);
        // The TCP transport comes from the address store's TransportFactory, and its port is then
        // replaced with the recorder's.
        address.setTransport(new TransportFactory(context.addressStore.folder).createTCPTransport("127.0.0.1"));
        ((TCPTransport) address.getTransport()).setPort(port);
        return address;
    }

    private void onSwing(final Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits for a line in the window's connection log, clicking OK on any question asked meanwhile. */
    private void awaitLog(String message) throws Exception {
        // The first JTable in the frame is taken as the log. Column 1 holds each message with a
        // leading space, hence the " " + message comparison.
        JTable log = find(window.getFrame(), JTable.class, c -> true);
        // There are 300 rounds, and each answerOK sleeps 100 ms, which allows about 30 seconds
        // before the AssertionError.
        for (int i = 0; i < 300; i++) {
            for (int r = 0; r < log.getModel().getRowCount(); r++)
                if (log.getModel().getValueAt(r, 1).equals(" " + message))
                    return;
            answerOK();
        }
        throw new AssertionError("No \"" + message + "\" in the log, last " + log.getModel().getValueAt(0, 1));
    }

    private void answerOK() throws InterruptedException {
        // Any other showing window that has an OK button gets it clicked, so questions asked
        // during connecting or saving do not stall the wait. The main frame is left out.
        for (Window w : Window.getWindows())
            if (w != window.getFrame() && w.isShowing() && find(w, AbstractButton.class, b -> "OK".equals(b.getText())) != null)
                find(w, AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
        // The sleep paces the callers' polling whether or not a dialog was answered.
        Thread.sleep(100);
    }


    @Test
    public void connectShowsTheMetersAndDisconnects() throws Exception {
        final RecorderCommsAddress address = networkAddress();
        final ImpedoCommsController controller = open(address);
        assertEquals("IMP-1001 at Lab", window.getFrame().getTitle());
        onSwing(new Runnable() {
            public void run() {
                find(window.getFrame(), JTree.class, c -> true).setSelectionRow(4); // Meter
            }
        });
        VIMeterPanel meter = find(window.getFrame(), VIMeterPanel.class, c -> true);
        // The readings are checked within tolerances: RMS voltage of 230 ± 15 V, and a peak chart
        // sample near 230 × √2 ≈ 325 V, ± 40.
        assertEquals(230, (Double) meter.tableModel.getValueAt(0, VITableModel.COL_VOLT), 15);
        assertEquals(230 * Math.sqrt(2), meter.voltageChartModel.getAbsMaxSample(), 40);
        onSwing(new Runnable() {
            public void run() {
                controller.doUserDisconnect();
            }
        });
        // This is checked right after invokeAndWait returns, so doUserDisconnect must have closed
        // the transport by then.
        assertFalse(address.getTransport().isConnected());
    }

    @Test
    public void retrievalStoresTheRecordings() throws Exception {
        final ImpedoCommsController controller = open(networkAddress());
        onSwing(new Runnable() {
            public void run() {
                controller.doStartRetrieval();
            }
        });
        awaitLog("Retrieval successful");
        // Retrieval must have stored both trend and dip recordings for meter point Lab.
        assertFalse(context.dataSource.findCtdats("Lab", "Storer.Trend.AveParams", null, null).isEmpty());
        assertFalse(context.dataSource.findCtdats("Lab", "Event.Dip.0", null, null).isEmpty());

        // exported to EskomDb as the Export window does: whole, from the voltages to the power section
        ByteArrayOutputStream iec = new ByteArrayOutputStream();
        // The interval runs from the epoch to now, so it spans everything retrieved. The regex
        // needs the three sections in this order, each header followed by CRLF and a line starting
        // with 20.
        new EskomDbExporter(context.dataSource).export(new IntervalAtPosition("Lab", new Date(0), new Date()), iec);
        assertTrue(iec.toString(), iec.toString().matches("(?s).*\\[Voltages\\]\r\n20.*\\[Currents\\]\r\n20.*\\[Power\\]\r\n20.*"));
    }

    /** Manual synchronisation with broadcasting, once set, shows as such when the clock settings are opened again. */
    @Test
    public void clockSettingsKeepTheBroadcastOfManualSync() throws Exception {
        final ImpedoCommsController controller = open(networkAddress());
        for (int time = 0; time < 2; time++) {
            // invokeLater lets the test thread go on and find the clock dialog while
            // doChangeClockConfig is still showing it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    controller.doChangeClockConfig();
                }
            });
            JCheckBox broadcast = null;
            // Up to 100 tries, 100 ms apart, look for a showing dialog whose title starts with
            // Clock. Its first check box is taken as the broadcast option.
            for (int i = 0; i < 100 && broadcast == null; i++, Thread.sleep(100))
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith("Clock"))
                        broadcast = find(w, JCheckBox.class, c -> true);
            // On the second opening, the box must already be ticked from the first round. The test
            // returns with the dialog still open, and tearDown hides it.
            if (time == 1) {
                assertTrue(broadcast.isSelected());
                return;
            }
            // The first round ticks the box; answerOK inside awaitLog then confirms the dialog
            // until the change is logged.
            broadcast.doClick();
            awaitLog("Configuration of clock synchronisation changed");
        }
    }

    @Test
    public void savedConnectionConnectsAgainFromTheAddressBook() throws Exception {
        final ImpedoCommsController controller = open(networkAddress());
        // invokeLater again, so awaitLog can answer whatever doSaveToAddressBook asks while it
        // runs.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                controller.doSaveToAddressBook();
            }
        });
        awaitLog("Connection saved to Address Book as Lab");
        onSwing(new Runnable() {
            public void run() {
                controller.doUserDisconnect();
            }
        });
        // The address is read back from the address store, so the second open uses what was saved,
        // not the object still in memory.
        RecorderCommsAddress saved = context.addressStore.loadAddress("Lab");
        open(saved);
        assertTrue(saved.getTransport().isConnected());
    }

    @Test
    public void commsSettingsChangeClosesTheLink() throws Exception {
        RecorderCommsAddress address = networkAddress();
        final ImpedoCommsController controller = open(address);
        // The flag marks when doChangeCommsSettings has returned. After the log line appears,
        // answerOK keeps dismissing dialogs for up to about 5 seconds until it has.
        final boolean[] done = {false};
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                controller.doChangeCommsSettings();
                done[0] = true;
            }
        });
        awaitLog("Configuration of communication settings changed");
        for (int i = 0; i < 50 && !done[0]; i++)
            answerOK();
        assertFalse(address.getTransport().isConnected());
    }

    @Test
    public void serialPortConnectsThroughTheShellLogin() throws Exception {
        assumeTrue(new File("/usr/bin/socat").canExecute());
        // the pty's far end is the stand-in's line, here reached through its port
        File pty = new File(tmp.getRoot(), "ttyV0");
        // socat joins a pty, linked as ttyV0 in the temporary folder, to the recorder's TCP port,
        // so the serial transport reaches the same recorder.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty, "TCP:127.0.0.1:" + port).start();
        // The link only appears once socat has set up the pty; up to 5 seconds are allowed.
        for (int i = 0; i < 50 && !pty.exists(); i++)
            Thread.sleep(100);
        RecorderCommsAddress address = new RecorderCommsAddress();
        address.setRecorderType(RecorderCommsAddress.RECORDERTYPE_IMPEDO);
        address.setTransport(new TransportFactory(context.addressStore.folder).createImpedoSerialTransport(pty.getPath()));
        open(address);
        // The same title as over TCP shows that the serial connection reached the same recorder.
        assertEquals("IMP-1001 at Lab", window.getFrame().getTitle());
    }
}
