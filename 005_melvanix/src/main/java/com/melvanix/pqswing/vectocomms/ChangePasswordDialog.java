/*
 * Shows a dialog in which the user picks an access level and types a new password twice. showModal
 * displays it and, when the dialog was built modal, returns only after OK or Cancel. OK closes the
 * dialog only if both entries match after trimming and upper-casing; otherwise it shows an error
 * and stays open. The caller then reads getPassword and getAccessLevel, which read the same fields
 * and radios, so they reflect whatever is left in them.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.impedo1.CommsSession;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

public class ChangePasswordDialog extends JDialog {

    /**
     * Public, so code outside can select a level before showModal; the dialog itself selects none.
     */
    public JRadioButton adminRadio = new JRadioButton("Administrator  (full access)");
    public JRadioButton configRadio = new JRadioButton("Configuration  (full access, but cannot change passwords)");
    public JRadioButton retrieveRadio = new JRadioButton("Retrieve Recordings  (can retrieve and view only)");
    public JRadioButton viewRadio = new JRadioButton("View  (can only view realtime readings)");
    private ButtonGroup accessLevelGroup = new ButtonGroup();
    private JPasswordField newPassword = new JPasswordField(12);
    private JPasswordField confirmPassword = new JPasswordField(12);
    private static final double BORDER = 5.0;
    private static final double ROW = -2.0;

    public ChangePasswordDialog(Frame frame, boolean modal) {
        super(frame, "Change Password", modal);

        setResizable(false);

        getContentPane().setLayout(
            new TableLayout(
                new double[][]{
                    {BORDER, -2.0, BORDER, -1.0, BORDER},
                    {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER}}));

        getContentPane().add(SwingFactory.createHeader("Access Level"), "1,1, 3,1");

        getContentPane().add(adminRadio, "1,2, 3,2");
        getContentPane().add(configRadio, "1,3, 3,3");
        getContentPane().add(retrieveRadio, "1,4, 3,4");
        getContentPane().add(viewRadio, "1,5, 3,5");

        getContentPane().add(SwingFactory.createHeader("New Password"), "1,6, 3,6");

        getContentPane().add(new JLabel("Enter new password"), "1,7, r,c");
        getContentPane().add(newPassword, "3,7");
        getContentPane().add(new JLabel("Confirm new password"), "1,8, r,c");
        getContentPane().add(confirmPassword, "3,8");

        getContentPane().add(createButtonPanel(), "1,9, 3,9");

        // The order in the group does not change the display or which radio is selected; the group
        // only makes the radios mutually exclusive.
        accessLevelGroup.add(retrieveRadio);
        accessLevelGroup.add(adminRadio);
        accessLevelGroup.add(configRadio);
        accessLevelGroup.add(viewRadio);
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

    public boolean showModal() {
        // Reset on each call, so closing the window without pressing a button also yields false.
        cancelled = true;
        setVisible(true);

        // Returns true only after OK has been pressed with matching entries.
        return !cancelled;
    }

    /**
     * The value is trimmed and upper-cased, so "  abc " comes back as "ABC".
     */
    public String getPassword() {
        return getPasswordFrom(newPassword);
    }

    /**
     * With no radio selected, which happens when none was preselected and the user chose none, the
     * fallthrough returns ACCESS_VIEW.
     */
    public CommsSession.AccessLevel getAccessLevel() {
        if (adminRadio.isSelected()) {
            return CommsSession.ACCESS_ADMIN;
        }
        else if (configRadio.isSelected()) {
            return CommsSession.ACCESS_CONFIG;
        }
        else if (retrieveRadio.isSelected()) {
            return CommsSession.ACCESS_RETRIEVE;
        }
        return CommsSession.ACCESS_VIEW;
    }

    private void okButton_actionPerformed() {

        // Both sides are normalised the same way, so "abc" and "ABC " match, and two empty fields
        // also match and are accepted.
        if (getPasswordFrom(newPassword).equals(getPasswordFrom(confirmPassword))) {
            cancelled = false;
            dispose();
        }
        else {
            JOptionPane.showMessageDialog(this, "Entered passwords do not match", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * JPasswordField.getPassword returns a fresh char array on each call; nothing here clears the
     * fields, so the text is still there if the dialog is shown again.
     */
    private String getPasswordFrom(JPasswordField field) {
        return new String(field.getPassword()).trim().toUpperCase();
    }

    private void cancelButton_actionPerformed() {
        cancelled = true;

        dispose();
    }
}
