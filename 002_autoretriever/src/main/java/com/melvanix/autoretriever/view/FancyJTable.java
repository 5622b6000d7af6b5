/*
 * A JTable whose header shows per-column tooltips from columnToolTips, indexed by model column so
 * tips follow columns the user reorders; the constructors only pass through to JTable.
 */
package com.melvanix.autoretriever.view;

import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class FancyJTable extends JTable {

	private static final long serialVersionUID = 5878322276458414923L;

	public FancyJTable() {
		super();
	}

	public FancyJTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}

	public FancyJTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
	}

	public FancyJTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
	}

	public FancyJTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
	}

	public FancyJTable(TableModel dm) {
		super(dm);
	}

	public FancyJTable(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
	}

	/** Header tooltips derived from here
	 */
	public String[] columnToolTips = null;

	protected JTableHeader createDefaultTableHeader() {
		return new JTableHeader(columnModel) {
			private static final long serialVersionUID = -6894524624899581819L;

			public String getToolTipText(MouseEvent e) {
				java.awt.Point p = e.getPoint();
				// getColumnIndexAtX gives -1 past the last column, which yields no tooltip.
				int index = columnModel.getColumnIndexAtX(p.x);
				if (index >= 0 && index < columnModel.getColumnCount()) {
					// View index becomes model index: if model column 2 is dragged to the front,
					// hovering the first header shows columnToolTips[2].
					int realIndex = columnModel.getColumn(index).getModelIndex();
					return getColumnTip(realIndex);
				} else
					return null;
			}
		};
	}
	
	/**
	 * An unset array or an index beyond its end gives an empty tip instead of an exception.
	 */
	private String getColumnTip(int c) {
		if (columnToolTips == null)
			return "";
		else if (c >= columnToolTips.length)
			return "";
		else
			return columnToolTips[c];
	}
	
	
}
