/*
 * Shows a dialog for choosing where the clock is synchronised from and for setting the GPS port.
 * showModal copies a ClockSettingsParser into the radios, combos and broadcast checkbox, then
 * shows the dialog; when the dialog was built modal, that call blocks until OK or Cancel disposes
 * it. OK writes the choices into the public clockConfig field, not into the object passed in, and
 * showModal's result tells the caller whether to read it. The radio listeners keep the checkbox
 * consistent with the chosen source.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.pq.query.configs.ClockSettingsParser;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChangeClockConfigDialog extends JDialog {

    private JRadioButton manualRadio = new JRadioButton("PC clock (manual synchronisation)");
    private JRadioButton gps232Radio = new JRadioButton("GPS RS232 port");
    private JRadioButton gps485Radio = new JRadioButton("GPS RS485 port");
    private JComboBox gpsProtocolCombo = new JComboBox(new String[]{"NMEA 0183"});
    private JComboBox baudCombo = new JComboBox(new String[]{"1200", "2400", "4800", "9600"});
    private JCheckBox broadcastCheck = new JCheckBox("Broadcast Time on GPS RS485 port");
    private ButtonGroup buttonGroup = new ButtonGroup();
    private static final double BORDER = 5.0;
    private static final double ROW = -2.0;

    public ChangeClockConfigDialog(Frame frame, boolean modal) {
        super(frame, "Clock Synchronisation Settings", modal);

        setResizable(false);

        // The row list is a border at each end with nine content rows between them, one for each
        // row index used below, from the header at row 1 to the buttons at row 9.
        getContentPane().setLayout(
            new TableLayout(
                new double[][]{
                    {BORDER, -2.0, BORDER, -1.0, BORDER},
                    {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER}}));

        getContentPane().add(SwingFactory.createHeader("Time Source"), "1,1, 3,1");

        // Change listeners also fire on rollover and arming, so each handler acts only while its
        // radio is selected. Manual, an item listener that fires only when it becomes selected,
        // leaves broadcastCheck editable and cleared. RS232 forces it on and locks it. RS485
        // forces it off and locks it.
        manualRadio.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (manualRadio.isSelected()) {
                    gpsProtocolCombo.setSelectedItem("NMEA 0183");
                    broadcastCheck.setEnabled(true);
                    broadcastCheck.setSelected(false);
                }
            }
        });
        getContentPane().add(manualRadio, "1,2, 3,2");

        gps232Radio.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                if (gps232Radio.isSelected()) {
                    broadcastCheck.setSelected(true);
                    broadcastCheck.setEnabled(false);
                }
            }
        });
        getContentPane().add(gps232Radio, "1,3, 3,3");

        gps485Radio.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                if (gps485Radio.isSelected()) {
                    broadcastCheck.setSelected(false);
                    broadcastCheck.setEnabled(false);
                }
            }
        });
        getContentPane().add(gps485Radio, "1,4, 3,4");

        getContentPane().add(SwingFactory.createHeader("GPS Port Settings"), "1,5, 3,5");

        getContentPane().add(new JLabel("Protocol"), "1,6, r,c");
        getContentPane().add(gpsProtocolCombo, "3,6");
        getContentPane().add(new JLabel("Baud Rate"), "1,7, r,c");
        getContentPane().add(baudCombo, "3,7");
        getContentPane().add(broadcastCheck, "1,8, 3,8");

        getContentPane().add(createButtonPanel(), "1,9, 3,9");

        // The radios are grouped after their listeners are attached, so selecting one in showModal
        // deselects the others and each listener sees the change; before the first showModal no
        // radio is selected.
        buttonGroup.add(manualRadio);
        buttonGroup.add(gps232Radio);
        buttonGroup.add(gps485Radio);
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                okButton_actionPerformed();
            }
        });
        buttonPanel.add(okButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancelButton_actionPerformed();
            }
        });
        buttonPanel.add(cancelButton);

        return buttonPanel;
    }

    /**
     * Set true again at the start of every showModal, so closing the window without pressing a
     * button leaves it true.
     */
    private boolean cancelled = false;

    public boolean showModal(ClockSettingsParser csp) {
        cancelled = true;
        // The combo is not editable, so a rate outside the four listed ones is ignored and the
        // previous selection stays.
        baudCombo.setSelectedItem("" + csp.baudRate);
        gpsProtocolCombo.setSelectedItem(csp.timeProtocol);
        // Serial sync with broadcasting maps to RS232, and serial sync without broadcasting maps
        // to RS485, matching the checkbox state that each GPS radio's listener forces.
        if (!csp.syncingFromSerial()) {
            manualRadio.setSelected(true);
        }
        else {
            if (csp.isBroadcasting()) {
                gps232Radio.setSelected(true);
            }
            else {
                gps485Radio.setSelected(true);
            }
        }
        // Loaded after the radio, whose listener would otherwise overwrite it. For RS232 and
        // RS485 it is the value their listeners set.
        broadcastCheck.setSelected(csp.isBroadcasting());

        setVisible(true);

        // True only if OK ran after this call started.
        return !cancelled;
    }

    /**
     * Created once per dialog and not taken from showModal's argument, so repeated OKs update the
     * same object.
     */
    public ClockSettingsParser clockConfig = new ClockSettingsParser();

    private void okButton_actionPerformed() {
        cancelled = false;

        // Every combo entry is a plain number, so the parse succeeds for any listed rate.
        clockConfig.baudRate = Integer.parseInt(baudCombo.getSelectedItem().toString());
        clockConfig.timeProtocol = gpsProtocolCombo.getSelectedItem().toString();
        if (gps232Radio.isSelected()) {
            clockConfig.setSyncFromSerial(true);
        }
        else if (gps485Radio.isSelected()) {
            clockConfig.setSyncFromSerial(false);
        }
        else {
            // Only the manual source passes the checkbox on; for the GPS sources the radio alone
            // decides, since their listeners locked the checkbox.
            clockConfig.setManualSync(broadcastCheck.isSelected());
        }

        dispose();
    }

    /**
     * Disposing hides the dialog and lets a blocking showModal return false.
     */
    private void cancelButton_actionPerformed() {
        cancelled = true;

        dispose();
    }
}
