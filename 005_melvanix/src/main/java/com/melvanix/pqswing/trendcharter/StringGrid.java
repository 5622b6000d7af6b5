/*
 * Collects cells row by row and writes them as delimited text, either one row per line or
 * transposed with one column per line; isEmpty treats the first row as a header.
 */
package com.melvanix.pqswing.trendcharter;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class StringGrid {
  public List<List<Object>> rows = new ArrayList<List<Object>>();

  /**
   * Adds a row as a modifiable copy of the given columns.
   * @param cols
   */
  public void addRow(Object[] cols) {
    // The copy matters because Arrays.asList is fixed-size and addToCurrentRow later appends to
    // this list.
    rows.add(new ArrayList(Arrays.asList(cols)));
  }

  public void addToCurrentRow(double[] values) {
    // Appends to the most recently added row; with no rows yet this throws.
    List<Object> lastRow = rows.get(rows.size()-1);
    for (int i=0; i<values.length; i++) {
      lastRow.add(new Double(values[i]));
    }
  }

  public boolean isEmpty() {
    return rows.size() <= 1; // we suppose that header always exists
  }

  public List<Object> getRow(int num) {
    return rows.get(num);
  }

  public void write(Writer destination, String delimiter) throws IOException {
    for (List<Object> element : rows) {
      for (Object o : element) {
        // Every cell, including the last, is followed by the delimiter, and dates go through
        // toString rather than dateFormatter.
        destination.write(o.toString());
        destination.write(delimiter);
      }
      destination.write('\n');
    }
  }

  public int getNumCols() {
    int maxCol = 0;
    for (List<Object> row : rows) {
      maxCol = Math.max(maxCol, row.size());
    }
    return maxCol;
  }

  public DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * Similar to {@link #write}(), but writes the data vertically.
   * @param destination
   * @param delimiter
   * @throws IOException
   */
  public void writeTransposed(Writer destination, String delimiter) throws IOException {
    int numCols = getNumCols();
    for (int col=0; col<numCols; col++) {
      for (List<Object> row : rows) {
        // Rows shorter than numCols still emit the delimiter, leaving an empty cell so later rows
        // stay aligned.
        if (col < row.size()) {
          Object cell = row.get(col);
          destination.write(cell instanceof Date ? dateFormatter.format(cell) : cell.toString());
        }
        destination.write(delimiter);
      }
      destination.write('\n');
    }
  }

}
