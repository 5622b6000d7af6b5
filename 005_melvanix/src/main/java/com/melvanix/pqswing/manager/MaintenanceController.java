/*
 * Checks the main store in the background. doCheckDb starts a SwingWorker that lists every
 * recorder in `wc.context.dataSource` and calls refreshFromSource for each, logging progress to
 * MaintenancePanel. doStopDbCheck sets `cancelNow`, which is polled after the listing and before
 * each recorder, so a refresh already under way runs to its end. Whether checkDb is enabled
 * doubles as the running flag for mayBeClosed.
 */
package com.melvanix.pqswing.manager;

import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.util.swing.SwingWorker;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MaintenanceController implements IWindowContentController {

    /**
     * Set on the event thread by doStopDbCheck and read by the worker thread through
     * checkForUserCancel; reset at each new check.
     */
    private boolean cancelNow = false;
    private WindowController wc;

    private Action checkDb;
    private Action stopDbCheck;
    private MaintenancePanel maintainPanel = new MaintenancePanel();

    public void composeUI(WindowController windowController, JPanel panel) {
        wc = windowController;
        wc.setTitle("tools16.gif", "Measurements Store maintenance", null);
        checkDb = wc.bindAction("check-dbmanager-command", this, "doCheckDb");
        stopDbCheck = wc.bindAction("stopcheck-dbmanager-command", this, "doStopDbCheck");

        maintainPanel.initialise(
                checkDb,
                stopDbCheck
        );
        // Stop is offered only while a check runs.
        stopDbCheck.setEnabled(false);
        panel.setLayout(new BorderLayout());
        panel.add(maintainPanel, BorderLayout.CENTER);
    }

    public void doCheckDb() {
        cancelNow = false;
        checkDb.setEnabled(false);
        stopDbCheck.setEnabled(true);
        new SwingWorker() {
            public Object construct() {
                try {
                    backgroundCheckDb();
                } catch (Exception ex) {
                    // Returned as the worker's value so finished, on the event thread, can show
                    // it; a user cancel arrives here too, as "Operation cancelled by User".
                    return ex;
                }
                return null;
            }

            public void finished() {
                checkDb.setEnabled(true);
                stopDbCheck.setEnabled(false);
                if (getValue() != null) {
                    Exception ex = (Exception) getValue();
                    maintainPanel.addLine("Error: " + ex.getMessage() + '\n');
                    wc.showActionError("Verifying database integrity", ex);
                }
            }
        }.start();
    }

    public void cleanupOnClose() {
    }

    public boolean mayBeClosed() {
        // checkDb is disabled exactly while a check is running, so closing waits for it to end.
        return checkDb.isEnabled();
    }

    private void checkForUserCancel() throws Exception {
        if (cancelNow)
            throw new Exception("Operation cancelled by User");
    }

    public void backgroundCheckDb() throws Exception {
        backgroundLog("Verifying database integrity");

        backgroundLog("Looking for unindexed recordings");
        Collection<String> recordersToCheck = wc.context.dataSource.findAllDistinctRecorders();
        checkForUserCancel();

        backgroundLog("Found recordings of " + recordersToCheck.size() + " recorders to verify");
        for (String recorder : recordersToCheck) {
            checkForUserCancel();
            backgroundLog("Verifying measurements of recorder " + recorder);
            wc.context.dataSource.refreshFromSource(recorder);
        }
        backgroundLog("Done");
    }

    public void doStopDbCheck() {
        stopDbCheck.setEnabled(false);
        cancelNow = true;
    }

    /**
     * Always queues the append with invokeLater, even when called on the event thread.
     */
    private void backgroundLog(final String s) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                maintainPanel.addLine(s);
            }
        });
    }

}
