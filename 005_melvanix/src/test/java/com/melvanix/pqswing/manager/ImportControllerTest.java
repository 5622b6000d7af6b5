/*
 * Runs a VectoRecorder and then a ProvoRecorder on loopback, retrieves each into a downloads
 * store, and hands one .rev, a damaged file and one .rep to ImportController shown in a window.
 * The test answers the two meter point dialogs in file order, then polls until the controller may
 * be closed. Each recorder session follows a fixed order: connect, find the recorder, log in, read
 * its settings, retrieve, then disconnect before stopping the recorder.
 */
package com.melvanix.pqswing.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvanix.comms.transports.TCPTransport;
import com.melvanix.ctdatstore.DefaultDataSource;
import com.melvanix.pqrm.singleuser.GUIContextFactory;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.recorders.provo2.ProvoCommsSession;
import com.melvanix.recorders.provo2.ProvoProtocol;
import com.melvanix.recorders.provo2.ProvoRetrievalFacade;
import com.melvanix.recorders.provo2.VectoProvoNativeRetrievalService;
import com.melvanix.recorders.vecto1.VectoCommsSession;
import com.melvanix.recorders.vecto1.VectoProtocol;
import com.melvanix.recorders.vecto1.VectoRetrievalFacade;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ProvoRecorder;
import standin.VectoRecorder;

/**
 * Import of a Vecto .rev and a Provo .rep, as the recorders' downloads keep them, into a store through
 * ImportController, answering its meter point dialog; a damaged file is reported and not imported.
 */
public class ImportControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void revAndRepAreImportedToTheChosenMeterPointsAndADamagedFileIsReported() throws Exception {
        // Windows and dialogs need a display, so the test is skipped when headless.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File downloads = tmp.newFolder("downloads");
        DefaultDataSource recorderStore = StoreFixture.open(downloads);
        // Constructed with 0, and the port it really listens on is read back through getPort.
        VectoRecorder vecto = new VectoRecorder(0);
        vecto.start();
        TCPTransport t = connect(vecto.getPort());
        VectoCommsSession vs = VectoCommsSession.searchForSingleVecto(new VectoProtocol(t));
        vs.grabComms();
        vs.login(VectoCommsSession.ACCESSLEVEL_VIEW, "");
        // The configuration is fetched before the facade is initialised from this session.
        vs.getConfiguration();
        VectoRetrievalFacade vf = new VectoRetrievalFacade();
        vf.init(vs);
        // Retrieval lays the files into recorder folders; VEC1234 and PRO1234 are read below.
        new VectoProvoNativeRetrievalService(recorderStore, vf).retrieveAll();
        t.disconnect();
        vecto.stop();
        ProvoRecorder provo = new ProvoRecorder(0);
        provo.start();
        t = connect(provo.getPort());
        ProvoCommsSession ps = new ProvoCommsSession(new ProvoProtocol(t));
        ps.search();
        ps.login(ProvoCommsSession.ACCESSLEVEL_VIEW, "");
        ps.retrieveSettings();
        new VectoProvoNativeRetrievalService(recorderStore, new ProvoRetrievalFacade(ps)).retrieveAll();
        t.disconnect();
        provo.stop();
        // Closed before ImportController reads the downloaded files.
        recorderStore.close();
        File damaged = tmp.newFile("damaged.rep");
        Files.write(damaged.toPath(), "not a retrieve file".getBytes());

        GUIContext context = new GUIContext();
        context.actionsResource = GUIContextFactory.class.getResource("gui-actions.xml");
        context.dataSource = StoreFixture.open(tmp.newFolder("data"));
        // The damaged file sits between the two good ones, so the Provo import after it shows that
        // one error does not stop the run. The dialogs come in the same order, Vecto then Provo.
        ImportController importer = new ImportController(new File[] {new File(downloads, "VEC1234").listFiles((d, n) -> n.endsWith(".rev"))[0],
                damaged, new File(downloads, "PRO1234").listFiles((d, n) -> n.endsWith(".rep"))[0]});
        WindowController wc = new WindowController(context, null);
        wc.changeContents(importer);
        answerMeterPointDialog("Vecto Lab");
        answerMeterPointDialog("Provo Lab");
        // Waits up to 300 × 100 ms = 30 s.
        for (int i = 0; i < 300 && !importer.mayBeClosed(); i++)
            Thread.sleep(100);

        assertEquals("[Provo Lab, Vecto Lab]", context.dataSource.findAllDistinctMeterPoints().toString());
        for (String mp : new String[] {"Vecto Lab", "Provo Lab"})
            assertFalse(context.dataSource.findCtdats(mp, "Storer.Trend.AveParams", new Date(0), new Date(System.currentTimeMillis() + 86400000L * 365)).isEmpty());
        String progress = ((ImportPanel) find(wc.getFrame(), c -> c instanceof ImportPanel)).textArea.getText();
        // The progress area must name the damaged file and give the format error reported for it.
        assertTrue(progress, progress.contains("Processing damaged.rep\n  Error during import: Illegal file format\n"));
        context.dataSource.close();
    }

    private static TCPTransport connect(int port) throws Exception {
        TCPTransport t = new TCPTransport();
        t.setIp("127.0.0.1");
        t.setPort(port);
        t.connect();
        return t;
    }

    /** Types a new meter point name into the showing dialog and presses Import, as a user does. */
    private static void answerMeterPointDialog(String meterPoint) throws Exception {
        // Polls up to 30 s for any showing JDialog, and answers the first one found.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) {
                    // The Swing work runs on the event dispatch thread, and the poll waits until
                    // it is done.
                    SwingUtilities.invokeAndWait(() -> {
                        // The name field is told apart by its 32 columns.
                        JTextField name = (JTextField) find(w, c -> c instanceof JTextField && ((JTextField) c).getColumns() == 32);
                        name.setText(meterPoint);
                        // A typed Enter is delivered to the field, as typing would, before Import
                        // is clicked.
                        name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
                        ((JButton) find(w, c -> c instanceof JButton && "Import".equals(((JButton) c).getText()))).doClick();
                    });
                    return;
                }
            Thread.sleep(100);
        }
        // Reached only when no dialog showed within the 30 s.
        assertTrue("no meter point dialog", false);
    }

    /**
     * Depth first, in component order: a child is tested before its own children are searched.
     * Returns null when nothing matches.
     */
    private static Component find(Container c, Predicate<Component> wanted) {
        for (Component child : c.getComponents()) {
            if (wanted.test(child))
                return child;
            Component found = child instanceof Container ? find((Container) child, wanted) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
