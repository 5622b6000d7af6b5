/*
 * A modal-style dialog that asks for one of three access levels and a new password entered twice.
 * The constructor lays out the radio buttons, the two password fields and an OK/Cancel panel. The
 * caller calls showModal and, when it returns true, reads getPassword and getAccessLevel. The OK
 * handler clears the cancelled flag and closes the dialog only when the two trimmed entries are
 * equal; otherwise it reports the mismatch and stays open.
 */
package com.melvanix.pqswing.provocomms;

import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.provo2.ProvoCommsSession;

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
 * Collects an access level and a new password typed twice. showModal returns true only when OK
 * was accepted, and OK closes the dialog only when both entries match.
 */
public class ChangePasswordDialog extends JDialog {

  /**
   * Created selected, so the group starts on Configuration and getAccessLevel has a level even if
   * the user never clicks.
   */
  private JRadioButton configRadio = new JRadioButton("Configuration  (full access, but cannot change passwords)", true);
  private JRadioButton retrieveRadio = new JRadioButton("Retrieve Recordings  (can retrieve and view only)");
  private JRadioButton viewRadio = new JRadioButton("View  (can only view realtime readings)");

  private ButtonGroup accessLevelGroup = new ButtonGroup();
  private JPasswordField newPassword = new JPasswordField(12);
  private JPasswordField confirmPassword = new JPasswordField(12);

  private final static double BORDER = 5;
  private final static double ROW = -2.0;

  public ChangePasswordDialog(Frame frame, boolean modal) {
    super(frame, "Change Password", modal);
    initialize();

    setResizable(false);

    getContentPane().setLayout(new TableLayout(new double[][]{
      {BORDER, ROW, BORDER, -1.0, BORDER},
      {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER},
    }));
    getContentPane().add(SwingFactory.createHeader("Access Level"), "1,1, 3,1");
    getContentPane().add(configRadio, "1,3, 3,3");
    getContentPane().add(retrieveRadio, "1,4, 3,4");
    getContentPane().add(viewRadio, "1,5, 3,5");
    getContentPane().add(SwingFactory.createHeader("New Password"), "1,6, 3,6");
    getContentPane().add(new JLabel("Enter new password"), "1,7, r,c");
    getContentPane().add(newPassword, "3,7");
    getContentPane().add(new JLabel("Confirm new password"), "1,8, r,c");
    getContentPane().add(confirmPassword, "3,8");
    getContentPane().add(createButtonPanel(), "1,9, 3,9");

    // The group makes the three buttons mutually exclusive; the order they are added does not
    // change which one starts selected.
    accessLevelGroup.add(retrieveRadio);
    accessLevelGroup.add(configRadio);
    accessLevelGroup.add(viewRadio);
  }

  private void initialize() {
    // showModal calls pack, which replaces this fixed size with the preferred size before the
    // dialog appears.
    setSize(244, 226);
  }

  private JPanel createButtonPanel() {
    JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okButton_actionPerformed();
      }
    });
    p.add(ok);
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelButton_actionPerformed();
      }
    });
    p.add(cancel);
    return p;
  }

  /**
   * Starts true so that closing the window by its frame, without either button, reads as a cancel;
   * only a matching OK sets it false.
   */
  private boolean cancelled = true;

  /**
   * setVisible blocks until dispose only when the dialog was built with modal true; otherwise this
   * returns at once with the current flag.
   */
  public boolean showModal() {
    pack();
    setVisible(true);

    return !cancelled;
  }

  public String getPassword() {
    return getPasswordFrom(newPassword);
  }

  /**
   * Checked in order: Configuration, then Retrieve; any other state, including View, yields the
   * view level.
   */
  public byte getAccessLevel() {
    if (configRadio.isSelected()) return ProvoCommsSession.ACCESSLEVEL_CONFIG;
    if (retrieveRadio.isSelected()) return ProvoCommsSession.ACCESSLEVEL_RETRIEVE;
    return ProvoCommsSession.ACCESSLEVEL_VIEW;
  }

  private void okButton_actionPerformed() {
    // Both sides are trimmed, so "abc " and "abc" count as equal, and two empty fields also match
    // and are accepted.
    if (getPasswordFrom(newPassword).equals(getPasswordFrom(confirmPassword))) {
      cancelled = false;
      dispose();
    }
    else
      JOptionPane.showMessageDialog(this, "Entered passwords do not match", "Error", JOptionPane.ERROR_MESSAGE);
  }

  private String getPasswordFrom(JPasswordField field) {
    // trim removes leading and trailing characters up to and including the space character, so the
    // returned password never starts or ends with blanks.
    return new String(field.getPassword()).trim();
  }

  private void cancelButton_actionPerformed() {
    cancelled = true;
    dispose();
  }
}
