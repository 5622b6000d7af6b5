/*
 * Presents a recorder's configuration and status read-only: configuration date, voltage settings,
 * clock settings and event trigger thresholds, with buttons for the edit-configuration and
 * clock-sync actions. The grid is built once in the constructor. showConfig formats values from a
 * ProvoConfig and ProvoStatus into the fields each time it is called.
 */
package com.melvanix.pqswing.provocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.provo2.ProvoConfig;
import com.melvanix.recorders.provo2.ProvoStatus;
import com.melvanix.util.time.DateUtils;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Used to show the current configuration of a ProvoRecorder and its status.
 */
public class ViewConfigPanel extends BaseTreeNodePanel {
    public ViewConfigPanel(Action editConfig, Action syncClock) {
        super("config_obj16.gif", "Configuration");
        // Field initializers run after super returns and before createPanel is called here, so the
        // text fields already exist.
        add(SwingFactory.createStrippedScrollPane(createPanel(editConfig, syncClock)));
    }

    private JTextField configDateField = new JTextField();
    private JTextField vDeclaredSecField = new JTextField();
    private JTextField vDeclaredPrimField = new JTextField();
    private JTextField vtRatioField = new JTextField();
    private JTextField connectionField = new JTextField();
    private JTextField frequencyField = new JTextField();
    private JTextField timeSourceField = new JTextField();
    private JTextField dipThresholdField = new JTextField();
    private JTextField swellThresholdField = new JTextField();
    private JTextField clocklagField = new JTextField();

    private static int BORDER = 5;
    private static double ROW = TableLayout.PREFERRED;

    private JPanel createPanel(Action editConfig, Action syncClock) {
        // Values sit in column 2 directly after the labels, with no border column between them,
        // which is why each title ends in a space. Column 4 takes the buttons, and the section
        // headers span columns 1 to 4.
        JPanel panel = new JPanel(new TableLayout(new double[][] {
                {BORDER, TableLayout.PREFERRED, TableLayout.PREFERRED, BORDER, TableLayout.FILL, BORDER},
                {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, 10, ROW, ROW},
        }));

        addParameterToRow(panel, 1, "Configuration Date ", configDateField);
        panel.add(new JButton(editConfig), "4,1, l,c");

        panel.add(SwingFactory.createHeader("Voltage Settings"), "1,2, 4,2");

        addParameterToRow(panel, 3, "Frequency ", frequencyField);
        addParameterToRow(panel, 4, "Network Connection ", connectionField);
        addParameterToRow(panel, 5, "Declared Voltage (secondary) ", vDeclaredSecField);
        addParameterToRow(panel, 6, "VT Ratio ", vtRatioField);
        addParameterToRow(panel, 7, "Declared Voltage (primary) ", vDeclaredPrimField);

        panel.add(SwingFactory.createHeader("Clock Settings"), "1,8, 4,8");

        addParameterToRow(panel, 9, "Time Source ", timeSourceField);
        addParameterToRow(panel, 10, "Clock Lag ", clocklagField);
        panel.add(new JButton(syncClock), "4, 10, l,c");

        panel.add(SwingFactory.createHeader("Event Trigger Thresholds"), "1,11, 4,11");

        addParameterToRow(panel, 12, "Dip Trigger Threshold ", dipThresholdField);
        addParameterToRow(panel, 13, "Surge Trigger Threshold ", swellThresholdField);

        return panel;
    }

    /**
     * The value constraint gives only a cell, leaving alignment to the layout's default.
     */
    private static void addParameterToRow(JPanel panel, int row, String title, JTextField valueField) {
        panel.add(new JLabel(title), "1," + row + ", r,c");
        valueField.setEditable(false);
        valueField.setBackground(Color.WHITE);
        panel.add(valueField, "2," + row);
    }

    public void showConfig( ProvoConfig config, ProvoStatus status ) {
        // At least one integer digit and exactly one decimal: 230 becomes 230.0 and 63.51 becomes
        // 63.5.
        DecimalFormat decimalformatter = new DecimalFormat("##0.0");
        configDateField.setText(SimpleDateFormat.getDateTimeInstance().format(config.configDate));
        frequencyField.setText("" + config.frequency + " Hz");
        connectionField.setText(config.starConnected ? "Star (4 wire)" : "Delta (3 wire)");
        // Only the first entry of vDeclared is shown, and the same first-entry rule applies to
        // vPrimary and both trigger arrays below.
        vDeclaredSecField.setText("" + decimalformatter.format(config.vDeclared[0]) + " Volt");

        vtRatioField.setText(decimalformatter.format(config.getVTRatio()) + " : 1");

        vDeclaredPrimField.setText(decimalformatter.format(config.vPrimary[0]) + " Volt");

        timeSourceField.setText(config.timeFromFundamental ? "Input Frequency" : "Onboard Clock");
        clocklagField.setText(DateUtils.formatDuration(status.timeLag));

        // Thresholds show as a percentage of the first declared secondary voltage: a lower trigger
        // of 207 against 230 gives 100.0 * 207 / 230 = 90.0 %, and the 100.0 forces floating-point
        // division. The surge row uses dipUpperTrigger the same way, so 253 gives 110.0 %.
        dipThresholdField.setText(decimalformatter.format(100.0 * config.dipLowerTrigger[0] / config.vDeclared[0]) + " %");
        swellThresholdField.setText(decimalformatter.format(100.0 * config.dipUpperTrigger[0] / config.vDeclared[0]) + " %");
    }

}
