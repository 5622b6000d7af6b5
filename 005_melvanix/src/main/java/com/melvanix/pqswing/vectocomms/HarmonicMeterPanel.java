/*
 * Shows the per-phase voltage harmonic content of a session as a bar chart fed by a
 * HarmonicsChartDataModel, plus a three-row table of values for one harmonic chosen in a combo
 * box. refreshFromModel stores the session, so later combo changes can refresh the table without a
 * new call. It always refreshes the table, but refreshes the chart data only after
 * showVoltageHarmonics has set showingVoltages. Clicking a bar sets the combo to that bar's
 * harmonic, and the combo's listener then rewrites the table. fitChart and fitChartYAxis set the
 * axis ranges separately from any data refresh.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.ChartFactory;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.DoubleTableCellRenderer;
import com.melvanix.pqswing.util.swing.MultilineTableHeaderRenderer;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.vecto1.VectoCommsSession;
import com.klg.jclass.chart.EventTrigger;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCDataIndex;
import com.klg.jclass.chart.JCPickEvent;
import com.klg.jclass.chart.JCPickListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableModel;

/**
 * HarmonicMeterPanel - shows the harmonic contents of voltage, including table and graph.
 * Refreshed from model.
 */
public class HarmonicMeterPanel extends BaseTreeNodePanel {
  private HarmonicsChartDataModel chartModel = new HarmonicsChartDataModel("");
  private String[] meterTableColumns     = { "Phase", "V THD\n (%)", "Vrms\n(Volt)","  Vrms\n(% of Vfun)"};
  private DefaultTableModel meterTableModel = new DefaultTableModel (new String[][] {
                                                                                      { " 1","","",""},
                                                                                      { " 2","","",""},
                                                                                      { " 3","","",""} }, meterTableColumns);

   private JComboBox harmonicCombo = new JComboBox();
  private JTable meterTable;
  private JCChart chart;

  //GUI Border values
  private static final double BORDER  = 5;

  //layout sizing values
  private static final double PREF    = -2.0;

  /**
   * Starts false, so the chart shows no voltage data until showVoltageHarmonics is called; no code
   * here sets it back to false.
   */
  public boolean showingVoltages = false;

  public HarmonicMeterPanel() {
    super("barchart16.gif","Harmonics");
    chart   =ChartFactory.createPrettyChart();
    meterTable = new JTable();
    add(constructUI());
    // 64 entries, "0" to "63", so a combo index equals a harmonic number, the chart's x value and
    // the second index into harmonicsVolt and harmonicsMag.
    String[] harms = new String[64];
    for (int i=0;i<harms.length;i++)
      harms[i] = ""+i;
    harmonicCombo.setModel(new DefaultComboBoxModel(harms));
    harmonicCombo.setSelectedIndex(6);
    // The listener is added after the initial selection of 6, so that selection fires no refresh;
    // even if it did, refreshHarmonicTable returns while session is still null.
    harmonicCombo.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {refreshHarmonicTable();}});
  }


  private JPanel constructUI() {
      // create the cell and row sizing doubles for the TableLayout
      double [][] size = {{BORDER, PREF, PREF,-1D,PREF, PREF, BORDER},
                          {BORDER, PREF, -1D, PREF,PREF,BORDER,PREF,BORDER}};

      JPanel panel = new JPanel(new TableLayout(size));
      ChartFactory.maximizeChartArea(chart);
     chart.getDataView(0).setChartType(9);
     chart.getDataView(0).setAutoLabel(false);
     // The chart reads its series from chartModel, so each refreshAsV call changes the bars
     // without touching the chart here.
     chart.getDataView(0).setDataSource(chartModel);
     JCAxis xAxis = chart.getDataView(0).getXAxis();
     xAxis.setGridVisible(false);
     xAxis.getTitle().setText("Harmonic Number");
    xAxis.getTitle().setVisible(true);
    chart.getDataView(0).getXAxis().setEditable(false);
     //set mouse triggers for the chart
     chart.setTrigger(0, new EventTrigger(0, 4));
     chart.setTrigger(1, new EventTrigger(1, 1));
     chart.setTrigger(2, new EventTrigger(4, 2));

     //picking a bar selects its harmonic in the combo
     chart.addPickListener(pickListener);
    // Spans columns 1 to 4 of row 2, the only -1D row, so the chart takes whatever height the
    // other rows leave.
    panel.add(chart, "1,2, 4,2");

    panel.add(SwingFactory.createHeader("Individual Harmonic Values"), "1,3, 4,3");

    panel.add(new JLabel("Harmonic Number"), "1,4");
    panel.add(harmonicCombo,"2,4, l,c");

    // create table and add to panel
    ToolTipManager.sharedInstance().unregisterComponent(meterTable);
    // Both the table and its header are removed from the shared tooltip manager, so neither shows
    // tooltips.
    ToolTipManager.sharedInstance().unregisterComponent(meterTable.getTableHeader());
    meterTable.setModel(meterTableModel);
    meterTable.setRequestFocusEnabled(false);
    meterTable.setVerifyInputWhenFocusTarget(false);
    // Columns were already built from the model by setModel above; turning auto-creation off
    // afterwards keeps those columns and the renderers set below from being rebuilt on a structure
    // change, so this order matters.
    meterTable.setAutoCreateColumnsFromModel(false);
    meterTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    // set up multi-line headers
    MultilineTableHeaderRenderer headerRenderer = new MultilineTableHeaderRenderer("");
    for (int i = 0; i < meterTableColumns.length; i++) {
      // One shared renderer serves every header, which lets the "\n" in the column names split
      // each header over two lines.
      meterTable.getColumn(meterTable.getColumnName(i)).setHeaderRenderer(headerRenderer);
    }

    // set up the cell renderers for the table
    meterTable.getColumn(meterTableColumns[1]).setCellRenderer(new DoubleTableCellRenderer("0.0 "));
    // Columns 1 and 2 show one decimal place and column 3 shows two; column 0 keeps its plain
    // phase labels.
    meterTable.getColumn(meterTableColumns[2]).setCellRenderer(new DoubleTableCellRenderer("0.0 "));
    meterTable.getColumn(meterTableColumns[3]).setCellRenderer(new DoubleTableCellRenderer("0.00 "));

    meterTable.setGridColor(Color.lightGray);
    JScrollPane scroller = SwingFactory.createStrippedScrollPane(meterTable);
    scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    // With the vertical bar off, the visible height comes from this 125-pixel preferred height.
    scroller.setPreferredSize(new Dimension(-1, 125));

    panel.add(scroller, "1,6, 4,6");
    return panel;
  }

  private JCPickListener pickListener = new JCPickListener() {
     public void pick(JCPickEvent e) {
        JCDataIndex i = e.getPickResult();
        // A click that hits no bar gives no pick result, and the selection is left as it was.
        if (i == null) //no point picked
          return;
       // The point index is the harmonic number because x values run 0 to 63; picking the bar at x
       // = 5 selects "5", which fires the combo listener and refreshes the table.
       harmonicCombo.setSelectedIndex(i.getPoint());
     }
  };

  /******************************************************************************************************************/
  /******************************************      Model Update      ************************************************/
  /******************************************************************************************************************/

  private VectoCommsSession session = null;

  public void refreshFromModel(VectoCommsSession commsSession) {
    this.session = commsSession;
    refreshHarmonicTable();
    if (showingVoltages) {
      // Chart data is copied only while voltages are shown, so calling showVoltageHarmonics has no
      // visible effect until the next refresh.
      chartModel.refreshAsV(session);
    }
  }

  public void showVoltageHarmonics() {
    showingVoltages = true;
    for (int p=0;p < 3;p++) {
      // Series 0 to 2 take the fill colour of the same phase index in VMeterPanel.vColours.
      chart.getDataView(0).getChartStyle(p).setFillColor(VMeterPanel.vColours[p]);
    }
    chart.getDataView(0).getYAxis().getTitle().setText("Voltage as % of fundamental");
  }

  public void fitChartYAxis(VectoCommsSession commsSession) {
    // Batching groups the axis changes, so the chart redraws once rather than after each change.
    chart.setBatched(true);
    double vMax = 0;
    for (int i=0;i<3;i++) {
      vMax = Math.max(vMax,commsSession.status.vTHD[i]);
    }
    //y axis starts at zero and tops out 20% above the largest vTHD
    chart.getDataView(0).getYAxis().setMin(0);

    //only fit when showing voltages
    if (showingVoltages)
      chart.getDataView(0).getYAxis().setMax(vMax*1.2D);
    // Only the minimum is set while voltages are hidden; the maximum keeps its previous value.
    // With vTHD {2.0, 3.5, 1.0} the maximum becomes 3.5 × 1.2 = 4.2.
    chart.setBatched(false);
  }

  public void fitChart(VectoCommsSession commsSession, double leftHarmonic, double rightHarmonic) {
    chart.setBatched(true);
    chart.getDataView(0).getXAxis().setMin(leftHarmonic);
    chart.getDataView(0).getXAxis().setMax(rightHarmonic);
    // The x range comes from the caller's harmonic numbers and the y range from the session, so
    // one call fits both axes.
    fitChartYAxis(commsSession);
    chart.setBatched(false);
  }

  private void refreshHarmonicTable() {
    //update Harmonic Table
    if (session == null)
      return;
    // The selected index is used directly as the harmonic index, as set up with the 0 to 63 combo
    // entries.
    int harm = harmonicCombo.getSelectedIndex();
    // Row p is phase p, and the number of rows written follows the length of vRms. Column 0 keeps
    // its fixed phase label, column 1 gets the phase THD, and columns 2 and 3 get the chosen
    // harmonic from harmonicsVolt and harmonicsMag.
    for (int p=0; p<session.status.vRms.length; p++) {
       meterTableModel.setValueAt(new Double(session.status.vTHD[p]), p, 1);
       meterTableModel.setValueAt(new Double(session.status.harmonicsVolt[p][harm]), p, 2);
       meterTableModel.setValueAt(new Double(session.status.harmonicsMag[p][harm]), p, 3);
    }
  }

}
