/*
 * Hides columns by removing them from the column model and parking each TableColumn in a static
 * map, keyed by model and model index. Showing a column re-adds the same object. install hooks the
 * table header so that the popup trigger builds a fresh menu of all table model columns each time.
 * Ticking or unticking an item shows or hides that column on the table's current column model.
 * Hidden state is kept per column model, so a new column model starts with nothing hidden.
 */
package com.melvanix.pqswing.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Hides table columns and lets the user show or hide them again from a popup on the table header.
 * Hidden columns are kept, with their renderers and widths, until shown again.
 */
public class TableColumnChooser {
    /**
     * For each column model, its hidden columns by model index.
     */
    private static Map<TableColumnModel, Map<Integer, TableColumn>> hiddenColumns =
            new WeakHashMap<TableColumnModel, Map<Integer, TableColumn>>();

    /**
     * Creates the map the first time a model is used, so callers never get null.
     */
    private static Map<Integer, TableColumn> getHidden(TableColumnModel columnModel) {
        Map<Integer, TableColumn> hidden = hiddenColumns.get(columnModel);
        if (hidden == null) {
            hidden = new HashMap<Integer, TableColumn>();
            hiddenColumns.put(columnModel, hidden);
        }
        return hidden;
    }

    /**
     * For each index, the first visible column with that model index is parked and removed.
     * Indices already hidden or not present are skipped.
     */
    public static void hideColumns(TableColumnModel columnModel, int[] modelIndices) {
        for (int i = 0; i < modelIndices.length; i++)
            for (int c = 0; c < columnModel.getColumnCount(); c++) {
                TableColumn column = columnModel.getColumn(c);
                if (column.getModelIndex() == modelIndices[i]) {
                    getHidden(columnModel).put(modelIndices[i], column);
                    columnModel.removeColumn(column);
                    // Stops the scan because removeColumn has shifted the positions.
                    break;
                }
            }
    }

    /**
     * A hidden column comes back in model order among the visible ones.
     */
    private static void showColumn(TableColumnModel columnModel, int modelIndex) {
        TableColumn column = getHidden(columnModel).remove(modelIndex);
        // An index that is not hidden is ignored, so a repeated show does nothing.
        if (column == null)
            return;
        columnModel.addColumn(column);
        int position = 0;
        // Stops at the first column whose model index is not lower; the added column is last and
        // always qualifies, so the loop ends. For example, with visible indices 0, 3, 5 and 2
        // being shown, the order is 0,3,5,2, the loop stops at position 1, and the move gives
        // 0,2,3,5.
        while (columnModel.getColumn(position).getModelIndex() < modelIndex)
            position++;
        columnModel.moveColumn(columnModel.getColumnCount() - 1, position);
    }

    /**
     * The popup lists every column of the table model, ticked when shown.
     */
    public static void install(final JTable table) {
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            private void showPopup(MouseEvent e) {
                // The trigger is checked on both press and release because platforms differ on
                // which event carries it.
                if (!e.isPopupTrigger())
                    return;
                final TableColumnModel columnModel = table.getColumnModel();
                JPopupMenu popup = new JPopupMenu();
                // The menu is rebuilt on every trigger, so the ticks always match the hidden map
                // at that moment.
                for (int i = 0; i < table.getModel().getColumnCount(); i++) {
                    final int modelIndex = i;
                    final JCheckBoxMenuItem item = new JCheckBoxMenuItem(table.getModel().getColumnName(i),
                            !getHidden(columnModel).containsKey(modelIndex));
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent ev) {
                            if (item.isSelected())
                                showColumn(columnModel, modelIndex);
                            else
                                hideColumns(columnModel, new int[] {modelIndex});
                        }
                    });
                    popup.add(item);
                }
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }
}
