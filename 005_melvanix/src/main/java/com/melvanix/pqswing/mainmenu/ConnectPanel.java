/*
 * Builds a form for picking a recorder type and one of four connection routes: serial port, modem,
 * network address or address-book entry. The four route radios share a ButtonGroup, and focusing
 * any route's input selects that route's radio. The recorder type decides which of two modem lists
 * sits in the modem row: the PPP list for RECORDERTYPE_IMPEDO, the serial-modem list for any other
 * type. visibleModemCombo always points at the list on show. The caller fills the lists through
 * the set methods, then calls setup to attach the connect action and recompute which controls are
 * enabled from the list sizes. After that, the getters read the user's choice.
 */
package com.melvanix.pqswing.mainmenu;

import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

    public class ConnectPanel extends JPanel {
        /**
         * Layout constants passed to TableLayout for the gap and control rows and columns; cell
         * strings below are "column,row" indexes into these arrays.
         */
        private static double BORDER = 5.0;
        private static double ROW = -2.0;

        private JLabel recorderTextLabel = new JLabel("Recorder");
        private JComboBox recorderCombo = new JComboBox(new String[]{
                                                              RecorderCommsAddress.RECORDERTYPE_IMPEDO,
                                                              RecorderCommsAddress.RECORDERTYPE_VECTO,
                                                              RecorderCommsAddress.RECORDERTYPE_PROVO});
        private JRadioButton serialRadio = new JRadioButton("Serial Port", true);
        public JComboBox serialCombo = new JComboBox();
        private JRadioButton modemRadio = new JRadioButton("Modem", false);
        private JComboBox pppModemCombo = new JComboBox();
        private JComboBox serialModemCombo = new JComboBox();
        private JLabel modemNumberTextLabel = new JLabel("Number");
        private JTextField modemNumberText = new JTextField(20);
        private JRadioButton networkRadio = new JRadioButton("Network", false);
        private JTextField networkIpText = new JTextField(20);
        private JRadioButton addressRadio = new JRadioButton("Address Book", false);
        public JList addressList = new JList();
        private JButton connectButton = new JButton();
        /**
         * Starts on the PPP list to match the default IMPEDO recorder; getSelectedModem and the
         * enabling rules read whichever combo this holds.
         */
        private JComboBox visibleModemCombo = pppModemCombo;

        public boolean isSerialConnectionSelected() {
            return serialRadio.isSelected();
        }

        public boolean isModemConnectionSelected() {
            return modemRadio.isSelected();
        }

        public boolean isNetworkConnectionSelected() {
            return networkRadio.isSelected();
        }

        public boolean isAddressBookConnectionSelected() {
            return addressRadio.isSelected();
        }

        public ConnectPanel() {
            setLayout(new TableLayout(new double[][]{
                                                        {BORDER, ROW, BORDER, ROW, BORDER},
                                                        {BORDER, ROW, BORDER, ROW, ROW, BORDER, ROW, BORDER, ROW, BORDER, ROW, -1, BORDER, ROW, BORDER}
                                                    }));

            add(recorderTextLabel, "1,1, r,c");
            // Set before the ActionListener is attached further down, so this default selection
            // triggers no visibility switch; setup applies it later.
            recorderCombo.setSelectedItem(RecorderCommsAddress.RECORDERTYPE_IMPEDO);
            add(recorderCombo, "3, 1");

            add(serialRadio, "1, 3");
            add(serialCombo, "3, 3");

            add(modemRadio, "1, 6");
            add(pppModemCombo, "3, 6");
            // Both modem combos occupy cell 3,6 and only one is visible at a time; the
            // serial-modem one starts hidden to match the IMPEDO default.
            add(serialModemCombo, "3, 6");  serialModemCombo.setVisible(false);

            add(modemNumberTextLabel, "1,8, r,c");
            add(modemNumberText, "3,8");    modemNumberText.setToolTipText("Enter the phone number of the modem connected to the instrument");

            add(networkRadio, "1, 10");
            networkIpText.setToolTipText("Enter the network name or IP address of the instrument");
            add(networkIpText, "3, 10");

            // Left-top alignment keeps the radio level with the top of the list, whose row is the
            // only -1 entry in the row array.
            add(addressRadio, "1, 11, l,t");
            addressList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane addressListScroller = new JScrollPane(addressList);
            // Asks for a list viewport 50 pixels high.
            addressListScroller.setPreferredSize(new Dimension(-1, 50));
            add(addressListScroller, "3,11");

            add(connectButton, "3,13");

            // The group keeps at most one route selected; serial starts selected from its
            // constructor flag until setup switches to the address book.
            ButtonGroup comboGroup = new ButtonGroup();
            comboGroup.add(serialRadio);
            comboGroup.add(modemRadio);
            comboGroup.add(networkRadio);
            comboGroup.add(addressRadio);

            recorderCombo.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The recorder combo always holds its three fixed types, so getSelectedItem is
                    // never null here.
                    boolean showPPPModems = recorderCombo.getSelectedItem().equals(RecorderCommsAddress.RECORDERTYPE_IMPEDO);
                    pppModemCombo.setVisible(showPPPModems);
                    serialModemCombo.setVisible(!showPPPModems);
                    visibleModemCombo = showPPPModems ? pppModemCombo : serialModemCombo;
                    // The modem route counts as usable only when the visible list has entries;
                    // switching recorder type can therefore enable or disable the modem controls.
                    modemNumberText.setEnabled( visibleModemCombo.getModel().getSize() > 0 );
                    modemNumberTextLabel.setEnabled( visibleModemCombo.getModel().getSize() > 0 );
                    modemRadio.setEnabled( visibleModemCombo.getModel().getSize() > 0);
                    // If modem was the chosen route and the newly shown list is empty, the choice
                    // moves to network, whose controls this class never disables.
                    if ( modemRadio.isSelected() && visibleModemCombo.getModel().getSize() == 0 ) {
                        networkRadio.setSelected(true);
                    }
                }
            });

            // Each focus listener ties an input to its route, so clicking or tabbing into a field
            // also picks that connection type.
            pppModemCombo.addFocusListener(new FocusAdapter() {
                public void focusGained( FocusEvent e) {
                    modemRadio.setSelected(true);
                }
            });

            serialModemCombo.addFocusListener(new FocusAdapter() {
                public void focusGained( FocusEvent e) {
                    modemRadio.setSelected(true);
                }
            });

            modemNumberText.addFocusListener(new FocusAdapter() {
                public void focusGained( FocusEvent e) {
                    modemRadio.setSelected(true);
                }
            });

            networkIpText.addFocusListener(new FocusAdapter() {
                public void focusGained( FocusEvent e) {
                    networkRadio.setSelected(true);
                }
            });

            serialCombo.addFocusListener(new FocusAdapter() {
                public void focusGained( FocusEvent e) {
                    serialRadio.setSelected(true);
                }
            });

            addressList.addFocusListener(new FocusAdapter() {
                public void focusGained( FocusEvent e) {
                    addressRadio.setSelected(true);
                }
            });
        }

        public void setSerialDevices(String[] deviceNames, String selectedDevice) {
            // Replaces the list wholesale; an empty array disables both the combo and the serial
            // radio and returns without selecting anything.
            serialCombo.setModel(new DefaultComboBoxModel(deviceNames));
            serialCombo.setEnabled(deviceNames.length > 0);
            serialRadio.setEnabled(deviceNames.length > 0);
            if (deviceNames.length == 0) {
                return;
            }
            serialCombo.setSelectedItem(selectedDevice);
            // If the requested device did not end up selected (index below 0), the first entry is
            // used, so a non-empty list always has a selection.
            if (serialCombo.getSelectedIndex() < 0) {
                serialCombo.setSelectedIndex(0);
            }
        }

        public void setPPPDevices(Object[] deviceNames, Object selectedDevice) {
            pppModemCombo.setModel(new DefaultComboBoxModel(deviceNames));
            pppModemCombo.setEnabled(deviceNames.length > 0);
            // Only the list currently on show governs the modem radio and number field; filling
            // the hidden list changes just its own enabled state.
            if ( pppModemCombo.isVisible() ) {
                modemRadio.setEnabled(deviceNames.length > 0);
                modemNumberText.setEnabled(deviceNames.length > 0);
            }
            if (deviceNames.length == 0) {
                return;
            }
            pppModemCombo.setSelectedItem(selectedDevice);
            if (pppModemCombo.getSelectedIndex() < 0) {
                pppModemCombo.setSelectedIndex(0);
            }
        }

        public void setSerialModemDevices(String[] deviceNames, String selectedDevice) {
            serialModemCombo.setModel(new DefaultComboBoxModel(deviceNames));
            serialModemCombo.setEnabled(deviceNames.length > 0);
            // Same rule as setPPPDevices: the modem controls follow this list only while it is the
            // visible one.
            if ( serialModemCombo.isVisible() ) {
                modemRadio.setEnabled(deviceNames.length > 0);
                modemNumberText.setEnabled(deviceNames.length > 0);
            }
            if (deviceNames.length == 0) {
                return;
            }
            serialModemCombo.setSelectedItem(selectedDevice);
            if (serialModemCombo.getSelectedIndex() < 0) {
                serialModemCombo.setSelectedIndex(0);
            }
        }

        public void setAddresses(Object[] addresses) {
            // An empty array disables the radio and the list; otherwise the first address is
            // preselected so getSelectedAddress has a value.
            addressRadio.setEnabled(addresses.length > 0);
            addressList.setEnabled(addresses.length > 0);
            DefaultListModel lm = new DefaultListModel();
            for (int i = 0; i < addresses.length; i++) {
                lm.addElement(addresses[i]);
            }
            addressList.setModel(lm);
            if (addresses.length > 0) {
                addressList.setSelectedIndex(0);
            }
        }

        public Object getSelectedAddress() {
            // Returns null when the list has no selection, for example after setAddresses with an
            // empty array.
            return addressList.getSelectedValue();
        }

        /**
         * Call after the device and address lists are filled, because the enabled states below are
         * computed from their current sizes. Pressing Enter in either text field fires the same
         * action as the button.
         */
        public void setup(Action connectAction) {
            networkIpText.addActionListener(connectAction);
            modemNumberText.addActionListener(connectAction);
            connectButton.setAction(connectAction);

            serialRadio.setEnabled(serialCombo.getModel().getSize() > 0);
            serialCombo.setEnabled(serialCombo.getModel().getSize() > 0);

            // Repeats the recorder-listener logic for the current recorder type, because that
            // listener only runs on later changes.
            boolean showPPPModems = recorderCombo.getSelectedItem().equals(RecorderCommsAddress.RECORDERTYPE_IMPEDO);
            pppModemCombo.setVisible(showPPPModems);
            serialModemCombo.setVisible(!showPPPModems);
            visibleModemCombo = showPPPModems ? pppModemCombo : serialModemCombo;
            modemNumberText.setEnabled(visibleModemCombo.getModel().getSize() > 0);
            modemNumberTextLabel.setEnabled(visibleModemCombo.getModel().getSize() > 0);
            modemRadio.setEnabled(visibleModemCombo.getModel().getSize() > 0);

            // Selects the address-book route whether or not setAddresses left that radio enabled.
            addressRadio.setSelected(true);
        }

        public String getNetworkIP() {
            // Trimmed, so surrounding spaces typed by the user are dropped.
            return networkIpText.getText().trim();
        }

        public String getModemNumber() {
            return modemNumberText.getText().trim();
        }

        public String getSelectedModem() {
            // Relies on the visible modem list having a selection; the set methods pick index 0
            // whenever a list is non-empty.
            return visibleModemCombo.getSelectedItem().toString();
        }

        public String getSelectedRecorder() {
            return recorderCombo.getSelectedItem().toString();
        }
    }
