/*
 * Shows a recorder configuration from a VectoCommsSession as a read-only Swing form inside a
 * scroll pane. The constructor builds a fixed TableLayout through createPanel, which lays out
 * labelled rows with addParameterToRow and addEditRow and builds one relay sub-panel for each of
 * two relays with addRelayPanelToRow. showConfig must come after construction: it fills every
 * field and the relay widgets from the session's config. It also rebuilds the installation
 * sub-panel from the session's metadata fields on each call, replacing any earlier one in layout
 * row 9.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.vecto1.VectoCommsSession;
import com.melvanix.recorders.vecto1.VectoConfig;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ViewConfigPanel extends BaseTreeNodePanel {
	public JPanel mainPanel;
	private JPanel installationPanel;

	private JTextField configDateField = new JTextField(); 
	private JTextField frequencyField = new JTextField(); 
	private JTextField connectionField = new JTextField();
	private JTextField secondaryVField = new JTextField();
	private JTextField vtRatioField = new JTextField();
	private JTextField primaryVField = new JTextField();
	private JTextField templateField = new JTextField();
	private JTextField vrangeField = new JTextField();
	private JTextField durationField = new JTextField();
	
	private JLabel trendtextLabel = new JLabel("A trend sample will not be saved when any voltage is outside of this range for the accumulated duration.");

	/**
	 * Both arrays stay null until showConfig builds them from the session metadata, and they are
	 * rebuilt on every call; the title entries serve only to carry label text into
	 * addInstallationPanelToRow.
	 */
	private JTextField[] fieldValues;
	private JTextField[] fieldTitles;

	/**
	 * Each relay array has one slot per relay, index 0 or 1, filled by addRelayPanelToRow during
	 * construction; showConfig indexes both slots, so it relies on both relay panels having been
	 * built.
	 */
	private JCheckBox[] dipdetectedCheck = new JCheckBox[2];
	private JCheckBox[] thdCheck = new JCheckBox[2];
	private JTextField[] thdField = new JTextField[2];
	private JCheckBox[] unbalCheck = new JCheckBox[2];
	private JTextField[] unbalField = new JTextField[2];
	private JCheckBox[] reggreaterCheck = new JCheckBox[2];
	private JTextField[] reggreaterField = new JTextField[2];
	private JTextField[] reglessField = new JTextField[2];
	private JCheckBox[] powerdownCheck = new JCheckBox[2];

	private JRadioButton[] openrelayRadio = new JRadioButton[2];
	private JRadioButton[] closedrelayRadio = new JRadioButton[2];

	/**
	 * BORDER is the width in pixels of the outer padding rows and columns, and COLUMN is the fixed
	 * width in pixels of each column of the installation grid.
	 */
	private static int BORDER = 5;
	private static int COLUMN = 100;
	// preferred size
	private static double ROW = -2.0;

	public ViewConfigPanel(Action viewConfigTemplate, Action editConfig) {
		super("config_obj16.gif", "Configuration");
		mainPanel = createPanel(viewConfigTemplate, editConfig);
		add(SwingFactory.createStrippedScrollPane(mainPanel));
	}

	
	/**
	 * Columns 0 to 8 and rows 0 to 18 are defined. Row 9 is a preferred-size row left empty here,
	 * so showConfig can drop the installation panel into it later. Row 17 holds the two relay
	 * panels side by side, in columns 1 to 2 and 4 to 5.
	 */
	private JPanel createPanel(Action viewConfigTemplate, Action editConfig) {
		// -2.0 = preferred size, -1.0 = fill
		JPanel newPanel = new JPanel(new TableLayout(new double[][] {
				{BORDER,-2.0,-2.0, BORDER,
					-2.0,-2.0,-2.0,-1.0,BORDER},
				{BORDER,ROW,ROW,ROW,ROW,ROW,ROW,ROW,ROW,-2.0,
					ROW, ROW, ROW,ROW,ROW,ROW,ROW,-2.0,BORDER}}));	
		// configuration

		addParameterToRow(newPanel, 1, "Configuration Date ", configDateField);
		// Column 4 sits after the BORDER gap in column 3, so action buttons line up to the right
		// of the value fields.
		newPanel.add(new JButton(editConfig),"4,1, l,c");

		// voltage settings

		newPanel.add(SwingFactory.createHeader("Voltage Settings"),"1,2, 7,2");
		addParameterToRow(newPanel, 3, "Frequency ", frequencyField);
		frequencyField.setEditable(false);
		frequencyField.setBackground(Color.WHITE);

		addParameterToRow(newPanel, 4, "Network Connection ", connectionField);
		connectionField.setEditable(false);
		connectionField.setBackground(Color.WHITE);

		addParameterToRow(newPanel, 5, "Declared Voltage (secondary) ", secondaryVField);
		secondaryVField.setEditable(false);
		secondaryVField.setBackground(Color.WHITE);

		addParameterToRow(newPanel, 6, "VT Ratio ", vtRatioField);
		vtRatioField.setEditable(false);
		vtRatioField.setBackground(Color.WHITE);

		addParameterToRow(newPanel, 7, "Declared Voltage (primary) ", primaryVField);
		primaryVField.setEditable(false);
		primaryVField.setBackground(Color.WHITE);

		// installation information rows are added in showConfig

		newPanel.add(SwingFactory.createHeader("Installation Information"),"1,8, 7,8");

		// recording parameters

		newPanel.add(SwingFactory.createHeader("Recording Settings"),"1,10, 7,10");
		addParameterToRow(newPanel, 11, "Configuration Template ", templateField);
		templateField.setEditable(false);
		templateField.setBackground(Color.WHITE);

		newPanel.add(new JButton(viewConfigTemplate),"4, 11, l,c");

		newPanel.add(SwingFactory.createHeader("Trend Exclusion"),"1,12, 7,12");
		newPanel.add(trendtextLabel,"1,13, 7,13");
		// Unlike addParameterToRow, addEditRow right-aligns the field and adds a unit label in
		// column 4, but it leaves the field editable.
		addEditRow(newPanel,14, "Allowable Voltage Range ", vrangeField, "% from VDeclared");

		// This is needed because addEditRow does not make its field read-only.
		vrangeField.setEditable(false);
		vrangeField.setBackground(Color.WHITE);	

		addEditRow(newPanel,15, "Duration ", durationField, "seconds");

		durationField.setEditable(false);
		durationField.setBackground(Color.WHITE);

		// relay panel

		newPanel.add(SwingFactory.createHeader("Relay Outputs (19\" VectoGraph Only)"),"1, 16, 7, 16");

		// A relay index of 0 produces the caption "Toggle Relay #1", and index 1 produces "Toggle
		// Relay #2".
		JPanel relayPanel1 = addRelayPanelToRow(0);
		newPanel.add(relayPanel1,"1, 17, 2, 17");

		JPanel relayPanel2 = addRelayPanelToRow(1);
		newPanel.add(relayPanel2,"4, 17, 5, 17");

		return newPanel;
	}

	private JPanel addInstallationPanelToRow() {
		// The grid has four 100-pixel columns separated by borders. Titles go in columns 1 and 5
		// and values in columns 3 and 7, with ten content rows, rows 1 to 10.
		installationPanel = new JPanel(new TableLayout(new double[][] {
				{BORDER,COLUMN,BORDER,COLUMN,BORDER,COLUMN,BORDER,COLUMN,-1.0,BORDER},
				{BORDER,ROW,ROW,ROW,ROW,ROW,ROW,ROW,ROW,ROW,ROW,BORDER}}));

		// The layout row counter starts at 1 because row 0 is the border.
		int dynamicpanelrow = 1;

		// two fields per row: left and right column pair
		for (int i = 0; i < fieldTitles.length; i++) {	
			if(i<fieldTitles.length){
				// An entry with an empty title is skipped but still takes up its slot, so the
				// entries after it keep their column positions.
				if(fieldTitles[i].getText().length() != 0) {
					installationPanel.add(new JLabel(fieldTitles[i].getText()), "1,"+ dynamicpanelrow +", r,c");
					installationPanel.add(fieldValues[i], "3," +dynamicpanelrow);
					fieldValues[i].setEditable(false);
					fieldValues[i].setBackground(Color.WHITE);
				}
				// This moves on to the partner entry for the right-hand column of the same row.
				i++;
			}
			// This guard stops the loop at an odd count, where the last row has only a left entry.
			if(i<fieldTitles.length){
				if(fieldTitles[i].getText().length() != 0) {
					installationPanel.add(new JLabel(fieldTitles[i].getText()), "5,"+ dynamicpanelrow +", r,c");
					installationPanel.add(fieldValues[i],"7,"+dynamicpanelrow);
					fieldValues[i].setEditable(false);
					fieldValues[i].setBackground(Color.WHITE);
				}
			}
			dynamicpanelrow++;	
		}

		return installationPanel;
	}

	/**
	 * Creates the widgets for one relay and stores them in the shared arrays at relayNumber, so
	 * showConfig can set them later. The check boxes and radio buttons are disabled because the
	 * panel is display-only. Row 9 is a fixed 6-pixel spacer that separates the trigger conditions
	 * from the event action.
	 */
	private JPanel addRelayPanelToRow(final int relayNumber) {
		JPanel nPanel = new JPanel(new TableLayout (new double[][] {
				{BORDER,-2.0,-2.0,-2.0,-1.0,BORDER},
				{BORDER,ROW,ROW,ROW,ROW,
					ROW,ROW,ROW,ROW,
					6.0,ROW,ROW,ROW,BORDER}}));

		nPanel.add(new JLabel("Toggle Relay #" + (relayNumber + 1) + " when"),"1,2, 4,2");

		//dipdetected
		nPanel.add(dipdetectedCheck[relayNumber] = new JCheckBox(""),"1,3");
		dipdetectedCheck[relayNumber].setEnabled(false);
		nPanel.add(new JLabel(" Dip detected"), "2,3");

		//thd
		nPanel.add(thdCheck[relayNumber] = new JCheckBox(""),"1,4");
		thdCheck[relayNumber].setEnabled(false);
		nPanel.add(new JLabel(" THD > "), "2,4");
		nPanel.add(thdField[relayNumber] = new JTextField(), "3,4, l,c");
		thdField[relayNumber].setColumns(4);
		thdField[relayNumber].setEditable(false);
		thdField[relayNumber].setBackground(Color.WHITE);
		thdField[relayNumber].setHorizontalAlignment(SwingConstants.RIGHT);
		nPanel.add(new JLabel(" %"),"4,4, l,c");

		//unbalance 
		nPanel.add(unbalCheck[relayNumber] = new JCheckBox(""),"1,5");
		unbalCheck[relayNumber].setEnabled(false);
		nPanel.add(new JLabel(" Unbalance > "), "2,5");
		nPanel.add(unbalField[relayNumber] = new JTextField(), "3,5, l,c");
		unbalField[relayNumber].setEditable(false);
		unbalField[relayNumber].setBackground(Color.WHITE);
		unbalField[relayNumber].setColumns(4);
		unbalField[relayNumber].setHorizontalAlignment(SwingConstants.RIGHT);
		nPanel.add(new JLabel(" %"), "4,5, l,c");

		//regulation greater
		nPanel.add(reggreaterCheck[relayNumber] = new JCheckBox(""),"1,6");
		reggreaterCheck[relayNumber].setEnabled(false);
		nPanel.add(new JLabel(" Regulation < "), "2,6");
		nPanel.add(reggreaterField[relayNumber] = new JTextField(), "3,6, l,c");
		reggreaterField[relayNumber].setEditable(false);
		reggreaterField[relayNumber].setBackground(Color.WHITE);
		reggreaterField[relayNumber].setColumns(4);
		reggreaterField[relayNumber].setHorizontalAlignment(SwingConstants.RIGHT);
		nPanel.add(new JLabel(" %"), "4,6, l,c");

		//regulation less than
		nPanel.add(new JLabel(" Regulation > "), "2,7");
		nPanel.add(reglessField[relayNumber] = new JTextField(), "3,7, l,c");
		reglessField[relayNumber].setEditable(false);
		reglessField[relayNumber].setBackground(Color.WHITE);
		reglessField[relayNumber].setColumns(4);
		reglessField[relayNumber].setHorizontalAlignment(SwingConstants.RIGHT);
		nPanel.add(new JLabel(" %"), "4,7, l,c");

		//powerdown
		nPanel.add(powerdownCheck[relayNumber] = new JCheckBox(""),"1,8");
		powerdownCheck[relayNumber].setEnabled(false);
		nPanel.add(new JLabel(" Power down"), "2, 8, 4, 8");

		// power down changes selection

		powerdownCheck[relayNumber].addActionListener(new ActionListener(){
			public void actionPerformed (ActionEvent event) {
				closedrelayRadio[relayNumber].setSelected(powerdownCheck[relayNumber].isSelected());
				openrelayRadio[relayNumber].setSelected(!powerdownCheck[relayNumber].isSelected());
			}
		});

		nPanel.add(new JLabel("During the Event"), "1, 10, 4, 10");

		// open relay

		ButtonGroup group = new ButtonGroup();
		nPanel.add(openrelayRadio[relayNumber] = new JRadioButton(""), "1,11");
		openrelayRadio[relayNumber].setEnabled(false);
		nPanel.add(new JLabel("Open Relay (normally closed)"), "2, 11, 4, 11");

		// close relay

		nPanel.add(closedrelayRadio[relayNumber] = new JRadioButton(""), "1,12");
		closedrelayRadio[relayNumber].setEnabled(false);
		nPanel.add(new JLabel("Close Relay (normally open)"), "2, 12, 4, 12");

		group.add(openrelayRadio[relayNumber]);
		group.add(closedrelayRadio[relayNumber]);

		return nPanel;
	}

	/**
	 * Puts a right-aligned title in column 1 and a read-only white value field in column 2 of the
	 * given layout row.
	 */
	private static void addParameterToRow(JPanel panel, int row, String titleField, JTextField valueField ) {
		panel.add(new JLabel(titleField), "1," + row + ", r,c");
		valueField.setEditable(false);
		valueField.setBackground(Color.WHITE);
		panel.add(valueField, "2," + row);
	}

	private static void addEditRow(JPanel panel, int row, String preText, JTextField textField, String postText) {
		panel.add(new JLabel(preText), "1," + row + ", r,c");
		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(textField, "2," + row);
		panel.add(new JLabel(postText), "4," + row);
	}

	/**
	 * Reads all values from commsSession.contents.config, plus the metadata from
	 * contents.getFields(). It may be called again for a new session: it overwrites every field
	 * and replaces the installation panel.
	 */
	public void showConfig(VectoCommsSession commsSession){
		int relayNumber;
		// The pattern gives at least one integer digit and exactly one decimal, so 50 shows as
		// "50.0" and 230.46 as "230.5".
		DecimalFormat decimalformatter = new DecimalFormat("##0.0");

		// The date and time use the default locale's date-time format, and the leading space pads
		// the text inside the field.
		configDateField.setText(" " + SimpleDateFormat.getDateTimeInstance().format(commsSession.contents.config.configDate));

		frequencyField.setText("" + decimalformatter.format(commsSession.contents.config.frequency) + " Hz");
		connectionField.setText(commsSession.contents.config.starConnected ? "Star" : "Delta");

		List<VectoConfig.MetaDataField> metaData = commsSession.contents.getFields();
		fieldTitles = new JTextField[metaData.size()];
		fieldValues = new JTextField[fieldTitles.length];
		for(int x=0; x<metaData.size(); x++) {
			VectoConfig.MetaDataField field = metaData.get(x);
			fieldTitles[x] = new JTextField(field.title);
			fieldValues[x] = new JTextField(field.value);
		}

		// Removing the old panel stops repeated calls from stacking several installation panels in
		// the same layout cell.
		if (installationPanel != null) {
			mainPanel.remove(installationPanel);
		}

		// This must follow the loop above, because addInstallationPanelToRow reads fieldTitles and
		// fieldValues.
		mainPanel.add(addInstallationPanelToRow(), "1, 9, 7, 9");

		secondaryVField.setText("" + decimalformatter.format(commsSession.contents.config.declaredV) + " Volt");
		vtRatioField.setText(commsSession.contents.config.vtRatio + " : 1");
		// The primary voltage is the secondary voltage times the ratio: for example, 110 V with a
		// ratio of 100 shows as "11000.0 Volt".
		primaryVField.setText(decimalformatter.format((commsSession.contents.config.declaredV * commsSession.contents.config.vtRatio)) + " Volt");	
		templateField.setText(commsSession.contents.config.configTemplateTitle);

		// Only upperDiscard, rounded to a whole number, is shown as the allowed percentage range.
		vrangeField.setText("" + Math.round(commsSession.contents.config.upperDiscard));
		// The stored duration is divided by 1000 to match the "seconds" unit label.
		durationField.setText("" + commsSession.contents.config.discardDuration/1000);

		// The bound of 2 matches the two-slot relay arrays and the two relay panels built in
		// createPanel.
		for (relayNumber=0; relayNumber<2; relayNumber++) {

			// dip detected

			dipdetectedCheck[relayNumber].setSelected(commsSession.contents.config.relayEventOnDip[relayNumber]);

			// THD check

			thdCheck[relayNumber].setSelected(commsSession.contents.config.relayEventOnTHD[relayNumber]);
			// When a trigger is off, the field shows "0.0" instead of the stored threshold; the
			// unbalance and regulation branches below do the same.
			if(commsSession.contents.config.relayEventOnTHD[relayNumber]){
				thdField[relayNumber].setText(""+commsSession.contents.config.relayTHDThreshold[relayNumber]);
			} else {
				thdField[relayNumber].setText("0.0");
			}

			// Unbalance check

			unbalCheck[relayNumber].setSelected(commsSession.contents.config.relayEventOnUnbalance[relayNumber]);
			if(commsSession.contents.config.relayEventOnUnbalance[relayNumber]){
				unbalField[relayNumber].setText(""+commsSession.contents.config.relayUnbalanceThreshold[relayNumber]);
			} else {
				unbalField[relayNumber].setText("0.0");
			}

			// regulation check

			if(commsSession.contents.config.relayEventOnRegulation[relayNumber]){
				reggreaterCheck[relayNumber].setSelected(true);
				// Thresholds are converted to a percentage of the declared voltage: a high
				// threshold of 253 with declaredV 230 gives 253 / 230 × 100 = "110.0".
				reggreaterField[relayNumber].setText("" + decimalformatter.format(commsSession.contents.config.relayRegulationHighThreshold[relayNumber]/commsSession.contents.config.declaredV*100.0));
				reglessField[relayNumber].setText("" + decimalformatter.format(commsSession.contents.config.relayRegulationLowThreshold[relayNumber]/commsSession.contents.config.declaredV*100.0));

			} else {
				reggreaterCheck[relayNumber].setSelected(false);
				reggreaterField[relayNumber].setText("0.0");
				reglessField[relayNumber].setText("0.0");
			}
			// default open/close

			if(commsSession.contents.config.relayDefaultOpen[relayNumber]) {
				powerdownCheck[relayNumber].setSelected(true);
				closedrelayRadio[relayNumber].setSelected(true);
			} else {
				powerdownCheck[relayNumber].setSelected(false);
				openrelayRadio[relayNumber].setSelected(true);
			}
		}
	}
}
