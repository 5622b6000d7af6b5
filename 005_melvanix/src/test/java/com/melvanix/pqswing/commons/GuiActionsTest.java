/*
 * Loads the shipped action definitions, builds three toolbars from them and registers Handler
 * methods as the callbacks. Clicking the buttons must call the methods in order, with each
 * toggle's new state as the argument. A toggle clicked twice gives true and then false, while the
 * two mode buttons give true each.
 */
package com.melvanix.pqswing.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.jaf.ui.ActionManager;
import com.sun.jaf.ui.UIFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

import org.junit.Test;

/**
 * Toolbar buttons built from the program's gui-actions.xml reach the methods bound to them by name,
 * as WindowController.bindAction joins them.
 */
public class GuiActionsTest {
    /**
     * Records one string per call, so the order and arguments can be compared as a single list.
     */
    public static class Handler {
        List<String> calls = new ArrayList<String>();
        public void doNewMainMenu() { calls.add("menu"); }
        public void doShowHidePhasors(boolean on) { calls.add("phasors " + on); }
        public void setZoomMode(boolean on) { calls.add("zoom " + on); }
        public void setPanMode(boolean on) { calls.add("pan " + on); }
    }

    @Test
    public void buttonsCallTheirBoundMethods() throws Exception {
        ActionManager actions = new ActionManager();
        actions.loadActions(GuiActionsTest.class.getResource("/com/melvanix/pqrm/singleuser/gui-actions.xml"));
        UIFactory factory = new UIFactory(actions);
        Handler handler = new Handler();
        actions.registerCallback("new-menu-command", handler, "doNewMainMenu");
        actions.registerCallback("show-phasors-trendcharter-command", handler, "doShowHidePhasors");
        actions.registerCallback("zoommode-trendcharter-command", handler, "setZoomMode");
        actions.registerCallback("panmode-trendcharter-command", handler, "setPanMode");

        button(factory.createToolBar("main-toolbar"), 0).doClick();
        AbstractButton phasors = button(factory.createToolBar("phasormaintools-trendcharter-menu"), 0);
        phasors.doClick();
        phasors.doClick();
        JToolBar modes = factory.createToolBar("charts-trandcharter-menu");
        button(modes, 0).doClick();
        // Selecting the second mode button deselects the first, which the last assertion checks.
        button(modes, 1).doClick();

        assertEquals("[menu, phasors true, phasors false, zoom true, pan true]", handler.calls.toString());
        // The chart modes are one radio group.
        assertFalse(button(modes, 0).isSelected());
    }

    /**
     * Buttons are taken by toolbar position, so reordering the XML changes which command each
     * index reaches.
     */
    private static AbstractButton button(JToolBar toolBar, int index) {
        return (AbstractButton) toolBar.getComponent(index);
    }
}
