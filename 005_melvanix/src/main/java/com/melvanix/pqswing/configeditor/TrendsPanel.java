/*
 * Builds the configuration page where trend recording is chosen. It holds nine public check boxes
 * in three groups: standard ten-minute values, ten-minute minimum and maximum values, and
 * three-second detailed values. Each group sits with its explanatory text on one scrolling panel.
 * The constructor passes an icon and a title to the base tree-node panel, then wraps the grid from
 * createPanel in a stripped scroll pane. The check boxes are created with the instance and are
 * public, so their selected state can be read or set directly on the panel.
 */
package com.melvanix.pqswing.configeditor;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class TrendsPanel extends BaseTreeNodePanel {

	/**
	 * The three standard check boxes fill rows 2 to 4, directly under the ten-minute header,
	 * spanning columns 1 to 3.
	 */
	public JCheckBox standardVoltageCheck = new JCheckBox("Voltages, currents, powers, unbalances, THDs, frequency, flicker");
	public JCheckBox standardHarmonicVoltsCheck = new JCheckBox("Harmonic voltages (as selected on the Harmonics Page)");
	public JCheckBox standardHarmonicCurrentsCheck = new JCheckBox("Harmonic currents and powers (as selected on the Harmonics Page)");

	/**
	 * The min/max boxes are placed from column 2 rather than column 1, so the width-20 column 1
	 * indents them beneath explanation2; this group has no header of its own.
	 */
	public JCheckBox minMaxVoltageCheck = new JCheckBox("Voltages, currents, powers, unbalances, THDs, frequency");
	public JCheckBox minMaxHarmonicVoltageCheck = new JCheckBox("Hamonic voltages (as selected on the Harmonics Page)");
	public JCheckBox minMaxHarmonicCurrentsCheck = new JCheckBox("Harmonic currents and powers (as selected on the Harmonics Page)");

	public JCheckBox detailedVoltageCheck = new JCheckBox("Voltages, currents, powers, unbalances, THDs, frequency");
	public JCheckBox detailHarmonicVoltsCheck = new JCheckBox("Hamonic voltages (as selected on the Harmonics Page)");
	public JCheckBox detailHarmonicCurrentsCheck = new JCheckBox("Harmonic currents and powers (as selected on the Harmonics Page)");

	public TrendsPanel() {
		super("linechart16.gif", "Trends");
		JScrollPane trendsPanelScrollPane = SwingFactory.createStrippedScrollPane(createPanel());
		add(trendsPanelScrollPane);
	}

	/**
	 * BORDER_SPACE sizes the outer columns, while ROW_SPACE is used both as the width of column 2
	 * and as the size of every row.
	 */
	private static double BORDER_SPACE = 10, ROW_SPACE = -2;

	private String explanation = "The selected parameters are recorded continuously at regular intervals.";
	private String explanation2 = "Minimum and maximum values during every 10 minute interval can be recorded for these parameters:";
	private String explanation3 = "Please note that continuous recording of these detailed parameters (especially harmonics) consume a lot of storage space, which can fill up a recorder within one day.";

	private JPanel createPanel() {
		// There are five columns: a border, a width-20 indent column, column 2, the -1 text column
		// at index 3, and a border. A cell string such as "1,0, 3,0" spans from column 1 to column
		// 3 within one row. Fifteen rows are declared, and rows 0 to 13 are filled in the order
		// added below.
		JPanel panel = new JPanel(new TableLayout(new double[][] {
				{ BORDER_SPACE, 20, ROW_SPACE, -1, BORDER_SPACE }, // columns
				{ ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE, ROW_SPACE } }));

		panel.add(SwingFactory.createMultilineLabel(explanation), "1,0, 3,0");

		panel.add(SwingFactory.createHeader("Standard (every 10 minutes)"), "1,1, 3,1");

		panel.add(standardVoltageCheck, "1,2, 3,2");

		panel.add(standardHarmonicVoltsCheck, "1,3, 3,3");

		panel.add(standardHarmonicCurrentsCheck, "1,4, 3,4");

		panel.add(SwingFactory.createMultilineLabel(explanation2), "1,5, 3,5");

		panel.add(minMaxVoltageCheck, "2,6, 3,6");

		panel.add(minMaxHarmonicVoltageCheck, "2,7, 3,7");

		panel.add(minMaxHarmonicCurrentsCheck, "2,8, 3,8");

		panel.add(SwingFactory.createHeader("Detailed (every 3 seconds)"), "1,9, 3,9");

		panel.add(detailedVoltageCheck, "1,10, 3,10");

		panel.add(detailHarmonicVoltsCheck, "1,11, 3,11");

		panel.add(detailHarmonicCurrentsCheck, "1,12, 3,12");

		// The warning icon sits alone in column 2 of row 13, and the storage warning fills column
		// 3 beside it, instead of spanning columns 1 to 3 as the other texts do.
		panel.add(new JLabel(SwingFactory.getIcon("warn48.gif")), "2,13");
		panel.add(SwingFactory.createMultilineLabel(explanation3), "3,13");

		return panel;
	}

}
