package com.melvanix.pqswing.vectocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.vecto1.VectoCommsSession;

import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 * ClockPanel - panel showing the clocks on the PC and the VECTO device.
 */
public class ClockPanel extends BaseTreeNodePanel {
  private JTextField vectoClockText           = new JTextField();
  private JTextField pcClockText              = new JTextField();
  private JTextField   clockDifferenceText    = new JTextField();
  private JTextField timeSourceText             = new JTextField();
  private SimpleDateFormat clockFormatter       = new SimpleDateFormat("  dd MMM yyyy  HH:mm:ss  ");
  private SimpleDateFormat intervalFormatter    = new SimpleDateFormat("HH:mm:ss");
  /**
   * This Date is reused on every refreshClocks call, and only its time value is overwritten.
   */
  private java.util.Date lag                      = new java.util.Date();

  //GUI Border values
  private static final double BORDER  = 5;

  //layout sizing values
  private static final double ROW              = -2.0;


  public ClockPanel(Action syncClock) {
    super("clock16.gif","Clock");
    add(constructUI(syncClock));
    // The interval formatter turns a duration held as a Date into HH:mm:ss. It uses GMT so the
    // local offset is not added. For example, a lag of 90,000 ms shows as 00:01:30. Lags of 24
    // hours or more wrap, because HH counts hours within a day.
    intervalFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  }


  /**
   * Constructs standard label, field panel line.
   * @param label the label in the first column.
   * @param valueField the TextField for value to be shown in, in the 3rd column
   * @param comp a Component (usually a Button) be (optionally) shown in the last column
   */
  private static void addParameterToRow(JPanel panel, int row, JLabel label,JTextField valueField, JComponent comp) {
    panel.add(label, "1,"+row+", r,c");

    //set up and add value textField as uneditable
    valueField.setEditable(false);
    valueField.setBackground(Color.WHITE);
    panel.add(valueField, "3,"+row+",f,c");

    //add in the accompanying component (usually a Button) if necessary
    if (comp != null)
      panel.add(comp, "5,"+row+",l,b");
    }

  private JPanel constructUI(Action syncClock) {

    // create the cell and row sizing doubles for the TableLayout
    double [][] size = {{BORDER, ROW, BORDER, ROW, BORDER, -1D, BORDER},
                        {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER}};

    JPanel panel = new JPanel(new TableLayout(size));

    panel.add(SwingFactory.createHeader("Live Clocks"), "1,1, 5,1");

    vectoClockText.setMinimumSize(new Dimension(220,1));
    addParameterToRow(panel, 2, new JLabel("On-board Clock"), vectoClockText, null);

    addParameterToRow(panel, 3, new JLabel("PC Clock"), pcClockText, null);

    addParameterToRow(panel, 4, new JLabel("Difference"), clockDifferenceText, new JButton(syncClock));

    panel.add(SwingFactory.createHeader("Clock Settings"), "1,6, 5,6");

    addParameterToRow(panel, 7, new JLabel("Time Source"), timeSourceText, null);


    return panel;
  }



  public void refreshClocks(VectoCommsSession commsSession) {
    // The on-board clock is estimated as PC time minus timeLag, so a positive timeLag means the
    // device is behind the PC.
    vectoClockText.setText(clockFormatter.format(new java.util.Date(System.currentTimeMillis() -  commsSession.status.timeLag)));
    pcClockText.setText(clockFormatter.format(new java.util.Date()));
    long diff = commsSession.status.timeLag;
    // Only the magnitude is formatted here. The sign is carried by the word "lagging" or
    // "leading", and a lag of zero reads as "leading".
    lag.setTime(Math.abs(diff));
    clockDifferenceText.setText( intervalFormatter.format(lag) + (diff > 0 ? " lagging" :" leading"));
  }


  public void refreshCompleteUI(VectoCommsSession commsSession) {
    // This path uses Date.toString rather than clockFormatter. The text stays in that form until
    // refreshClocks runs.
    pcClockText.setText(""+new java.util.Date());
    vectoClockText.setText(""+new java.util.Date(System.currentTimeMillis() - commsSession.status.timeLag));
    timeSourceText.setText(commsSession.contents.config.timeFromFundamental ? "Measured Frequency" : "Internal Clock");
    // Whole seconds only, truncated toward zero by integer division. For example, -1500 ms shows
    // as -1.
    clockDifferenceText.setText(""+commsSession.status.timeLag/1000);
  }



}
