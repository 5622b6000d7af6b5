/*
 * Modal dialog that edits an IP address, subnet mask and default gateway. showModal fills the
 * fields, blocks while the dialog is open, and reports whether OK was pressed with non-empty
 * values. The button handlers set a shared flag and dispose the dialog, which ends the wait in
 * showModal. Accepted values are stored in the public entered fields.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IPSettingsDialog extends JDialog
{
    private JTextField ipEdit;
    private JTextField subnetEdit;
    private JTextField gatewayEdit;
    private static final double BORDER = 5D;
    private static final double ROW = -2D;
    public String enteredIP;
    public String enteredSubnetMask;
    public String enteredDefaultGateway;

    public IPSettingsDialog(Frame frame, boolean modal)
    {
        super(frame, "Enter new IP Settings", modal);
        ipEdit = new JTextField(20);
        subnetEdit = new JTextField(20);
        gatewayEdit = new JTextField(20);
        setResizable(false);
        // Labels sit in column 1 aligned right, the text fields in column 3, with 5-pixel borders
        // and a 5-pixel gap between.
        getContentPane().setLayout(new TableLayout(new double[][] {
            {
                5D, -2D, 5D, -1D, 5D
            }, {
                5D, -2D, -2D, -2D, -2D, 5D
            }
        }));
        getContentPane().add(new JLabel("IP address"), "1,1, r,c");
        getContentPane().add(ipEdit, "3,1");
        getContentPane().add(new JLabel("Subnet mask"), "1,2, r,c");
        getContentPane().add(subnetEdit, "3,2");
        getContentPane().add(new JLabel("Default Gateway"), "1,3, r,c");
        getContentPane().add(gatewayEdit, "3,3");
        getContentPane().add(createButtonPanel(), "1,4, 3,4");
    }

    private JPanel createButtonPanel()
    {
        // FlowLayout 1 centres the buttons.
        JPanel buttonPanel = new JPanel(new FlowLayout(1));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                okButton_actionPerformed();
            }
        });
        buttonPanel.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                cancelButton_actionPerformed();
            }
        });
        buttonPanel.add(cancelButton);
        return buttonPanel;
    }

    /**
     * Waits only when the dialog was built modal; otherwise setVisible returns at once with the
     * flag false, and false is returned.
     */
    public boolean showModal(String ip, String netmask, String defaultGateway)
    {
        subnetEdit.setText(netmask);
        ipEdit.setText(ip);
        gatewayEdit.setText(defaultGateway);
        // Reset so a window closed without either button counts as cancelled.
        closedWithOK = false;
        setVisible(true);
        if(!closedWithOK)
            return false;
        // IP address and subnet mask must be non-blank after trimming, but the gateway may be
        // empty; on rejection the entered fields keep their earlier values.
        if(ipEdit.getText().trim().length() == 0 || subnetEdit.getText().trim().length() == 0)
        {
            return false;
        } else
        {
            enteredIP = ipEdit.getText().trim();
            enteredSubnetMask = subnetEdit.getText().trim();
            enteredDefaultGateway = gatewayEdit.getText().trim();
            return true;
        }
    }

    /**
     * Set only by the button handlers and read in showModal once the dialog closes.
     */
    private boolean closedWithOK;

    private void okButton_actionPerformed()
    {
        closedWithOK = true;
        dispose();
    }

    private void cancelButton_actionPerformed()
    {
        closedWithOK = false;
        dispose();
    }
}
