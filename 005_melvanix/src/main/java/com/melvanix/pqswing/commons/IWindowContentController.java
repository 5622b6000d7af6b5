package com.melvanix.pqswing.commons;

import javax.swing.JPanel;

/**
 * Controls windows to create content on demand.
 */
public interface IWindowContentController {
    /**
     * Creates all needed components.
     * @param mgr window controller
     * @param panel where components are to be created.
     */
    public void composeUI(WindowController mgr, JPanel panel);

    /**
     * @return whether it is ok to close a window.
     */
    public boolean mayBeClosed();

    /**
     *	Called when binded window is being closed.
     */
    public void cleanupOnClose();
}
