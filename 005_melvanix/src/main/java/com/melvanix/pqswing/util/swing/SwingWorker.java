package com.melvanix.pqswing.util.swing;

import javax.swing.SwingUtilities;

/**
 * Runs construct on its own thread, then finished on the event thread. construct's result (by
 * convention null or the Exception that stopped it) is kept for getValue.
 */
public abstract class SwingWorker {
    private volatile Object value;

    public abstract Object construct();

    /**
     * Called on the event thread once construct has returned.
     */
    public void finished() {
    }

    public Object getValue() {
        return value;
    }

    public void start() {
        startAtPriority(Thread.NORM_PRIORITY);
    }

    public void startAtPriority(int priority) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                value = construct();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                    }
                });
            }
        });
        thread.setPriority(priority);
        thread.start();
    }
}
