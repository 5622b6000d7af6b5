/*
 * Builds a scrollable settings page for rapid current change events. It holds a master checkbox,
 * steady-state and transition thresholds, and a waveform and an RMS/phasor section, each with one
 * pre-event cycle field. showTriggerMode loads the thresholds, and each storer method loads one
 * section. doRapidCurrentCheck applies the master's effect on enabled and editable states, while
 * doWaveformCheck and doRMSPhasorTrendCheck apply each section's own check. Listener classes send
 * user clicks to the same methods, which change only flags, never values.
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
import javax.swing.SwingConstants;

public class RapidCurrentPanel extends BaseTreeNodePanel{
    private static int BORDER = 10;
    private static double ROW = -2.0;
    private String explanation = "Rapid Current Change events captures quick current transitions between steady state conditions.";       
    /**
     * Pattern "0.0" keeps exactly one fraction digit, so a threshold of 12.34 shows as "12.3". The
     * two percent fields use it; the four count fields use integerFormatter.
     */
    private NumberFormat singleDigitFractionFormatter = new DecimalFormat("0.0");
    private NumberFormat integerFormatter = new DecimalFormat("0");

    JFormattedTextField steadyIratedEdit = new JFormattedTextField(singleDigitFractionFormatter);
    JFormattedTextField transitionIratedEdit = new JFormattedTextField(singleDigitFractionFormatter);
    JFormattedTextField stateCyclesEdit = new JFormattedTextField(integerFormatter);
    JFormattedTextField transitionCyclesEdit = new JFormattedTextField(integerFormatter);

    JFormattedTextField waveformCyclesBeforeEdit = new JFormattedTextField(integerFormatter);
    JFormattedTextField rmsCyclesBeforeEdit = new JFormattedTextField(integerFormatter);

    JCheckBox waveformTrendCheck = new JCheckBox("Enable waveform trending during an event");
    JCheckBox rmsTrendCheck = new JCheckBox("Enable RMS and Phasor trending during an event");
    JCheckBox rapidCurrentCheck = new JCheckBox("Enable rapid current change events");

    public RapidCurrentPanel() {
        super("rcc16.gif", "Rapid Current Changes");
        add(SwingFactory.createStrippedScrollPane(createPanel()));
        setTooltips();
    }

    /**
     * Hover hints only. The steady-state count starts at 2 cycles, while the transition count may
     * be as low as 1.
     */
    private void setTooltips(){
        steadyIratedEdit.setToolTipText("Enter a change between 1 and 50 %");
        stateCyclesEdit.setToolTipText("Enter a number of cycles between 2 and 60");
        transitionIratedEdit.setToolTipText("Enter a change between 1 and 50 %");
        transitionCyclesEdit.setToolTipText("Enter a number of cycles between 1 and 60");

        waveformCyclesBeforeEdit.setToolTipText("Enter a number of cycles between 1 and 10");
        rmsCyclesBeforeEdit.setToolTipText("Enter a number of cycles between 1 and 10");
    }

    private JPanel createPanel() {        
        // Uses the same five-column grid as the logic input page, with a BORDER-high row 0 and ROW
        // for rows 1 to 20. Rows 14, 15, 19 and 20 get no component. They leave a gap before the
        // RMS section and empty space at the bottom.
        JPanel panel = new JPanel(new TableLayout(new double[][] {
                {BORDER, -2.0, 40, -1.0, BORDER},{
                    BORDER, ROW, ROW, ROW, 
                    ROW, ROW, ROW, ROW,
                    ROW, ROW, ROW, ROW,
                    ROW, ROW, ROW, ROW,
                    ROW, ROW, ROW, ROW,
                    ROW
                }}));

        // turn it on
        panel.add(SwingFactory.createMultilineLabel(explanation), "1,1, 3,1");

        panel.add(rapidCurrentCheck, "1,2,3,2");
        rapidCurrentCheck.addActionListener(new RapidVoltageCheckBoxListener());

        // state thresholds
        panel.add(SwingFactory.createHeader("Steady State Thresholds"), "1,3, 3,3");

        panel.add(new JLabel("Current is in steady state when Irms changes"), "1,4, 3,4");

        // Each threshold row reads as one sentence across the three columns, for example "less
        // than [5.0] % of Irated".
        addEditRow(panel, 5, "less than ", steadyIratedEdit, " % of Irated ");
        addEditRow(panel, 6, "for at least ", stateCyclesEdit, " cycles");


        // transition thresholds
        panel.add(SwingFactory.createHeader("Current  Transition Thresholds"), "1,7, 3,7");

        panel.add(new JLabel("An event is captured when Irms changes"), "1,8, 3,8");

        addEditRow(panel, 9, "more than ", transitionIratedEdit, " % of Irated ");
        addEditRow(panel, 10, "in less than ", transitionCyclesEdit, " cycles");

        // waveform trends
        panel.add(SwingFactory.createHeader("Sinusoidal waveform trends during events"), "1,11, 3,11");

        panel.add(waveformTrendCheck, "1,12, 3,12");     
        waveformTrendCheck.addActionListener(new SinusoidalWaveformListener());

        addEditRow(panel, 13, "Start recording ", waveformCyclesBeforeEdit, " cycles before the event");

        // rms & phasor trends 
        panel.add(SwingFactory.createHeader("RMS and Phasor trends during events"), "1,16, 3,16");

        panel.add(rmsTrendCheck, "1,17, 3,17");
        rmsTrendCheck.addActionListener(new RMSPhasorTrendsListener());

        addEditRow(panel, 18, "Start recording ", rmsCyclesBeforeEdit, " cycles before the event");

        return panel;
    }


    /**
     * Same row helper as the logic input page: a prefix label, a right-aligned field in the narrow
     * column and a suffix label.
     */
    private static void addEditRow(JPanel panel, int row, String preText, JTextField textField, String postText) {
        panel.add(new JLabel(preText), "1,"+row+", r,c");
        textField.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(textField, "2,"+row);
        panel.add(new JLabel(postText), "3,"+row);
    }      


    /**
     * The threshold fields' editability is set from enabled here and then derived again by
     * doRapidCurrentCheck. That call also enables the trend checks and applies their own state,
     * which the listener would not do, because setSelected fires no ActionEvent. Example:
     * moreVDeclared 2.5 shows as "2.5" and transitionCycles 10 as "10".
     */
    public void showTriggerMode(boolean enabled, double lessVDeclared, int stateCycles, double moreVDeclared, int transitionCycles){   
        rapidCurrentCheck.setSelected(enabled);

        steadyIratedEdit.setEditable(enabled);
        stateCyclesEdit.setEditable(enabled);
        transitionIratedEdit.setEditable(enabled);
        transitionCyclesEdit.setEditable(enabled);

        steadyIratedEdit.setText(singleDigitFractionFormatter.format(lessVDeclared));
        stateCyclesEdit.setText(integerFormatter.format(stateCycles));
        transitionIratedEdit.setText(singleDigitFractionFormatter.format(moreVDeclared));
        transitionCyclesEdit.setText(integerFormatter.format(transitionCycles));

        doRapidCurrentCheck();
    }

    /**
     * Here the before-field's editability follows waveformTrendCheck alone. Whether the master
     * allows the section is applied only by doRapidCurrentCheck.
     */
    public void showWaveformTrendSettings(ConfigTemplate.AttachedStorer storerSettings){      
        waveformTrendCheck.setSelected(storerSettings.enabled);
        waveformCyclesBeforeEdit.setText(integerFormatter.format(storerSettings.preTriggerSamples));

        waveformCyclesBeforeEdit.setEditable(storerSettings.enabled);

        doWaveformCheck();
    }

    public void showPhasorTrendSettings(ConfigTemplate.AttachedStorer storerSettings){
        rmsTrendCheck.setSelected(storerSettings.enabled);
        rmsCyclesBeforeEdit.setText(integerFormatter.format(storerSettings.preTriggerSamples));

        rmsCyclesBeforeEdit.setEditable(storerSettings.enabled);

        doRMSPhasorTrendCheck();
    }   


    // People clicked on the switches
    private class RapidVoltageCheckBoxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doRapidCurrentCheck();
        }
    }

    /**
     * Master on: the four threshold fields become editable and each trend section follows its own
     * check. Master off: the thresholds and both before-fields go read-only and the trend checks
     * are disabled. Trend selections are kept either way, so selecting the master again restores
     * them.
     */
    private void doRapidCurrentCheck() {
        waveformTrendCheck.setEnabled(rapidCurrentCheck.isSelected());
        rmsTrendCheck.setEnabled(rapidCurrentCheck.isSelected());

        if (rapidCurrentCheck.isSelected()){
            steadyIratedEdit.setEditable(true);
            stateCyclesEdit.setEditable(true);
            transitionIratedEdit.setEditable(true);
            transitionCyclesEdit.setEditable(true);

            doWaveformCheck();
            doRMSPhasorTrendCheck();
        } else {
            steadyIratedEdit.setEditable(false);
            stateCyclesEdit.setEditable(false);
            transitionIratedEdit.setEditable(false);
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
     * A click reaches this only while waveformTrendCheck is enabled, that is, with the master
     * selected. The load and master paths above also call it.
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
}
