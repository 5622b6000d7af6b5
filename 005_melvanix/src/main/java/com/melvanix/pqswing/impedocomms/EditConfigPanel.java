/*
 * Lays out an editing form for an ImpedoGraph's measurement configuration: meter point title and
 * description, frequency and wiring, voltage and current scaling, derived current channel and
 * recording template, plus a row of buttons built from the caller's actions. showConfig copies a
 * session's configuration settings into the widgets, and getConfig writes the widget values back
 * into a ConfigSettingsParser. The combo item strings act as the encoding between the two
 * directions. loadMeterPoints and loadTemplates supply the choice lists, and two listeners keep
 * the description text and the unit labels in step with the combos.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.impedo1.CommsSession;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class EditConfigPanel extends JPanel {

    public JComboBox meterPointCombo = new JComboBox();
    public JTextArea meterPointDescriptionText = new JTextArea();

    /**
     * The combos hold these exact String objects, and getConfig compares selections with ==
     * against them, so items must come from these constants and not from equal copies.
     */
    private static String FREQ_50HZ = "50 Hz";
    private static String FREQ_60HZ = "60 Hz";
    public JComboBox frequencyCombo = new JComboBox(new String[]{FREQ_50HZ, FREQ_60HZ});

    private static String CONNECTION_STAR = "Star (4 wire)";
    private static String CONNECTION_DELTA = "Delta (3 wire)";
    public JComboBox connectionCombo = new JComboBox(new String[]{CONNECTION_STAR, CONNECTION_DELTA});

    public JTextField secondaryVField = new JTextField();
    public JTextField secondaryIField = new JTextField();
    public JTextField vtRatioField = new JTextField();

    private static String TERMINALS_I = "Current Terminals";
    private static String TERMINALS_V = "Voltage Terminals";
    public JComboBox iTerminalsCombo = new JComboBox(new String[] {TERMINALS_I, TERMINALS_V});

    public JTextField ctRatioField = new JTextField();

    private static String DERIVED_NONE = "None";
    private static String DERIVED_0 = "Derive Ia from Ib + Ic";
    private static String DERIVED_1 = "Derive Ib from Ia + Ic";
    private static String DERIVED_2 = "Derive Ic from Ia + Ib";
    private static String DERIVED_3 = "Derive In from Ia + Ib + Ic";
    /**
     * This array has no "None" entry, so position n here is position n+1 in derivedCombo;
     * showConfig and getConfig both rely on that offset.
     */
    private static String[] DERIVED_CHANNELS = new String[] {DERIVED_0, DERIVED_1, DERIVED_2, DERIVED_3};

    public JComboBox derivedCombo = new JComboBox(new String[]{DERIVED_NONE, DERIVED_0, DERIVED_1, DERIVED_2, DERIVED_3});

    public JComboBox templateCombo = new JComboBox();

    private static int BORDER = 5;
    private static double ROW = -2.0;

    public JPanel buttonPanel = new JPanel();

    /**
     * Each action becomes one button in the bottom row, in array order. Labels go in column 1,
     * editors in column 2 and unit texts in column 3, while headers and the button panel span
     * columns 1 to 3.
     */
    public EditConfigPanel(Action[] actions) {
        super(new TableLayout(new double[][]{{BORDER, -2.0, -2.0, -1.0, BORDER},
                {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW}}));

        add(SwingFactory.createHeader("Meter Point"), "1,1, 3,1");
        addParameterToRow(2, "Title ", meterPointCombo, null);
        // Titles and descriptions are matched by position. Only indices 0 to length-1 replace the
        // description text. A typed title (index -1) or an index past the array leaves
        // the current text in place.
        meterPointCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int i = meterPointCombo.getSelectedIndex();
                if (i >= 0 && i < meterPointDescriptions.length) {
                    meterPointDescriptionText.setText(meterPointDescriptions[i]);
                }
            }
        });
        add(new JLabel("Description "), "1,3, r,t");
        add(meterPointDescriptionText, "2,3, 3,3");

        add(SwingFactory.createHeader("Voltage Settings"), "1,4, 3,4");
        addParameterToRow(5,"Frequency ", frequencyCombo, null);
        addParameterToRow(6,"Network Connection ", connectionCombo, null);
        addParameterToRow(7,"Declared Voltage ", secondaryVField, " Volt on terminals");
            secondaryVField.setToolTipText("The RMS declared voltage on the ImpedoGraph input terminals (between 40V and 440V)");
        addParameterToRow(8,"VT Ratio ", vtRatioField, "  : 1 (Volt per Volt)");
            vtRatioField.setToolTipText("The ratio of the primary voltage to the secondary (terminal) voltage");

        add(SwingFactory.createHeader("Current Settings"), "1,9, 3,9");
        addParameterToRow(10,"Inputs ", iTerminalsCombo, null);
        // Choosing Voltage Terminals shows ": 1 (Amp per Volt)" and " Volt on terminals", and
        // choosing Current Terminals brings back Amp. Selecting an item in showConfig fires this
        // listener too, so loaded settings get matching units.
        iTerminalsCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String unit = iTerminalsCombo.getSelectedItem().equals(TERMINALS_I) ? "Amp" : "Volt";
                ctRatioUnitLabel.setText("  : 1 (Amp per " + unit + ")");
                ratedCurrentUnitLabel.setText(" " + unit + " on terminals");
            }
        });
        addParameterToRow(11,"Rated Current ", secondaryIField, null);
            secondaryIField.setToolTipText("The reference RMS current on the ImpedoGraph input terminals (current settings and measurements are expressed as a % of this value)");
        add(ratedCurrentUnitLabel, "3,11");
        addParameterToRow(12,"CT Ratio ", ctRatioField, null);
            ctRatioField.setToolTipText("The ratio of the primary current to the secondary (terminal) current or voltage");
        add(ctRatioUnitLabel, "3,12");
        addParameterToRow(13,"Derived Channels ", derivedCombo, null);

        add(SwingFactory.createHeader("Recording Settings"), "1,14, 3,14");
        addParameterToRow(15, "Configuration Template ", templateCombo, null);

        for (int i = 0; i < actions.length; i++) {
            buttonPanel.add(new JButton(actions[i]));
        }
        add(buttonPanel, "1,16, 3,16");

        // Editable so a meter point title that is not in the loaded list can be typed or shown.
        meterPointCombo.setEditable(true);
        meterPointDescriptionText.setLineWrap(true);
        meterPointDescriptionText.setWrapStyleWord(true);
        meterPointDescriptionText.setBorder(meterPointCombo.getBorder());
        meterPointDescriptionText.setPreferredSize(new Dimension(250, 50));

        secondaryVField.setHorizontalAlignment(SwingConstants.RIGHT);
            secondaryVField.setToolTipText("Enter an RMS Voltage between 40V and 600V");
        secondaryIField.setHorizontalAlignment(SwingConstants.RIGHT);
        vtRatioField.setHorizontalAlignment(SwingConstants.RIGHT);
        ctRatioField.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /**
     * The initial texts match Current Terminals, the first item of iTerminalsCombo, so they are
     * correct before the listener first runs.
     */
    private JLabel ratedCurrentUnitLabel = new JLabel("  Amp on terminals");
    private JLabel ctRatioUnitLabel = new JLabel("  : 1 (Amp per Amp)");

    /**
     * With a null postText, column 3 stays free for the caller's own label, as with the rated
     * current and CT ratio rows.
     */
    private void addParameterToRow (int row, String preText, JComponent valueField, String postText) {
        add(new JLabel(preText), "1,"+row+", r,c");
        add(valueField, "2,"+row);
        if (postText != null) {
            add(new JLabel(postText), "3,"+row);
        }
    }

    /**
     * Any frequency other than exactly 60.0 shows as 50 Hz. The meter point is selected before the
     * description is set, because selecting it can fire the title listener and overwrite the text;
     * setting the description afterwards keeps the stored one.
     */
    public void showConfig (CommsSession commsSession) {
        meterPointCombo.setSelectedItem(commsSession.configSettings.meterpointName);
        meterPointDescriptionText.setText(commsSession.configSettings.meterpointDescription);
        frequencyCombo.setSelectedItem(commsSession.configSettings.frequency == 60.0 ? FREQ_60HZ : FREQ_50HZ);
        connectionCombo.setSelectedItem(commsSession.configSettings.isDelta() ? CONNECTION_DELTA : CONNECTION_STAR);
        secondaryVField.setText("" + commsSession.configSettings.vDeclaredAtTerminal);
        secondaryIField.setText("" + commsSession.configSettings.iRatedAtTerminal);
        vtRatioField.setText("" + commsSession.configSettings.vtRatio);
        iTerminalsCombo.setSelectedItem(commsSession.configSettings.useVoltageCurrentInputs ? TERMINALS_V : TERMINALS_I);
        ctRatioField.setText("" + commsSession.configSettings.ctRatio);
        // getDerivedCurrent is used as an index into DERIVED_CHANNELS, so it must be 0 to 3; for
        // example, 2 selects "Derive Ic from Ia + Ib".
        derivedCombo.setSelectedItem(commsSession.configSettings.isDerivedCurrent() ? DERIVED_CHANNELS[commsSession.configSettings.getDerivedCurrent()] : DERIVED_NONE);
        templateCombo.setSelectedItem(commsSession.configSettings.configTemplateName);
    }

    private String[] meterPointDescriptions;
    /**
     * Keeps the descriptions array for the title listener, where entry i describes titles[i].
     */
    public void loadMeterPoints (String[] titles, String[] descriptions) {
        meterPointDescriptions = descriptions;
        meterPointCombo.setModel(new DefaultComboBoxModel<String>(titles));
    }

    public void loadTemplates (Object[] titles) {
        templateCombo.setModel(new DefaultComboBoxModel(titles));
    }

    /**
     * Overwrites the given config's fields in place and returns true whenever it completes. Text
     * that Double.parseDouble rejects, or a title or template combo with no selection, ends the
     * call with an exception after the earlier fields have already been written.
     */
    public boolean getConfig (ConfigSettingsParser config) throws Exception {
        config.meterpointName = meterPointCombo.getSelectedItem().toString();
        config.meterpointDescription = meterPointDescriptionText.getText();
        config.frequency = (frequencyCombo.getSelectedItem()==FREQ_50HZ) ? 50.0 : 60.0;
        config.setDelta (connectionCombo.getSelectedItem()==CONNECTION_DELTA);
        config.vDeclaredAtTerminal = Double.parseDouble(secondaryVField.getText());
        config.iRatedAtTerminal = Double.parseDouble(secondaryIField.getText());
        config.vtRatio = Double.parseDouble(vtRatioField.getText());
        config.useVoltageCurrentInputs = iTerminalsCombo.getSelectedItem()==TERMINALS_V;
        config.ctRatio = Double.parseDouble(ctRatioField.getText());
        // Subtracting one from the combo index gives the DERIVED_CHANNELS position: "Derive Ic
        // from Ia + Ib" at index 3 passes true and 2, while None passes false and -1.
        config.setDerivedCurrent(derivedCombo.getSelectedItem()!=DERIVED_NONE, derivedCombo.getSelectedIndex()-1);
        config.configTemplateName = templateCombo.getSelectedItem().toString();
        return true;
    }

}
