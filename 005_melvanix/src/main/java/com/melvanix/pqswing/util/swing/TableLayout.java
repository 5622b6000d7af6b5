package com.melvanix.pqswing.util.swing;

/**
 * The public-domain TableLayout under the project's name. Sizes are given as {columns, rows}:
 * FILL (-1.0), PREFERRED (-2.0) or pixels. Rows may start empty and be added with insertRow.
 */
public class TableLayout extends info.clearthought.layout.TableLayout {

    public TableLayout(double[][] size) {
        super(size);
    }
}
