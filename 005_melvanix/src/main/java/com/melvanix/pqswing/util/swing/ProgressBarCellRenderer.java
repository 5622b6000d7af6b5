/*
 * Table cell renderer that draws a Double fraction as a progress bar with percentage text,
 * colouring the bar by the highest threshold the value reaches; any other value shows an
 * indeterminate Busy bar.
 */
package com.melvanix.pqswing.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ProgressBarCellRenderer extends JProgressBar
		implements TableCellRenderer {

	public ProgressBarCellRenderer() {
		// Fractions are scaled by 1000 to integer bar units, so 1.0 is 1000 and 0.0005 truncates
		// to 0.
		super(JProgressBar.HORIZONTAL, 0, toProgressBarUnits(1.0));
		setBorderPainted(false);
		setStringPainted(true);
		setOpaque(false);
	}

	private Map<Double, Color> limitColors;
	private List<Double> limitValues = new ArrayList<>();

	public ProgressBarCellRenderer(double min, Map<Double, Color> colors) {
		this();
		setLimits(colors);
		setMinimum(toProgressBarUnits(min));
	}

	private static int toProgressBarUnits(double progress) {
		return (int)(1000.0 * progress);
	}

	public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
		setIndeterminate(!(value instanceof Double));

		if(isIndeterminate()) {
			setString("Busy");
			return this;
		}

		double n = (Double) value;

		setForeground(getColor(n));
		setValue(toProgressBarUnits(n));
		setStringPainted(true);

		// Values of 1 or more read Done instead of a percentage.
		setString((n < 1) ? formatter.format(n) : "Done");

		return this;
	}


	public DecimalFormat formatter = new DecimalFormat("0.0 %");

	public void setLimits(Map<Double, Color> limitColors) {
		this.limitColors = limitColors;
		this.limitValues = new ArrayList<>(limitColors.keySet());
		Collections.sort(limitValues);
	}

	public Color defaultColour = Color.BLACK;

	private Color getColor(double value) {

		Color color = defaultColour;

		// Limits are sorted ascending, so the last one not above the value wins; with 0.5 yellow
		// and 0.9 green, 0.7 gets yellow and 0.3 gets the default colour.
		for(Double limitValue : limitValues) {
			if (limitValue <= value) color = limitColors.get(limitValue);
		}

		return color;
	}


}
