/*
 * Builds a read-only form for one recorder: serial number, meter point name and description,
 * firmware version and calibration, plus buttons bound to the change-password and upgrade-firmware
 * actions. The layout is built once in the constructor. showSettings later copies values out of a
 * ProvoCommsSession into the fields, so it can be called again whenever the session changes.
 */
package com.melvanix.pqswing.provocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.provo2.ProvoCommsSession;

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

/**
 * This is an extremely simple ProvoGraph panel, just enough to get upgrade and change password operations shown.
 */
public class ProvoPanel extends BaseTreeNodePanel {
    public ProvoPanel(Action changePassword, Action upgradeFirmware) {
        super("provograph.gif", "ProvoGraph");
        // Field initializers run after super returns and before this line, so createPanel already
        // sees the six text fields even though they are declared below the constructor.
        add(SwingFactory.createStrippedScrollPane(createPanel(changePassword, upgradeFirmware)));
    }


    private JTextField serialField = new JTextField();
    private JTextField meterPointNameField = new JTextField();
    private JTextArea meterPointDescriptionText = new JTextArea();
    private JTextField firmwareVersionField = new JTextField();
    private JTextField calibDateField = new JTextField();
    private JTextField calibCertificateField = new JTextField();

    private static int BORDER = 5;
    private static double ROW = TableLayout.PREFERRED;

    private JPanel createPanel(Action changePassword, Action upgradeFirmware) {
        // Columns are border, labels, border, values, border, a fill column for extra buttons,
        // border; rows are border, sixteen preferred-height rows, border. Each cell string gives
        // column,row followed either by an end cell to span to or by horizontal and vertical
        // alignment.
        JPanel panel = new JPanel(new TableLayout(new double[][] {
                {BORDER, TableLayout.PREFERRED, BORDER, TableLayout.PREFERRED, BORDER, TableLayout.FILL, BORDER},
                {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER},
        }));

        addParameterToRow(panel, 1, "Serial Number", serialField, null);

        panel.add(SwingFactory.createHeader("Meter Point"), "1,2, 5,2");

        addParameterToRow(panel, 3, "Name", meterPointNameField, null);

        panel.add(new JLabel( "Description"), "1,4, r,t");
        meterPointDescriptionText.setEditable(false);
        meterPointDescriptionText.setLineWrap(true);
        meterPointDescriptionText.setWrapStyleWord(true);
        meterPointDescriptionText.setBackground(meterPointNameField.getBackground());
        // Width -1 leaves the width to the layout, while the visible height is fixed at 45 pixels. With
        // wrapping on and no horizontal scrollbar, long text wraps instead of widening the panel.
        JScrollPane meterPointDescriptionScroll = new JScrollPane(meterPointDescriptionText, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        meterPointDescriptionScroll.getViewport().setPreferredSize(new Dimension(-1, 45));
        panel.add(meterPointDescriptionScroll, "3,4, 5,4");
        
        panel.add(SwingFactory.createHeader("Firmware"), "1,5, 5,5");

        // The upgrade button sits in the fill column, on the same row as the version it replaces.
        addParameterToRow(panel, 6, "Version", firmwareVersionField, new JButton(upgradeFirmware));

        panel.add(SwingFactory.createHeader("Security"), "1,9, 5,9");

        panel.add(new JButton(changePassword), "3,10, l,c");

        panel.add(SwingFactory.createHeader("Calibration"), "1,11, 5,11");

        addParameterToRow( panel, 12, "Date", calibDateField, null );
        addParameterToRow( panel, 13, "Certificate", calibCertificateField, null );

        return panel;
    }

    /**
     * Puts a right-aligned label in column 1 and the read-only value, filled across its cell, in
     * column 3. When comp is not null it goes left-aligned in column 5 of the same row.
     */
    private static void addParameterToRow( JPanel panel, int row, String title, JTextField valueField, JComponent comp ) {
        panel.add(new JLabel( title ), "1,"+row+", r,c");
        valueField.setEditable(false);
        valueField.setBackground(Color.WHITE);
        panel.add(valueField, "3,"+row+",f,c");
        if (comp != null) {
            panel.add(comp, "5,"+row+", l,c");
        }
    }

    /**
     * Long date style in the default locale, shared by every panel instance.
     */
    private static DateFormat DATE_FORMATTER = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);

    public void showSettings(ProvoCommsSession commsSession) {
        serialField.setText( commsSession.contents.getRecorderName() );
        meterPointNameField.setText( commsSession.contents.config.getMeterPointName( commsSession.contents.getRecorderName() ) );
        meterPointDescriptionText.setText( commsSession.contents.config.description );
        firmwareVersionField.setText( commsSession.contents.config.getFirmwareVersion() );
        // A calibration date of epoch millisecond 0 counts as no calibration and shows Not Found
        // instead of a 1970 date.
        calibDateField.setText( commsSession.contents.calib.calibDate.getTime() == 0 ? "Not Found" :
                DATE_FORMATTER.format( commsSession.contents.calib.calibDate ));
        calibCertificateField.setText( commsSession.contents.calib.location );
    }
}
