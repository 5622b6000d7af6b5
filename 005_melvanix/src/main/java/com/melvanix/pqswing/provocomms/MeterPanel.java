/*
 * A navigator panel that shows live meter readings in a read-only table. The session's readings go
 * into the table model through updateReadings, and repaintUI fires a data-changed event so the
 * table redraws from that model. The constructor sets a shared multiline header renderer on every
 * column and numeric renderers on columns 1 to 3. The table sits in a scroll pane whose scroll
 * bars are turned off.
 */
package com.melvanix.pqswing.provocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.DoubleTableCellRenderer;
import com.melvanix.pqswing.util.swing.MultilineTableHeaderRenderer;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.provo2.ProvoCommsSession;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

public class MeterPanel extends BaseTreeNodePanel {
  private static int BORDER = 5;
  private TableModel tableModel = new TableModel();
  private JTable meterTable = new JTable(tableModel);
  private MultilineTableHeaderRenderer headerRenderer = new MultilineTableHeaderRenderer("");

  public MeterPanel() {
    super("meter16.gif", "Meter");
    add(construcUI());
    // Columns are looked up by their header name, so two columns with the same name would both
    // resolve to the first.
    for (int i = 0; i < meterTable.getModel().getColumnCount(); i++) {
      meterTable.getColumn(meterTable.getColumnName(i)).setHeaderRenderer(headerRenderer);
    }
    // Columns 1 to 3 render doubles with grouping and one decimal, for example 1234.56 as "1,234.6
    // "; column 0 keeps the default renderer.
    meterTable.getColumn(tableModel.getColumnName(1)).setCellRenderer(new DoubleTableCellRenderer("#,##0.0 "));
    meterTable.getColumn(tableModel.getColumnName(2)).setCellRenderer(new DoubleTableCellRenderer("#,##0.0 "));
    meterTable.getColumn(tableModel.getColumnName(3)).setCellRenderer(new DoubleTableCellRenderer("#,##0.0 "));
  }

  private JPanel construcUI() {
    JPanel panel;

    panel = new JPanel(new TableLayout(new double[][]{
      {BORDER, -1.0, BORDER},
      {BORDER, -2.0, -2.0, -1.0, BORDER},
    }));

    meterTable.setRowSelectionAllowed(false);
    // Disabled and not selectable, so the table is display only and takes no edits or row
    // highlights.
    meterTable.setEnabled(false);
    meterTable.setOpaque(false);
    meterTable.setRequestFocusEnabled(false);
    meterTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    meterTable.setGridColor(Color.lightGray);
    // The viewport takes the table's preferred size at construction, and with both scroll bars off
    // the whole table is meant to fit without scrolling.
    meterTable.setPreferredScrollableViewportSize(meterTable.getPreferredSize());
    JScrollPane tableScrollPane = SwingFactory.createStrippedScrollPane(meterTable);
    tableScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    panel.add(tableScrollPane, "1,1");
    
    return panel;
  }

  public void updateReadings(ProvoCommsSession dataSource) {
    tableModel.recalc(dataSource);
  }

  public void repaintUI() {
    tableModel.fireTableDataChanged();
  }
}
