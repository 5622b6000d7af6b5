/*
 * Lays out the maintenance window: a left-aligned row with buttons for the check and stop actions,
 * a "Messages" header and a read-only scrolling text area for progress lines.
 */
package com.melvanix.pqswing.manager;

import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MaintenancePanel extends JPanel {

    private JTextArea textArea = new JTextArea();
    private static int BORDER = 15;
    private static double ROW = -2.0;

    public void initialise(Action checkDb, Action stopDbCheck) {
        setLayout(new TableLayout(new double[][]{
                {BORDER, -1.0, BORDER},
                {BORDER, ROW, ROW, -1.0, BORDER}}));

        add(createButtonPanel(checkDb, stopDbCheck), "0,1, 2,1");
        add(SwingFactory.createHeader("Messages"), "1,2");
        textArea.setEditable(false);
        add(new JScrollPane(textArea), "1,3");
    }

    /**
     * The buttons are built from the Actions, so MaintenanceController's enabling and disabling of
     * checkDb and stopDbCheck shows on them directly.
     */
    private JPanel createButtonPanel(Action checkDb, Action stopDbCheck) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        panel.add(new JButton(checkDb));
        panel.add(new JButton(stopDbCheck));
        return panel;
    }

    /**
     * Appends the text plus a newline; MaintenanceController calls it only on the event thread.
     */
    public void addLine(String s) {
        textArea.append(s + '\n');
    }

    public void clearProgressArea() {
        textArea.setText("");
    }
}
