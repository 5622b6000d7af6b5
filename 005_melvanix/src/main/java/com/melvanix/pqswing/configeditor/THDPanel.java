/*
 * Edits the harmonic distortion (THD) trigger thresholds and the detail-trend recording attached
 * to those events. The two show methods load values into the public checkboxes and formatted
 * fields, then rerun the enable cascade. The checkbox listeners rerun the same cascade on clicks.
 * thdCheck gates the voltage and current THD checkboxes and detailTrendCheck, and each of those
 * gates its own fields. showDetailTrendSettings applies only the detail-trend step, so if it runs
 * after showTriggerMode with thdCheck off, the detail fields become editable again.
 */
package com.melvanix.pqswing.configeditor;

import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class THDPanel extends BaseTreeNodePanel {
    private static int BORDER = 10;
    private static double ROW = -2.0;

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the user locale, so 8 shows as "8.0"
     * and 12.34 as "12.3". integerFormatter below uses the default locale, and with its "0"
     * pattern 7.6 shows as "8".
     */
    private NumberFormat singleDigitFractionFormatter = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ROOT));
    private NumberFormat integerFormatter = new DecimalFormat("0");

    private String explanation = "Harmonic Distortions are recorded when THD levels are higher than the specified thresholds.";

    /**
     * Master switch. While it is cleared, the sub-checkboxes are disabled, so their own listeners
     * cannot fire from clicks.
     */
    public JCheckBox thdCheck = new JCheckBox("Enable Harmonic Distortion recording");

    public JCheckBox voltageTHDCheck = new JCheckBox("Voltage THD greater than");
    public JCheckBox currentTHDCheck = new JCheckBox("Current THD greater than");

    public JCheckBox detailTrendCheck = new JCheckBox("Enable detail (every 3 seconds) trending during an event");
    public JCheckBox harmonicVoltsCheck = new JCheckBox("Record harmonic voltages (as selected on the Harmonics Page)");
    public JCheckBox harmonicCurrentCheck = new JCheckBox("Record harmonic currents and powers (as selected on the Harmonics Page)");

    public JFormattedTextField voltPercentText = new JFormattedTextField(singleDigitFractionFormatter);
    public JFormattedTextField currentPercentText = new JFormattedTextField(singleDigitFractionFormatter);

    public JFormattedTextField detailSecondsBeforeEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField detailSecondsAfterEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField maxdetailSecondsEdit = new JFormattedTextField(integerFormatter);

    public THDPanel() {
        super("barchart16.gif", "Harmonic Distortions");
        add(SwingFactory.createStrippedScrollPane(createPanel()));
        setTooltips();
    }

    private JPanel createPanel() {
        JPanel panel = new JPanel(new TableLayout(new double[][]{
                {BORDER, -2.0, 40, -1.0, BORDER},
                {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW}}));

        panel.add(new JLabel(explanation), "1,1, 3,1");

        panel.add(thdCheck, "1,2,3,2");
        thdCheck.addActionListener(new THDCheckBoxListener());

        panel.add(SwingFactory.createHeader("Trigger Thresholds"), "1,3, 3,3");

        addCheckBoxRow(panel, 4, voltageTHDCheck, voltPercentText, " %");
        voltageTHDCheck.addActionListener(new VoltageTHDCheckBoxListener());

        addCheckBoxRow(panel, 5, currentTHDCheck, currentPercentText, " %");
        currentTHDCheck.addActionListener(new CurrentTHDCheckBoxListener());

        panel.add(SwingFactory.createHeader("Detail trends (every 3 seconds) of events"), "1,11, 3,11");
        panel.add(detailTrendCheck, "1,12, 3,12");
        detailTrendCheck.addActionListener(new DetailTrendsListener());

        panel.add(harmonicVoltsCheck, "1,13,3,13");
        panel.add(harmonicCurrentCheck, "1,14,3,14");
        addEditRow(panel, 15, "Start recording ", detailSecondsBeforeEdit, " seconds before the event");
        addEditRow(panel, 16, "Stop recording ", detailSecondsAfterEdit, " seconds after the event");
        addEditRow(panel, 17, "Record a maximum of ", maxdetailSecondsEdit, " seconds during the event");
        return panel;
    }

    /**
     * Builds one row as a leading label, a right-aligned numeric field and a trailing unit label,
     * for example "Start recording [6] seconds before the event".
     */
    private static void addEditRow(JPanel panel, int row, String preText, JTextField textField, String postText) {
        panel.add(new JLabel(preText), "1," + row + ", r,c");
        textField.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(textField, "2," + row);
        panel.add(new JLabel(postText), "3," + row);
    }

    /**
     * Same row shape as addEditRow, but the leading cell is the checkbox whose listener controls
     * whether the field in the same row is editable.
     */
    private static void addCheckBoxRow(JPanel panel, int row, JCheckBox checkboxField, JTextField textField, String postText) {
        panel.add(checkboxField, "1," + row);
        textField.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(textField, "2," + row);
        panel.add(new JLabel(postText), "3," + row);
    }

    /**
     * Thresholds are shown with one decimal, so 5 gives "5.0". JCheckBox.setSelected does not fire
     * ActionListeners, so doTHDCheck is called directly to bring editability in line with the
     * loaded selections.
     */
    public void showTriggerMode(boolean enabled, boolean voltageTHD, boolean currentTHD, double voltagePercent, double currentPercent) {
        thdCheck.setSelected(enabled);
        voltageTHDCheck.setSelected(voltageTHD);
        currentTHDCheck.setSelected(currentTHD);
        voltPercentText.setText(singleDigitFractionFormatter.format(voltagePercent));
        currentPercentText.setText(singleDigitFractionFormatter.format(currentPercent));

        doTHDCheck();
    }

    public void showDetailTrendSettings(ConfigTemplate.AttachedStorer storerSettings, boolean harmonicVoltage, boolean harmonicCurrent) {
        detailTrendCheck.setSelected(storerSettings.enabled);
        // one detail sample every 3 seconds
        detailSecondsBeforeEdit.setText(integerFormatter.format(3 * storerSettings.preTriggerSamples));
        // For example, postTriggerSamples 3 is shown as "9" seconds. Each sample count is
        // multiplied by 3 in the same way.
        detailSecondsAfterEdit.setText(integerFormatter.format(3 * storerSettings.postTriggerSamples));
        maxdetailSecondsEdit.setText(integerFormatter.format(3 * storerSettings.maxContinuousSamples));
        harmonicCurrentCheck.setSelected(harmonicCurrent);
        harmonicVoltsCheck.setSelected(harmonicVoltage);
        doDetailTrendCheck();
    }


    private class THDCheckBoxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doTHDCheck();
        }
    }

    /**
     * When the master is on, it delegates to the three sub-check methods, so each field follows
     * its own checkbox. When it is off, it locks every field and both harmonic checkboxes
     * regardless of their selection. Selections are left untouched, so turning the master back on
     * restores the earlier editability.
     */
    private void doTHDCheck() {
        voltageTHDCheck.setEnabled(thdCheck.isSelected());
        currentTHDCheck.setEnabled(thdCheck.isSelected());
        detailTrendCheck.setEnabled(thdCheck.isSelected());
        if (thdCheck.isSelected()) {
            doVoltageTHDCheck();
            doCurrentTHDCheck();
            doDetailTrendCheck();
        }
        else {
            voltPercentText.setEditable(false);
            currentPercentText.setEditable(false);
            detailSecondsBeforeEdit.setEditable(false);
            detailSecondsAfterEdit.setEditable(false);
            maxdetailSecondsEdit.setEditable(false);
            harmonicCurrentCheck.setEnabled(false);
            harmonicVoltsCheck.setEnabled(false);
        }
    }

    private class DetailTrendsListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doDetailTrendCheck();
        }
    }

    /**
     * Reads only detailTrendCheck, not thdCheck. From a click this cannot escape the master
     * switch, because detailTrendCheck is disabled while the master is off. Direct calls from
     * showDetailTrendSettings can escape it.
     */
    private void doDetailTrendCheck() {
        detailSecondsBeforeEdit.setEditable(detailTrendCheck.isSelected());
        detailSecondsAfterEdit.setEditable(detailTrendCheck.isSelected());
        maxdetailSecondsEdit.setEditable(detailTrendCheck.isSelected());
        harmonicVoltsCheck.setEnabled(detailTrendCheck.isSelected());
        harmonicCurrentCheck.setEnabled(detailTrendCheck.isSelected());
    }

    private class VoltageTHDCheckBoxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doVoltageTHDCheck();
        }
    }

    private void doVoltageTHDCheck() {
        voltPercentText.setEditable(voltageTHDCheck.isSelected());
    }

    private class CurrentTHDCheckBoxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doCurrentTHDCheck();
        }
    }

    private void doCurrentTHDCheck() {
        currentPercentText.setEditable(currentTHDCheck.isSelected());
    }

    /**
     * These ranges appear only as hover hints. No code in this class compares entered values
     * against them.
     */
    private void setTooltips() {
        voltPercentText.setToolTipText("Enter a threshold between 1 and 100 %");
        currentPercentText.setToolTipText("Enter a threshold between 1 and 200 %");
        detailSecondsBeforeEdit.setToolTipText("Enter a duration between 0 and 9 seconds");
        detailSecondsAfterEdit.setToolTipText("Enter a duration between 0 and 9 seconds");
        maxdetailSecondsEdit.setToolTipText("Enter a number of cycles between 3 and 1440");
    }


}
