/*
 * A two-tab Swing editor for a recorder configuration. The General tab holds meter point, voltage,
 * recording and installation fields, and the Advanced tab holds trend exclusion and two relay
 * panels. showConfig copies a session's VectoConfig into the widgets and getConfig reads them back
 * into a new VectoConfig, turning seconds into milliseconds and relay percentages into volts. The
 * installation section is rebuilt from a loaded ConfigTemplate by addInstallationPanelToRow, which
 * also replaces the fieldTitles/fieldValues arrays that getConfig later reads. loadMeterPoints and
 * loadTemplates fill the combos, and showConfig must run before getConfig so that those arrays
 * exist.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.settings.ConfigTemplateStore;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.vecto1.VectoCommsSession;
import com.melvanix.recorders.vecto1.VectoConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class EditConfigPanel extends JPanel {

    // Declare Panels
    private JPanel generalPanel;
    private JPanel advancedPanel;

    // Meter Settings
    public JPanel relayPanel1;
    public JPanel relayPanel2;
    public JPanel installationPanel;

    /**
     * Editable, so the user may type a new name; its selected index also picks the matching entry
     * from meterPointDescriptions.
     */
    public JComboBox meterPointCombo = new JComboBox();
    public JTextArea meterPointDescriptionText = new JTextArea();

    /**
     * The frequency combo's model holds these same String objects, so getConfig can test its
     * selected item against FREQ_50HZ directly.
     */
    private static String FREQ_50HZ = "50 Hz";
    private static String FREQ_60HZ = "60 Hz";

    public JComboBox frequencyCombo = new JComboBox(new String[]{FREQ_50HZ, FREQ_60HZ});
    private static String CONNECTION_STAR = "Star (4 wire)";
    private static String CONNECTION_DELTA = "Delta (3 wire)";
    /**
     * Index 0 is star; getConfig maps index 0 to starConnected = true.
     */
    public JComboBox connectionCombo = new JComboBox(new String[]{CONNECTION_STAR,CONNECTION_DELTA});
    public JTextField secondaryVField = new JTextField();
    public JTextField vtRatioField = new JTextField();
    private JTextField templateField = new JTextField();
    private JTextField vrangeField = new JTextField();
    private JTextField durationField = new JTextField();
    public JComboBox templateCombo = new JComboBox();
    /**
     * Index 0 maps to timeFromFundamental = true, both in showConfig and getConfig.
     */
    public JComboBox timesrcCombo = new JComboBox(new String[]{"Measured Frequency", "Internal Clock"});
    private static int BORDER = 5;

    /**
     * Row and column sizes handed to TableLayout in the layout specs below; COLUMN is the fixed
     * width of each installation-panel column.
     */
    private static double ROW = -2.0;
    private static int COLUMN = 100;
    public JPanel generalbuttonPanel = new JPanel();
    public JPanel advancedbuttonPanel = new JPanel();
    public JPanel buttonPanel = new JPanel();

    /**
     * Parallel to the titles given to loadMeterPoints, read by index in the meter point listener;
     * it stays null until loadMeterPoints runs.
     */
    private String[] meterPointDescriptions;
    /**
     * Always the same length as fieldTitles; getConfig emits one metadata entry per index, so both
     * arrays must be set before getConfig is called.
     */
    private JTextField[] fieldValues;
    private JTextField[] fieldTitles;

    /**
     * Source of ConfigTemplate objects, looked up by the title chosen in templateCombo.
     */
    private ConfigTemplateStore templateStore;

    /**
     * Builds both tabs, then adds one button per action, in array order, below the tabs.
     */
    public EditConfigPanel(ConfigTemplateStore templates, Action[] actions) {

        templateStore = templates;

        // Columns are border, label, value, suffix, filler and border; placement strings below are
        // "column,row", and a row of 13 holds the installation panel.
        generalPanel = new JPanel(new TableLayout(new double[][]{{BORDER, -2.0, -2.0, -1.0, BORDER},
                {BORDER,
                	ROW, ROW, ROW, ROW,	ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                	ROW, -2.0, ROW, ROW, ROW, ROW,
                }}));


        generalPanel.add(SwingFactory.createHeader("Meter Point"), "1,1, 3,1");
        addParameterToRow(2, "Title ", meterPointCombo, null, generalPanel);
        // Copies the description for the chosen title; the bounds check skips a typed name (index
        // -1) and any index past the descriptions array.
        meterPointCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int i = meterPointCombo.getSelectedIndex();
                if ((i >= 0) && (i < meterPointDescriptions.length)) {
                    meterPointDescriptionText.setText(meterPointDescriptions[i]);
                }
            }
        });
        // Right-top alignment keeps the label level with the first line of the multi-line
        // description.
        generalPanel.add(new JLabel("Description "), "1,3, r,t");
        generalPanel.add(meterPointDescriptionText, "2,3, 3,3");

        generalPanel.add(SwingFactory.createHeader("Voltage Settings"), "1,4, 3,4");
        addParameterToRow(5, "Frequency ", frequencyCombo, null, generalPanel);
        addParameterToRow(6, "Network Connection ", connectionCombo, null, generalPanel);
        addParameterToRow(7, "Declared Voltage ", secondaryVField, " Volt on terminals", generalPanel);
        addParameterToRow(8, "VT Ratio ", vtRatioField, " :1", generalPanel);

     	generalPanel.add(SwingFactory.createHeader("Recording Settings"), "1,9, 3,9");

        addParameterToRow(10, "Configuration Template ", templateCombo, null, generalPanel);
        addParameterToRow(11, "Time Source " , timesrcCombo, null, generalPanel);

     	//Installation Panel

     	generalPanel.add(SwingFactory.createHeader("Installation Information"), "1,12, 3,12");


     	// Once showConfig has built an installation panel, each template change replaces it with
     	// one for the new template; the new fields start empty, so values already typed are lost.
     	// If loading throws IOException the old panel has already been removed and nothing is
     	// added in its place.
     	templateCombo.addActionListener(new ActionListener() {
     		public void actionPerformed(ActionEvent e) {
     			if (installationPanel != null) {
     				try {
     					generalPanel.remove(installationPanel);
     					generalPanel.add(addInstallationPanelToRow(templateCombo.getSelectedItem().toString()), "1, 13, 3, 13");
     					generalPanel.repaint();
     					repaint();
     				}
     			catch (IOException io) { io.printStackTrace(); }
     			}
     		}
     	});

     	//end installation panel

        meterPointCombo.setEditable(true);
        meterPointDescriptionText.setLineWrap(true);
        meterPointDescriptionText.setWrapStyleWord(true);
        // Gives the text area the same border as the combo above it so the two look alike.
        meterPointDescriptionText.setBorder(meterPointCombo.getBorder());
        meterPointDescriptionText.setPreferredSize(new Dimension(250, 50));
        secondaryVField.setHorizontalAlignment(JTextField.RIGHT);
        vtRatioField.setHorizontalAlignment(JTextField.RIGHT);

        // Column 3 is a border gap, which lets the two relay panels sit side by side in columns
        // 1–2 and 4–5.
        advancedPanel = new JPanel(new TableLayout(new double[][]{{BORDER, -2.0, -2.0, BORDER, -2.0, -1.0, BORDER},
                {BORDER,
                	ROW, ROW, ROW, ROW, ROW, ROW, -2.0, ROW, ROW}}));
        advancedPanel.add(SwingFactory.createHeader("Trend Exclusion"), "1,1, 5,1");
        advancedPanel.add(new JLabel("A trend sample will not be saved when any voltage is outside of this range for"), "1,2, 5,2");
        advancedPanel.add(new JLabel("the accumulated duration."), "1,3");
        // addEditRow puts the unit label in column 4, past the gap column.
        addEditRow(advancedPanel, 4, "Allowable Voltage Range ", vrangeField, "% from VDeclared");
        addEditRow(advancedPanel, 5, "Duration ", durationField, "seconds");
        durationField.setColumns(5);
        vrangeField.setHorizontalAlignment(JTextField.RIGHT);
        durationField.setHorizontalAlignment(JTextField.RIGHT);

        advancedPanel.add(SwingFactory.createHeader("Relay Outputs (19\" VectoGraph Only)"), "1, 6, 5, 6");

        // The relay number indexes the per-relay widget arrays; 0 and 1 are the only slots they
        // have.
        relayPanel1 = addRelayPanelToRow(0);
        advancedPanel.add(relayPanel1, "1, 7, 2, 7");
        relayPanel2 = addRelayPanelToRow(1);
        advancedPanel.add(relayPanel2, "4, 7, 5, 7");


        JTabbedPane topTabs = new JTabbedPane(JTabbedPane.TOP);
        JScrollPane generalScrollPane = new JScrollPane(generalPanel);
        generalScrollPane.setBorder(BorderFactory.createEmptyBorder());
        JScrollPane advancedScrollPane = new JScrollPane(advancedPanel);
        advancedScrollPane.setBorder(BorderFactory.createEmptyBorder());
        topTabs.add(generalScrollPane, "General");
        topTabs.add(advancedScrollPane, "Advanced");

        setLayout(new BorderLayout());
        add(topTabs, BorderLayout.CENTER);

        // Each Action becomes one button, so the caller chooses what the panel's buttons do.
        for (int i = 0; i < actions.length; i++) {
        	buttonPanel.add(new JButton(actions[i]));
        }
        add(buttonPanel,BorderLayout.SOUTH);

    }

    /**
     * Label right-aligned in column 1, widget in column 2, and a suffix label in column 3 only
     * when postText is not null.
     */
    private  void addParameterToRow(int row, String preText, JComponent valueField, String postText, JPanel p) {
        p.add(new JLabel(preText), "1," + row + ", r,c");
        p.add(valueField, "2," + row);
        if (postText != null)
            p.add(new JLabel(postText), "3," + row);
    }

    /**
     * Unlike addParameterToRow, this always adds the suffix, in column 4, and right-aligns the
     * field's text.
     */
    private static void addEditRow(JPanel panel, int row, String preText, JTextField valueField, String postText) {
        panel.add(new JLabel(preText), "1," + row + ", r,c");
        valueField.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(valueField, "2," + row);
        panel.add(new JLabel(postText), "4," + row);
    }

    /**
     * Loads the named template, makes new title/value arrays from its fields with empty values,
     * and lays them out two per row; any earlier arrays and values are replaced, which is why
     * showConfig copies values in after calling this.
     */
    private JPanel addInstallationPanelToRow(String s) throws IOException {

    	// Fields go in columns 1/3 and 5/7 (label/value), with column 8 filling the remaining
    	// width.
    	installationPanel = new JPanel(new TableLayout(new double[][]{
//        		                                          1         2           3          4           5          6          7         8          9          10
    	{BORDER, COLUMN, BORDER, COLUMN, BORDER, COLUMN, BORDER, COLUMN, -1.0, BORDER},
        {BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER}}));

    	ConfigTemplate template = templateStore.loadTemplate(s);

    	if (template.fields.size() > 0) {
	    	// A template whose only field is the empty string is treated the same as one with no
	    	// fields.
	    	if (template.fields.size() == 1 && template.fields.get(0).length() == 0) {

	    		fieldTitles = new JTextField[0];
	    		fieldValues = new JTextField[0];
	    	}
	    	else {
	    		fieldTitles = new JTextField[template.fields.size()];
	    		fieldValues = new JTextField[template.fields.size()];
	    		for(int x=0;x<template.fields.size();x++) {
	    			fieldTitles[x] = new JTextField(template.fields.get(x));
	    			fieldValues[x] = new JTextField("");
	    		}
	    	}
    	}
    	else {

    		fieldTitles = new JTextField[0];
    		fieldValues = new JTextField[0];
    	}

    	// Two fields per row: left pair in columns 1/3, right pair in columns 5/7
    	int dynamicpanelrow = 1;
    	// Each pass handles two indices, because i is raised once inside the body and once by the
    	// loop. With fields A, B, C: pass one puts A on the left and B on the right of row 1; pass
    	// two puts C on the left of row 2.
    	for (int i = 0; i < fieldTitles.length; i++) {
    		if (i < fieldTitles.length) {
	    		// A blank title takes a slot but shows nothing there; its empty value is still
	    		// sent by getConfig.
	    		if (fieldTitles[i].getText().length() != 0) {
		    		installationPanel.add(new JLabel(fieldTitles[i].getText()), "1," + (dynamicpanelrow) + ", r,c");
		    		installationPanel.add(fieldValues[i], "3," + (dynamicpanelrow));
		    		fieldValues[i].setEditable(true);
		    		fieldValues[i].setBackground(Color.WHITE);
	    		}
	    	i++;
    		}

    		if (i < fieldTitles.length) {
	    		if (fieldTitles[i].getText().length() != 0) {
		    		installationPanel.add(new JLabel(fieldTitles[i].getText()), "5," + (dynamicpanelrow) + ", r,c");
		    		installationPanel.add(fieldValues[i], "7," + (dynamicpanelrow));
		    		fieldValues[i].setEditable(true);
		    		fieldValues[i].setBackground(Color.WHITE);

				}
    		}
    		// The row advances even when both slots of a pass were blank.
    		dynamicpanelrow++;
    	}

    	return installationPanel;
    }


    // Relay Panels
    private JCheckBox[] dipdetectedCheck = new JCheckBox[2];
    /**
     * Like dipdetectedCheck, each relay array has two slots indexed by relay number, filled by
     * addRelayPanelToRow and read by showConfig and getConfig.
     */
    private JCheckBox[] thdCheck = new JCheckBox[2];
    private JTextField[] thdField = new JTextField[2];
    private JCheckBox[] unbalCheck = new JCheckBox[2];
    private JTextField[] unbalField = new JTextField[2];
    private JCheckBox[] reghighCheck = new JCheckBox[2];
    private JTextField[] reghighField = new JTextField[2];
    private JTextField[] reglowField = new JTextField[2];
    private JCheckBox[] powerdownCheck = new JCheckBox[2];
    private JRadioButton[] openrelayRadio = new JRadioButton[2];
    private JRadioButton[] closedrelayRadio = new JRadioButton[2];

    /**
     * relayNumber is final so that the listeners below can capture it and reach this relay's
     * widgets.
     */
    private JPanel addRelayPanelToRow(final int relayNumber) {
        JPanel p = new JPanel(new TableLayout(new double[][]{{BORDER, -2.0, -2.0, BORDER, -2.0, -1.0, BORDER},
                {BORDER,
                	ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER}}));

        p.add(new JLabel("Toggle Relay #" + (relayNumber + 1) + " when"), "1,2, 5,2");
        p.add(dipdetectedCheck[relayNumber] = new JCheckBox("Dip Detected"), "1,3, 5,3");
        p.add(thdCheck[relayNumber] = new JCheckBox("THD > "), "1,4");
        p.add(thdField[relayNumber] = new JTextField(), "2,4, l,c");
        thdField[relayNumber].setColumns(4);
        thdField[relayNumber].setHorizontalAlignment(JTextField.RIGHT);
        p.add(new JLabel("              %"), "2,4, l,c");
        p.add(unbalCheck[relayNumber] = new JCheckBox("Unbalance > "), "1,5");
        p.add(unbalField[relayNumber] = new JTextField(), "2,5, l,c");
        unbalField[relayNumber].setColumns(4);
        unbalField[relayNumber].setHorizontalAlignment(JTextField.RIGHT);
        p.add(new JLabel("              %"), "2,5, l,c");
        p.add(reghighCheck[relayNumber] = new JCheckBox("Regulation < "), "1,6");
        p.add(reghighField[relayNumber] = new JTextField(), "2,6, l,c");
        reghighField[relayNumber].setColumns(4);
        reghighField[relayNumber].setHorizontalAlignment(JTextField.RIGHT);
        p.add(new JLabel("              %"), "2,6, l,c");
        p.add(new JLabel("      Regulation >"), "1,7");
        p.add(reglowField[relayNumber] = new JTextField(), "2,7, l,c");
        p.add(new JLabel("              %"), "2,6, l,c");
        reglowField[relayNumber].setColumns(4);
        reglowField[relayNumber].setHorizontalAlignment(JTextField.RIGHT);
        p.add(new JLabel("              %"), "2,7, l,c");
        p.add(powerdownCheck[relayNumber] = new JCheckBox("Power down"), "1,8");
        // Keeps the radio pair in step: power down ticked selects the close-relay radio, cleared
        // selects the open-relay radio.
        powerdownCheck[relayNumber].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			  	closedrelayRadio[relayNumber].setSelected(powerdownCheck[relayNumber].isSelected());
			  	openrelayRadio[relayNumber].setSelected(!powerdownCheck[relayNumber].isSelected());
			}
        });
        p.add(new JLabel("During the Event"), "1,9");

        // Only one of open/close can be selected for this relay.
        ButtonGroup group = new ButtonGroup();
        p.add(openrelayRadio[relayNumber] = new JRadioButton("Open Relay (normally closed)"), "1,10, 5,10");
        p.add(closedrelayRadio[relayNumber] = new JRadioButton("Close Relay (normally open)"), "1,11, 5,11");
        group.add(openrelayRadio[relayNumber]);
        group.add(closedrelayRadio[relayNumber]);

        // Ticking writes the 10.0 default, replacing any typed number; clearing writes 0.0 and
        // makes the field read-only, so getConfig can still parse it.
        thdCheck[relayNumber].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (thdCheck[relayNumber].isSelected()) {
                    thdField[relayNumber].setText("10.0");
                    thdField[relayNumber].setEditable(true);
                    } else {
                    thdField[relayNumber].setText("0.0");
                    thdField[relayNumber].setEditable(false);
                    thdField[relayNumber].setBackground(Color.WHITE);
                    }
            }
        });
        unbalCheck[relayNumber].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                 if (unbalCheck[relayNumber].isSelected()) {
                    unbalField[relayNumber].setText("10.0");
                    unbalField[relayNumber].setEditable(true);
                    } else {
                    unbalField[relayNumber].setText("0.0");
   				    unbalField[relayNumber].setEditable(false);
                    unbalField[relayNumber].setBackground(Color.WHITE);
					}
                }
        });

        // One checkbox controls both regulation fields; the defaults 90.0 and 110.0 are
        // percentages of the declared voltage, which getConfig turns into volts.
        reghighCheck[relayNumber].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                 if (reghighCheck[relayNumber].isSelected()) {
                	reghighField[relayNumber].setText("90.0");
                	reghighField[relayNumber].setEditable(true);
                	reglowField[relayNumber].setText("110.0");
                	reglowField[relayNumber].setEditable(true);
                	} else {
                 	reghighField[relayNumber].setText("0.0");
                	   reghighField[relayNumber].setEditable(false);
                 	   reghighField[relayNumber].setBackground(Color.WHITE);
                	   reglowField[relayNumber].setText("0.0");
   				    	reglowField[relayNumber].setEditable(false);
                	    reglowField[relayNumber].setBackground(Color.WHITE);
					}
                }
        });

        // The reverse of the power down listener: with open chosen the close radio is unselected,
        // so power down is cleared.
        openrelayRadio[relayNumber].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				powerdownCheck[relayNumber].setSelected(closedrelayRadio[relayNumber].isSelected());
			}
        });
        // With close chosen the open radio is unselected, so power down is ticked.
        closedrelayRadio[relayNumber].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
			    powerdownCheck[relayNumber].setSelected(!openrelayRadio[relayNumber].isSelected());
			}
        });


        return p;
    }
    //end relay panels

    public void showConfig(VectoCommsSession commsSession) {
        // One decimal place, e.g. 230 becomes "230.0".
        DecimalFormat decimalformatter = new DecimalFormat("##0.0");
        meterPointCombo.setSelectedItem(commsSession.contents.getMeterPointName());
        meterPointDescriptionText.setText(commsSession.contents.config.description);
        // Rounds to match the combo text, e.g. 49.9 gives "50 Hz"; a value matching neither item
        // leaves the selection unchanged.
        frequencyCombo.setSelectedItem(Math.round(commsSession.contents.config.frequency) + " Hz");
        connectionCombo.setSelectedItem(commsSession.contents.config.starConnected ? CONNECTION_STAR : CONNECTION_DELTA);
        secondaryVField.setText("" + decimalformatter.format(commsSession.contents.config.declaredV));
        vtRatioField.setText("" + commsSession.contents.config.vtRatio);
        timesrcCombo.setSelectedIndex(commsSession.contents.config.timeFromFundamental ? 0 : 1);

        List<VectoConfig.MetaDataField> metaData = commsSession.contents.getFields();

        // These session-based arrays are replaced by the rebuild below unless loading the template
        // fails.
        fieldTitles = new JTextField[metaData.size()];
        fieldValues = new JTextField[fieldTitles.length];

	    for (int x=0;x<metaData.size();x++) {
	    	VectoConfig.MetaDataField field = metaData.get(x);
	    	fieldTitles[x] = new JTextField(field.title);
			fieldValues[x] = new JTextField(field.value);
	    }


        // Selecting the template may also set off the template listener; the rebuild below happens
        // either way.
        templateCombo.setSelectedItem(commsSession.contents.config.configTemplateTitle);

        //Rebuild Meta Data
    	if (installationPanel != null) {
    		generalPanel.remove(installationPanel);
    	}

    	try {
	    	// Rebuilds the installation panel from the template's field titles, leaving all values
	    	// empty.
	    	generalPanel.add(addInstallationPanelToRow(templateCombo.getSelectedItem().toString()), "1, 13, 3, 13");
    	}
		catch (IOException io) {
			io.printStackTrace();
		}

        // Session values are matched to template fields by position; with 4 session fields and 3
        // template fields the fourth value is dropped.
        for (int x=0;x<metaData.size();x++) {

    		VectoConfig.MetaDataField field = metaData.get(x);

    		if (x < fieldValues.length) {
    			fieldValues[x].setText(field.value);
        	}
        }

        templateField.setText(commsSession.contents.config.configTemplateTitle);
        // Shown as a whole percentage; getConfig uses the same number for both the upper and the
        // negated lower limit.
        vrangeField.setText("" + Math.round(commsSession.contents.config.upperDiscard));
        // Stored in milliseconds, shown in seconds; getConfig multiplies by 1000 again.
        durationField.setText("" + commsSession.contents.config.discardDuration / 1000);

        for (int r = 0; r < 2; r++) {
            dipdetectedCheck[r].setSelected(commsSession.contents.config.relayEventOnDip[r]);
            thdCheck[r].setSelected(commsSession.contents.config.relayEventOnTHD[r]);
            // The stored threshold is shown only while its event is on, otherwise "0.0" as the THD
            // listener would set it.
            thdField[r].setText(commsSession.contents.config.relayEventOnTHD[r] ? ("" + commsSession.contents.config.relayTHDThreshold[r]) : "0.0");
            unbalCheck[r].setSelected(commsSession.contents.config.relayEventOnUnbalance[r]);
            unbalField[r].setText(commsSession.contents.config.relayEventOnUnbalance[r] ? ("" + commsSession.contents.config.relayUnbalanceThreshold[r]) : "0.0");

            reghighCheck[r].setSelected(commsSession.contents.config.relayEventOnRegulation[r]);

            if (commsSession.contents.config.relayEventOnRegulation[r]) {
                // Thresholds are stored in volts and shown as a percentage of declaredV: 207 V
                // with declaredV 230 shows "90.0".
                reghighField[r].setText(decimalformatter.format (commsSession.contents.config.relayRegulationHighThreshold[r] / commsSession.contents.config.declaredV * 100));
                reglowField[r].setText(decimalformatter.format(commsSession.contents.config.relayRegulationLowThreshold[r] / commsSession.contents.config.declaredV * 100));
            } else {
                reghighField[r].setText("0.0");
                reglowField[r].setText("0.0");
			}

            // relayDefaultOpen true ticks power down and selects the close-relay radio, the same
            // pairing the relay listeners keep.
            powerdownCheck[r].setSelected(commsSession.contents.config.relayDefaultOpen[r]);

            if(commsSession.contents.config.relayDefaultOpen[r]) {
                closedrelayRadio[r].setSelected(true);
            } else {
                openrelayRadio[r].setSelected(true);
            }

        }
     }

    /**
     * descriptions must line up with titles by index for the meter point listener.
     */
    public void loadMeterPoints(String[] titles, String[] descriptions) {
        meterPointDescriptions = descriptions;
        meterPointCombo.setModel(new DefaultComboBoxModel(titles));
    }
    public void loadTemplates(Object[] titles) {
        templateCombo.setModel(new DefaultComboBoxModel(titles));
    }

    /**
     * Builds a new VectoConfig from the widgets; any field that does not parse as a number throws,
     * and nothing is returned.
     */
    public VectoConfig getConfig() throws Exception {
        VectoConfig config = new VectoConfig();

        // leave these as standard defaults
    	config.enableSystemEvents = true;
    	config.rotatingMemory = true;
        config.enableTrends = true;
        config.trendUnbalanceOn = true;
        config.trendTHDOn = true;
        config.trendHarmonicsOn = true;
    	config.trendPhasorsOn = true;
    	config.trendRmsOn = true;
    	config.trendInterval = 10*60*1000;

        // The meter point name, typed or picked, goes first as METERPOINT, ahead of the
        // installation fields.
        config.metaData.add(new VectoConfig.MetaDataField("METERPOINT", meterPointCombo.getSelectedItem().toString()));
        config.description = meterPointDescriptionText.getText();

        // Titles and values are trimmed; slots with blank titles are still added.
        for (int i = 0; i < fieldValues.length; i++) {
        	config.metaData.add(new VectoConfig.MetaDataField(fieldTitles[i].getText().trim(), fieldValues[i].getText().trim()));
        }

        config.frequency = frequencyCombo.getSelectedItem() == FREQ_50HZ ? 50 : 60;
        config.declaredV = Double.parseDouble(secondaryVField.getText());
        config.vtRatio = Float.parseFloat(vtRatioField.getText());
        config.starConnected = connectionCombo.getSelectedIndex() == 0;
        config.timeFromFundamental = timesrcCombo.getSelectedIndex() == 0;
        config.upperDiscard = Double.parseDouble(vrangeField.getText());
        // The range is symmetric: 10 gives upperDiscard 10 and lowerDiscard -10.
        config.lowerDiscard = -config.upperDiscard;
        // Seconds to milliseconds, truncated: "2.5" gives 2500.
        config.discardDuration = (int) (Double.parseDouble(durationField.getText()) * 1000);
        config.configDate = new java.util.Date(); // now
        config.configTemplateTitle = templateCombo.getSelectedItem().toString();

// Relays
        //If any Relay function selected then enable the Relay logging
        config.enableRelayEvents = dipdetectedCheck[0].isSelected() || dipdetectedCheck[1].isSelected()
                                   || thdCheck[0].isSelected() || thdCheck[1].isSelected()
                                   || unbalCheck[0].isSelected() || unbalCheck[1].isSelected()
                                   || reghighCheck[0].isSelected() || reghighCheck[1].isSelected();

        // Each relay is read on its own; relay events are enabled above if any dip, THD, unbalance
        // or regulation box is ticked on either relay.
        for (int r = 0; r < 2; r++) {
            config.relayEventOnDip[r] = dipdetectedCheck[r].isSelected();
            config.relayEventOnTHD[r] = thdCheck[r].isSelected();
            // Parsed even when the event is off, where the fields normally hold "0.0".
            config.relayTHDThreshold[r] = Double.parseDouble(thdField[r].getText());
            config.relayEventOnUnbalance[r] = unbalCheck[r].isSelected();
            config.relayUnbalanceThreshold[r] = Double.parseDouble(unbalField[r].getText());

            // When unticked, the regulation flag and thresholds are not set here and keep whatever
            // a new VectoConfig holds.
            if (reghighCheck[r].isSelected()) {
                config.relayEventOnRegulation[r] = true;
                // Percent to volts: 90 with declaredV 230 gives 207.
                config.relayRegulationHighThreshold[r] = Double.parseDouble(reghighField[r].getText()) * config.declaredV / 100.0;       // % changed to actual data value
                config.relayRegulationLowThreshold[r] = Double.parseDouble(reglowField[r].getText()) * config.declaredV / 100.0;        // % changed to actual data value
        	}

            // Selecting the close-relay radio sets relayDefaultOpen, matching how showConfig reads
            // it back.
            config.relayDefaultOpen[r] = closedrelayRadio[r].isSelected();
           }

        return config;
    }

}
