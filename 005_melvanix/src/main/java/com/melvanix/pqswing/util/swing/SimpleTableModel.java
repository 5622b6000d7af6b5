/*
 * Read-only table model over a public 2-D array and a column name array; null data yields an empty
 * table and null names give blank headers.
 */
package com.melvanix.pqswing.util.swing;

import javax.swing.table.AbstractTableModel;

public class SimpleTableModel extends AbstractTableModel {

    public SimpleTableModel(Object[][] data, String[] columns) {
        this.tableData = data;
        this.colNames = columns;
    }

    public Object[][] tableData = null;
    public String[] colNames = null;

    public int getRowCount() { return (tableData == null) ? 0 : tableData.length; }
    /**
     * Column count comes from the first row only, so all rows are taken to be as wide as the
     * first.
     */
    public int getColumnCount() { return (tableData == null || tableData.length == 0) ? 0 : tableData[0].length; }
    public Object getValueAt(int row, int column){ return tableData[row][column]; }

    public String getColumnName(int column)  {return (colNames == null) ? "" : colNames[column]; }
}
