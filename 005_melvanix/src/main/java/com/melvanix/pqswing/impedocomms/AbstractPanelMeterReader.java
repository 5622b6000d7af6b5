/*
 * Polls meters on a shared java.util.Timer for as long as a given panel is showing. When the panel
 * is shown, a fresh task is scheduled at the refresh interval. Each run calls readMeters on the
 * timer thread and then queues refreshUI on the Swing event thread. Hiding the panel cancels the
 * task. disconnect also sets isCancelled, so a run in progress skips its remaining steps.
 */
package com.melvanix.pqswing.impedocomms;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Runs a reader
 */
public abstract class AbstractPanelMeterReader {
    private static final Logger LOG = Logger.getLogger(AbstractPanelMeterReader.class);

    public AbstractPanelMeterReader(JPanel panel, Timer timer, int refreshInterval) {
        this.panel = panel;
        this.refreshInterval = refreshInterval;
        refreshTimer = timer;
        // componentListener is declared below, but field initialisers run before this body, so it
        // is already set here.
        panel.addComponentListener(componentListener);
    }

    private JPanel panel;
    private int refreshInterval; // ms
    private Timer refreshTimer;

    protected abstract void refreshUI();

    protected abstract void readMeters();

    private ComponentListener componentListener = new ComponentListener() {
        public void componentResized(ComponentEvent e) { }

        public void componentMoved(ComponentEvent e) { }

        public void componentShown(ComponentEvent e) {
            if (e.getComponent() == panel) {
                LOG.debug("Scheduling meter reader");
                meterReader = new MeterReader();
                // A new task is built each time because a Timer refuses to schedule a TimerTask
                // that was scheduled or cancelled before.
                refreshTimer.schedule(meterReader, 0, refreshInterval);
            }
        }

        public void componentHidden(ComponentEvent e) {
            if (e.getComponent() == panel) {
                LOG.debug("Stopping automatic meter reader");
                meterReader.cancel();
            }
        }
    };

    private class MeterReader extends TimerTask {
        @Override
        public void run() {
            try {
                if (!isCancelled) {
                    readMeters();
                }
                if (!isCancelled) {
                    SwingUtilities.invokeLater(meterRefresher);
                }
            } catch (Exception ex) {
                LOG.warn("Error during meter read", ex);
            }
        }

    }

    protected boolean isCancelled = false;

    public void disconnect() {
        isCancelled = true;
        meterReader.cancel();
    }

    private MeterReader meterReader = new MeterReader();

    private Runnable meterRefresher = new Runnable() {
        public void run() {
            refreshUI();
        }
    };

}
