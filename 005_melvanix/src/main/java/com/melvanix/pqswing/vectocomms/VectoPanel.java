/*
 * Shows read-only recorder information: serial number, meter point name and description, firmware
 * version with an upgrade button, a change-password button and calibration details. The
 * constructor lays the fields out once in a scrollable grid. showSettings copies values from a
 * session's contents into the fields each time the caller provides a session. Both actions come
 * from the caller and are only wrapped in buttons here.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.vecto1.VectoCommsSession;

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

/**
 * Shows vecto information.
 */
public class VectoPanel extends BaseTreeNodePanel
{

    public VectoPanel(Action changePassword, Action upgradeFirmware)
    {
        super("vecto.gif", "VectoGraph");

        // createPanel can use the text fields declared below, because instance field initialisers
        // run right after super() returns, before this line.
        add(SwingFactory.createStrippedScrollPane(createPanel(changePassword,
            upgradeFirmware)));
    }

    private JTextField serialField = new JTextField();
    private JTextField meterPointNameField = new JTextField();
    private JTextArea meterPointDescriptionText = new JTextArea();
    private JTextField firmwareVersionField = new JTextField();
    private JTextField calibDateField = new JTextField();
    private JTextField calibCertificateField = new JTextField();

    private static int BORDER = 5;
    // table layout size for "preferred size"
    private static double ROW = -2.0;

    private JPanel createPanel(Action changePassword, Action upgradeFirmware)
    {
        // Columns: border, labels at preferred width (1), border, values at preferred width (3),
        // border, extra controls filling the rest (5), border. Rows 1 to 16 take their preferred
        // height between border rows 0 and 17, and rows 7, 8 and 14 to 16 hold nothing.
        JPanel panel = new JPanel(new TableLayout(new double[][]
            { { BORDER, -2.0, BORDER, -2.0, BORDER,
                -1.0, BORDER },
                { BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                    ROW, ROW, ROW, BORDER }, }));

        addParameterToRow(panel, 1, "Serial Number", serialField, null);

        // Section headers span columns 1 to 5.
        panel.add(SwingFactory.createHeader("Meter Point"), "1,2, 5,2");
        addParameterToRow(panel, 3, "Name", meterPointNameField, null);

        // Aligned right and top so the label lines up with the first line of the multi-line
        // description.
        panel.add(new JLabel("Description"), "1,4, r,t");

        meterPointDescriptionText.setEditable(false);
        meterPointDescriptionText.setLineWrap(true);
        meterPointDescriptionText.setWrapStyleWord(true);
        // addParameterToRow has already made the name field white, so the description area gets
        // the same white background.
        meterPointDescriptionText
            .setBackground(meterPointNameField.getBackground());
        JScrollPane meterPointDescriptionScroll = new JScrollPane(meterPointDescriptionText,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The scroll pane's preferred height is fixed at 45 pixels, so long descriptions scroll.
        meterPointDescriptionScroll.setPreferredSize(new Dimension(-1, 45));
        panel.add(meterPointDescriptionScroll, "3,4, 5,4");

        panel.add(SwingFactory.createHeader("Firmware"), "1,5, 5,5");
        addParameterToRow(panel, 6, "Version", firmwareVersionField, new JButton(
            upgradeFirmware));

        panel.add(SwingFactory.createHeader("Security"), "1,9, 5,9");
        panel.add(new JButton(changePassword), "3,10, l,c");

        panel.add(SwingFactory.createHeader("Calibration"), "1,11, 5,11");
        addParameterToRow(panel, 12, "Date", calibDateField, null);
        addParameterToRow(panel, 13, "Certificate issued by", calibCertificateField,
            null);

        return panel;
    }

    /**
     * Puts a right-aligned title in column 1, the value field (made read-only and white) in column
     * 3, and, when comp is not null, that component left-aligned in column 5 of the given row.
     */
    private static void addParameterToRow(JPanel panel, int row, String title,
        JTextField valueField, JComponent comp)
    {
        panel.add(new JLabel(title), "1," + row + ", r,c");
        valueField.setEditable(false);
        valueField.setBackground(Color.WHITE);
        panel.add(valueField, "3," + row + ",f,c");

        if (comp != null)
            panel.add(comp, "5," + row + ", l,c");
    }

    /**
     * Long date style of the default locale, shared by all instances.
     */
    private static DateFormat DATE_FORMATTER = SimpleDateFormat
        .getDateInstance(SimpleDateFormat.LONG);

    public void showSettings(VectoCommsSession commsSession)

    {
        serialField.setText(commsSession.contents.getRecorderName());
        meterPointNameField.setText(commsSession.contents.getMeterPointName());
        meterPointDescriptionText
            .setText(commsSession.contents.config.description);
        firmwareVersionField.setText(commsSession.contents.getFirmwareVersion());
        // A calibration date of 0 milliseconds since the epoch counts as missing and shows "Not
        // Found"; any other date is formatted with DATE_FORMATTER.
        calibDateField.setText(commsSession.contents.calib.calibDate.getTime() == 0 ? "Not Found"
            : DATE_FORMATTER.format(commsSession.contents.calib.calibDate));
        calibCertificateField.setText(commsSession.contents.calib.location);
    }

}
