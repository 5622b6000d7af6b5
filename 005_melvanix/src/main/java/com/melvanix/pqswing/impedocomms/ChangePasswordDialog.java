/*
 * Dialog that collects a new password and an access level for a CommsSession. showModal shows it
 * and reports whether OK closed it. The caller then calls getPassword and getAccessLevel, which
 * read the fields and radios directly after the dialog closes. OK closes the dialog only when the
 * two password fields agree after normalisation; otherwise an error message is shown and the
 * dialog stays open.
 */
package com.melvanix.pqswing.impedocomms;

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

/**
 * Dialog for entering a new password
 */
public class ChangePasswordDialog extends JDialog {
    private JRadioButton adminRadio = new JRadioButton("Administrator  (full access)");
    private JRadioButton configRadio = new JRadioButton("Configuration  (full access, but cannot change passwords)");
    private JRadioButton retrieveRadio = new JRadioButton("Retrieve Recordings  (can retrieve and view only)");
    private JRadioButton viewRadio = new JRadioButton("View  (can only view realtime readings)");
    private ButtonGroup accessLevelGroup = new ButtonGroup();
    private JPasswordField newPassword = new JPasswordField(12);
    private JPasswordField confirmPassword = new JPasswordField(12);

    public ChangePasswordDialog(Frame frame, boolean modal) {
        super(frame, "Change Password", modal);
        setResizable(false);

        // Ten rows lie between the borders; rows 1 to 9 are filled below and row 10 stays empty.
        getContentPane().setLayout(new TableLayout(new double[][] {
                {
                        BORDER, ROW, BORDER, -1.0, BORDER
                },
                {
                    // rows
                        BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER
                }
        }));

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

        // No radio is set selected, so none is chosen at start, and the order they are added to
        // the group does not affect which one is chosen.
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

    /**
     * Shows the dialog
     * @return false if the dialog was cancelled
     */
    public boolean showModal() {
        // cancelled starts true so that closing the window by its frame returns false.
        cancelled = true;
        this.setVisible(true);
        return !cancelled;
    }

    /**
     * Returns the normalised value, so " secret" gives "SECRET".
     */
    public String getPassword() {
        return getPasswordFrom(newPassword);
    }

    public CommsSession.AccessLevel getAccessLevel() {
        // With no radio chosen, as when the dialog opens, this falls through to ACCESS_VIEW.
        if (this.adminRadio.isSelected())
            return CommsSession.ACCESS_ADMIN;
        else if (this.configRadio.isSelected())
            return CommsSession.ACCESS_CONFIG;
        else if (this.retrieveRadio.isSelected())
            return CommsSession.ACCESS_RETRIEVE;
        else
            return CommsSession.ACCESS_VIEW;
    }

    private void okButton_actionPerformed() {
        // Both sides are normalised first, so "abc " and "ABC" match, and two empty fields also
        // match and are accepted.
        if (getPasswordFrom(newPassword).equals(getPasswordFrom(confirmPassword))) {
            cancelled = false;
            // Only a match clears cancelled, so showModal returns true only after this branch.
            this.dispose();
        } else {
            JOptionPane.showMessageDialog(this, "Entered passwords do not match", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private String getPasswordFrom(JPasswordField field) {
        // Trimming drops spaces at either end and upper-casing ignores case, so getPassword
        // returns the same form that was compared.
        return new String(field.getPassword()).trim().toUpperCase();
    }

    private void cancelButton_actionPerformed() {
        cancelled = true;
        this.dispose();
    }

    private static final double BORDER = 5;
    private static final double ROW = -2.0;
}
