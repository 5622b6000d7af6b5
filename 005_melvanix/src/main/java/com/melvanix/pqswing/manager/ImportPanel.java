/*
 * Displays import and transfer progress: an optional button row above a "Progress" header and a
 * read-only scrolling text area to which ImportController appends lines.
 */
package com.melvanix.pqswing.manager;

import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ImportPanel extends JPanel {

    public JTextArea textArea = new JTextArea();
    private static int BORDER = 15;
    private static double ROW = -2.0;

    public void initialise(JPanel menu) {
        setLayout(new TableLayout(new double[][]{
                {BORDER, -1.0, BORDER},
                {BORDER, ROW, ROW, -1.0, BORDER}}));

        if (menu != null) {
            add(menu, "0,1, 2,1");
        }
        add(SwingFactory.createHeader("Progress"), "1,2");
        textArea.setEditable(false);
        add(new JScrollPane(textArea), "1,3");
    }

    /**
     * Each call adds one line. Callers must be on the event thread, as ImportController's
     * showMessage ensures.
     */
    public void addLine(String s) {
        textArea.append(s + '\n');
    }

    public void clearProgressArea() {
        textArea.setText("");
    }
}
