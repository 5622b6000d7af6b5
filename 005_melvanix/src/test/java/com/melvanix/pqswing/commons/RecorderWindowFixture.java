/*
 * Builds a GUIContext with a local data source on a profile under a given folder, which it makes
 * user.home, and opens recorder windows around content controllers. The static helpers let tests
 * drive Swing from outside the event thread. onEdt runs code there and waits, waitFor polls a
 * condition, find and findShowing search component trees, and answerNextInput fills in the next
 * option pane from a background thread. close shuts the store and restores user.home.
 */
package com.melvanix.pqswing.commons;

import static org.junit.Assert.assertTrue;

import com.melvanix.comms.transports.TCPTransport;
import com.melvanix.pqrm.singleuser.GUIContextFactory;
import com.melvanix.pqswing.addressbook.RecorderCommsAddress;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A recorder window as the main menu opens one: the profile and local store of a fresh user.home,
 * a TCP address on loopback, and the window whose contents the comms controller takes over.
 */
public class RecorderWindowFixture {
    public GUIContext context;
    public WindowController window;
    /**
     * Read before the constructor changes the property, so close can restore it.
     */
    private final String userHome = System.getProperty("user.home");

    public RecorderWindowFixture(File home) throws Exception {
        System.setProperty("user.home", home.getPath());
        GUIContextFactory factory = new GUIContextFactory("test", "test");
        factory.setProfile(home + File.separator + ".melvanix" + File.separator + "pq");
        factory.setLocalDataSource();
        context = factory.getGUIContext();
        context.dataSource.activate();
    }

    public void close() {
        context.dataSource.close();
        System.setProperty("user.home", userHome);
    }

    public static RecorderCommsAddress tcpAddress(String recorderType, int port) {
        TCPTransport transport = new TCPTransport();
        transport.setIp("127.0.0.1");
        transport.setPort(port);
        RecorderCommsAddress address = new RecorderCommsAddress();
        address.setRecorderType(recorderType);
        address.setTransport(transport);
        return address;
    }

    /** Shows the controller in a new window and lets it connect, as MainMenuController.doConnect does. */
    public void open(final IWindowContentController controller, String connectedActionId) throws Exception {
        onEdt(() -> {
            window = new WindowController(context, controller);
            window.changeContents(controller, 720, 500);
            try {
                // doConnect is found by reflection because the controller is known only by its
                // interface. A failure is rethrown unchecked, so invokeAndWait reports it to the
                // caller.
                controller.getClass().getMethod("doConnect").invoke(controller);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Polled off the event thread so that thread stays free while the controller connects.
        waitFor(() -> window.getAction(connectedActionId).isEnabled());
    }

    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 300 x 100 ms = 30 s, then checks once more so a timeout fails as an
        // assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth first; returns the first match, checking a container before its children, or null.
     */
    public static <T> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child)))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static <T> T findShowing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            // Hidden windows are skipped, and a window of the wanted type is returned itself.
            T found = !w.isShowing() ? null : type.isInstance(w) ? type.cast(w) : find(w, type, c -> true);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Answers the next option pane with the text, as a user typing it and pressing OK; gives its message. */
    public static AtomicReference<Object> answerNextInput(final String text) {
        final AtomicReference<Object> message = new AtomicReference<Object>();
        new Thread(() -> {
            // Looks for up to 1200 x 50 ms = 60 s; if no pane shows, message stays null.
            for (int i = 0; i < 1200; i++) {
                final JOptionPane pane = findShowing(JOptionPane.class);
                if (pane != null) {
                    message.set(pane.getMessage());
                    // The input is set before the value, because setting the value closes the
                    // pane's dialog.
                    SwingUtilities.invokeLater(() -> {
                        pane.setInputValue(text);
                        pane.setValue(JOptionPane.OK_OPTION);
                    });
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }).start();
        // Returned at once; the thread fills it in later.
        return message;
    }
}
