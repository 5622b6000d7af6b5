/*
 * Shows a template's title, a word-wrapped description and a list of comment field names, one name
 * per line in an editor pane, and reads them back. showTemplateSummary joins the names with
 * newlines, and getFields splits the pane text on newlines again. On the way back getFields trims
 * each line, drops blank lines and caps the count, so surrounding spaces and empty lines do not
 * survive a round trip.
 */
package com.melvanix.pqswing.configeditor;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SummaryPanel extends BaseTreeNodePanel {

    private JTextArea descriptionTextArea = new JTextArea();

    private JEditorPane fieldEditor = new JEditorPane();

    public SummaryPanel() {
        super("template16.gif", "TemplateName");
        add(createPanel());
    }

    private static int BORDER = 15;
    private static double ROW = -2.0;

    private JPanel createPanel() {
        JPanel panel = new JPanel(new TableLayout(new double[][]{
                {BORDER, -1.0, BORDER},
                {BORDER, ROW, -1.0, ROW, ROW, BORDER, ROW, BORDER}}));
        panel.add(SwingFactory.createHeader("Description"), "1,1");
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        panel.add(new JScrollPane(descriptionTextArea), "1,2");
        panel.add(SwingFactory.createHeader("Comment Fields"), "1,3");
        panel.add(new JLabel("During recorder configuration, the operator will be prompted to give values for these fields"), "1,4");
        panel.add(fieldEditor, "1,6");
        return panel;
    }

    /**
     * Puts "\n" between names but not after the last one, so ["A","B"] becomes "A\nB" and an empty
     * list leaves the pane empty. A null list throws at fields.iterator().
     */
    public void showTemplateSummary(String title, String description, List<String> fields) {
        setTitle(title);
        descriptionTextArea.setText(description);
        String s = "";
        for (Iterator<String> iter = fields.iterator(); iter.hasNext();) {
            s += iter.next();
            if (iter.hasNext()) s += "\n";
        }
        fieldEditor.setText(s);
    }

    public String getTemplateDescription() {
        return descriptionTextArea.getText();
    }

    public String getTemplateTitle() {
        return this.getTitle();
    }

    /**
     * Example with text "A\n  \n B \nC" and maxFields 2: the lines "A", "  ", " B ", "C" trim and
     * filter to [A, B, C], then the loop removes from the end down to [A, B]. A maxFields of 0
     * returns an empty list.
     */
    public List<String> getFields(int maxFields) {
        String s[] = fieldEditor.getText().split("\n");
        List<String> l = new ArrayList<String>();
        for (String line : s) {
            if (line.trim().length() > 0) {
                l.add(line.trim());
            }
        }
        while (l.size() > maxFields) l.remove(l.size() - 1);
        return l;
    }

}
