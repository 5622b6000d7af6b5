/*
 * Builds a Swing form for recording voltage dips, swells and interruptions, and loads
 * configuration values into it. The constructor lays out a TableLayout grid inside a scroll pane
 * and attaches listeners. showTriggerMode, showPhasorTrendSettings and showWaveformTrendSettings
 * write values into the widgets as formatted text. A master checkbox gates the form:
 * doDipSurgeCheck unlocks the trigger controls and, only while the checkbox is selected, hands off
 * to doRMSPhasorTrendCheck and doWaveformCheck, which key each trend group's three fields off that
 * group's own checkbox.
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

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DipSurgePanel extends BaseTreeNodePanel {
    /**
     * The master switch: its listener reruns doDipSurgeCheck, which sets the enabled or editable
     * state of every other input on the panel.
     */
    JCheckBox enableCheck = new JCheckBox("Enable the recording of Interruptions, Dips and Swells");
    JCheckBox dipWaveformsCheck = new JCheckBox("Enable waveform trending of these events");
    JCheckBox dipPhasorTrendCheck = new JCheckBox("Enable RMS and phasor trending of these events");
    /**
     * createPanel puts both radios in one ButtonGroup, so selecting one clears the other, and
     * movingRadio decides whether movingNominalLimitEdit is editable.
     */
    JRadioButton fixedRadio = new JRadioButton("Trigger from fixed thresholds");
    JRadioButton movingRadio = new JRadioButton("Adjust the thresholds automatically by up to ");

    /**
     * Locale.ROOT fixes the decimal separator as a point, so 90 shows as "90.0" in any user
     * locale, with exactly one fraction digit.
     */
    private NumberFormat percentFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ROOT));
    /**
     * Whole numbers only, so 5 shows as "5". Both formats must stay declared above the fields that
     * use them, because instance initializers run in textual order and a later declaration would
     * still be null when those fields are built.
     */
    private NumberFormat numCyclesFormat = new DecimalFormat("0");


    JFormattedTextField dipPhasorPreEdit = new JFormattedTextField(numCyclesFormat);
    JFormattedTextField dipPhasorPostEdit = new JFormattedTextField(numCyclesFormat);
    JFormattedTextField dipPhasorLimitEdit = new JFormattedTextField(numCyclesFormat);
    JFormattedTextField dipWaveformsLimitEdit = new JFormattedTextField(numCyclesFormat);
    JFormattedTextField dipWaveformsPreEdit = new JFormattedTextField(numCyclesFormat);
    JFormattedTextField dipWaveformsPostEdit = new JFormattedTextField(numCyclesFormat);

    JFormattedTextField movingNominalLimitEdit = new JFormattedTextField(percentFormat);
    JFormattedTextField surgeThresholdEdit = new JFormattedTextField(percentFormat);
    JFormattedTextField dipThresholdEdit = new JFormattedTextField(percentFormat);

    public DipSurgePanel() {
        super("event16.gif", "Interruptions, Dips, Swells");
        this.add(SwingFactory.createStrippedScrollPane(createPanel()));
        setTooltips();
    }

    /**
     * Width of the outer left and right columns of the grid.
     */
    private static int BORDER = 10;
    // preferred size
    private static double ROW = -2.0;

    /**
     * Columns are a border, a label column at preferred width, a fixed 40-wide edit column, a text
     * column taking the remaining width, and a border. Rows are a 5-high top gap, preferred-height
     * content rows and a 5-high bottom gap. Constraints read "column,row" for one cell or "c1,r1,
     * c2,r2" for a span, so "1,1, 3,1" stretches the intro across columns 1 to 3. Row indices used
     * here run up to 18, the last ROW entry, so a new line needs a new ROW before the closing 5.
     */
    private JPanel createPanel() {
        // -2.0 = preferred size, -1.0 = fill remaining space
        double[][] sizes = {
                {BORDER, -2.0, 40, -1.0, BORDER},
                {5, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, 5}};
        JPanel panel = new JPanel(new TableLayout(sizes));

        panel.add(SwingFactory.createMultilineLabel("Interruptions, Dips and Swells are recorded whenever any single-cycle RMS voltage is outside of defined thresholds."), "1,1, 3,1");
        panel.add(enableCheck, "1,2, 3,2");
        enableCheck.addActionListener(new DipSurgeCheckBoxListener());
        panel.add(SwingFactory.createHeader("Trigger Mode"), "1,3, 3,3");
        // ButtonGroup sets no initial selection, so neither radio is selected until
        // showTriggerMode runs.
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(fixedRadio);
        fixedRadio.addActionListener(new TriggerModeEventListener());
        modeGroup.add(movingRadio);
        movingRadio.addActionListener(new TriggerModeEventListener());
        panel.add(fixedRadio, "1,4, 3,4");
        // The moving radio shares row 5 with its percent field and the unit label, so the three
        // read as one sentence with the number in column 2.
        panel.add(movingRadio, "1,5");
        movingNominalLimitEdit.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(movingNominalLimitEdit, "2,5");
        panel.add(new JLabel(" % from the declared voltage"), "3,5");
        panel.add(SwingFactory.createHeader("Trigger Thresholds"), "1,6, 3,6");
        addEditRow(panel, 7, "Dip trigger threshold ", dipThresholdEdit, " % of the declared Voltage");
        addEditRow(panel, 8, "Swell trigger threshold ", surgeThresholdEdit, " % of the declared Voltage");
        panel.add(SwingFactory.createHeader("RMS and Phasor trends of events"), "1,9, 3,9");
        panel.add(dipPhasorTrendCheck, "1,10, 3,10");
        dipPhasorTrendCheck.addActionListener(new RMSPhasorTrendsListener());
        addEditRow(panel, 11, "Start recording ", dipPhasorPreEdit, " cycles before the event");
        addEditRow(panel, 12, "Stop recording ", dipPhasorPostEdit, " cycles after the event");
        addEditRow(panel, 13, "Record a maximum of ", dipPhasorLimitEdit, " cycles during the event");
        panel.add(SwingFactory.createHeader("Sinusoidal waveform trends of events"), "1,14, 3,14");
        panel.add(dipWaveformsCheck, "1,15, 3,15");
        dipWaveformsCheck.addActionListener(new SinusoidalWaveformListener());
        addEditRow(panel, 16, "Start recording ", dipWaveformsPreEdit, " cycles before the event");
        addEditRow(panel, 17, "Stop recording ", dipWaveformsPostEdit, " cycles after the event");
        addEditRow(panel, 18, "Record a maximum of ", dipWaveformsLimitEdit, " cycles during the event");

        return panel;
    }

    /**
     * Lays out one caption, field and unit line: the caption goes in column 1 with the "r,c"
     * alignment flags, the right-aligned field goes in column 2, and the unit text goes in column
     * 3.
     */
    private static void addEditRow(JPanel panel, int row, String preText, JTextField textField, String postText) {
        panel.add(new JLabel(preText), "1," + row + ", r,c");
        textField.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(textField, "2," + row);
        panel.add(new JLabel(postText), "3," + row);
    }

    /**
     * These ranges appear only as hover text, and nothing in this class checks entered values
     * against them.
     */
    private void setTooltips() {
        movingNominalLimitEdit.setToolTipText("Enter a limit between 1 and 50 %");
        dipPhasorPostEdit.setToolTipText("Enter a number of cycles between 0 and 10");
        dipWaveformsPostEdit.setToolTipText("Enter a number of cycles between 0 and 10");
        dipWaveformsPreEdit.setToolTipText("Enter a number of cycles between 0 and 10");
        dipPhasorLimitEdit.setToolTipText("Enter a number of cycles between 0 and 3000");
        dipWaveformsLimitEdit.setToolTipText("Enter a number of cycles between 0 and 150");
        dipPhasorPreEdit.setToolTipText("Enter a number of cycles between 0 and 10");
        surgeThresholdEdit.setToolTipText("Enter a threshold between 101 and 200 % of nominal");
        dipThresholdEdit.setToolTipText("Enter a threshold between 10 and 99 % of nominal");
    }

    /**
     * Loads the trigger settings and then lets doDipSurgeCheck settle the final states. The direct
     * enable lines make most of the same choices, but doDipSurgeCheck also ties
     * movingNominalLimitEdit to the moving radio and updates the trend fields; for enabled=true
     * and moving=false, the limit field ends read-only. For example, movingLimit 10 and
     * dipThreshold 90 appear as "10.0" and "90.0".
     */
    public void showTriggerMode(boolean enabled, boolean moving, double movingLimit, double dipThreshold, double surgeThreshold) {
        enableCheck.setSelected(enabled);
        fixedRadio.setSelected(!moving);
        movingRadio.setSelected(moving);
        movingNominalLimitEdit.setText(percentFormat.format(movingLimit));
        dipThresholdEdit.setText(percentFormat.format(dipThreshold));
        surgeThresholdEdit.setText(percentFormat.format(surgeThreshold));
        dipThresholdEdit.setEditable(enabled);
        fixedRadio.setEnabled(enabled);
        movingRadio.setEnabled(enabled);
        movingNominalLimitEdit.setEditable(enabled);
        surgeThresholdEdit.setEditable(enabled);
        dipPhasorTrendCheck.setEnabled(enabled);
        dipWaveformsCheck.setEnabled(enabled);
        // setSelected does not fire action events, so the listeners never run for these
        // programmatic changes and the state update has to be called directly.
        doDipSurgeCheck();
    }

    /**
     * Sets the edits' editable state from the storer's own flag and the master checkbox.
     */
    public void showPhasorTrendSettings(ConfigTemplate.AttachedStorer storerSettings) {
        // The result depends on enableCheck already holding the current value. If showTriggerMode
        // runs later, doDipSurgeCheck recomputes these three fields to the same
        // storer-flag-and-master result, so either call order ends in the same state.
        dipPhasorTrendCheck.setSelected(storerSettings.enabled);
        dipPhasorPreEdit.setText(numCyclesFormat.format(storerSettings.preTriggerSamples)); // TODO -- samples vs cycles
        dipPhasorPostEdit.setText(numCyclesFormat.format(storerSettings.postTriggerSamples));
        dipPhasorLimitEdit.setText(numCyclesFormat.format(storerSettings.maxContinuousSamples));
        dipPhasorPreEdit.setEditable(storerSettings.enabled && enableCheck.isSelected());
        dipPhasorPostEdit.setEditable(storerSettings.enabled && enableCheck.isSelected());
        dipPhasorLimitEdit.setEditable(storerSettings.enabled && enableCheck.isSelected());
    }

    public void showWaveformTrendSettings(ConfigTemplate.AttachedStorer storerSettings) {
        dipWaveformsCheck.setSelected(storerSettings.enabled);
        dipWaveformsPreEdit.setText(numCyclesFormat.format(storerSettings.preTriggerSamples));
        dipWaveformsPostEdit.setText(numCyclesFormat.format(storerSettings.postTriggerSamples));
        dipWaveformsLimitEdit.setText(numCyclesFormat.format(storerSettings.maxContinuousSamples));
        dipWaveformsPreEdit.setEditable(storerSettings.enabled && enableCheck.isSelected());
        dipWaveformsPostEdit.setEditable(storerSettings.enabled && enableCheck.isSelected());
        dipWaveformsLimitEdit.setEditable(storerSettings.enabled && enableCheck.isSelected());
    }

    private class DipSurgeCheckBoxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doDipSurgeCheck();
        }
    }

    /**
     * When the master checkbox is selected, the thresholds and radios unlock, the limit field
     * unlocks only in moving mode, and each trend group follows its own checkbox. When it is
     * cleared, every edit, both radios and both trend checkboxes end locked, and the else branch
     * also covers the six trend edits that the lines above leave untouched.
     */
    private void doDipSurgeCheck() {
        dipPhasorTrendCheck.setEnabled(enableCheck.isSelected());
        dipWaveformsCheck.setEnabled(enableCheck.isSelected());
        dipThresholdEdit.setEditable(enableCheck.isSelected());
        fixedRadio.setEnabled(enableCheck.isSelected());
        movingRadio.setEnabled(enableCheck.isSelected());
        movingNominalLimitEdit.setEditable(enableCheck.isSelected() && movingRadio.isSelected());
        surgeThresholdEdit.setEditable(enableCheck.isSelected());
        if (enableCheck.isSelected()) {
            doRMSPhasorTrendCheck();
            doWaveformCheck();
        } else {
            dipThresholdEdit.setEditable(false);
            fixedRadio.setEnabled(false);
            movingRadio.setEnabled(false);
            movingNominalLimitEdit.setEditable(false);
            surgeThresholdEdit.setEditable(false);
            dipPhasorPreEdit.setEditable(false);
            dipPhasorPostEdit.setEditable(false);
            dipPhasorLimitEdit.setEditable(false);
            dipWaveformsPreEdit.setEditable(false);
            dipWaveformsPostEdit.setEditable(false);
            dipWaveformsLimitEdit.setEditable(false);

        }
    }

    private class RMSPhasorTrendsListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doRMSPhasorTrendCheck();
        }
    }

    /**
     * This method can ignore the master checkbox because its only callers are that checkbox's
     * listener, which cannot fire while the checkbox is disabled, and doDipSurgeCheck, which calls
     * it only when the master is selected.
     */
    private void doRMSPhasorTrendCheck() {
        dipPhasorPreEdit.setEditable(dipPhasorTrendCheck.isSelected());
        dipPhasorPostEdit.setEditable(dipPhasorTrendCheck.isSelected());
        dipPhasorLimitEdit.setEditable(dipPhasorTrendCheck.isSelected());
    }

    private class SinusoidalWaveformListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doWaveformCheck();
        }
    }

    private class TriggerModeEventListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doTriggerModeCheck();
        }
    }

    /**
     * The radios are disabled while the master checkbox is off, so a click can reach this method
     * only when recording is enabled.
     */
    private void doTriggerModeCheck() {
        movingNominalLimitEdit.setEditable(movingRadio.isSelected());
    }

    private void doWaveformCheck() {
        dipWaveformsPreEdit.setEditable(dipWaveformsCheck.isSelected());
        dipWaveformsPostEdit.setEditable(dipWaveformsCheck.isSelected());
        dipWaveformsLimitEdit.setEditable(dipWaveformsCheck.isSelected());
    }
}
