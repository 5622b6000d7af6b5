// Stand-in for the com.sun.jaf.ui action framework's UIFactory (not on Maven Central): builds
// toolbars and buttons from the action lists an ActionManager has loaded.
package com.sun.jaf.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class UIFactory {
    private final ActionManager manager;

    public UIFactory(ActionManager manager) {
        this.manager = manager;
    }

    /** Null when there is no such list. */
    public JToolBar createToolBar(String listId) {
        List<String> ids = manager.getActionList(listId);
        if (ids == null) return null;
        JToolBar toolBar = new JToolBar();
        Map<String, ButtonGroup> groups = new HashMap<String, ButtonGroup>();
        for (String id : ids) {
            if (id == null) toolBar.addSeparator();
            else toolBar.add(createButton(id, groups));
        }
        return toolBar;
    }

    /** One button per action in the list, separators left out; none when there is no such list. */
    public AbstractButton[] createButtons(String listId) {
        List<AbstractButton> buttons = new ArrayList<AbstractButton>();
        List<String> ids = manager.getActionList(listId);
        Map<String, ButtonGroup> groups = new HashMap<String, ButtonGroup>();
        if (ids != null)
            for (String id : ids)
                if (id != null) buttons.add(createButton(id, groups));
        return buttons.toArray(new AbstractButton[buttons.size()]);
    }

    /** Toggles become toggle buttons, those of one group in one ButtonGroup. */
    private AbstractButton createButton(String id, Map<String, ButtonGroup> groups) {
        ActionManager.BoundAction action = (ActionManager.BoundAction) manager.getAction(id);
        if (action == null) throw new IllegalArgumentException("No action " + id);
        if (!action.toggle) return new JButton(action);
        JToggleButton button = new JToggleButton(action);
        if (action.group != null) {
            if (!groups.containsKey(action.group)) groups.put(action.group, new ButtonGroup());
            groups.get(action.group).add(button);
        }
        return button;
    }
}
