/*
 * Builds one scrollable settings page with a master recording checkbox, three trend sections and
 * six integer fields, and keeps their enabled and editable states consistent. The show methods
 * copy AttachedStorer values and flags into the controls. Each of them ends by calling
 * doLogicInputCheck, so the master check decides the final state whatever order they are called
 * in. User clicks pass through small ActionListener classes into the same do methods. Those
 * methods only toggle enabled and editable flags and never change field values.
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

/**
 * Settings page for events triggered by logic input changes, with three attached storers. Enable
 * state cascades in three levels: logicInputCheck enables the trend checks, and each trend check
 * makes its edit fields editable.
 */
public class LogicInputPanel extends BaseTreeNodePanel{
    private static int BORDER = 10;
    private static double ROW = -2.0;
    /**
     * Pattern "0" prints whole numbers with no fraction digit. It formats every value loaded into
     * the six edits and is also the format each JFormattedTextField is built with.
     */
    private NumberFormat integerFormatter = new DecimalFormat("0");
    private String explanation = "A Logic Input Change is recorded when any of the digital logic inputs "+
            "change.";

    public JCheckBox logicInputCheck = new JCheckBox("Enable Logic Input Change recordings");

    public JCheckBox waveformTrendCheck = new JCheckBox("Enable waveform trending during an event");
    public JCheckBox rmsTrendCheck = new JCheckBox("Enable RMS and Phasor trending during an event");
    public JCheckBox detailTrendCheck = new JCheckBox("Enable detail (every 3 seconds) trending during an event");
    public JCheckBox harmonicVoltsCheck = new JCheckBox("Record individual harmonic voltages (as selected on the Harmonics Page)");
    public JCheckBox harmonicCurrentCheck = new JCheckBox("Record individual harmonic currents and powers (as selected on the Harmonics Page)");

    public JFormattedTextField waveformCyclesBeforeEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField waveformCyclesAfterEdit = new JFormattedTextField(integerFormatter);

    public JFormattedTextField rmsCyclesBeforeEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField rmsCyclesAfterEdit = new JFormattedTextField(integerFormatter);

    public JFormattedTextField detailSecondsBeforeEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField detailSecondsAfterEdit = new JFormattedTextField(integerFormatter);



    public LogicInputPanel() {
        super("zerotoone16.gif", "Logic Input Changes");
        add(SwingFactory.createStrippedScrollPane(createPanel()));
        setTooltips();
    }   


    private JPanel createPanel() {        
        // Five columns: border, label column, a 40-wide field column, a trailing-text column,
        // border. Rows 0 and 20 are 5-high margins and rows 1 to 19 use ROW. Rows 7 and 12 get no
        // component and act as gaps between sections, and row 19 stays empty.
        JPanel panel = new JPanel(new TableLayout( new double[][] {
                {BORDER, -2.0, 40, -1.0, BORDER},{5,       
                        ROW, ROW, ROW, 
                        ROW, ROW, ROW, ROW,
                        ROW, ROW, ROW, ROW,
                        ROW, ROW, ROW, ROW,
                        ROW, ROW, ROW, ROW,
                        5
                }}));

        // The constraint "1,1, 3,1" spans columns 1 to 3 of row 1. The headers and checkboxes
        // below use the same full-width span.
        panel.add(SwingFactory.createMultilineLabel(explanation), "1,1, 3,1");
        panel.add(logicInputCheck, "1,2,3,2");
        logicInputCheck.addActionListener(new LogicInputCheckBoxListener());

        panel.add(SwingFactory.createHeader("Sinusoidal waveform trends of events"), "1,3, 3,3");

        panel.add(waveformTrendCheck, "1,4, 3,4");
        waveformTrendCheck.addActionListener(new SinusoidalWaveformListener());

        addEditRow(panel, 5, "Start recording ", waveformCyclesBeforeEdit, " cycles before the event");
        addEditRow(panel, 6, "Stop recording ", waveformCyclesAfterEdit, " cycles after the event");

        panel.add(SwingFactory.createHeader("RMS and Phasor trends of events"), "1,8, 3,8");

        panel.add(rmsTrendCheck, "1,9, 3,9");
        rmsTrendCheck.addActionListener(new RMSPhasorTrendsListener());

        addEditRow(panel, 10, "Start recording ", rmsCyclesBeforeEdit, " cycles before the event");
        addEditRow(panel, 11, "Stop recording ", rmsCyclesAfterEdit, " cycles after the event");

        panel.add(SwingFactory.createHeader("Detail trends (every 3 seconds) of events"), "1,13, 3,13");

        panel.add(detailTrendCheck, "1,14, 3,14");
        detailTrendCheck.addActionListener(new detailTrendsListener());
        panel.add(harmonicVoltsCheck, "1,15,3,15");
        panel.add(harmonicCurrentCheck, "1,16,3,16");

        addEditRow(panel, 17, "Start recording ", detailSecondsBeforeEdit, " seconds before the event");
        addEditRow(panel, 18, "Stop recording ", detailSecondsAfterEdit, " seconds after the event");

        return panel;
    }


    /**
     * Lays one value across the three inner columns: the leading label in column 1 with "r,c"
     * alignment, the field with right-aligned digits in the narrow column 2, and the unit text in
     * column 3.
     */
    private static void addEditRow(JPanel panel, int row, String preText, JTextField textField, String postText) {
        panel.add(new JLabel(preText), "1,"+row+", r,c");
        textField.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(textField, "2,"+row);
        panel.add(new JLabel(postText), "3,"+row);
    }      


    // events due logic input changes
    public void showTriggerMode(boolean enabled){
        logicInputCheck.setSelected(enabled);
        doLogicInputCheck();
    }

    /**
     * The editability set from storerSettings.enabled is provisional. doLogicInputCheck runs last
     * and forces both fields read-only when logicInputCheck is cleared. Example: enabled true with
     * the master off leaves both waveform fields not editable.
     */
    public void showWaveformTrendSettings(ConfigTemplate.AttachedStorer storerSettings){
        waveformTrendCheck.setSelected(storerSettings.enabled);
        waveformCyclesBeforeEdit.setText(integerFormatter.format(storerSettings.preTriggerSamples));
        waveformCyclesAfterEdit.setText(integerFormatter.format(storerSettings.postTriggerSamples));
        waveformCyclesBeforeEdit.setEditable(storerSettings.enabled);
        waveformCyclesAfterEdit.setEditable(storerSettings.enabled);
        doLogicInputCheck();
    }

    public void showPhasorTrendSettings(ConfigTemplate.AttachedStorer storerSettings){
        rmsTrendCheck.setSelected(storerSettings.enabled);
        rmsCyclesBeforeEdit.setText(integerFormatter.format(storerSettings.preTriggerSamples));
        rmsCyclesAfterEdit.setText(integerFormatter.format(storerSettings.postTriggerSamples));
        rmsCyclesBeforeEdit.setEditable(storerSettings.enabled);
        rmsCyclesAfterEdit.setEditable(storerSettings.enabled);
        doLogicInputCheck();
    }

    public void showDetailTrendSettings(ConfigTemplate.AttachedStorer sParams, boolean harmonicVoltage, boolean harmonicCurrent){
        detailTrendCheck.setSelected(sParams.enabled);
        // Stored counts are multiplied by 3 so the fields read in seconds, one count per 3-second
        // detail interval. Example: preTriggerSamples 2 shows as "6". The detail fields'
        // editability is not set here; it comes entirely from doLogicInputCheck.
        detailSecondsBeforeEdit.setText(integerFormatter.format(sParams.preTriggerSamples*3));
        detailSecondsAfterEdit.setText(integerFormatter.format(sParams.postTriggerSamples*3));

        harmonicCurrentCheck.setSelected(harmonicCurrent);
        harmonicVoltsCheck.setSelected(harmonicVoltage);      
        // Also re-derives the enable state of the harmonic checks from detailTrendCheck and the
        // master checkbox.
        doLogicInputCheck();
    }




    // People clicked on the switches
    private class LogicInputCheckBoxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doLogicInputCheck();
        }
    }

    /**
     * With the master selected, each section's fields follow that section's own check through the
     * three do methods, and the harmonic checks follow detailTrendCheck. With it cleared, all six
     * fields go read-only and both harmonic checks are disabled. No checkbox selection is changed
     * either way, so selecting the master again restores each section as it was.
     */
    private void doLogicInputCheck() {
        waveformTrendCheck.setEnabled(logicInputCheck.isSelected());
        rmsTrendCheck.setEnabled(logicInputCheck.isSelected());
        detailTrendCheck.setEnabled(logicInputCheck.isSelected());

        if (logicInputCheck.isSelected()){
            doWaveformCheck();
            doRMSPhasorTrendCheck();
            doDetailTrendCheck();
        } else {
            waveformCyclesBeforeEdit.setEditable(false);
            waveformCyclesAfterEdit.setEditable(false);
            rmsCyclesBeforeEdit.setEditable(false);
            rmsCyclesAfterEdit.setEditable(false);
            detailSecondsBeforeEdit.setEditable(false);
            detailSecondsAfterEdit.setEditable(false);
            harmonicCurrentCheck.setEnabled(false);
            harmonicVoltsCheck.setEnabled(false);
        }
    }

    private class SinusoidalWaveformListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doWaveformCheck();
        }
    }

    /**
     * Reached from doLogicInputCheck and from the waveform listener. A user click can only fire
     * that listener while waveformTrendCheck is enabled, which requires the master to be selected.
     */
    private void doWaveformCheck() {
        waveformCyclesBeforeEdit.setEditable(waveformTrendCheck.isSelected());
        waveformCyclesAfterEdit.setEditable(waveformTrendCheck.isSelected());
    }

    private class RMSPhasorTrendsListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doRMSPhasorTrendCheck();
        }
    }

    private void doRMSPhasorTrendCheck() {
        rmsCyclesBeforeEdit.setEditable(rmsTrendCheck.isSelected());
        rmsCyclesAfterEdit.setEditable(rmsTrendCheck.isSelected());
    }

    private class detailTrendsListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            doDetailTrendCheck();
        }
    }

    /**
     * The harmonic checks are enabled together with the detail fields. Their selected state stays
     * as loaded, so turning the detail check off and on again keeps the earlier choices.
     */
    private void doDetailTrendCheck() {
        detailSecondsBeforeEdit.setEditable(detailTrendCheck.isSelected());
        detailSecondsAfterEdit.setEditable(detailTrendCheck.isSelected());
        harmonicVoltsCheck.setEnabled(detailTrendCheck.isSelected());
        harmonicCurrentCheck.setEnabled(detailTrendCheck.isSelected());
    }

    /**
     * Hover hints for each field's range. The waveform after-event field allows up to 150 cycles,
     * while the other cycle fields stop at 10 and the two detail fields at 9 seconds.
     */
    private void setTooltips(){
        waveformCyclesBeforeEdit.setToolTipText("Enter a number of cycles between 1 and 10");
        waveformCyclesAfterEdit.setToolTipText("Enter a number of cycles between 1 and 150");
        rmsCyclesBeforeEdit.setToolTipText("Enter a number of cycles between 1 and 10");
        rmsCyclesAfterEdit.setToolTipText("Enter a number of cycles between 1 and 10");
        detailSecondsBeforeEdit.setToolTipText("Enter a duration between 0 and 9 seconds");
        detailSecondsAfterEdit.setToolTipText("Enter a duration between 0 and 9 seconds");
    }

}
