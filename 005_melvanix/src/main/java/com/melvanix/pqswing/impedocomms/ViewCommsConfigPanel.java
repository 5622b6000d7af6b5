/*
 * Shows a recorder's communications settings read-only, in four sections: Ethernet, external
 * modem, relay server and email alerts. The constructor builds the form once through createPanel,
 * which places the field labels declared below. showConfig then rewrites only their text from a
 * CommsSession, so it can be called again to refresh the view without rebuilding anything. The
 * supplied edit Action becomes a button at the top of the form, and the whole form is wrapped in a
 * scroll pane inside the tree-node base panel.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.recorders.impedo1.CommsSession;
import com.melvanix.recorders.impedo1.EmailAlertingCommsConfiguration;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ViewCommsConfigPanel extends BaseTreeNodePanel {

    /**
     * Field initializers, including cc, run after super() but before this body, so every label
     * exists when createPanel lays them out.
     */
    public ViewCommsConfigPanel(Action editCommsConfig) {
        super("connect_creating16.gif", "Communications");
        add(SwingFactory.createStrippedScrollPane(createPanel(editCommsConfig)));
    }

    private JLabel etherIpLabel = new JLabel();
    private JLabel etherEnabledLabel = new JLabel();
    private JLabel etherSubnetLabel = new JLabel();
    private JLabel etherGatewayLabel = new JLabel();
    private JLabel etherDNS1Label = new JLabel();
    private JLabel etherDNS2Label = new JLabel();

    private JLabel modemEnabledLabel = new JLabel();
    private JLabel modemModeLabel = new JLabel();
    private JLabel modemAPNLabel = new JLabel();
    private JLabel modemAPNUserLabel = new JLabel();
    private JLabel modemAPNPasswordLabel = new JLabel();
    private JLabel modemBaudLabel = new JLabel();
    private JLabel modemInitLabel = new JLabel();

    private JLabel relayEnabledLabel = new JLabel();
    private JLabel relayServerLabel = new JLabel();
    private JLabel relayPortLabel = new JLabel();

    private JLabel emailEnabledLabel = new JLabel();
    private JLabel emailServerLabel = new JLabel();
    private JLabel emailFromLabel = new JLabel();
    private JLabel emailPollingLabel = new JLabel();
    private JTextArea emailRecipientsLabel = new JTextArea();

    private JPanel createPanel(Action editConfig) {
        // Eight columns hold two label/value pairs per row (label, gap, value, gap, label, gap,
        // value), plus a final growing column that takes up spare width so the pairs keep their
        // fixed 90dlu value widths.
        final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:max(40dlu;pref), 3dlu, 90dlu, 7dlu, right:max(40dlu;pref), 3dlu, 90dlu, pref:grow", ""));
        builder.setLineGapSize(Sizes.DLUY3);
        builder.setDefaultDialogBorder();
        // edit button line
        builder.append(new JButton(editConfig));
        builder.nextRow();
        // Ethernet block
        builder.appendSeparator("Ethernet");
        // Each Status pair is followed by nextRow so the status sits alone on its line. The detail
        // pairs after it fill two per row, left then right, so IP Address sits beside Primary DNS
        // and Subnet Mask beside Secondary DNS.
        builder.append("Status:", etherEnabledLabel);
        builder.nextRow();
        builder.append("IP Address:", etherIpLabel);
        builder.append("Primary DNS Server:", etherDNS1Label);
        builder.append("Subnet Mask:", etherSubnetLabel);
        builder.append("Secondary DNS Server:", etherDNS2Label);
        builder.append("Default Gateway:", etherGatewayLabel);
        builder.nextRow();
        // Modem block
        builder.appendSeparator("External Modem");
        builder.append("Status:", modemEnabledLabel);
        builder.nextRow();
        // Pairs are appended in left/right order, so Mode sits beside APN Name, Baud Rate beside
        // APN User and Initialization String beside APN Password.
        builder.append("Mode:", modemModeLabel);
        builder.append("GPRS APN Name:", modemAPNLabel);
        builder.append("Baud Rate:", modemBaudLabel);
        builder.append("GPRS APN User:", modemAPNUserLabel);
        builder.append("Initialization String:", modemInitLabel);
        builder.append("GPRS APN Password:", modemAPNPasswordLabel);
        // Relay server block
        builder.appendSeparator("Relay Server");
        builder.append("Status:", relayEnabledLabel);
        builder.nextRow();
        builder.append("Server:", relayServerLabel);
        builder.append("Port:", relayPortLabel);
        // Email block
        builder.appendSeparator("Email alerts");
        builder.append("Status:", emailEnabledLabel);
        builder.nextRow();
        builder.append("SMTP Server:", emailServerLabel);
        builder.append("From Address:", emailFromLabel);
        builder.append("Polling Interval:", emailPollingLabel);
        builder.nextRow();
        // multiline recipients row
        builder.append("", emailRecipientsLabel);
        // "right, top" pins the caption to the first line of the multiline recipients area instead
        // of centring it against the area's full height.
        builder.addLabel("Recipients:", cc.xy(1, builder.getRow(), "right, top"));
        // Copying a label's background makes the text area blend in with the surrounding read-only
        // labels.
        emailRecipientsLabel.setBackground(emailEnabledLabel.getBackground());
        return builder.getPanel();
    }

    private CellConstraints cc = new CellConstraints();

    /**
     * For each section, a disabled setting shows "Disabled" and blanks every detail field. This
     * also clears values left over from an earlier call that showed the section enabled.
     */
    public void showConfig(CommsSession commsSession) {
        etherEnabledLabel.setText(commsSession.ethernetCommsSettings.isEnabled()?"Active":"Disabled");
        etherIpLabel.setText(commsSession.ethernetCommsSettings.isEnabled()?commsSession.ethernetCommsSettings.getIpAddress():"");
        etherSubnetLabel.setText(commsSession.ethernetCommsSettings.isEnabled()?commsSession.ethernetCommsSettings.getSubnetMask():"");
        etherGatewayLabel.setText(commsSession.ethernetCommsSettings.isEnabled()?commsSession.ethernetCommsSettings.getGateway():"");
        etherDNS1Label.setText(commsSession.ethernetCommsSettings.isEnabled()?commsSession.ethernetCommsSettings.getPrimaryDNS():"");
        etherDNS2Label.setText(commsSession.ethernetCommsSettings.isEnabled()?commsSession.ethernetCommsSettings.getSecondaryDNS():"");
        modemEnabledLabel.setText(commsSession.modemCommsSettings.isEnabled()?"Active":"Disabled");
        // Mode reads "GPRS (permanent)" when isGprsMode is true and "Answer incoming PPP calls"
        // otherwise; it is shown only for an enabled modem.
        modemModeLabel.setText(commsSession.modemCommsSettings.isEnabled()?(commsSession.modemCommsSettings.isGprsMode()?"GPRS (permanent)":"Answer incoming PPP calls"):"");
        modemBaudLabel.setText(commsSession.modemCommsSettings.isEnabled()?Integer.toString(commsSession.modemCommsSettings.getBaudrate()):"");
        modemAPNLabel.setText(commsSession.modemCommsSettings.isEnabled()?commsSession.modemCommsSettings.getAPNName():"");
        modemAPNUserLabel.setText(commsSession.modemCommsSettings.isEnabled()?commsSession.modemCommsSettings.getAPNUsername():"");
        modemAPNPasswordLabel.setText(commsSession.modemCommsSettings.isEnabled()?commsSession.modemCommsSettings.getAPNPassword():"");
        relayEnabledLabel.setText(commsSession.relayCommsSettings.isEnabled()?"Active":"Disabled");
        relayServerLabel.setText(commsSession.relayCommsSettings.isEnabled()?commsSession.relayCommsSettings.getServer():"");
        relayPortLabel.setText(commsSession.relayCommsSettings.isEnabled()?Integer.toString(commsSession.relayCommsSettings.getPort()):"");
        emailEnabledLabel.setText(commsSession.emailAlertingCommsSettings.isEnabled()?"Active":"Disabled");
        emailServerLabel.setText(commsSession.emailAlertingCommsSettings.isEnabled()?commsSession.emailAlertingCommsSettings.getSmtpServer():"");
        emailFromLabel.setText(commsSession.emailAlertingCommsSettings.isEnabled()?commsSession.emailAlertingCommsSettings.getFromAddress():"");
        // The polling interval is shown with a " seconds" suffix, e.g. 60 becomes "60 seconds".
        emailPollingLabel.setText(commsSession.emailAlertingCommsSettings.isEnabled()?commsSession.emailAlertingCommsSettings.getPollingInterval()+" seconds":"");
        emailRecipientsLabel.setText(commsSession.emailAlertingCommsSettings.isEnabled()?prettyAddresses(commsSession.emailAlertingCommsSettings):"");
    }

    /**
     * Builds one recipient per line for the multiline text area by appending each address with a
     * newline and then dropping the last newline. For example, ["a@x", "b@y"] gives "a@x\nb@y\n"
     * and then "a@x\nb@y". An empty list leaves the buffer empty, so nothing is deleted and "" is
     * returned.
     */
    private static String prettyAddresses(EmailAlertingCommsConfiguration email) {
        StringBuffer result = new StringBuffer();
        for (String s : email.getRecipientAddresses()) {
            result.append(s + "\n");
        }
        if (result.length() > 0)
            result.deleteCharAt(result.length() - 1);
        return result.toString();
    }
}
