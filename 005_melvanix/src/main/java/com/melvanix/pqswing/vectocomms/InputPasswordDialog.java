package com.melvanix.pqswing.vectocomms;

import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.impedo1.CommsSession;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

/**
 * InputPasswordDialog displays a password prompt dialog only allowing one attempt.
 */
public class InputPasswordDialog extends JDialog {

  private JRadioButton adminRadio           = new JRadioButton("Administrator  (full access)");
    private JRadioButton configRadio        = new JRadioButton("Configuration  (full access, but cannot change passwords)");
  private JRadioButton retrieveRadio        = new JRadioButton("Retrieve Recordings  (can retrieve and view only)");
  private JPasswordField newPassword        = new JPasswordField(12);
  private JPasswordField confirmPassword    = new JPasswordField(12);

  //GUI Border values
  private static final double BORDER  = 5;

  //layout sizing values
  private static final double ROW = -2.0;


  public InputPasswordDialog(Frame frame, boolean modal) {
    super(frame, "Password Authentication", modal);

    this.setResizable(false);

    // create the cell and row sizing doubles for the TableLayout
    double [][] size = {{BORDER, ROW, BORDER, -1D , BORDER},
            {BORDER, ROW, ROW, ROW,ROW,ROW, ROW, ROW,ROW,ROW,ROW,BORDER}};

    this.getContentPane().setLayout(new TableLayout(size));

    this.getContentPane().add(new JLabel("This function is protected."), "1,7, r,c");
    this.getContentPane().add(new JLabel("Enter the password to proceed"), "1,8, r,c");
    this.getContentPane().add(newPassword,"3,8");

    // Pressing Enter in the password field runs the same handler as the OK button.
    newPassword.addActionListener(new inputPasswordListener());

    this.getContentPane().add(createButtonPanel(), "1,9, 3,9");
  }

  private JPanel createButtonPanel(){
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

    JButton okButton = new JButton("OK");
    okButton.addActionListener(new ActionListener () {
      public void actionPerformed(ActionEvent e) { okButton_actionPerformed(); }
    });

    buttonPanel.add(okButton);
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener () {
      public void actionPerformed(ActionEvent e) { cancelButton_actionPerformed(); }
    });
    buttonPanel.add(cancelButton);

    return buttonPanel;
  }



  /** showModal shows this modal dialog and waits user to dismiss.
   * @return String either the new password or an empty string
   */
  public String showModal() {
    // For a modal dialog, this returns only after the dialog is disposed. If the dialog was built
    // non-modal, it returns at once with whatever the field holds.
    this.setVisible(true);
    return getPasswordFrom(newPassword);
  }




  /** getPassword() returns the password entered.
   * @return String either the new password or an empty string
   */
  public String getPassword() {
    return getPasswordFrom(newPassword);
  }


  public CommsSession.AccessLevel getAccessLevel() {
    // Checked in order admin, config, retrieve, and anything else falls back to view. The radios
    // share no ButtonGroup, so when several are selected the first match wins.
    return adminRadio.isSelected()? CommsSession.ACCESS_ADMIN:
        configRadio.isSelected()? CommsSession.ACCESS_CONFIG :
        retrieveRadio.isSelected() ? CommsSession.ACCESS_RETRIEVE :
        CommsSession.ACCESS_VIEW;
        
  }


  private void okButton_actionPerformed() {
    if (getPasswordFrom(newPassword).equals(getPasswordFrom(confirmPassword))) {
      dispose();
    }
    else {
      dispose();
    }
  }

  private String getPasswordFrom(JPasswordField field) {
    // Leading and trailing whitespace is dropped, so "  abc " becomes "abc". An empty field gives
    // an empty string.
    return new String(field.getPassword()).trim();
  }

  private void cancelButton_actionPerformed() {
    // Cancel clears the password field and disposes the dialog, so getPassword and showModal
    // return an empty string.
    newPassword.setText("");
    dispose();
  }

  private class inputPasswordListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      okButton_actionPerformed();
    }
  }


  }
