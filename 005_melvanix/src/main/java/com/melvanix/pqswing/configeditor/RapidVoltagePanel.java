/*
 * Shows and edits the rapid-voltage-change settings inside a scroll pane: a master checkbox,
 * steady-state and transition thresholds, and two trend checkboxes, each with a pre-event cycle
 * count. The constructor builds the layout and gives each checkbox a listener. The show methods
 * load values from callers and then reapply the enable rules. Editability lives only in the Swing
 * components. doRapidVoltageCheck, doWaveformCheck and doRMSPhasorTrendCheck each recompute it
 * from checkbox state, so whichever runs last decides what the user can edit.
 */
package com.melvanix.pqswing.configeditor;

import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RapidVoltagePanel extends BaseTreeNodePanel {
    private static int BORDER = 10;
    private static double ROW = -2.0;
    private String explanation =
            "Rapid voltage change events captures quick voltage transitions between steady state conditions.";
    /**
     * Built without a locale, so the decimal separator follows the JVM default locale; with the
     * default HALF_EVEN rounding, 5.26 is shown as "5.3".
     */
    private NumberFormat singleDigitFractionFormatter = new DecimalFormat("0.0");
    /**
     * Pattern "0" shows no fraction digits, so a cycle count appears as a plain integer such as
     * "3".
     */
    private NumberFormat integerFormatter = new DecimalFormat("0");

    /**
     * These fields display and parse through the shared formatters, so the format the show methods
     * write is the same format the user types in.
     */
    JFormattedTextField steadyVDeclaredEdit = new JFormattedTextField(singleDigitFractionFormatter);
    JFormattedTextField transitionVdeclaredEdit = new JFormattedTextField(singleDigitFractionFormatter);
    JFormattedTextField stateCyclesEdit = new JFormattedTextField(integerFormatter);
    JFormattedTextField waveformCyclesBeforeEdit = new JFormattedTextField(integerFormatter);
    JFormattedTextField transitionCyclesEdit = new JFormattedTextField(integerFormatter);
    JFormattedTextField rmsCyclesBeforeEdit = new JFormattedTextField(integerFormatter);
    JCheckBox waveformTrendCheck = new JCheckBox("Enable waveform trending during an event");
    JCheckBox rmsTrendCheck = new JCheckBox("Enable RMS and Phasor trending during an event");
    /**
     * Master switch: doRapidVoltageCheck makes the four threshold fields and both trend checkboxes
     * follow its state.
     */
    JCheckBox rapidVoltageCheck = new JCheckBox("Enable rapid voltage change events");

    public RapidVoltagePanel() {
        super("rvc16.gif", "Rapid Voltage Changes");
        add(SwingFactory.createStrippedScrollPane(createPanel()));
        setTooltips();
    }

    private JPanel createPanel() {
        JPanel panel = new JPanel(new TableLayout(new double[][]{{BORDER, -2.0, 40.0, -1.0, BORDER},
                {BORDER,
                        ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                        ROW}}));
        panel.add(SwingFactory.createMultilineLabel(explanation), "1,1, 3,1");
        panel.add(rapidVoltageCheck, "1,2, 3,2");
        rapidVoltageCheck.addActionListener(new RapidVoltageCheckBoxListener());

        panel.add(SwingFactory.createHeader("Steady State Thresholds"), "1,3, 3,3");
        panel.add(new JLabel("Voltage is in steady state when Vrms changes"), "1,4, 3,4");
        addEditRow(panel, 5, "less than ", steadyVDeclaredEdit, " % of Vdeclared ");
        addEditRow(panel, 6, "for at least ", stateCyclesEdit, " cycles");

        panel.add(SwingFactory.createHeader("Voltage  Transition Thresholds"), "1,7, 3,7");
        panel.add(new JLabel("An event is captured when Vrms changes"), "1,8, 3,8");
        addEditRow(panel, 9, "more than ", transitionVdeclaredEdit, " % of Vdeclared ");
        addEditRow(panel, 10, "in less than ", transitionCyclesEdit, " cycles");

        panel.add(SwingFactory.createHeader("Sinusoidal waveform trends during events"), "1,11, 3,11");
        panel.add(waveformTrendCheck, "1,12, 3,12");
        waveformTrendCheck.addActionListener(new SinusoidalWaveformListener());
        addEditRow(panel, 13, "Start recording ", waveformCyclesBeforeEdit, " cycles before the event");

        panel.add(SwingFactory.createHeader("RMS and Phasor trends during events"), "1,16, 3,16");
        panel.add(rmsTrendCheck, "1,17, 3,17");
        rmsTrendCheck.addActionListener(new RMSPhasorTrendsListener());
        addEditRow(panel, 18, "Start recording ", rmsCyclesBeforeEdit, " cycles before the event");

        return panel;
    }

    /**
     * Puts preText, the field and postText in columns 1, 2 and 3 of the given row, right-aligning
     * the field's text so numbers line up.
     */
    private static void addEditRow(JPanel panel, int row, String preText, JTextField textField, String postText) {
        panel.add(new JLabel(preText), "1," + row + ", r,c");
        textField.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(textField, "2," + row);
        panel.add(new JLabel(postText), "3," + row);
    }

    /**
     * Writes the percentages with one fractional digit and the cycle counts as integers, then runs
     * doRapidVoltageCheck so the trend checkboxes and their cycle fields follow enabled too; for
     * example, enabled false disables both trend checkboxes and locks all six edit fields.
     */
    public void showTriggerMode(boolean enabled, double lessVDeclared, int stateCycles, double moreVDeclared,
                                int transitionCycles) {
        rapidVoltageCheck.setSelected(enabled);
        steadyVDeclaredEdit.setEditable(enabled);
        stateCyclesEdit.setEditable(enabled);
        transitionVdeclaredEdit.setEditable(enabled);
        transitionCyclesEdit.setEditable(enabled);

        steadyVDeclaredEdit.setText(singleDigitFractionFormatter.format(lessVDeclared));
        stateCyclesEdit.setText(integerFormatter.format(stateCycles));
        transitionVdeclaredEdit.setText(singleDigitFractionFormatter.format(moreVDeclared));
        transitionCyclesEdit.setText(integerFormatter.format(transitionCycles));

        doRapidVoltageCheck();
    }

    /**
     * Shows preTriggerSamples in the "cycles before the event" field. doWaveformCheck reads only
     * waveformTrendCheck, so calling this after showTriggerMode(false, ...) with
     * storerSettings.enabled true makes the field editable while the master box stays cleared.
     */
    public void showWaveformTrendSettings(ConfigTemplate.AttachedStorer storerSettings) {
        waveformTrendCheck.setSelected(storerSettings.enabled);
        waveformCyclesBeforeEdit.setText(integerFormatter.format(storerSettings.preTriggerSamples));
        waveformCyclesBeforeEdit.setEditable(storerSettings.enabled);

        doWaveformCheck();
    }

    /**
     * Counterpart of showWaveformTrendSettings for the RMS and phasor storer; the same ordering
     * effect applies to rmsCyclesBeforeEdit.
     */
    public void showPhasorTrendSettings(ConfigTemplate.AttachedStorer storerSettings) {
        rmsTrendCheck.setSelected(storerSettings.enabled);
        rmsCyclesBeforeEdit.setText(integerFormatter.format(storerSettings.preTriggerSamples));
        rmsCyclesBeforeEdit.setEditable(storerSettings.enabled);

        doRMSPhasorTrendCheck();
    }

    private class RapidVoltageCheckBoxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doRapidVoltageCheck();
        }
    }

    /**
     * When selected, the thresholds become editable, the trend checkboxes are enabled and each
     * trend's cycle field follows its own checkbox. When cleared, everything below the master
     * switch is locked, but the trend checkboxes keep their selection.
     */
    private void doRapidVoltageCheck() {
        waveformTrendCheck.setEnabled(rapidVoltageCheck.isSelected());
        rmsTrendCheck.setEnabled(rapidVoltageCheck.isSelected());
        if (rapidVoltageCheck.isSelected()) {
            steadyVDeclaredEdit.setEditable(true);
            stateCyclesEdit.setEditable(true);
            transitionVdeclaredEdit.setEditable(true);
            transitionCyclesEdit.setEditable(true);
            doWaveformCheck();
            doRMSPhasorTrendCheck();
        } else {
            steadyVDeclaredEdit.setEditable(false);
            stateCyclesEdit.setEditable(false);
            transitionVdeclaredEdit.setEditable(false);
            transitionCyclesEdit.setEditable(false);
            waveformTrendCheck.setEnabled(false);
            waveformCyclesBeforeEdit.setEditable(false);
            rmsTrendCheck.setEnabled(false);
            rmsCyclesBeforeEdit.setEditable(false);

        }
    }

    private class SinusoidalWaveformListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doWaveformCheck();
        }
    }

    /**
     * Looks only at waveformTrendCheck and ignores the master switch.
     */
    private void doWaveformCheck() {
        waveformCyclesBeforeEdit.setEditable(waveformTrendCheck.isSelected());
    }

    private class RMSPhasorTrendsListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doRMSPhasorTrendCheck();
        }
    }

    private void doRMSPhasorTrendCheck() {
        rmsCyclesBeforeEdit.setEditable(rmsTrendCheck.isSelected());
    }

    /**
     * These ranges are hints for the user; nothing in this class checks entered values against
     * them.
     */
    private void setTooltips() {
        steadyVDeclaredEdit.setToolTipText("Enter a change between 1 and 10 %");
        stateCyclesEdit.setToolTipText("Enter a number of cycles between 2 and 60");
        transitionVdeclaredEdit.setToolTipText("Enter a change between 0.5 and 20 %");
        transitionCyclesEdit.setToolTipText("Enter a number of cycles between 1 and 60");
        waveformCyclesBeforeEdit.setToolTipText("Enter a number of cycles between 1 and 10");
        rmsCyclesBeforeEdit.setToolTipText("Enter a number of cycles between 1 and 10");
    }
}
