/*
 * Read-only information page for the connected device: serial number, meter point name and
 * description, firmware version with an upgrade button, a password-change button, and calibration
 * date and certificate. The constructor lays the form out once inside a scroll pane. showSettings
 * copies values from a CommsSession into the fields each time it is called. The two actions come
 * from the caller, so the buttons run behaviour defined outside this panel.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.impedo1.CommsSession;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

public class ImpedoPanel extends BaseTreeNodePanel {

    public ImpedoPanel(Action changePwdAction, Action upgradeFirmwareAction) {
        super("impedobox16.gif", "ImpedoGraph");
        add(SwingFactory.createStrippedScrollPane(createPanel(changePwdAction, upgradeFirmwareAction)));
    }

    // --------------------------------------------------------------------------
    private JTextField serialField = new JTextField();
    private JTextField meterPointNameField = new JTextField();
    private JTextArea meterPointDescriptionText = new JTextArea();
    private JTextField firmwareVersionField = new JTextField();
    private JTextField calibDateField = new JTextField();
    private JTextField calibCertificateField = new JTextField();


    /**
     * Gap in pixels used for the outer margins and between the label, value and extra-component
     * columns.
     */
    private static int BORDER = 5;
    private static double ROW = TableLayout.PREFERRED;

    private JPanel createPanel(Action changePwdAction, Action upgradeFirmwareAction) {
        // Columns 1, 3 and 5 hold a label, a value and an optional extra component. The 16
        // preferred-height rows are indices 1 to 16, framed by border rows 0 and 17, and rows 7, 8
        // and 11 to 13 receive no component.
        JPanel mainPanel = new JPanel(new TableLayout(
                new double[][]{
                        {BORDER, TableLayout.PREFERRED, BORDER, TableLayout.PREFERRED, BORDER, TableLayout.FILL, BORDER},
                        {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER}
                }
        ));

        addParameterToRow(mainPanel, 1, "Serial Number", serialField, null);

        // Section headers span columns 1 through 5 of their row.
        mainPanel.add(SwingFactory.createHeader("Meter Point"),
                "1,2, 5,2");
        addParameterToRow(mainPanel, 3, "Name", meterPointNameField, null);

        // Top alignment keeps the label level with the first line of a multi-line description.
        mainPanel.add(new JLabel("Description"), "1,4, r,t");
        meterPointDescriptionText.setEditable(false);
        meterPointDescriptionText.setLineWrap(true);
        meterPointDescriptionText.setWrapStyleWord(true);
        // By this point the row-3 call has already made the name field white, so the description
        // box copies that white; swapping the two steps would change its colour.
        meterPointDescriptionText.setBackground(meterPointNameField.getBackground());
        JScrollPane meterPointDescriptionScroll = new JScrollPane(meterPointDescriptionText,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The scroll pane's fixed 45-pixel height makes long descriptions scroll instead of growing the row.
        meterPointDescriptionScroll.setPreferredSize(new Dimension(-1, 45));
        mainPanel.add(
                meterPointDescriptionScroll,
                "3,4, 5,4");

        mainPanel.add(SwingFactory.createHeader("Firmware"), "1,5, 5,5");
        addParameterToRow(mainPanel, 6, "Version", firmwareVersionField, new JButton(upgradeFirmwareAction));

        mainPanel.add(SwingFactory.createHeader("Security"), "1,9, 5,9");

        // The button sits alone in the value column, left-aligned and vertically centred.
        mainPanel.add(new JButton(changePwdAction), "3,10, l,c");

        mainPanel.add(SwingFactory.createHeader("Calibration"), "1,14, 5,14");
        addParameterToRow(mainPanel, 15, "Date", calibDateField, null);
        addParameterToRow(mainPanel, 16, "Certificate", calibCertificateField, null);

        return mainPanel;
    }

    /**
     * Puts a right-aligned label in column 1, the value field in column 3 filling its cell, and,
     * when comp is not null, comp left-aligned in column 5. Each value field is made read-only
     * with a white background.
     */
    private static void addParameterToRow(JPanel panel, int rowIndex, String rowName,
                                          JTextField valueField, JComponent comp) {
        panel.add(new JLabel(rowName), "1," + rowIndex + ", r,c");
        valueField.setEditable(false);
        valueField.setBackground(Color.WHITE);
        panel.add(valueField, "3," + rowIndex + ",f,c");
        if (comp != null) {
            panel.add(comp, "5," + rowIndex + ", l,c");
        }
    }

    /**
     * Long date style in the JVM's default locale. One static instance serves every panel.
     */
    private static DateFormat DATE_FORMATTER = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);

    public void showSettings(CommsSession cs) {
        serialField.setText(cs.protocol.recorderName);
        meterPointNameField.setText(cs.configSettings.meterpointName);
        meterPointDescriptionText.setText(cs.configSettings.meterpointDescription);
        firmwareVersionField.setText(cs.protocol.firmwareVersion);
        // A date whose epoch time is zero counts as no calibration record and shows "Not Found";
        // any other date is formatted in the long style.
        calibDateField.setText(cs.calibSettings.calibrationDate.getTime() == 0 ?
                "Not Found" : DATE_FORMATTER.format(cs.calibSettings.calibrationDate));
        calibCertificateField.setText(cs.calibSettings.calibrationCertificate);
    }

}
