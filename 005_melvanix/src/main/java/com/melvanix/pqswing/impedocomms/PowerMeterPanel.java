/*
 * Real-time power meter page: a table of per-channel power quantities above five phasor charts,
 * four for the channels and one for the total. The table model and the phasor models are public
 * fields. After their contents change, fitCharts rescales all charts to one shared full scale, and
 * repaintUI makes the table re-read its cells and redraws the charts.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.DoubleTableCellRenderer;
import com.melvanix.pqswing.util.swing.MultilineTableHeaderRenderer;
import com.melvanix.pqswing.util.swing.PhasorChart;
import com.melvanix.pqswing.util.swing.PhasorChart.SinglePhasorModel;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;

public class PowerMeterPanel extends BaseTreeNodePanel {
    /**
     * One colour per chart, indexed like sPhasorModels; all five are black.
     */
    private static Color[] PHASE_COLOURS = {Color.black, Color.black, Color.black, Color.black, Color.black};

    // Table
    public PowerTableModel tableModel = new PowerTableModel();
    private JTable meterTable = new JTable(tableModel);

    // Layout Parameters
    private static final int BORDER = 5;

    public PowerMeterPanel() {
        super("meter16.gif", "Power Meter");
        add(constructUI());
        // Tooltips are switched off for both the table body and its header.
        ToolTipManager.sharedInstance().unregisterComponent(meterTable);
        ToolTipManager.sharedInstance().unregisterComponent(meterTable.getTableHeader());
    }

    private JPanel constructUI() {
        // Three equal filling columns. The table takes its preferred height, and two filling rows
        // below it hold the charts, with the total chart spanning both rows in column 3.
        JPanel mainPanel = new JPanel(new TableLayout(
                new double[][]{
                        {BORDER, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, BORDER},
                        {BORDER, TableLayout.PREFERRED, BORDER, TableLayout.FILL, TableLayout.FILL, BORDER}
                }
        ));

        // Table
        MultilineTableHeaderRenderer headerRenderer = new MultilineTableHeaderRenderer("", new Font("Sans Serif", Font.PLAIN, 10));
        // Column names contain line breaks, and every column gets the same header renderer.
        for (int i = 0; i < meterTable.getModel().getColumnCount(); i++) {
            // Columns are looked up by header value, which works only while every column name is
            // unique.
            meterTable.getColumn(meterTable.getColumnName(i)).setHeaderRenderer(headerRenderer);
        }
        meterTable.getColumn(tableModel.getColumnName(PowerTableModel.COL_VA)).setCellRenderer(new DoubleTableCellRenderer("#,##0.00 "));
        meterTable.getColumn(tableModel.getColumnName(PowerTableModel.COL_WATT)).setCellRenderer(new DoubleTableCellRenderer("#,##0.00 "));
        meterTable.getColumn(tableModel.getColumnName(PowerTableModel.COL_VAR)).setCellRenderer(new DoubleTableCellRenderer("#,##0.00 "));
        meterTable.getColumn(tableModel.getColumnName(PowerTableModel.COL_PF)).setCellRenderer(new DoubleTableCellRenderer("0.000 "));
        // The semicolon separates the pattern for positive angles, suffixed lag, from the one for
        // negative angles, suffixed lead.
        meterTable.getColumn(tableModel.getColumnName(PowerTableModel.COL_POWERANGLE)).setCellRenderer(new DoubleTableCellRenderer("0.0 (lag)  ;-0.0 (lead) "));
        meterTable.getColumn(tableModel.getColumnName(PowerTableModel.COL_AMPS)).setCellRenderer(new DoubleTableCellRenderer("#,##0.0000 "));
        meterTable.setRowSelectionAllowed(false);
        // Disabled, transparent and unfocusable, the table serves purely as a display.
        meterTable.setEnabled(false);
        meterTable.setOpaque(false);
        meterTable.setRequestFocusEnabled(false);
        meterTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        meterTable.setGridColor(Color.lightGray);
        // The viewport is sized once to the table's preferred size, which is five rows. With both
        // scroll bars off, the whole table shows without scrolling.
        meterTable.setPreferredScrollableViewportSize(meterTable.getPreferredSize());
        JScrollPane tableScrollPane = SwingFactory.createStrippedScrollPane(meterTable);
        tableScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        mainPanel.add(tableScrollPane, "1,1, 3,1");

        // Phasor Charts
        for (int i = 0; i < 5; i++) {
            // Each chart gets its own single-phasor model, kept in sPhasorModels so code outside
            // this class can update it.
            sPhasorModels[i] = new SinglePhasorModel(120, PHASE_COLOURS[i]);
            phasorCharts[i] = new PhasorChart("Power Meter " + (i + 1), new SinglePhasorModel[]{sPhasorModels[i]});
            // The grid argument is a quarter turn in radians.
            phasorCharts[i].setGrid(Math.PI / 2);
        }
        // The fifth chart is retitled for the total, with import and export labels in its four
        // quadrants.
        phasorCharts[4].title = "Total Power";
        phasorCharts[4].topRightTitle = "Import L";
        phasorCharts[4].bottomRightTitle = "Import C";
        phasorCharts[4].topLeftTitle = "Export L";
        phasorCharts[4].bottomLeftTitle = "Export C";
        phasorCharts[4].phasorModels = new SinglePhasorModel[]{sPhasorModels[4]};

        mainPanel.add(phasorCharts[0], "1, 3");
        mainPanel.add(phasorCharts[1], "2, 3");
        mainPanel.add(phasorCharts[2], "1, " + 4);
        mainPanel.add(phasorCharts[3], "2, " + 4);
        mainPanel.add(phasorCharts[4], "3, 3, 3, " + 4);

        return mainPanel;
    }

    /**
     * Field initializers run before the constructor body, so both arrays exist by the time
     * constructUI fills them, even though they are declared below it.
     */
    public SinglePhasorModel[] sPhasorModels = new SinglePhasorModel[5];
    private PhasorChart[] phasorCharts = new PhasorChart[5];

    /**
     * The largest magnitude across all five models, floored at 1 and raised 10 percent, becomes
     * every chart's full scale. For magnitudes 50, 80, 0, 0 and 120 that gives 132, so the charts
     * share one scale and stay comparable.
     */
    public void fitCharts() {
        double maxMag = 1;
        for (int i = 0; i < 5; i++) {
            maxMag = Math.max(maxMag, sPhasorModels[i].getMag());
        }
        maxMag *= 1.1;
        for (int i = 0; i < 5; i++) {
            sPhasorModels[i].setFullScale(maxMag);
            phasorCharts[i].repaint();
        }

    }

    public void repaintUI() {
        // recalc fires no events, so this call is what makes the table re-read every cell.
        tableModel.fireTableDataChanged();
        for (int i = 0; i < 5; i++) {
            phasorCharts[i].repaint();
        }
    }

}
