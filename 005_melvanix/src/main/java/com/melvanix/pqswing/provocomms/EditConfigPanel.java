/*
 * A modal dialog that edits a recorder configuration. showModal first copies values from the
 * session's config into the fields through showConfig, blocks until Accept or Cancel, and reports
 * whether Accept was pressed. The caller then passes a config to getConfig, which parses the text
 * fields and writes them back. Thresholds are shown as percentages of the declared voltage but
 * stored as volts per phase. loadMeterPoints supplies the title list and a parallel description
 * array that the title combo's listener uses to fill the description box.
 */
package com.melvanix.pqswing.provocomms;

import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.provo2.ProvoCommsSession;
import com.melvanix.recorders.provo2.ProvoConfig;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class EditConfigPanel extends JDialog {
  private static String FREQ_50HZ = "50 Hz";
  private static String FREQ_60HZ = "60 Hz";
  private static String CONNECTION_STAR = "Star (4 wire)";
  private static String CONNECTION_DELTA = "Delta (3 wire)";
  private static String TIMESOURCE_RTC = "On-board clock";
  private static String TIMESOURCE_INPUTS = "Measured Voltage";
  private static int BORDER = 5;
  private static double ROW = -2.0;

  /**
   * Indexed in step with the titles given to loadMeterPoints, so the title at index i describes
   * itself with entry i here.
   */
  private String[] meterPointDescriptions;

  public JComboBox<String> frequencyCombo = new JComboBox<String>(new String[]{FREQ_50HZ, FREQ_60HZ});
  public JComboBox<String> connectionCombo = new JComboBox<String>(new String[]{CONNECTION_STAR, CONNECTION_DELTA});
  public JTextField secondaryVField = new JTextField();
  public JTextField swellThresholdField = new JTextField();
  public JTextField vtRatioField = new JTextField();
  public JTextField dipThresholdField = new JTextField();
  public JComboBox<String> timeSourceCombo = new JComboBox<String>(new String[]{TIMESOURCE_RTC, TIMESOURCE_INPUTS});
  public JPanel buttonPanel = new JPanel();
  /**
   * Editable, so the selected item may be a typed string that is not in the model; getConfig
   * stores whatever is there as the site.
   */
  public JComboBox meterPointCombo = new JComboBox();
  public JTextArea meterPointDescriptionText = new JTextArea();
  public JTextField feedercommentField = new JTextField();
  public JTextField clientcommentField = new JTextField();
  public JTextField operatorcommentField = new JTextField();

  public EditConfigPanel(Frame owner) {
    super(owner, "Edit Configuration Settings", true);
    getContentPane().setLayout(new TableLayout(new double[][]{
      {BORDER, ROW, ROW, -1.0, BORDER},
      {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER, ROW}
    }));

    getContentPane().add(SwingFactory.createHeader("Meter Point"), "1,1, 3,1");
    addParameterToRow(2, "Title ", meterPointCombo, null);
    // Fires both when a title is picked from the list and when one is typed and committed.
    meterPointCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A typed title gives index -1 and leaves the description unchanged. So does any index
        // without a matching entry in meterPointDescriptions.
        int i = meterPointCombo.getSelectedIndex();
        if (i >= 0 && i < meterPointDescriptions.length)
          meterPointDescriptionText.setText(meterPointDescriptions[i]);
      }
    }
    );
    getContentPane().add(new JLabel("Description "), "1,3, r,t");
    getContentPane().add(meterPointDescriptionText, "2,3, 3,3");
    getContentPane().add(SwingFactory.createHeader("Voltage Settings"), "1,4, 3,4");
    addParameterToRow(5, "Frequency ", frequencyCombo, null);
    addParameterToRow(6, "Network Connection ", connectionCombo, null);
    addParameterToRow(7, "Declared Voltage ", secondaryVField, " Volt on terminals");
    addParameterToRow(8, "VT Ratio ", vtRatioField, null);
    getContentPane().add(SwingFactory.createHeader("Recording Settings"), "1,9, 3,9");
    addParameterToRow(10, "Time Source ", timeSourceCombo, null);
    addParameterToRow(11, "Dip Trigger Threshold ", dipThresholdField, " % of Vdeclared");
    addParameterToRow(12, "Swell Trigger Threshold ", swellThresholdField, " % of Vdeclared");
    getContentPane().add(SwingFactory.createHeader("Additional Comments"), "1,13, 3,13");
    addParameterToRow(14, "Feeder ", feedercommentField, null);
    addParameterToRow(15, "Client ", clientcommentField, null);
    addParameterToRow(16, "Operator ", operatorcommentField, null);
    // acceptButton and cancelButton are declared further down, but field initializers run before
    // the constructor body, so both already exist here.
    buttonPanel.add(acceptButton);
    buttonPanel.add(cancelButton);
    getContentPane().add(buttonPanel, "1,18, 3,18");

    meterPointCombo.setEditable(true);
    meterPointCombo.setToolTipText("Select or enter a title for this Meter Point");

    meterPointDescriptionText.setLineWrap(true);
    meterPointDescriptionText.setWrapStyleWord(true);
    meterPointDescriptionText.setBorder(meterPointCombo.getBorder());
    meterPointDescriptionText.setPreferredSize(new Dimension(250, 50));
    meterPointDescriptionText.setToolTipText("A description for this Meter Point");

    secondaryVField.setHorizontalAlignment(SwingConstants.RIGHT);
    secondaryVField.setToolTipText("The declared RMS voltage as applied to the inputs beween 40V and 250V");
    vtRatioField.setHorizontalAlignment(SwingConstants.RIGHT);
    vtRatioField.setToolTipText("The ratio between the primary and secondary RMS voltages");
    dipThresholdField.setHorizontalAlignment(SwingConstants.RIGHT);
    dipThresholdField.setToolTipText("The dip trigger threshold between 20% and 99%");
    swellThresholdField.setHorizontalAlignment(SwingConstants.RIGHT);
    swellThresholdField.setToolTipText("The swell trigger threshold between 101% and 180%");

    acceptButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          cancelled = false;
          dispose();
        }
      }
    );
    cancelButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          cancelled = true;
          dispose();
        }
      }
    );
  }

  private JButton acceptButton = new JButton("Accept");
  private JButton cancelButton = new JButton("Cancel");

  private void addParameterToRow(int row, String preText, JComponent valueField, String postText) {
    getContentPane().add(new JLabel(preText), "1," + row + ", r,c");
    getContentPane().add(valueField, "2," + row);
    if (postText != null)
      getContentPane().add(new JLabel(postText), "3," + row);
  }

  /**
   * Reset to true by each showModal call before the dialog is shown, so this initial value only
   * matters if the dialog is shown some other way.
   */
  private boolean cancelled = false;

  /**
   * The fields are refreshed from the session and cancelled is set until Accept, so the same dialog
   * can be shown again. The dialog is modal, so setVisible returns only after it closes.
   */
  public boolean showModal(ProvoCommsSession commsSession) {
    showConfig(commsSession);
    cancelled = true;
    setVisible(true);
    return !cancelled;
  }

  /**
   * Uses only phase 0 values. Thresholds are converted to whole percentages. For example,
   * vDeclared 230 and dipLowerTrigger 207 give 207 / 230 * 100 = 90, shown as "90".
   */
  public void showConfig(ProvoCommsSession commsSession) {
    // "###" shows no decimals and "###.#" shows at most one, so 230.04 displays as "230" and a
    // ratio of 100.25 rounds half-even to "100.2".
    DecimalFormat formatter = new DecimalFormat("###");
    DecimalFormat formatter2 = new DecimalFormat("###.#");
    ProvoConfig config = commsSession.contents.config;
    // The editable combo can show a name even when it is not one of the loaded titles.
    meterPointCombo.setSelectedItem(config.getMeterPointName(commsSession.contents.getRecorderName()));
    meterPointDescriptionText.setText(config.description);
    // Any frequency other than exactly 60 is shown as 50 Hz.
    frequencyCombo.setSelectedItem(config.frequency == 60 ? FREQ_60HZ : FREQ_50HZ);
    connectionCombo.setSelectedItem(config.starConnected ? CONNECTION_STAR : CONNECTION_DELTA);
    secondaryVField.setText("" + formatter2.format(config.vDeclared[0]));
    vtRatioField.setText("" + formatter2.format(config.getVTRatio()));
    timeSourceCombo.setSelectedItem(config.timeFromFundamental ? TIMESOURCE_INPUTS : TIMESOURCE_RTC);
    dipThresholdField.setText("" + formatter.format(config.dipLowerTrigger[0] / config.vDeclared[0] * 100));
    swellThresholdField.setText("" + formatter.format(config.dipUpperTrigger[0] / config.vDeclared[0] * 100));
    feedercommentField.setText(config.feeder);
    clientcommentField.setText(config.client);
    operatorcommentField.setText(config.operator);
  }

  public void loadMeterPoints(String[] titles, String[] descriptions) {
    meterPointDescriptions = descriptions;
    meterPointCombo.setModel(new DefaultComboBoxModel<String>(titles));
  }

  /**
   * Parse failures throw NumberFormatException part way through, after configDate, site,
   * description, frequency and connection have already been overwritten. Dips, rotating memory and
   * trends are forced on, with a 600-second trend interval, whatever the config held before.
   */
  public void getConfig(ProvoConfig config) throws Exception {
    config.configDate = new Date();
    config.site = meterPointCombo.getSelectedItem().toString();
    config.description = meterPointDescriptionText.getText();
    config.frequency = frequencyCombo.getSelectedItem().equals(FREQ_50HZ) ? 50 : 60;
    config.singlePhase = false;
    config.starConnected = (connectionCombo.getSelectedItem().equals(CONNECTION_STAR));
    // Every phase gets the same declared voltage. This loop must run before the vPrimary and
    // trigger loops, because they scale by vDeclared[p].
    for (int p = 0; p < config.vDeclared.length; p++)
      config.vDeclared[p] = Double.parseDouble(secondaryVField.getText());
    // The primary voltage is the declared secondary times the VT ratio: 230 with ratio 100 gives
    // 23000.
    for (int p = 0; p < config.vPrimary.length; p++)
      config.vPrimary[p] = config.vDeclared[p] * Double.parseDouble(vtRatioField.getText());
    config.timeFromFundamental = (timeSourceCombo.getSelectedItem().equals(TIMESOURCE_INPUTS));
    config.dipsOn = true;
    config.rotatingMemory = true;
    config.trendIntervalSeconds = 600;
    config.trendsOn = true;
    // A percentage converted back to volts per phase: 90 % of 230 gives 207.
    for (int p = 0; p < config.dipLowerTrigger.length; p++)
      config.dipLowerTrigger[p] = Double.parseDouble(dipThresholdField.getText()) / 100.0 * config.vDeclared[p];
    // The swell threshold field is stored in dipUpperTrigger, for example 110 % of 230 giving 253.
    for (int p = 0; p < config.dipUpperTrigger.length; p++)
      config.dipUpperTrigger[p] = Double.parseDouble(swellThresholdField.getText()) / 100.0 * config.vDeclared[p];
    config.feeder = feedercommentField.getText();
    config.client = clientcommentField.getText();
    config.operator = operatorcommentField.getText();
  }
}
