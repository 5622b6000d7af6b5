/*
 * Starts the AutoRetriever through MainController.launch under a temporary user.home and profile.
 * The address book holds TCP addresses of local Provo, Vecto and Impedo recorders, a socket that
 * never answers, an address at port 1, and serial and modem addresses. Tests find the window's two
 * tables and its toolbar buttons by tool tip and work them on the event thread, then poll the jobs
 * table for results. One window and one set of recorders serve all tests, so job rows pile up.
 * Each wait therefore counts a schedule's jobs before it acts.
 */
package com.melvanix.autoretriever.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.melvanix.autoretriever.model.FinishedJobLogger;
import com.melvanix.autoretriever.model.Schedule;
import com.melvanix.autoretriever.model.ScheduleEntry;
import com.melvanix.autoretriever.model.pqrm.PqrmContext;
import com.melvanix.autoretriever.model.pqrm.PqrmContextFactory;
import com.melvanix.comms.transports.TCPTransport;
import com.melvanix.comms.transports.Transport;
import com.melvanix.comms.transports.modem.ModemTransport;
import com.melvanix.comms.transports.modem.SerialModemDetector;
import com.melvanix.pqswing.addressbook.TransportFactory;
import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.settings.RecorderCommsAddressStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.vfs.VFS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ImpedoRecorder;
import standin.ProvoRecorder;
import standin.VectoRecorder;

/**
 * The AutoRetriever as main() starts it, on a temporary profile whose address book (written by the
 * PQ Recorder Manager's store) names recorder stand-ins on loopback; each test works the window as a
 * user does, through its tables and toolbar buttons.
 */
public class MainControllerTest {
    /**
     * As a class rule, the folder exists before launch and is removed after close, so the profile
     * lasts across all tests.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    private static ImpedoRecorder impedo;
    private static ProvoRecorder provo;
    private static VectoRecorder vecto;
    private static ServerSocket silent;
    /**
     * user.home is read when the class loads, before launch changes it, and is restored in close.
     */
    private static String profile, userHome = System.getProperty("user.home");
    private static JFrame frame;
    private static JTable schedules, jobs;

    @BeforeClass
    public static void launch() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        profile = home.getRoot() + File.separator + ".melvanix" + File.separator + "pq";
        // These static paths are set before MainController is constructed, so the address book,
        // schedules, logs and data store all live under the temporary folder.
        PqrmContext.LOCALPROFILE_PATH = PqrmContextFactory.LOCALPROFILE_PATH = profile;
        MainController.LOCALPROFILE_PATH = profile + File.separator + "autoretriever";
        FinishedJobLogger.LOG_PATH = MainController.LOCALPROFILE_PATH + File.separator + "logs";
        // clockSyncSetsALaggingRecorderClock depends on this threshold.
        FileUtils.writeStringToFile(new File(profile, "preferences/global_preferences.properties"), "tolerable.clock.diff=5\n");
        // Port 0 lets each recorder bind a free port, which getPort reads back. ImpedoRecorder's
        // start returns its port instead, which is used at the Impedo address.
        provo = new ProvoRecorder(0);
        provo.start();
        vecto = new VectoRecorder(0);
        vecto.start();
        impedo = new ImpedoRecorder(0);
        // Nothing ever calls accept. Connections still complete into the backlog but get no
        // answer, so a Provo job to it keeps connecting until stopped.
        silent = new ServerSocket(0);
        RecorderCommsAddressStore book = new RecorderCommsAddressStore(VFS.getManager().resolveFile(profile + "/addressbook"));
        book.saveAddress(address("Provo", RecorderCommsAddress.RECORDERTYPE_PROVO, provo.getPort()));
        book.saveAddress(address("Vecto", RecorderCommsAddress.RECORDERTYPE_VECTO, vecto.getPort()));
        book.saveAddress(address("Impedo", RecorderCommsAddress.RECORDERTYPE_IMPEDO, impedo.start()));
        book.saveAddress(address("Silent", RecorderCommsAddress.RECORDERTYPE_PROVO, silent.getLocalPort()));
        // Only deleteRemovesTheAddress uses this entry, and it never runs a job for it.
        book.saveAddress(address("Spare", RecorderCommsAddress.RECORDERTYPE_VECTO, 1));
        // a serial line and a modem, as the connect panel and the modem search make them
        TransportFactory transports = new TransportFactory(book.folder);
        // These device paths do not exist until a test opens a socat pty there. Impedo serial
        // never gets one.
        book.saveAddress(address("Vecto serial", RecorderCommsAddress.RECORDERTYPE_VECTO, transports.createVectoProvoSerialTransport(home.getRoot() + "/ttyS9")));
        book.saveAddress(address("Impedo serial", RecorderCommsAddress.RECORDERTYPE_IMPEDO, transports.createImpedoSerialTransport(home.getRoot() + "/ttyI9")));
        SerialModemDetector detector = new SerialModemDetector();
        // The modem address uses the first known modem type. Its port is ttyM9, which
        // modemScheduleDialsAndIsRetrieved later backs with a scripted pty.
        ModemTransport modem = detector.createTransport(detector.getKnownModemTypes().get(0), home.getRoot() + "/ttyM9");
        modem.setNumberToDial("5551234");
        book.saveAddress(address("Vecto modem", RecorderCommsAddress.RECORDERTYPE_VECTO, modem));

        new MainController().launch(new String[0]);
        // The frame is looked up on the event thread by title prefix among all open frames.
        frame = onEdt(new Callable<JFrame>() {
            public JFrame call() {
                for (Frame f : Frame.getFrames())
                    if (f.getTitle().startsWith("PQRM AutoRetriever")) return (JFrame) f;
                return null;
            }
        });
        List<JTable> tables = new ArrayList<JTable>();
        find(frame, JTable.class, tables);
        // The first JTable met in a depth-first walk of the frame is taken as the schedules table,
        // and the second as the jobs table.
        schedules = tables.get(0);
        jobs = tables.get(1);
    }

    @AfterClass
    public static void close() throws Exception {
        // the window's own closing work (scheduler and roster), without the exit that follows it
        for (WindowListener l : frame.getWindowListeners()) l.windowClosing(null);
        // The frame is disposed only after its listeners have run their closing work.
        frame.dispose();
        PqrmContext.singleton.dataSource.close();
        provo.stop();
        vecto.stop();
        impedo.stop();
        silent.close();
        // user.home is put back so later test classes in the same JVM see the real home.
        System.setProperty("user.home", userHome);
    }

    /**
     * Every TCP address points at loopback, and only the port differs.
     */
    private static RecorderCommsAddress address(String title, String type, int port) {
        TCPTransport tcp = new TCPTransport();
        tcp.setIp("127.0.0.1");
        tcp.setPort(port);
        return address(title, type, tcp);
    }

    private static RecorderCommsAddress address(String title, String type, Transport t) {
        RecorderCommsAddress a = new RecorderCommsAddress();
        a.setTitle(title);
        a.setRecorderType(type);
        a.setTransport(t);
        return a;
    }

    /** A socat pty at the given path whose far end is the given socat address. */
    private static Process pty(String name, String farEnd) throws Exception {
        // An assumption failure here skips whichever test called pty.
        assumeTrue(new File("/usr/bin/socat").canExecute());
        File pty = new File(home.getRoot(), name);
        // raw,echo=0 passes bytes unchanged, and link puts a symlink at the path the address book
        // names. The wait allows up to 5 s for socat to create it.
        Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty, farEnd).start();
        for (int i = 0; i < 50 && !pty.exists(); i++) Thread.sleep(100);
        return p;
    }

    /**
     * Counts the schedule's jobs first so awaitJob waits for a new one. It then selects the row
     * whose column 2 (the name) matches, clicks Run now, and returns the row of the finished job.
     */
    private static int runNow(String schedule) throws Exception {
        int before = jobCount(schedule);
        select(schedules, row(schedules, 2, schedule));
        click("Run the selected schedule now");
        return awaitJob(schedule, before);
    }

    @Test
    public void startShowsTheAddressBookAsSchedules() throws Exception {
        assertTrue(frame.getTitle().startsWith("PQRM AutoRetriever " + MainController.VERSION + " connected to This computer"));
        // Rows are found by name in column 2. Column 4 is the recorder type, 5 the transport kind
        // or serial port, and 6 the address.
        int row = row(schedules, 2, "Provo");
        assertEquals("ProvoGraph", cell(schedules, row, 4));
        assertEquals("Network", cell(schedules, row, 5));
        assertEquals("127.0.0.1:" + provo.getPort(), cell(schedules, row, 6));
        // Column 1 is the Active flag.
        assertEquals(Boolean.FALSE, cell(schedules, row, 1));
    }

    @Test
    public void activeScheduleIsRetrievedIntoTheStoreAndLogged() throws Exception {
        int before = jobCount("Provo");
        // Setting Active alone starts a job, with no Run now click.
        edit(row(schedules, 2, "Provo"), 1, Boolean.TRUE);
        int job = awaitJob("Provo", before);
        assertEquals("Success", cell(jobs, job, 4));
        assertEquals("PRO1234", cell(jobs, job, 2));
        // Column 2 holds the recorder's identifier, 3 the meter point, and 5 the number retrieved.
        assertTrue((Integer) cell(jobs, job, 5) > 0);
        // its recordings are listed under the meter point, as the PQ Recorder Manager finds them
        assertNotNull(PqrmContext.singleton.dataSource.findMostRecentCtdat((String) cell(jobs, job, 3)));
        assertTrue(FileUtils.readFileToString(FinishedJobLogger.getCurrentLogFile()).contains(",PRO1234,Success,Provo,"));
    }

    @Test
    public void retrieveNowRunsTheSelectedSchedule() throws Exception {
        int before = jobCount("Vecto");
        select(schedules, row(schedules, 2, "Vecto"));
        click("Run the selected schedule now");
        int job = awaitJob("Vecto", before);
        assertEquals("Success", cell(jobs, job, 4));
        assertEquals("VEC1234", cell(jobs, job, 2));
    }

    @Test
    public void impedoRecordingsAreListedUnderItsMeterPoint() throws Exception {
        int before = jobCount("Impedo");
        select(schedules, row(schedules, 2, "Impedo"));
        click("Run the selected schedule now");
        int job = awaitJob("Impedo", before);
        assertEquals("Success", cell(jobs, job, 4));
        assertTrue((Integer) cell(jobs, job, 5) > 0);
        assertNotNull(PqrmContext.singleton.dataSource.findMostRecentCtdat((String) cell(jobs, job, 3)));
    }

    @Test
    public void serialScheduleIsRetrievedThroughThePort() throws Exception {
        // The pty bridges to the Vecto recorder's TCP port. The serial transport therefore reaches
        // the same recorder as the Vecto schedule, and the test expects the same identifier.
        Process line = pty("ttyS9", "TCP:127.0.0.1:" + vecto.getPort());
        try {
            // For a serial address, column 5 shows the port path instead of Network.
            assertEquals(home.getRoot() + "/ttyS9", cell(schedules, row(schedules, 2, "Vecto serial"), 5));
            int job = runNow("Vecto serial");
            assertEquals("Success", cell(jobs, job, 4));
            assertEquals("VEC1234", cell(jobs, job, 2));
        } finally {
            line.destroy();
        }
    }

    @Test
    public void serialScheduleWithoutItsPortEndsInAnError() throws Exception {
        // an Impedo logs in over the port, which is not there
        assertEquals("Error: Port already in use", cell(jobs, runNow("Impedo serial"), 4));
    }

    @Test
    public void modemScheduleDialsAndIsRetrieved() throws Exception {
        // the far end answers AT with OK, ATD with CONNECT, then is the stand-in's line
        File script = new File(home.getRoot(), "modem.sh");
        // Unlike the modem transport test, ATD here ends with exec socat, which replaces the loop.
        // After CONNECT, the pty carries the recorder's TCP stream. Other lines get OK or nothing,
        // so there is no echo.
        FileUtils.writeStringToFile(script, "while IFS= read -r -d $'\\r' l; do case \"$l\" in ATD*) printf 'CONNECT 9600\\r\\n';"
                + " exec socat - TCP:127.0.0.1:" + vecto.getPort() + " ;; *AT*) printf 'OK\\r\\n' ;; esac; done\n");
        Process modem = pty("ttyM9", "SYSTEM:bash " + script);
        try {
            int job = runNow("Vecto modem");
            assertEquals("Success", cell(jobs, job, 4));
            assertEquals("VEC1234", cell(jobs, job, 2));
        } finally {
            modem.destroy();
        }
    }

    @Test
    public void clockSyncSetsALaggingRecorderClock() throws Exception {
        // The toggle is clicked again in finally so later tests run without clock sync.
        click("Synchronise recorder clocks while retrieving");
        try {
            select(schedules, row(schedules, 2, "Vecto"));
            // Runs twice. The test reads the clock column of the newest job, which is the second
            // run.
            for (int i = 0; i < 2; i++) {
                int before = jobCount("Vecto");
                click("Run the selected schedule now");
                awaitJob("Vecto", before);
            }
            // the stand-in runs 7 s behind, above the profile's 5 s: the second job finds it set
            assertEquals(0L, cell(jobs, awaitJob("Vecto", 0), 6));
        } finally {
            click("Synchronise recorder clocks while retrieving");
        }
    }

    @Test
    public void editedScheduleIsSavedAndReadBack() throws Exception {
        int row = row(schedules, 2, "Silent");
        // Columns 7 to 11 are edited in the order the read-back checks them: password, interval in
        // minutes, the only-within-interval flag, start hour and end hour.
        edit(row, 7, "secret");
        edit(row, 8, 15);
        edit(row, 9, Boolean.TRUE);
        edit(row, 10, 6);
        edit(row, 11, 18);
        click("Save the schedules");
        // A new Schedule over the same folder reads only what Save wrote. Silent is never made
        // active, so it is expected back disabled.
        Schedule restarted = new Schedule(MainController.LOCALPROFILE_PATH + File.separator + "schedules");
        restarted.refreshAddableAddresses();
        for (ScheduleEntry e : restarted.entries) {
            if (!e.getName().equals("Silent")) continue;
            assertEquals("secret", e.getPassword());
            assertEquals(15, e.getIntervalInMinutes());
            assertTrue(e.isOnlyActiveWithinSelectedInterval());
            assertEquals(6, e.getIntervalStartHour());
            assertEquals(18, e.getIntervalEndHour());
            assertFalse(e.isEnabled());
            return;
        }
        throw new AssertionError("Silent not read back");
    }

    @Test
    public void deleteRemovesTheAddress() throws Exception {
        select(schedules, row(schedules, 2, "Spare"));
        click("Delete the selected schedule");
        // row returns -1 when no row has that name. The address file is expected gone from the
        // address book folder.
        assertEquals(-1, row(schedules, 2, "Spare"));
        assertFalse(new File(profile, "addressbook/Spare.address.xml").exists());
    }

    @Test
    public void copyPutsEitherTableOnTheClipboard() throws Exception {
        click("Copy the schedules to the clipboard");
        // Copied text is tab-separated with a header line first. A null cell is written as the
        // text null.
        assertTrue(clipboard().startsWith("Online\tActive\tName\t"));
        assertTrue(clipboard().contains("\tProvo\tnull\tProvoGraph\tNetwork\t127.0.0.1:" + provo.getPort() + "\t"));
        click("Copy the jobs to the clipboard");
        assertTrue(clipboard().startsWith("Schedule\tStarted\tRecorder\tMeter Point\tStatus\tRetrieved\tClock\tFinished\n"));
    }

    @Test
    public void stopEndsARunningJob() throws Exception {
        int before = jobCount("Silent");
        select(schedules, row(schedules, 2, "Silent"));
        click("Run the selected schedule now");
        // the recorder there never answers, so the job keeps connecting until it is stopped
        long until = System.currentTimeMillis() + 30000;
        while (!"Connecting".equals(cell(jobs, latest("Silent"), 4)) && System.currentTimeMillis() < until) Thread.sleep(200);
        // Clearing first makes the next selection a change even if that row was already selected.
        select(jobs, -1);
        select(jobs, latest("Silent"));
        click("Stop the selected job");
        int job = awaitJob("Silent", before);
        assertEquals("Stopped by user", cell(jobs, job, 4));
    }

    @Test
    public void openLogsShowsWhyTheDesktopCannotOpenThem() throws Exception {
        // errorOf returns the message of the dialog the button opens. Each message must name the
        // file or folder it could not open.
        assertTrue(errorOf("Open the current log file").contains(FinishedJobLogger.getCurrentLogFile().getName()));
        assertTrue(errorOf("Open the log folder").contains("logs"));
    }

    // --- the window, as a user sees and works it

    private static <T> void find(Container c, Class<T> type, List<T> found) {
        // Recurses into every child Container, so every descendant is visited depth first, with
        // each parent before its children.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) find((Container) child, type, found);
        }
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<T>(c);
        // invokeAndWait runs the task on the event thread and waits. get then rethrows anything
        // call threw, wrapped in ExecutionException.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static Object cell(final JTable t, final int row, final int col) throws Exception {
        return onEdt(new Callable<Object>() {
            public Object call() {
                // Table reads go through the event thread, as Swing requires.
                return t.getValueAt(row, col);
            }
        });
    }

    private static int row(JTable t, int col, Object value) throws Exception {
        // A linear scan that stops at the first match, so with duplicate names the lowest row
        // wins.
        for (int r = 0; r < t.getRowCount(); r++)
            if (value.equals(cell(t, r, col))) return r;
        return -1;
    }

    private static void edit(final int row, final int col, final Object value) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                // Edits always target the schedules table and go through setValueAt, the same path
                // a committed cell editor takes.
                schedules.setValueAt(value, row, col);
                return null;
            }
        });
    }

    private static void select(final JTable t, final int row) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                // A negative row clears the selection instead of selecting.
                if (row < 0) t.clearSelection();
                else t.setRowSelectionInterval(row, row);
                return null;
            }
        });
    }

    private static AbstractButton button(String toolTip) {
        List<AbstractButton> buttons = new ArrayList<AbstractButton>();
        find(frame, AbstractButton.class, buttons);
        // Buttons are told apart only by tool tip text. An unknown tool tip fails the test.
        for (AbstractButton b : buttons)
            if (toolTip.equals(b.getToolTipText())) return b;
        throw new AssertionError("No button " + toolTip);
    }

    private static void click(final String toolTip) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                button(toolTip).doClick();
                return null;
            }
        });
    }

    /** Clicks the button and reads the error dialog it shows, then closes the dialog. */
    private static String errorOf(final String toolTip) throws Exception {
        // invokeLater is used because a modal dialog opened by doClick would keep the call from
        // returning. invokeAndWait would then wait for a dialog that this method has to close.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button(toolTip).doClick();
            }
        });
        // Polls up to 100 × 100 ms = 10 s. The first showing JDialog is taken, its first
        // JOptionPane's message is read, and the dialog is disposed.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing()) continue;
                List<JOptionPane> panes = new ArrayList<JOptionPane>();
                find(w, JOptionPane.class, panes);
                w.dispose();
                return String.valueOf(panes.get(0).getMessage());
            }
        }
        throw new AssertionError("No dialog from " + toolTip);
    }

    private static String clipboard() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    private static int jobCount(String schedule) throws Exception {
        int n = 0;
        // Column 0 names the schedule a job belongs to.
        for (int r = 0; r < jobs.getRowCount(); r++)
            if (schedule.equals(cell(jobs, r, 0))) n++;
        return n;
    }

    /** The row of the schedule's most recently started job (or of one still waiting). */
    private static int latest(String schedule) throws Exception {
        int found = -1;
        Date newest = null;
        for (int r = 0; r < jobs.getRowCount(); r++) {
            if (!schedule.equals(cell(jobs, r, 0))) continue;
            Date started = (Date) cell(jobs, r, 1);
            // A job with no start date is still waiting and is returned at once, ahead of any
            // dated one.
            if (started == null) return r;
            if (newest == null || started.after(newest)) {
                newest = started;
                found = r;
            }
        }
        return found;
    }

    /** Waits until the schedule has more than the given jobs, all finished; gives the newest. */
    private static int awaitJob(String schedule, int jobsBefore) throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < until) {
            // Done once the count exceeds jobsBefore and the row latest picks has a non-null
            // Finished cell in column 7. For example, with jobsBefore 2 it returns when a third
            // job exists and the newest one has finished. Otherwise it polls every 250 ms for up
            // to 60 s.
            if (jobCount(schedule) > jobsBefore && cell(jobs, latest(schedule), 7) != null) return latest(schedule);
            Thread.sleep(250);
        }
        throw new AssertionError("No finished job for " + schedule);
    }
}
