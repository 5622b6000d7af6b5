package com.melvanix.pqswing.util.win32;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javax.swing.JTable;

import org.apache.log4j.Logger;

/**
 * Copies a table to the clipboard as tab-separated text, one line per row after a line of
 * column names, which a spreadsheet such as Excel pastes into cells.
 */
public class ExcelAdapter {
	private static final Logger LOG = Logger.getLogger(ExcelAdapter.class);
	private JTable table;
	/**
	 * When true, copytoExcel copies only the selected rows.
	 */
	public boolean copySelectionOnly = true;

	public ExcelAdapter(JTable table) {
		this.table = table;
	}

	public void copyAll() {
		int[] rows = new int[table.getRowCount()];
		for (int r = 0; r < rows.length; r++) {
			rows[r] = r;
		}
		copyRows(rows);
	}

	public void copytoExcel() {
		if (copySelectionOnly) {
			copyRows(table.getSelectedRows());
		} else {
			copyAll();
		}
	}

	/**
	 * Only the columns shown in the table are copied, in their shown order.
	 */
	private void copyRows(int[] rows) {
		Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
		LOG.debug("Trying to copy table to clipboard");
		StringBuffer sbf = new StringBuffer();
		int numCols = table.getColumnCount();
		for (int c = 0; c < numCols; c++) {
			if (c > 0) {
				sbf.append("\t");
			}
			sbf.append(table.getColumnName(c));
		}
		sbf.append("\n");
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < numCols; c++) {
				if (c > 0) {
					sbf.append("\t");
				}
				Object value = table.getValueAt(rows[r], c);
				sbf.append(value == null ? "" : value.toString().trim());
			}
			sbf.append("\n");
		}
		StringSelection stsel = new StringSelection(sbf.toString());
		system.setContents(stsel, stsel);
	}
}
