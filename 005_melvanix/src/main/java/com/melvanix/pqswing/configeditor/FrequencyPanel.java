/*
 * Builds the under-frequency form and loads configuration into it. createPanel places a threshold
 * field and a detail-trend group in a TableLayout grid, and showTriggerMode and
 * showDetailTrendSettings write values as text and then rerun the state methods.
 * doFrequencyBoxCheck gates the threshold and detail checkbox on frequencyCheck and, while that is
 * selected, defers to doDetailTrendCheck. doDetailTrendCheck keys the three duration fields and
 * both harmonic checkboxes off detailTrendCheck. The controls are public fields, so other classes
 * can read entered values directly.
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
import javax.swing.SwingConstants;

public class FrequencyPanel extends BaseTreeNodePanel {
    private static int BORDER = 10;
    // preferred size
    private static double ROW = -2.0;

    /**
     * Root-locale symbols keep a point separator and one fraction digit, so 49.5 shows as "49.5"
     * and 50 shows as "50.0".
     */
    private NumberFormat singleDigitFractionFormatter = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ROOT));
    private NumberFormat integerFormatter = new DecimalFormat("0");

    private String explanation = "Under frequencies are recorded when the 10 second (IEC61000-4-30) frequency is below the defined threshold.";

    public JCheckBox frequencyCheck = new JCheckBox("Enable Under Frequency recording");
    public JFormattedTextField lowerFreqHerzText = new JFormattedTextField(singleDigitFractionFormatter);


    public JCheckBox detailTrendCheck = new JCheckBox("Enable detail (every 3 seconds) trending during an event");
    public JCheckBox harmonicVoltsCheck = new JCheckBox("Record harmonic voltages (as selected on the Harmonics Page)");
    public JCheckBox harmonicCurrentCheck = new JCheckBox("Record harmonic currents and powers  (as selected on the Harmonics Page)");
    public JFormattedTextField detailSecondsBeforeEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField detailSecondsAfterEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField maxdetailSecondsEdit = new JFormattedTextField(integerFormatter);


    public FrequencyPanel() {
        super("singlesine16.gif", "Under Frequency");
        this.add(SwingFactory.createStrippedScrollPane(createPanel()));
        setTooltips();
    }

    private JPanel createPanel() {
        // -2.0 = preferred size, -1.0 = fill remaining space
        double[][] sizes = {
                {BORDER, -2.0, 40, -1.0, BORDER},
                {5, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, 5}};
        JPanel panel = new JPanel(new TableLayout(sizes));

        panel.add(SwingFactory.createMultilineLabel(explanation), "1,1, 3,1");
        panel.add(frequencyCheck, "1,2,3,2");
        frequencyCheck.addActionListener(new FrequencyCheckBoxListener());

        panel.add(SwingFactory.createHeader("Trigger Threshold"), "1,3, 3,3");
        addEditRow(panel, 5, "Frequency threshold ", lowerFreqHerzText,  " Hz");


        // The detail group starts at row 16, and rows 4 and 6 to 15 hold no component. The last
        // row used, 22, is the last ROW entry before the closing 5.
        panel.add(SwingFactory.createHeader("Detail trends (every 3 seconds) of events"), "1,16, 3,16");
        panel.add(detailTrendCheck, "1,17, 3,17");
        // Reruns doDetailTrendCheck on each user click, so the duration fields and harmonic
        // checkboxes follow the new selection.
        detailTrendCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doDetailTrendCheck();
            }
        });
        panel.add(harmonicVoltsCheck, "1,18,3,18");
        panel.add(harmonicCurrentCheck, "1,19,3,19");

        addEditRow(panel, 20, "Start recording ", detailSecondsBeforeEdit, " seconds before the event");
        addEditRow(panel, 21, "Stop recording ", detailSecondsAfterEdit, " seconds after the event");
        addEditRow(panel, 22, "Record a maximum of ", maxdetailSecondsEdit, " seconds during the event");

        return panel;
    }


    private static void addEditRow(JPanel panel, int row, String preText, JTextField textField, String postText) {
        panel.add(new JLabel(preText), "1," + row + ", r,c");
        textField.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(textField, "2," + row);
        panel.add(new JLabel(postText), "3," + row);
    }

    /**
     * The state method is called directly because setSelected does not fire the action listener.
     */
    public void showTriggerMode(boolean enabled, double lowerFrequency) {
        frequencyCheck.setSelected(enabled);
        lowerFreqHerzText.setText(singleDigitFractionFormatter.format(lowerFrequency));
        doFrequencyBoxCheck();
    }

    public void showDetailTrendSettings(ConfigTemplate.AttachedStorer storerSettings, boolean harmonicVoltage, boolean harmonicCurrent) {
        detailTrendCheck.setSelected(storerSettings.enabled);
        // Displayed durations are the stored counts times 3: preTriggerSamples 2 shows "6", and
        // maxContinuousSamples 480 shows "1440".
        detailSecondsBeforeEdit.setText(integerFormatter.format(3*storerSettings.preTriggerSamples)); // TODO -samples vs time
        detailSecondsAfterEdit.setText(integerFormatter.format(3*storerSettings.postTriggerSamples));
        maxdetailSecondsEdit.setText(integerFormatter.format(3*storerSettings.maxContinuousSamples));
        harmonicCurrentCheck.setSelected(harmonicCurrent);
        harmonicVoltsCheck.setSelected(harmonicVoltage);
        // doDetailTrendCheck does not look at frequencyCheck, so with recording off these controls
        // follow detailTrendCheck until doFrequencyBoxCheck runs, as it does from showTriggerMode.
        doDetailTrendCheck();
    }

    private class FrequencyCheckBoxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doFrequencyBoxCheck();
        }
    }

    /**
     * When frequencyCheck is cleared, the else branch also locks the duration edits and both
     * harmonic checkboxes, which the two lines above do not touch.
     */
    private void doFrequencyBoxCheck() {
        detailTrendCheck.setEnabled(frequencyCheck.isSelected());
        lowerFreqHerzText.setEditable(frequencyCheck.isSelected());
        if (frequencyCheck.isSelected()) {
            doDetailTrendCheck();
        } else {
            lowerFreqHerzText.setEditable(false);
            detailTrendCheck.setEnabled(false);
            detailSecondsBeforeEdit.setEditable(false);
            detailSecondsAfterEdit.setEditable(false);
            maxdetailSecondsEdit.setEditable(false);
            harmonicCurrentCheck.setEnabled(false);
            harmonicVoltsCheck.setEnabled(false);
        }
    }

    private void doDetailTrendCheck() {
        detailSecondsBeforeEdit.setEditable(detailTrendCheck.isSelected());
        detailSecondsAfterEdit.setEditable(detailTrendCheck.isSelected());
        maxdetailSecondsEdit.setEditable(detailTrendCheck.isSelected());
        harmonicVoltsCheck.setEnabled(detailTrendCheck.isSelected());
        harmonicCurrentCheck.setEnabled(detailTrendCheck.isSelected());
    }

    /**
     * These ranges are hover hints only, and nothing in this class enforces them.
     */
    private void setTooltips() {
        lowerFreqHerzText.setToolTipText("Enter a threshold between 40 and 60 Hz");
        detailSecondsBeforeEdit.setToolTipText("Enter a duration between 0 and 9 seconds");
        detailSecondsAfterEdit.setToolTipText("Enter a duration between 0 and 9 seconds");
        maxdetailSecondsEdit.setToolTipText("Enter a number of cycles between 0 and 1440");
    }
}
