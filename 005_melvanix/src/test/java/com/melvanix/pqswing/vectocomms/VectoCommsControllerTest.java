/*
 * Runs the Vecto recorder window against a VectoRecorder server started for each test, with a
 * window opened by RecorderWindowFixture over a fresh temporary home. Besides meters and
 * retrieval, it covers the template kept on connect, applying an edited VT ratio, the password
 * dialogs and reconnecting from a saved address book entry. Dialogs are opened with invokeLater
 * and found by polling with waitFor, then filled and clicked on the event thread.
 */
package com.melvanix.pqswing.vectocomms;

import static com.melvanix.pqswing.commons.RecorderWindowFixture.find;
import static com.melvanix.pqswing.commons.RecorderWindowFixture.onEdt;
import static com.melvanix.pqswing.commons.RecorderWindowFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.commons.RecorderWindowFixture;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.VectoRecorder;

/** The Vecto recorder window against the stand-in on a loopback port. */
public class VectoCommsControllerTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private VectoRecorder recorder;
    private RecorderWindowFixture fixture;
    private VectoCommsController controller;

    @Before
    public void connect() throws Exception {
        // A new recorder per test, started before the controller needs its port.
        recorder = new VectoRecorder(0);
        recorder.start();
        fixture = new RecorderWindowFixture(home.getRoot());
        controller = new VectoCommsController(fixture.context,
                RecorderWindowFixture.tcpAddress(RecorderCommsAddress.RECORDERTYPE_VECTO, recorder.getPort()));
        fixture.open(controller, "syncclock-vectocomms-command");
    }

    @After
    public void disconnect() throws Exception {
        // Cleans up whichever controller the field holds last, which is the reloaded one after the
        // address-book test.
        onEdt(() -> controller.cleanupOnClose());
        recorder.stop();
        fixture.close();
    }

    @Test
    public void connectShowsMetersAndKeepsTheTemplate() throws Exception {
        assertEquals("VEC1234 at Vecto Lab", fixture.window.getFrame().getTitle());
        onEdt(() -> find(fixture.window.getFrame(), JTree.class, t -> true).setSelectionRow(4));
        JTable meters = find(fixture.window.getFrame(), JTable.class, t -> t.getModel() instanceof TableModel);
        // Delta 10: a reading from 220 to 240 passes.
        assertEquals(230, (Double) meters.getValueAt(0, 1), 10);
        // Connecting alone leaves a template named Vecto default in the template store.
        assertTrue(fixture.context.templateStore.templateExists("Vecto default"));
    }

    @Test
    public void editedConfigurationIsAppliedWithItsTemplate() throws Exception {
        SwingUtilities.invokeLater(() -> controller.doEditConfig());
        waitFor(() -> RecorderWindowFixture.findShowing(EditConfigPanel.class) != null);
        EditConfigPanel edit = RecorderWindowFixture.findShowing(EditConfigPanel.class);
        // The editor opens already filled in; a text field reading F1 must be there.
        assertNotNull(find(edit, JTextField.class, f -> f.getText().equals("F1")));
        onEdt(() -> edit.vtRatioField.setText("100"));
        RecorderWindowFixture.answerNextInput("");
        // The finish action is fired directly with a null event rather than through a button.
        onEdt(() -> fixture.window.getAction("finishconfig-vectocomms-command").actionPerformed(null));

        onEdt(() -> find(fixture.window.getFrame(), JTree.class, t -> true).setSelectionRow(3));
        // 23000.0 is 230 × 100, 100 being the ratio typed above; there is no waitFor, so the text
        // must already be shown when onEdt returns.
        assertNotNull(find(fixture.window.getFrame(), JTextField.class, f -> f.getText().equals("23000.0 Volt")));
    }

    @Test
    public void changedPasswordIsAskedForAndLetsTheUserIn() throws Exception {
        // admin, then configuration: the empty password no longer configures
        for (int level = 0; level < 2; level++) {
            // Pass 0 sets the admin password and pass 1 the configuration password, both to boss;
            // neither pass waits for a password prompt first.
            final boolean admin = level == 0;
            SwingUtilities.invokeLater(() -> controller.doChangePassword());
            waitFor(() -> RecorderWindowFixture.findShowing(ChangePasswordDialog.class) != null);
            ChangePasswordDialog change = RecorderWindowFixture.findShowing(ChangePasswordDialog.class);
            onEdt(() -> {
                (admin ? change.adminRadio : change.configRadio).setSelected(true);
                typeAndPress(change, "boss", "OK");
            });
            // The dialog must close before the next pass opens another one.
            waitFor(() -> RecorderWindowFixture.findShowing(ChangePasswordDialog.class) == null);
        }
        SwingUtilities.invokeLater(() -> controller.doChangePassword());
        // With passwords set, a password prompt now comes first.
        waitFor(() -> RecorderWindowFixture.findShowing(InputPasswordDialog.class) != null);
        onEdt(() -> typeAndPress(RecorderWindowFixture.findShowing(InputPasswordDialog.class), "boss", "OK"));
        waitFor(() -> RecorderWindowFixture.findShowing(ChangePasswordDialog.class) != null);
        onEdt(() -> typeAndPress(RecorderWindowFixture.findShowing(ChangePasswordDialog.class), "", "Cancel"));
        // closed from its title bar, the dialog changes nothing: the empty password still does not configure
        SwingUtilities.invokeLater(() -> controller.doChangePassword());
        waitFor(() -> RecorderWindowFixture.findShowing(InputPasswordDialog.class) != null);
        onEdt(() -> typeAndPress(RecorderWindowFixture.findShowing(InputPasswordDialog.class), "boss", "OK"));
        waitFor(() -> RecorderWindowFixture.findShowing(ChangePasswordDialog.class) != null);
        onEdt(() -> {
            ChangePasswordDialog change = RecorderWindowFixture.findShowing(ChangePasswordDialog.class);
            change.configRadio.setSelected(true);
            // A WINDOW_CLOSING event, as from the title bar, not a click on either button.
            change.dispatchEvent(new WindowEvent(change, WindowEvent.WINDOW_CLOSING));
        });
        SwingUtilities.invokeLater(() -> controller.doChangePassword());
        waitFor(() -> RecorderWindowFixture.findShowing(InputPasswordDialog.class) != null);
        onEdt(() -> typeAndPress(RecorderWindowFixture.findShowing(InputPasswordDialog.class), "", "Cancel"));
    }

    /**
     * Sets every JPasswordField in the dialog's component tree to password, then clicks the button
     * with that label. JPasswordField is tested before Container because it is itself a Container,
     * so it gets filled rather than searched. Recursive calls pass null, so only the outermost
     * call clicks, and an empty password clears every field.
     */
    private static void typeAndPress(Container dialog, String password, String button) {
        for (Component c : dialog.getComponents())
            if (c instanceof JPasswordField)
                ((JPasswordField) c).setText(password);
            else if (c instanceof Container)
                typeAndPress((Container) c, password, null);
        if (button != null)
            find(dialog, JButton.class, b -> button.equals(b.getText())).doClick();
    }

    @Test
    public void retrievalKeepsTheRevAndStoresRecordingsOfTheMeterPoint() throws Exception {
        onEdt(() -> controller.doStartRetrieval());
        waitFor(() -> fixture.window.getAction("syncclock-vectocomms-command").isEnabled());
        // Exactly one .rev file in the data folder named after the serial VEC1234.
        assertEquals(1, new File(home.getRoot(), ".melvanix/pq/data/VEC1234").list((d, n) -> n.endsWith(".rev")).length);
        assertNotNull(fixture.context.dataSource.findMostRecentCtdat("Vecto Lab", "Storer.Trend.AveParams"));
        assertNotNull(fixture.context.dataSource.findMostRecentCtdat("Vecto Lab", "Event.Dip.%"));
    }

    @Test
    public void savedConnectionConnectsAgainFromTheAddressBook() throws Exception {
        // Bench answers the name prompt raised by doSaveToAddressBook.
        RecorderWindowFixture.answerNextInput("Bench");
        onEdt(() -> controller.doSaveToAddressBook());
        onEdt(() -> controller.doUserDisconnect());

        // Reassigning the field lets disconnect clean up this second controller, which is built
        // from the address stored under Bench.
        controller = new VectoCommsController(fixture.context, fixture.context.addressStore.loadAddress("Bench"));
        fixture.open(controller, "syncclock-vectocomms-command");
        // The same title shows that the loaded address reaches the same recorder.
        assertEquals("VEC1234 at Vecto Lab", fixture.window.getFrame().getTitle());
    }
}
