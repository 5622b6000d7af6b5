// Stand-in for JGoodies UIF's com.jgoodies.swing.util.UIFactory (not on Maven Central): borderless
// scroll and split panes, toolbar buttons and titled separators.
package com.jgoodies.swing.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;

public final class UIFactory {
    private UIFactory() {
    }

    public static JScrollPane createStrippedScrollPane(Component c) {
        JScrollPane pane = new JScrollPane(c);
        pane.setBorder(null);
        return pane;
    }

    public static JSplitPane createStrippedSplitPane(int orientation, Component c1, Component c2, double resizeWeight) {
        JSplitPane split = new JSplitPane(orientation, true, c1, c2);
        split.setBorder(BorderFactory.createEmptyBorder());
        split.setOneTouchExpandable(false);
        // Callers give either a weight (0..1) or, above 1, the first component's width in pixels.
        if (resizeWeight > 1) split.setDividerLocation((int) resizeWeight);
        else split.setResizeWeight(resizeWeight);
        return split;
    }

    /** A button for the action that shows only its icon when it has one; the name stays a tip. */
    public static AbstractButton createToolBarButton(Action action) {
        JButton button = new JButton(action);
        button.setFocusable(false);
        if (button.getIcon() != null) button.setHideActionText(true);
        return button;
    }

    /** The title followed by a line across the rest of the width. */
    public static JPanel createSeparator(String title) {
        JPanel panel = new JPanel(new BorderLayout(4, 0));
        panel.add(new JLabel(title), BorderLayout.WEST);
        // Centred vertically beside the title.
        JPanel line = new JPanel(new GridBagLayout());
        line.setOpaque(false);
        line.add(new JSeparator(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(line, BorderLayout.CENTER);
        return panel;
    }
}
