/*
 * Edits the voltage transient trigger threshold and the waveform capture that surrounds each
 * transient event. enableCheck gates the threshold field and the waveform checkbox, and the
 * waveform checkbox in turn gates the before and after cycle fields. Both show methods end with
 * doTransientsCheck, so editability matches the checkboxes whichever of them runs last. The
 * controls are package-private so that same-package code can read the entered values.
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

public class TransientsPanel extends BaseTreeNodePanel {

    /**
     * With Locale.ROOT and the "0.0" pattern, a threshold of 2 always shows as "2.0" with a '.'
     * separator, whatever the default locale.
     */
    private NumberFormat singleDigitFractionFormatter = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ROOT));
    private NumberFormat integerFormatter = new DecimalFormat("0");

    JCheckBox enableWaveformsCheck = new JCheckBox("Enable waveform capture during Transient Voltage Events");
    JFormattedTextField waveformsPreEdit = new JFormattedTextField(integerFormatter);
    JFormattedTextField waveformsPostEdit = new JFormattedTextField(integerFormatter);
    JFormattedTextField thresholdEdit = new JFormattedTextField(singleDigitFractionFormatter);
    JCheckBox enableCheck = new JCheckBox("Enable Voltage Transient recording");

    public TransientsPanel() {
        super("lightning16.gif", "Voltage Transients");
        add(SwingFactory.createStrippedScrollPane(createPanel()));
        setTooltips();
    }

    private static double ROW = -2.0;

    private JPanel createPanel() {
        JPanel panel = new JPanel(new TableLayout(new double[][]
                {{10, -2.0, 40, -1.0, 10}, {5, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, 5}}));
        panel.add(SwingFactory.createMultilineLabel("Voltage Transients are detected when any instantaneous voltage is higher than the specified threshold."), "1,1, 3,1");
        panel.add(enableCheck, "1,2, 3,2");
        enableCheck.addActionListener(new TransientsCheckBoxListener());
        panel.add(SwingFactory.createHeader("Trigger Threshold"), "1,3, 3,3");
        // The threshold is a multiple of the declared voltage's peak, so 2.0 triggers at twice
        // that peak.
        addEditRow(panel, 4, "Trigger when the voltage exceeds ", thresholdEdit, " times the peak of the declared voltage");

        panel.add(SwingFactory.createHeader("Sinusoidal waveform trends of events"), "1,5, 3,5");
        panel.add(enableWaveformsCheck, "1,6, 3,6");
        enableWaveformsCheck.addActionListener(new SinusoidalWaveformListener());
        addEditRow(panel, 7, "Start recording ", waveformsPreEdit, " cycles before the event");
        addEditRow(panel, 8, "Stop recording ", waveformsPostEdit, " cycles after the event");
        return panel;
    }

    private static void addEditRow(JPanel panel, int row, String preText, JTextField textField, String postText) {
        panel.add(new JLabel(preText), "1," + row + ", r,c");
        textField.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(textField, "2," + row);
        panel.add(new JLabel(postText), "3," + row);
    }

    private void setTooltips() {
        waveformsPreEdit.setToolTipText("Enter a number of cycles between 0 and 4");
        waveformsPostEdit.setToolTipText("Enter a number of cycles between 0 and 10");
        thresholdEdit.setToolTipText("Enter a threshold between 1.5 and 10");
    }

    /**
     * setSelected does not fire ActionListeners, so doTransientsCheck is called directly. It sets
     * the same threshold and waveform states from enableCheck and also corrects the cycle fields.
     */
    public void showTriggerMode(boolean enabled, double threshold) {
        enableCheck.setSelected(enabled);
        thresholdEdit.setText(singleDigitFractionFormatter.format(threshold));
        thresholdEdit.setEditable(enabled);
        enableWaveformsCheck.setEnabled(enabled);
        doTransientsCheck();
    }

    /**
     * Sample counts are shown unchanged as cycles, with no scaling, so preTriggerSamples 2 shows
     * as "2". The setEditable calls are then overridden by doTransientsCheck, which locks both
     * fields if transient recording is off.
     */
    public void showWaveformTrendSettings(ConfigTemplate.AttachedStorer storerSettings) {
        enableWaveformsCheck.setSelected(storerSettings.enabled);
        waveformsPreEdit.setText(integerFormatter.format(storerSettings.preTriggerSamples));
        waveformsPostEdit.setText(integerFormatter.format(storerSettings.postTriggerSamples));
        waveformsPreEdit.setEditable(storerSettings.enabled);
        waveformsPostEdit.setEditable(storerSettings.enabled);
        doTransientsCheck();
    }

    private class SinusoidalWaveformListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doWaveFormsCheck();
        }
    }

    /**
     * Consults only the waveform checkbox. It cannot be clicked while enableCheck is off, because
     * doTransientsCheck disables it.
     */
    private void doWaveFormsCheck() {
        waveformsPreEdit.setEditable(enableWaveformsCheck.isSelected());
        waveformsPostEdit.setEditable(enableWaveformsCheck.isSelected());
    }

    private class TransientsCheckBoxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doTransientsCheck();
        }
    }

    /**
     * When recording is off, the cycle fields are locked even if the waveform checkbox is still
     * selected, and that selection is kept. Turning recording back on restores the fields through
     * doWaveFormsCheck.
     */
    private void doTransientsCheck() {
        thresholdEdit.setEditable(enableCheck.isSelected());
        enableWaveformsCheck.setEnabled(enableCheck.isSelected());
        if (enableCheck.isSelected()) {
            doWaveFormsCheck();
        } else {
            waveformsPostEdit.setEditable(false);
            waveformsPreEdit.setEditable(false);
        }
    }

}
