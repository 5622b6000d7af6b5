/*
 * Builds the harmonics selection form: four free-text fields, two for 10-minute averages and two
 * for 3-second averages, each taking harmonic numbers separated by spaces. convertHarmonicsToText
 * produces that text form from a list of harmonic numbers, and HARM_FORMATTER sets its number
 * style.
 */
package com.melvanix.pqswing.configeditor;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HarmonicsPanel extends BaseTreeNodePanel {
    public JTextField standardVCPEdit = new JTextField();
    public JTextField standardVoltsOnlyEdit = new JTextField();
    public JTextField detailVCPEdit = new JTextField();
    public JTextField detailVoltsOnlyEdit = new JTextField();

    public HarmonicsPanel() {
        super("barchart16.gif", "Harmonics");
        setTooltips();
        this.add(SwingFactory.createStrippedScrollPane(createPanel()));
    }


    /**
     * The grid has no top or bottom gap row, so content starts at row 0 and the ten ROW_SPACE
     * entries cover rows 0 to 9.
     */
    private static double BORDER_SPACE = 10;
    // preferred size
    private static double ROW_SPACE = -2.0;

    private String explanation = "The individual harmonics to be recorded are selected here. Whenever harmonic recordings are enabled on another page, only the individual harmonics specified here will be recorded.";
    private String explanation2 =
            "Interharmonics can be entered as fractions. For example: Interharmonic 3.5 includes all harmonic components between the 3rd and the 4th harmonics.";

    private JPanel createPanel() {
        // -2.0 = preferred size, -1.0 = fill remaining space
        double[][] sizes = {
                {BORDER_SPACE, -2.0, 100, -1.0, BORDER_SPACE},
                {ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE}
        };
        JPanel panel = new JPanel(new TableLayout(sizes));
        panel.add(SwingFactory.createMultilineLabel(explanation), "1,0, 3,0");
        panel.add(SwingFactory.createMultilineLabel(explanation2), "1,1, 3,1");
        panel.add(SwingFactory.createHeader("Standard (every 10 minutes)"), "1,2, 3,2");
        panel.add(new JLabel("These harmonics are averaged over and saved every 10 minutes."), "1,3, 3,3");
        addEditRow(panel, 4, "Voltages, Currents and Powers ", standardVCPEdit);
        addEditRow(panel, 5, "Additional Voltage only ", standardVoltsOnlyEdit);
        panel.add(SwingFactory.createHeader("Detailed (every 3 seconds)"), "1,6, 3,6");
        panel.add(new JLabel("These harmonics are averaged over and saved every 3 seconds."), "1,7, 3,7");
        addEditRow(panel, 8, "Voltages, Currents and Powers ", detailVCPEdit);
        addEditRow(panel, 9, "Additional Voltage only ", detailVoltsOnlyEdit);
        return panel;
    }

    /**
     * The field spans columns 2 and 3, taking the 100-wide column plus the remaining width, and no
     * unit label follows it.
     */
    private void addEditRow(JPanel panel, int row, String preText, JTextField textField) {
        panel.add(new JLabel(preText), "1," + row + ",r,c");
        panel.add(textField, "2," + row + ",3," + row);
    }

    /**
     * The pattern keeps at most one fraction digit and appends a space after every number, and
     * Locale.ROOT keeps the point separator.
     */
    public final static DecimalFormat HARM_FORMATTER = new DecimalFormat("0.# ", new DecimalFormatSymbols(Locale.ROOT));

    /**
     * Sorts the caller's list in place, so the list passed in is reordered. For example, [5.0,
     * 3.5, 7.0] becomes "3.5 5 7 ", with a trailing space, and an empty list gives "". A null list
     * or a null element throws NullPointerException.
     */
    public String convertHarmonicsToText(List<Double> harmonics) {
        Collections.sort(harmonics);
        String s = "";
        for (int i = 0; i < harmonics.size(); i++)
            s += HARM_FORMATTER.format(harmonics.get(i).doubleValue());
        return s;
    }

    private void setTooltips() {
        standardVCPEdit.setToolTipText("Enter harmonic numbers seperated by spaces");
        standardVoltsOnlyEdit.setToolTipText("Enter harmonic numbers seperated by spaces");
        detailVCPEdit.setToolTipText("Enter harmonic numbers seperated by spaces");
        detailVoltsOnlyEdit.setToolTipText("Enter harmonic numbers seperated by spaces");
    }

}
