/*
 * Presents a dialog with four tabs that edit the Ethernet, modem, relay-server and email-alerting
 * communication settings of an ImpedoGraph. Each tab uses the same six-column form: labels sit
 * right-aligned in column 2 and editors sit left-aligned in column 4, with content on odd rows and
 * spacing on even rows. Callers fill the widgets with the populate methods, open the dialog with
 * showModal, and, when it returns true, build fresh configuration objects from the widget contents
 * with the read methods. The OK and Cancel buttons share the cancelled flag with showModal, and
 * that flag is how the dialog reports its outcome.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.settings.GlobalPreferences;
import com.melvanix.recorders.impedo1.EmailAlertingCommsConfiguration;
import com.melvanix.recorders.impedo1.EthernetCommsConfiguration;
import com.melvanix.recorders.impedo1.ModemCommsConfiguration;
import com.melvanix.recorders.impedo1.RelayCommsConfiguration;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Controller class for the EditCommsSettings dialog.
 */
public class EditCommsSettingsController extends JDialog {

    /**
     * Widgets are created at field initialisation, so they exist before the constructor body
     * builds the tabs. They still hold their values after dispose, so the read methods can be
     * called once showModal has returned.
     */
    private JCheckBox ethernetEnable = new JCheckBox();
    private JTextField ethernetIP = new JTextField(20);
    private JTextField ethernetSubnet = new JTextField(20);
    private JTextField ethernetGateway = new JTextField(20);
    private JTextField ethernetDNS1 = new JTextField(20);
    private JTextField ethernetDNS2 = new JTextField(20);

    private JCheckBox modemEnable = new JCheckBox();
    /**
     * Index 0 means answer mode and index 1 means permanent GPRS. readModemSettings and
     * populteModemSettings translate the GPRS flag through these positions, so reordering the
     * items changes its meaning.
     */
    private JComboBox modemMode = new JComboBox(new String[]{"Answer incoming PPP calls", "Permanent GPRS Connection"});
    /**
     * The selected item may be one of these Integers or text the user typed, because the
     * constructor makes this combo editable.
     */
    private JComboBox modemBaud = new JComboBox(new Integer[]{9600, 57600, 115200});
    private JTextField modemInit = new JTextField(20);
    private JTextField gprsAPN = new JTextField(20);
    private JTextField gprsUsername = new JTextField(20);
    private JTextField gprsPassword = new JTextField(20);

    private JCheckBox relayEnable = new JCheckBox();
    private JTextField relayServer = new JTextField(20);
    private JTextField relayPort = new JTextField(20);

    private JCheckBox emailEnable = new JCheckBox();
    private JTextField emailSMTPServer = new JTextField(20);
    private JTextField emailFromAddress = new JTextField(20);
    private JTextField emailPollingInterval = new JTextField(20);
    private JTextField emailRecipients = new JTextField(20);

    /**
     * Places a label in column 2 and its editor in column 4 of one form row. Each caller advances
     * its own row counter by two, which skips the spacing row between entries.
     */
    private void addRow(PanelBuilder builder, int row, String label, Component comp) {
        builder.addLabel(label, cc.xy(2, row));
        builder.add(comp, cc.xy(4, row++));
    }

    /**
     * This initialiser runs before the constructor body even though it is declared after addRow,
     * so the panel builders called from the constructor find it ready.
     */
    private CellConstraints cc = new CellConstraints();

    /**
     * Builds the Ethernet tab. The title spans all six columns on row 1, and the enable box and
     * five address fields follow on rows 3, 5, 7, 9, 11 and 13, matching the seven p rows of the
     * layout.
     */
    private JPanel createEthernetPanel () {
        // The columns are a 10dlu indent, right-aligned labels, a gap, left-aligned editors, a gap
        // and a growing filler; all four tabs use this same column string.
        FormLayout layout = new FormLayout(
                "10dlu, right:pref, 3dlu, left:pref, 3dlu, pref:grow", // columns
                "p, " +
                        "6dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "pref:grow"); // rows

        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();

        int row = 1;
        builder.addLabel("Ethernet network configuration settings for this ImpedoGraph", cc.xyw(1, row, 6));
        row+=2;
        addRow(builder, row, "Enable", ethernetEnable); row+=2;
        addRow(builder, row, "IP Address", ethernetIP); row+=2;
        addRow(builder, row, "Subnet Mask", ethernetSubnet); row+=2;
        addRow(builder, row, "Gateway", ethernetGateway); row+=2;
        addRow(builder, row, "Primary DNS Server", ethernetDNS1); row+=2;
        addRow(builder, row, "Secondary DNS Server", ethernetDNS2);

        return builder.getPanel();
    }

    /**
     * Builds the Modem tab with ten content rows: the title on 1, the four modem entries on 3 to
     * 9, a GPRS separator on 11, an explanatory line on 13 and the three APN entries on 15, 17 and
     * 19. Adding an entry means inserting a p row and a spacing row at the matching place in the
     * row string.
     */
    private JPanel createModemPanel () {
        FormLayout layout = new FormLayout(
                "10dlu, right:pref, 3dlu, left:pref, 3dlu, pref:grow", // columns
                "p, " +
                        "6dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "6dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "6dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "pref:grow"); // rows

        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();

        int row = 1;
        builder.addLabel("Configuration of the external modem attached to the ImpedoGraph Modem Port", cc.xyw(1, row, 6));
        row+=2;
        addRow(builder, row, "Enable Modem", modemEnable); row+=2;
        addRow(builder, row, "Mode", modemMode); row+=2;
        addRow(builder, row, "Baud rate", modemBaud); row+=2;
        addRow(builder, row, "Initialization String", modemInit); row+=2;
        builder.addSeparator("GPRS", cc.xyw(1, row, 6)); row+=2;
        builder.addLabel("In GPRS mode, the ImpedoGraph remains connected via the chosen APN whenever possible", cc.xyw(1, row, 5)); row+=2;
        addRow(builder, row, "APN Name", gprsAPN); row+=2;
        addRow(builder, row, "APN Username", gprsUsername); row+=2;
        addRow(builder, row, "APN Password", gprsPassword);

        return builder.getPanel();
    }

    /**
     * Builds the Relay tab, with the title on row 1 and the enable, server and port entries on
     * rows 3, 5 and 7.
     */
    private JPanel createRelayPanel () {
        FormLayout layout = new FormLayout(
                "10dlu, right:pref, 3dlu, left:pref, 3dlu, pref:grow", // columns
                "p, " +
                        "6dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "pref:grow"); // rows

        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();

        int row = 1;
        builder.addLabel("The Relay Service connects to an ImpedoGraph Relay Server", cc.xyw(1, row, 6));
        row+=2;
        addRow(builder, row, "Enable", relayEnable); row+=2;
        addRow(builder, row, "Server", relayServer); row+=2;
        addRow(builder, row, "Port", relayPort);

        return builder.getPanel();
    }

    /**
     * Builds the Email tab, where the gap under the title is 3dlu instead of 6dlu. The polling row
     * also puts a seconds unit in column 6.
     */
    private JPanel createEmailAlerterPanel() {
        FormLayout layout = new FormLayout(
                "10dlu, right:pref, 3dlu, left:pref, 3dlu, pref:grow", // columns
                "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "3dlu, " +
                        "p, " +
                        "pref:grow"); // rows

        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();

        int row = 1;
        builder.addLabel("The Email Alerter sends emails to selected recipients on all detected events.", cc.xyw(1, row, 6));
        row+=2;
        addRow(builder, row, "Enable", emailEnable); row+=2;
        addRow(builder, row, "SMTP Server", emailSMTPServer); row+=2;
        addRow(builder, row, "From Address", emailFromAddress); row+=2;
        addRow(builder, row, "Polling Interval", emailPollingInterval); builder.addLabel("seconds", cc.xy(6, row)); row+=2;
        // Laid out by hand instead of with addRow so the recipients field can span columns 4 to 6
        // and take the growing column's width for long lists.
        builder.addLabel("Notification Recipients", cc.xy(2, row));
        builder.add(emailRecipients, cc.xyw(4, row, 3));

        return builder.getPanel();
    }

    /**
     * OK and Cancel both dispose the dialog, which lets a modal setVisible in showModal return.
     * They differ only in the value they leave in cancelled.
     */
    private JPanel createButtonPanel () {
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelled = false;
                dispose();
            }
        });

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                dispose();
            }
        });
        return ButtonBarFactory.buildOKCancelBar(okButton, cancelButton);
    }

    /**
     * Outcome flag written by the buttons and read by showModal. showModal sets it to true first,
     * so any exit that bypasses OK, such as the window's close button, counts as cancelled.
     */
    private boolean cancelled = false;
    /**
     * The modal flag decides whether showModal waits for the user. With false, setVisible returns
     * at once.
     */
    public EditCommsSettingsController(Frame frame, boolean modal) {
        super(frame, "Edit Communications Settings", modal);
        setResizable(false);

        // The outer form has a growing row for the tabs, a 5dlu gap and a row for the button bar.
        PanelBuilder builder = new PanelBuilder(new FormLayout("pref:grow","pref:grow, 5dlu, p"));
        builder.setDefaultDialogBorder();

        JTabbedPane tabs = new JTabbedPane();
        tabs.add (createEthernetPanel(), "Ethernet");
        tabs.add (createModemPanel(), "Modem");
        tabs.add (createRelayPanel(), "Relay Server");
        tabs.add (createEmailAlerterPanel(), "Email Alerting");

        builder.add(tabs, cc.xy(1, 1));
        builder.add(createButtonPanel(), cc.xy(1,3));

        setContentPane(builder.getPanel());

        // Runs after the panels exist. Making the baud combo editable lets readModemSettings
        // receive typed rates and lets populteModemSettings show a rate that is not one of the
        // three listed.
        emailPollingInterval.setHorizontalAlignment(SwingConstants.RIGHT);
        relayPort.setHorizontalAlignment(SwingConstants.RIGHT);
        modemBaud.setEditable(true);
    }

    /**
     * Builds a new configuration object from the current widget values on each call. Text goes
     * through unchecked, so an empty field becomes an empty string in the result.
     */
    public EthernetCommsConfiguration readEthernetSettings () {
        EthernetCommsConfiguration ether = new EthernetCommsConfiguration();
        ether.setEnabled(ethernetEnable.isSelected());
        ether.setIpAddress(ethernetIP.getText());
        ether.setSubnetMask(ethernetSubnet.getText());
        ether.setGateway(ethernetGateway.getText());
        ether.setPrimaryDNS(ethernetDNS1.getText());
        ether.setSecondaryDNS(ethernetDNS2.getText());
        return ether;
    }

    public void populateEthernetSettings (EthernetCommsConfiguration ether) {
        ethernetEnable.setSelected(ether.isEnabled());
        ethernetIP.setText(ether.getIpAddress());
        ethernetSubnet.setText(ether.getSubnetMask());
        ethernetGateway.setText(ether.getGateway());
        ethernetDNS1.setText(ether.getPrimaryDNS());
        ethernetDNS2.setText(ether.getSecondaryDNS());
    }

    public ModemCommsConfiguration readModemSettings () {
        ModemCommsConfiguration modem = new ModemCommsConfiguration();
        modem.setEnabled(modemEnable.isSelected());
        // Any index above 0, which here is only the GPRS entry, sets GPRS mode.
        modem.setGprsMode(modemMode.getSelectedIndex()>0);
        // The item may be an Integer or typed text, so it is read through toString. Any failure
        // falls back to 9600: typed "fast" or no selection (null) give 9600, while typed "19200"
        // gives 19200.
        try {
            modem.setBaudrate(Integer.parseInt(modemBaud.getSelectedItem().toString()));
        }
        catch (Exception ex) {
            modem.setBaudrate(9600);
        }
        modem.setInitString(modemInit.getText());
        modem.setAPNName(gprsAPN.getText());
        modem.setAPNUsername(gprsUsername.getText());
        modem.setAPNPassword(gprsPassword.getText());
        return modem;
    }

    /**
     * Inverse of readModemSettings: GPRS mode selects index 1 and otherwise index 0. The rate is
     * selected as given, and the editable combo shows it even when it is not in the list.
     */
    public void populteModemSettings (ModemCommsConfiguration modem) {
        modemEnable.setSelected(modem.isEnabled());
        modemMode.setSelectedIndex(modem.isGprsMode() ? 1 : 0);
        modemBaud.setSelectedItem(modem.getBaudrate());
        modemInit.setText(modem.getInitString());
        gprsAPN.setText(modem.getAPNName());
        gprsUsername.setText(modem.getAPNUsername());
        gprsPassword.setText(modem.getAPNPassword());
    }

    public RelayCommsConfiguration readRelayServerSettings () {
        RelayCommsConfiguration relay = new RelayCommsConfiguration();
        relay.setEnabled(relayEnable.isSelected());
        relay.setServer(relayServer.getText());
        // The port has no fallback, unlike the baud rate: empty or non-numeric text makes
        // Integer.parseInt throw NumberFormatException, which reaches the caller.
        relay.setPort(Integer.parseInt(relayPort.getText()));
        return relay;
    }

    public void populateRelayServerSettings (RelayCommsConfiguration relay) {
        relayEnable.setSelected(relay.isEnabled());
        relayServer.setText(relay.getServer());
        relayPort.setText(Integer.toString(relay.getPort()));
    }

    public EmailAlertingCommsConfiguration readEmailAlertingSettings () {
        EmailAlertingCommsConfiguration mailer = new EmailAlertingCommsConfiguration();
        mailer.setEnabled(emailEnable.isSelected());
        mailer.setSmtpServer(emailSMTPServer.getText());
        mailer.setFromAddress(emailFromAddress.getText());
        // Parsed like the relay port, so non-numeric text throws NumberFormatException out of this
        // method.
        mailer.setPollingInterval(Integer.parseInt(emailPollingInterval.getText()));
        mailer.setRecipientAddresses(emailRecipients.getText().split("[\\s;,]"));
        return mailer;
    }

    public void populateEmailAlertingSettings (EmailAlertingCommsConfiguration mailer) {
        emailEnable.setSelected(mailer.isEnabled());
        emailSMTPServer.setText(mailer.getSmtpServer());
        emailFromAddress.setText(mailer.getFromAddress());
        emailPollingInterval.setText(Integer.toString(mailer.getPollingInterval()));
        // Puts a trailing space after each address, a form that readEmailAlertingSettings splits
        // back into the same list.
        StringBuffer recips = new StringBuffer();
        for (String recip : mailer.getRecipientAddresses()) {
            recips.append(recip + " ");
        }
        emailRecipients.setText(recips.toString());
    }

    /**
     * The flag is reset first so an earlier OK cannot carry over into this call. For a modal
     * dialog, setVisible blocks until a button or the close button hides it; otherwise it returns
     * at once and the result is false.
     */
    public boolean showModal (GlobalPreferences settings) {
        cancelled = true;
        setVisible(true);
        return !cancelled;
    }
}
