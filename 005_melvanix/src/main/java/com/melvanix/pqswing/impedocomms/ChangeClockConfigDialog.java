/*
 * Dialog, modal when asked, that edits the clock time source and the GPS serial settings.
 * showModal loads the radios, combos and checkbox from a ClockSettingsParser, shows the dialog and
 * reports whether OK closed it. On OK the chosen values are written into the separate clockConfig
 * object, which the caller reads afterwards. While the dialog is open, the radio listeners keep
 * the broadcast checkbox in step with the chosen source.
 */
package com.melvanix.pqswing.impedocomms;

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

    /**
     * Only one protocol is offered, and the manual listener resets the selection to it.
     */
    private JComboBox gpsProtocolCombo = new JComboBox(new String[] {"NMEA 0183"});
    /**
     * Baud strings must stay numeric, as OK parses the selected one with Integer.parseInt.
     */
    private JComboBox baudCombo = new JComboBox(new String[] {"1200", "2400", "4800", "9600"});
    private JCheckBox broadcastCheck = new JCheckBox("Broadcast Time on GPS RS485 port");

    private ButtonGroup buttonGroup = new ButtonGroup();

    public ChangeClockConfigDialog(Frame frame, boolean modal) {
        super(frame, "Clock Synchronisation Settings", modal);

        setResizable(false);

        // The row array holds nine content rows between two borders, matching rows 1 to 9 used
        // below, so a new control needs a new ROW entry here.
        getContentPane().setLayout(new TableLayout(new double[][] {
                {
                        BORDER, ROW, BORDER, -1.0, BORDER
                },
                {
                    // rows
                        BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER
                }
        }));

        getContentPane().add(SwingFactory.createHeader("Time Source"),
                "1,1, 3,1");

        // A ChangeListener also fires on rollover and press, so each listener acts only while its
        // radio is selected. Manual sync, an item listener that fires only when it becomes
        // selected, re-enables broadcast and clears it. RS232 forces broadcast on, and RS485
        // forces it off. The checkbox can only be changed in manual mode.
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

        getContentPane().add(SwingFactory.createHeader("GPS Port Settings"),
                "1,5, 3,5");

        getContentPane().add(new JLabel("Protocol"),
                "1,6, r,c");
        getContentPane().add(gpsProtocolCombo,
                "3,6");

        getContentPane().add(new JLabel("Baud Rate"),
                "1,7, r,c");
        getContentPane().add(baudCombo,
                "3,7");

        getContentPane().add(broadcastCheck,
                "1,8, 3,8");

        getContentPane().add(createButtonPanel(),
                "1,9, 3,9");

        // Once grouped, selecting one radio deselects the others, so at most one listener above
        // acts on a change.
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

    private boolean cancelled = false;

    public boolean showModal(ClockSettingsParser csp) {
        // cancelled starts true so that closing the window by its frame also counts as a cancel.
        cancelled = true;
        // A combo that cannot be edited ignores an item it does not list, so a baud rate outside
        // the four choices leaves the earlier selection in place.
        baudCombo.setSelectedItem("" + csp.baudRate);
        gpsProtocolCombo.setSelectedItem(csp.timeProtocol);

        // Not syncing from serial maps to manual. Serial with broadcasting maps to RS232, and
        // serial without it maps to RS485.
        if (!csp.syncingFromSerial())
            manualRadio.setSelected(true);
        else if (csp.isBroadcasting())
            gps232Radio.setSelected(true);
        else
            gps485Radio.setSelected(true);

        // The checkbox is loaded after the radio, whose listener would otherwise overwrite it.
        // For RS232 and RS485 it is the value their listeners set.
        broadcastCheck.setSelected(csp.isBroadcasting());

        // This blocks until dispose only when the dialog was made modal. Only the OK button clears
        // cancelled.
        this.setVisible(true);
        // For a dialog that is not modal this runs before any button is pressed, so it returns
        // false.
        return !cancelled;
    }

    /**
     * Written only by the OK button, so a later cancel leaves the values from an earlier OK in
     * place.
     */
    public ClockSettingsParser clockConfig = new ClockSettingsParser();

    private void okButton_actionPerformed() {
        cancelled = false;

        // Only the baud rate, the protocol and the sync mode are written here.
        clockConfig.baudRate = Integer.parseInt(baudCombo.getSelectedItem().toString());
        clockConfig.timeProtocol = gpsProtocolCombo.getSelectedItem().toString();

        // The radio picks the setter. RS232 passes true and RS485 passes false to
        // setSyncFromSerial, and manual passes the checkbox, which is editable only in that mode.
        if (gps232Radio.isSelected()) {
            clockConfig.setSyncFromSerial(true);
        } else if (gps485Radio.isSelected()) {
            clockConfig.setSyncFromSerial(false);
        } else {
            clockConfig.setManualSync(broadcastCheck.isSelected());
        }


        // Disposing hides the dialog, which lets a modal setVisible call in showModal return.
        dispose();
    }

    private void cancelButton_actionPerformed() {
        cancelled = true;
        dispose();
    }

    private static final double BORDER = 5;
    private static final double ROW = -2.0;
}
