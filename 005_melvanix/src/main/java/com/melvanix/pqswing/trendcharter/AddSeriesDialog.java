/*
 * Shows a dialog for building one trend series. The user picks a parameter in
 * ParameterSelectionPanel, a line colour, a marker and a target chart, and
 * getSeriesLayoutDescription returns those choices as a LayoutSeriesDescription. The colour
 * follows the selected channel through a fixed palette until the user picks one with the chooser.
 * The caller supplies the add and close Actions and should call configure and setNumCharts before
 * showing the dialog.
 */
package com.melvanix.pqswing.trendcharter;

import com.melvanix.pqswing.charts.LayoutSeriesDescription;
import com.melvanix.pqswing.commons.SwingFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

class AddSeriesDialog extends JDialog {
	private static final Logger LOG = Logger.getLogger(AddSeriesDialog.class);
	private JPanel buttonPanel;
	private ParameterSelectionPanel paramPanel;
	private JComboBox<String> symbolCombo;
	private JLabel colourLabel;
	private DefaultComboBoxModel<String> chartComboModel;
	private DefaultComboBoxModel<String> markerModel;
	private JComboBox<String> chartCombo;

	public AddSeriesDialog(Frame frame, boolean modal,
			Action actionAddSeriesFromDialog,
			Action actionCloseAddSeriesDialog) {
		// Field initializers such as spacerLabel, toLabel and phaseChangedListener run right after
		// super, so they are already set when constructUI and the listener registration below use
		// them.
		super(frame, modal);
		constructUI(actionAddSeriesFromDialog, actionCloseAddSeriesDialog);
		// Makes "None" the starting marker, so symbolType starts at 0; the resulting action event
		// only reapplies the current colour.
		symbolCombo.setSelectedIndex(0);
		
		// Starts with the first palette colour, matching the initial selectedChannel of 0.
		setColorForChannel(0);
		
		paramPanel.phaseList.addListSelectionListener(phaseChangedListener);
		pack();
	}

	private void constructUI(Action actionAddSeriesFromDialog,
			Action actionCloseAddSeriesDialog) {
		buttonPanel = new JPanel();
		paramPanel = new ParameterSelectionPanel();
		symbolCombo = new JComboBox<String>();
		colourLabel = new JLabel();
		chartComboModel = new DefaultComboBoxModel<String>();
		markerModel = new DefaultComboBoxModel<String>();
		chartCombo = new JComboBox<String>();
		getContentPane().setLayout(new BorderLayout());
		setTitle("Add New Trend Series to Chart");

		JPanel pnlChart = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pnlChart.setBorder(SwingFactory.createTitledBorder("Chart Series"));
		pnlChart.setOpaque(false);
		JButton selectColourButton = new JButton("...");
		selectColourButton.setPreferredSize(new Dimension(21, 21));
		chartCombo.setModel(chartComboModel);

		colourLabel.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		spacerLabel.setText("                                      ");
		toLabel.setText("to");
		symbolCombo.setPreferredSize(new Dimension(80, 21));
		colourLabel.setBackground(getBackground());
		colourLabel.setOpaque(true);
		colourLabel.setPreferredSize(new Dimension(42, 21));
		paramPanel.setPreferredSize(new Dimension(520, 220));

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(new JButton(actionAddSeriesFromDialog), null);
		buttonPanel.add(toLabel, null);
		buttonPanel.add(chartCombo, null);
		buttonPanel.add(spacerLabel, null);
		buttonPanel.add(new JButton(actionCloseAddSeriesDialog), null);
		getContentPane().add(paramPanel, BorderLayout.CENTER);
		getContentPane().add(pnlChart, BorderLayout.NORTH);
		pnlChart.add(new JLabel("Colour", JLabel.RIGHT), null);
		pnlChart.add(colourLabel, null);
		pnlChart.add(selectColourButton, null);
		pnlChart.add(new JLabel("        Marker", JLabel.RIGHT), null);
		pnlChart.add(symbolCombo, null);
		// end of automatic layout
		// symbol combo content
		markerModel.insertElementAt("None", 0);
		// Each marker's position in this list is the value stored as symbolType, so reordering
		// these inserts changes what getSeriesLayoutDescription reports.
		markerModel.insertElementAt("Dot", 1);
		markerModel.insertElementAt("Box", 2);
		markerModel.insertElementAt("Triangle", 3);
		markerModel.insertElementAt("Diamond", 4);
		markerModel.insertElementAt("Star", 5);
		markerModel.insertElementAt("Vert_Line", 6);
		markerModel.insertElementAt("Horiz_Line", 7);
		markerModel.insertElementAt("Cross", 8);
		markerModel.insertElementAt("Circle", 9);
		markerModel.insertElementAt("Square", 10);

		symbolCombo.setModel(markerModel);
		// A marker change keeps the current colour and only repaints the swatch with it.
		symbolCombo.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setSeriesColour(seriesColour);
			}
		});
		selectColourButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Color chosen = JColorChooser.showDialog(AddSeriesDialog.this,
						"Select Colour", seriesColour);
				// the chooser returns null when cancelled
				if (chosen != null) {
					setSeriesColour(chosen);
				}
			}
		});
	}

	private Color seriesColour = Color.black;
	
	/**
	 * Holds one colour per channel number, indexed directly by setPredefinedColour and
	 * setColorForChannel, so valid indexes run from 0 to 7.
	 */
	private static final Color[] primaryColors={
		new Color(225,0,0),
		new Color(0,161,0),
		new Color(0,0,151),
		new Color(128,128,128),
		new Color(171,0,158),
		new Color(121,245,127),
		new Color(26,164,255),
		new Color(212,208,200)
	};
	
	public void configure(ParameterQueryOptionsFactory paramFactory) {
		paramPanel.loadFrom(paramFactory);
	}
	
	private int selectedChannel=0; 
	
	private ListSelectionListener phaseChangedListener=new ListSelectionListener(){
		public void valueChanged(ListSelectionEvent e) {
			// Waits until the selection settles, then acts once. Negative channel numbers and
			// repeats of the current channel are skipped, so a colour picked by hand stays until
			// the channel really changes.
			if (e.getValueIsAdjusting()) return;
			int c=paramPanel.getSelectedChannelNum();
			if (c!=selectedChannel && c>=0){
				selectedChannel=c;
				setPredefinedColour();
			}
		}
	};

	private JLabel spacerLabel = new JLabel();
	private JLabel toLabel = new JLabel();
	
	
	private void setPredefinedColour(){		
		setSeriesColour(primaryColors[selectedChannel]);		
	}
	
	private void setSeriesColour(Color col){
		seriesColour = col;
		colourLabel.setBackground(seriesColour);
	}
	
	private void setColorForChannel(int channel){
		setSeriesColour(primaryColors[channel]);
	}

	public void setChartSelectionToNewChart() {
		// The last entry is always "New Chart", because setNumCharts adds it after the numbered
		// charts.
		chartCombo.setSelectedIndex(chartComboModel.getSize() - 1);
	}

	public void setNumCharts(int numCharts) {
		try{
			// Keeps the old index, clamped to 0 when nothing was selected (-1). With two charts
			// and "Chart 2" at index 1, a call with 3 keeps index 1. If the old index no longer
			// fits the smaller list, setSelectedIndex throws, and the exception is logged as a
			// warning.
			int selection= Math.max(0,chartCombo.getSelectedIndex());
			chartComboModel.removeAllElements();
			for (int c = 0; c < numCharts; c++) {
				chartComboModel.addElement("Chart " + (c + 1));
			}
			chartComboModel.addElement("New Chart");
			chartCombo.setSelectedIndex(selection);
		}catch (Exception ex){
			LOG.warn("Oops "+ex.getMessage());
		}
	}

	public int getSelectedChartNum() {
		// An index equal to the chart count means "New Chart". With 2 charts, 0 and 1 are existing
		// charts and 2 is a new one.
		return chartCombo.getSelectedIndex();
	}

	public LayoutSeriesDescription getSeriesLayoutDescription() {
		// The parameter panel fills the data side. This method always sets the left axis and a
		// width of 1, and adds the chosen colour and marker index.
		LayoutSeriesDescription layout = paramPanel
				.createLayoutSeriesDescription();
		layout.leftAxis = true;
		layout.lineColour = seriesColour;
		layout.lineWidth = 1;
		layout.symbolType = symbolCombo.getSelectedIndex();
		return layout;
	}
}
