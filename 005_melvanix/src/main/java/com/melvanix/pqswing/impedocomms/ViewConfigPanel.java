/*
 * Shows a recorder's measurement configuration, covering voltage, current and recording settings,
 * as a column of read-only text fields. createPanel places each caption and field at a fixed row
 * of a table layout, and showConfig later fills the fields from a CommsSession's configSettings.
 * Primary-side voltage and current are computed here from the secondary values and the VT/CT
 * ratios rather than read directly. The two Actions become buttons beside the date row and the
 * template row.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.impedo1.CommsSession;

import java.awt.Color;
import java.text.SimpleDateFormat;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ViewConfigPanel extends BaseTreeNodePanel {

    public ViewConfigPanel(Action viewConfigTemplate, Action editConfig) {
        super("config_obj16.gif", "Configuration");
        add(SwingFactory.createStrippedScrollPane(createPanel(viewConfigTemplate, editConfig)));
    }

    private JTextField configDateField = new JTextField();
    private JTextField frequencyField = new JTextField();
    private JTextField connectionField = new JTextField();
    private JTextField secondaryVField = new JTextField();
    private JTextField vtRatioField = new JTextField();
    private JTextField primaryVField = new JTextField();
    private JTextField iTerminalsField = new JTextField();
    private JTextField secondaryIRatedField = new JTextField();
    private JTextField primaryIRatedField = new JTextField();
    private JTextField ctRatioField = new JTextField();
    private JTextField derivedField = new JTextField();
    private JTextField templateField = new JTextField();

    private static int BORDER = 5;
    private static double ROW = -2.0;

    private JPanel createPanel(Action viewConfigTemplate, Action editConfig) {
        // Column 1 holds captions, column 2 holds the value fields and column 4 holds buttons;
        // section headers span columns 1 to 4. The row list has one BORDER entry followed by
        // fifteen ROW entries, which gives rows 1 to 15 exactly as used below. Adding a row means
        // extending this array.
        JPanel panel = new JPanel(new TableLayout(new double[][]{{BORDER, ROW, ROW, BORDER, -1.0, BORDER},
                {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW}}));
        addParameterToRow(panel, 1, "Configuration Date ", configDateField);
        panel.add(new JButton(editConfig), "4,1, l,c");
        panel.add(SwingFactory.createHeader("Voltage Settings"), "1,2, 4,2");
        addParameterToRow(panel, 3, "Frequency ", frequencyField);
        addParameterToRow(panel, 4, "Network Connection ", connectionField);
        addParameterToRow(panel, 5, "Declared Voltage (secondary) ", secondaryVField);
        addParameterToRow(panel, 6, "VT Ratio ", vtRatioField);
        addParameterToRow(panel, 7, "Declared Voltage (primary) ", primaryVField);
        panel.add(SwingFactory.createHeader("Current Settings"), "1,8, 4,8");
        addParameterToRow(panel, 9, "Inputs ", iTerminalsField);
        addParameterToRow(panel, 10, "Rated Current (secondary) ", secondaryIRatedField);
        addParameterToRow(panel, 11, "CT Ratio ", ctRatioField);
        addParameterToRow(panel, 12, "Rated Current (primary) ", primaryIRatedField);
        addParameterToRow(panel, 13, "Derived Channels ", derivedField);
        panel.add(SwingFactory.createHeader("Recording Settings"), "1,14, 4,14");
        addParameterToRow(panel, 15, "Configuration Template ", templateField);
        panel.add(new JButton(viewConfigTemplate), "4, 15, l,c");
        return panel;
    }

    /**
     * Each value field is set read-only with a white background and placed in column 2 of the
     * given row, with its caption right-aligned in column 1 of the same row.
     */
    private static void addParameterToRow(JPanel panel, int row, String title, JTextField valueField) {
        panel.add(new JLabel(title), "1,"+row+", r,c");
        valueField.setEditable(false);
        valueField.setBackground(Color.WHITE);
        panel.add(valueField, "2,"+row);
    }

    /**
     * Indexed by getDerivedCurrent(), so that value must be 0 to 3. The array is read only when
     * isDerivedCurrent() is true.
     */
    private static String[] DERIVED_LABELS = {
            "Derive Ia from Ib + Ic",
            "Derive Ib from Ia + Ic",
            "Derive Ic from Ia + Ib",
            "Derive In from Ia + Ib + Ic"
    };

    public void showConfig(CommsSession commsSession) {
        // Formatted with the default locale's date-time style.
        configDateField.setText(""+ SimpleDateFormat.getDateTimeInstance().format(commsSession.configSettings.configDate));
        frequencyField.setText(""+ commsSession.configSettings.frequency + " Hz");
        connectionField.setText(commsSession.configSettings.isDelta()?"Delta (3 wire)":"Star (4 wire)");
        secondaryVField.setText(""+ commsSession.configSettings.vDeclaredAtTerminal + " Volt");
        vtRatioField.setText(commsSession.configSettings.vtRatio + " : 1 (Volt per Volt)");
        // Primary voltage is the secondary declared voltage times the VT ratio, e.g. 110 × 100
        // gives 11000 followed by " Volt".
        primaryVField.setText(commsSession.configSettings.vDeclaredAtTerminal * commsSession.configSettings.vtRatio + " Volt");
        iTerminalsField.setText(commsSession.configSettings.useVoltageCurrentInputs? "Voltage Terminals":"Current Terminals");
        secondaryIRatedField.setText(commsSession.configSettings.iRatedAtTerminal + " Ampere");
        // When current is measured through the voltage terminals, the ratio unit reads "Ampere per
        // Volt"; otherwise it reads "Ampere per Ampere".
        ctRatioField.setText(commsSession.configSettings.ctRatio + " : 1 (Ampere per "+(commsSession.configSettings.useVoltageCurrentInputs?"Volt":"Ampere")+")");
        // Primary rated current is the CT ratio times the secondary rated current, e.g. 200 × 5
        // gives 1000 followed by " Ampere".
        primaryIRatedField.setText(commsSession.configSettings.ctRatio * commsSession.configSettings.iRatedAtTerminal + " Ampere");
        derivedField.setText(commsSession.configSettings.isDerivedCurrent()?DERIVED_LABELS[commsSession.configSettings.getDerivedCurrent()]:"None");
        templateField.setText(commsSession.configSettings.configTemplateName);
    }
}
