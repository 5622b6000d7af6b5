/*
 * Password prompt dialog. showModal packs and shows it, and when built modal it blocks until the
 * dialog is disposed. It returns the typed text trimmed and upper-cased, or null after Cancel. OK
 * and Enter in the field only dispose the dialog, while Cancel first sets the cancelled flag.
 * Closing the window any other way leaves the flag false, so the text is returned.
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
import javax.swing.JPasswordField;

public class InputPasswordDialog extends JDialog {
    // Fields
    private JPasswordField passwordText = new JPasswordField(12);
    private static final double BORDER = 5;
    private static final double ROW = TableLayout.PREFERRED;
    /**
     * Reset at the start of each showModal, so a reused dialog does not carry an earlier cancel.
     */
    private boolean cancelled;

    public InputPasswordDialog(Frame owner, boolean modal) {
        super(owner, "Password Authentication", modal);
        setResizable(false);
        // Of the ten preferred rows, only rows 7, 8 and 9 receive components.
        this.getContentPane()
                .setLayout(
                        new TableLayout(new double[][]{
                                {BORDER, TableLayout.PREFERRED, BORDER, TableLayout.FILL, BORDER},
                                {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER}
                        }));

        this.getContentPane().add(new JLabel("This function is protected."), "1,7, r,c");
        this.getContentPane().add(new JLabel("Enter the password to proceed"), "1,8, r,c");
        this.getContentPane().add(passwordText, "3,8");
        // Enter in the password field fires an action event that is handled exactly like OK.
        passwordText.addActionListener(new inputPasswordListener());
        this.getContentPane().add(createButtonPanel(), "1,9, 3,9");
    }

    private JPanel createButtonPanel() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // OK
        JButton button = new JButton("OK");
        button.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        okButton_actionPerformed();
                    }
                });
        p.add(button);
        // Cancel
        button = new JButton("Cancel");
        button.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        cancelButton_actionPerformed();
                    }
                });
        p.add(button);

        return p;
    }

    public String showModal() {
        cancelled = false;
        pack();
        setVisible(true);
        // For example, typed text " abc1 " returns "ABC1". A non-modal dialog returns right after
        // setVisible, with whatever the field holds at that moment.
        return cancelled ? null : new String(passwordText.getPassword()).trim().toUpperCase();
    }

    private void okButton_actionPerformed() {
        dispose();
    }

    private void cancelButton_actionPerformed() {
        cancelled = true;
        dispose();
    }

    /**
     * Lets Enter in the password field reuse the OK handling.
     */
    private class inputPasswordListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            okButton_actionPerformed();
        }
    }
}
