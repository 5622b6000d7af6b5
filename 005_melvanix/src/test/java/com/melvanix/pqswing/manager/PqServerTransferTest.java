/*
 * Points user.home at the temporary folder and gives the server folder a properties file naming an
 * HSQLDB database on a free loopback port. GUIContextFactory opens the stores with that folder as
 * data source path. In the first test a real server runs there and ImportController, given no
 * files, transfers the local store to it, first with a confirmed question and then again with
 * nothing new. In the other tests the server is down or the properties lack a password line, and
 * the factory falls back to the local store.
 */
package com.melvanix.pqswing.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.melvanix.pqswing.commons.RecorderWindowFixture.find;

import com.melvanix.pqrm.singleuser.GUIContextFactory;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.hsqldb.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote measurements store ("PQ Server"): a folder whose pqrm3.properties names an HSQLDB
 * server on loopback, opened by GUIContextFactory, and the transfer of the local store into it.
 */
public class PqServerTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Server server;
    private File serverFolder;
    private int port;
    /**
     * Read when the test instance is built and restored in tearDown, as user.home is process-wide.
     */
    private String home = System.getProperty("user.home");

    @Before
    public void setUp() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
        serverFolder = tmp.newFolder("pqserver");
        // Binding to port 0 yields a free port number, and the socket is closed so the server can
        // take that port.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        FileWriter w = new FileWriter(new File(serverFolder, "pqrm3.properties"));
        // The empty password line is kept here; the third test removes it.
        w.write("title=PQ Server\ndialect=org.hibernate.dialect.HSQLDialect\nconnection.driver_class=org.hsqldb.jdbc.JDBCDriver\n"
                + "connection.username=sa\nconnection.password=\nconnection.url=jdbc:hsqldb:hsql://127.0.0.1:" + port + "/pqrm3\n");
        w.close();
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", home);
        // Only the first test starts a server.
        if (server != null)
            server.shutdown();
    }

    private GUIContextFactory openStores() throws Exception {
        GUIContextFactory factory = new GUIContextFactory("5.0", "test");
        factory.setProfile(tmp.getRoot() + "/.melvanix/pq");
        // Makes setDataSource read the server folder's properties instead of a local store.
        factory.getGUIContext().globalPreferencesStore.getPreferences().dataSourcePath = serverFolder.getPath();
        return factory;
    }

    @Test
    public void localRecordingsAreSentOnceToTheServer() throws Exception {
        // The local store sits where the profile expects its data and is closed before the factory
        // opens it.
        StoreFixture.create(new File(tmp.getRoot(), ".melvanix/pq/data")).close();
        server = new Server();
        server.setLogWriter(null);
        server.setAddress("127.0.0.1");
        server.setPort(port);
        server.setDatabaseName(0, "pqrm3");
        // Database files are kept under serverFolder/db.
        server.setDatabasePath(0, "file:" + new File(serverFolder, "db/pqrm3"));
        server.start();

        GUIContextFactory factory = openStores();
        // True means the server store was opened, so the context is not local.
        assertTrue(factory.setDataSource());
        final GUIContext context = factory.getGUIContext();
        assertFalse(context.dataSourceIsLocal);
        // With no files to import, the controller runs the transfer, as the log checked below
        // shows.
        final ImportController transfer = new ImportController(null);
        final WindowController[] wc = new WindowController[1];
        // The window is built and shown on the event dispatch thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                wc[0] = new WindowController(context, transfer);
                wc[0].changeContents(transfer);
            }
        });
        String log = awaitDone(wc[0], true);
        // All four fixture recordings go to the server under their meter point.
        assertTrue(log, log.contains("(4 / 4) of records to transfer for Meter Point Substation A"));
        assertEquals(4, StoreFixture.findChosenTypes(context.dataSource).size());
        assertEquals("Substation A", context.dataSource.findAllDistinctMeterPoints().get(0));

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                find(wc[0].getFrame(), JTextArea.class, c -> true).setText(""); // the first run's log ends with Done too
                transfer.doStartTransfer();
            }
        });
        // No question is answered on the second run, since nothing is new.
        log = awaitDone(wc[0], false);
        assertTrue(log, log.endsWith("Nothing new to transfer for Substation A\nClosing local Measurements Store\nDone\n"));
        context.dataSource.close();
    }

    @Test
    public void serverDownFallsBackToTheLocalStore() throws Exception {
        GUIContextFactory factory = openStores();
        // With no server listening, setDataSource reports false and leaves a local store in the
        // context.
        assertFalse(factory.setDataSource());
        GUIContext context = factory.getGUIContext();
        assertTrue(context.dataSourceIsLocal);
        // The fallback store is activated here before it is queried.
        context.dataSource.activate();
        assertTrue(context.dataSource.findAllDistinctMeterPoints().isEmpty());
        context.dataSource.close();
    }

    @Test
    public void serverFolderWithoutAPasswordLineFallsBackToTheLocalStore() throws Exception {
        File properties = new File(serverFolder, "pqrm3.properties");
        String text = new String(Files.readAllBytes(properties.toPath()));
        FileWriter w = new FileWriter(properties);
        // Without its password line the properties do not open the server store.
        w.write(text.replace("connection.password=\n", ""));
        w.close();
        GUIContextFactory factory = openStores();
        assertFalse(factory.setDataSource());
        assertTrue(factory.getGUIContext().dataSourceIsLocal);
    }

    /** Answers Yes to the transfer question when asked, and returns the log once it ends with Done. */
    private static String awaitDone(WindowController wc, boolean confirm) throws Exception {
        JTextArea log = find(wc.getFrame(), JTextArea.class, c -> true);
        // Waits up to 60 s. Yes is clicked at most once, since confirm turns false after the first
        // click.
        for (int i = 0; i < 600 && !log.getText().endsWith("Done\n"); i++) {
            for (Window w : Window.getWindows())
                if (confirm && w.isShowing() && find(w, AbstractButton.class, b -> "Yes".equals(b.getText())) != null) {
                    find(w, AbstractButton.class, b -> "Yes".equals(b.getText())).doClick();
                    confirm = false;
                }
            Thread.sleep(100);
        }
        return log.getText();
    }

}
