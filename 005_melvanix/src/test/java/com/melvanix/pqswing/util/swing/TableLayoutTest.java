/*
 * Checks that fill rows inserted into a TableLayout without rows share the panel height, and what
 * deleting one of them does.
 */
package com.melvanix.pqswing.util.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class TableLayoutTest {

	/** MultiChartPanel starts with no rows and inserts one fill row per chart. */
	@Test
	public void rowsInsertedIntoEmptyLayoutShareTheHeight() {
		TableLayout layout = new TableLayout(new double[][] {{-1.0}, new double[] {}});
		JPanel panel = new JPanel(layout);
		panel.setSize(100, 200);
		JLabel first = new JLabel(), second = new JLabel();
		layout.insertRow(0, -1.0);
		panel.add(first, "0, 0");
		layout.insertRow(1, -1.0);
		panel.add(second, "0, 1");
		panel.doLayout();
		assertEquals(new Rectangle(0, 100, 100, 100), second.getBounds());

		panel.remove(first);
		// Deleting row 0 moves second, added at row 1, up to row 0, where the one remaining fill
		// row takes all 200 pixels.
		layout.deleteRow(0);
		panel.doLayout();
		assertEquals(new Rectangle(0, 0, 100, 200), second.getBounds());
	}
}
