/*
 * Shows live harmonic data from a RealtimeMeterFacade as a bar chart over 128 half-harmonic steps,
 * with a four-row table below it that gives one selected step. The chart data lives in a
 * HarmonicsChartDataModel; the table reads the stored meter directly. A combo box picks the step,
 * and clicking a chart bar moves the combo to the same index. Callers choose voltage, current or
 * power mode with a show method, then call refreshFromModel with each new reading and fitChart to
 * scale the axes. The mode flags decide which model refresh runs and which y range is used.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.ChartFactory;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.DoubleTableCellRenderer;
import com.melvanix.pqswing.util.swing.MultilineTableHeaderRenderer;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.impedo1.RealtimeMeterFacade;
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

public class HarmonicMeterPanel extends BaseTreeNodePanel
{
    /**
     * Receives the 3-phase chart series; the table's fourth row has no chart counterpart.
     */
    private HarmonicsChartDataModel chartModel;
    /**
     * Column titles double as lookup keys for getColumn, so renaming one must stay in step with
     * the renderer calls; the embedded newlines split each header over lines.
     */
    private String[] meterTableColumns;
    private DefaultTableModel meterTableModel;
    private JComboBox harmonicCombo;
    private JTable meterTable;
    private JCChart chart;
    private static final double BORDER = 5D;
    private static final double PREF = -2D;

    public HarmonicMeterPanel()
    {
        super("barchart16.gif", "Harmonics");
        chartModel = new HarmonicsChartDataModel("");
        meterTableColumns = (new String[] {
            "Phase", "V THD\n (%)", "I THD\n (%)", "Vrms\n(Volt)", "  Vrms\n(% of Vfun)", "  Irms\n(Ampere)", "  Irms\n(% of Ifun)", "Power angle\n (degrees)", "Power\n(Watt)", 
            "var", "VA"
        });
        // Placeholder rows so the table shows four rows before the first meter reading arrives.
        meterTableModel = new DefaultTableModel((new String[][] {
            {
                " 1", "", "", "", "", "", "", "", "", 
                "", ""
            }, {
                " 2", "", "", "", "", "", "", "", "", 
                "", ""
            }, {
                " 3", "", "", "", "", "", "", "", "", 
                "", ""
            }, {
                " 4", "", "", "", "", "", "", "", "", 
                "", ""
            }
        }), meterTableColumns);
        harmonicCombo = new JComboBox();
        meterTable = new JTable();
        chart = ChartFactory.createPrettyChart();
        // Chart points and combo entries share the same 128 indices, so a picked point index is
        // used as the combo index unchanged; selecting it fires the combo listener, which
        // refreshes the table.
        pickListener = new JCPickListener() {
            public void pick(JCPickEvent e)
            {
                JCDataIndex i = e.getPickResult();
                if(i == null)
                    return;
                harmonicCombo.setSelectedIndex(i.getPoint());
            }

        };
        meter = null;
        showingVoltages = false;
        showingCurrents = false;
        showingPowers = false;
        add(constructUI());
        // Combo entries step in half harmonics: even indices are harmonics, odd ones interharmonics
        String harms[] = new String[128];
        // Index i is labelled i/2, e.g. index 7 shows "3.5".
        for(int i = 0; i < harms.length; i++)
            harms[i] = i / 2.0D + "";

        harmonicCombo.setModel(new DefaultComboBoxModel(harms));
        // Index 6 selects harmonic 3.0; the listener is added afterwards, so this initial choice
        // triggers no refresh.
        harmonicCombo.setSelectedIndex(6);
        harmonicCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                refreshHarmonicTable();
            }
        });
    }

    private JPanel constructUI()
    {
        // Outer columns and rows are 5-pixel borders; the chart sits in row 2, the only row given
        // -1, while the other rows use -2 like the PREF constant.
        JPanel panel = new JPanel(new TableLayout(new double[][] {
            {
                5D, -2D, -2D, -1D, -2D, 5D
            }, {
                5D, -2D, -1D, -2D, -2D, -2D, 
                5D
            }
        }));
        ChartFactory.maximizeChartArea(chart);
        chart.getDataView(0).setChartType(9);
        chart.getDataView(0).setAutoLabel(false);
        chart.getDataView(0).setDataSource(chartModel);
        JCAxis xAxis = chart.getDataView(0).getXAxis();
        xAxis.setGridVisible(false);
        xAxis.getTitle().setText("Harmonic Number");
        xAxis.getTitle().setVisible(true);
        chart.getDataView(0).getXAxis().setEditable(false);
        chart.setTrigger(0, new EventTrigger(0, 4));
        chart.setTrigger(1, new EventTrigger(1, 1));
        chart.setTrigger(2, new EventTrigger(4, 2));
        chart.addPickListener(pickListener);
        panel.add(chart, "1,2, 4,2");
        panel.add(SwingFactory.createHeader("Individual Harmonic Values"), "1,3, 4,3");
        panel.add(new JLabel("Harmonic Number"), "1,4");
        panel.add(harmonicCombo, "2,4, l,c");
        // Removes the table and its header from the shared tooltip manager so neither shows
        // tooltips.
        ToolTipManager.sharedInstance().unregisterComponent(meterTable);
        ToolTipManager.sharedInstance().unregisterComponent(meterTable.getTableHeader());
        meterTable.setModel(meterTableModel);
        meterTable.setRequestFocusEnabled(false);
        meterTable.setVerifyInputWhenFocusTarget(false);
        meterTable.setAutoCreateColumnsFromModel(false);
        // Zero turns column auto-resize off, so columns keep their own widths.
        meterTable.setAutoResizeMode(0);
        MultilineTableHeaderRenderer headerRenderer = new MultilineTableHeaderRenderer("");
        for(int i = 0; i < meterTableColumns.length; i++)
            meterTable.getColumn(meterTable.getColumnName(i)).setHeaderRenderer(headerRenderer);

        // Every column but the phase label gets two decimals; columns 5 and 7 are then given their
        // own formats, so these calls must come after the loop.
        for(int c = 1; c < meterTableColumns.length; c++)
            meterTable.getColumn(meterTableColumns[c]).setCellRenderer(new DoubleTableCellRenderer("#,##0.00 "));

        meterTable.getColumn(meterTableColumns[5]).setCellRenderer(new DoubleTableCellRenderer("#,##0.000 "));
        // The pattern labels positive angles as lag and negative ones as lead.
        meterTable.getColumn(meterTableColumns[7]).setCellRenderer(new DoubleTableCellRenderer("0.0 (lag)  ;-0.0 (lead) "));
        meterTable.setGridColor(Color.lightGray);
        JScrollPane scroller = SwingFactory.createStrippedScrollPane(meterTable);
        // 21 is the never-show policy for the vertical scroll bar; the fixed 125-pixel height
        // holds the four rows.
        scroller.setVerticalScrollBarPolicy(21);
        scroller.setPreferredSize(new Dimension(-1, 125));
        panel.add(scroller, "1,5, 4,5");
        return panel;
    }

    /**
     * Declared with the other fields; the constructor assigns it before it is used.
     */
    private JCPickListener pickListener;
    /**
     * Latest reading; null until the first refreshFromModel, which keeps refreshHarmonicTable from
     * running.
     */
    private RealtimeMeterFacade meter;

    /**
     * The table is always refreshed, but the chart only when a show method has set a mode; with no
     * mode set the chart keeps its old data.
     */
    public void refreshFromModel(RealtimeMeterFacade rmf)
    {
        meter = rmf;
        refreshHarmonicTable();
        if(showingVoltages)
            chartModel.refreshAsV(meter);
        else
        if(showingCurrents)
            chartModel.refreshAsI(meter);
        else
        if(showingPowers)
            chartModel.refreshAsP(meter);
    }

    public boolean showingVoltages;
    public boolean showingCurrents;
    public boolean showingPowers;

    /**
     * Each show method sets exactly one of the three flags and recolours the four chart styles;
     * data is not redrawn until the next refreshFromModel.
     */
    public void showVoltageHarmonics()
    {
        showingVoltages = true;
        showingCurrents = false;
        showingPowers = false;
        for(int p = 0; p < 4; p++)
            chart.getDataView(0).getChartStyle(p).setFillColor(VIMeterPanel.vColours[p]);

        chart.getDataView(0).getYAxis().getTitle().setText("Voltage as % of fundamental");
    }

    public void showCurrentHarmonics()
    {
        showingVoltages = false;
        showingCurrents = true;
        showingPowers = false;
        for(int p = 0; p < 4; p++)
            chart.getDataView(0).getChartStyle(p).setFillColor(VIMeterPanel.iColours[p]);

        chart.getDataView(0).getYAxis().getTitle().setText("Current as % of fundamental");
    }

    public void showPowerHarmonics()
    {
        showingVoltages = false;
        showingCurrents = false;
        showingPowers = true;
        for(int p = 0; p < 4; p++)
            chart.getDataView(0).getChartStyle(p).setFillColor(VIMeterPanel.vColours[p]);

        chart.getDataView(0).getYAxis().getTitle().setText("Imported Power (Watt)");
    }

    /**
     * The y range comes from the largest of the three phase maxima, with 20% headroom; e.g. a 5%
     * voltage maximum gives a 0 to 6 axis.
     */
    public void fitChartYAxis(RealtimeMeterFacade meterFacade)
    {
        chart.setBatched(true);
        double vMax = 0.0D;
        double iMax = 0.0D;
        double wattMax = 0.0D;
        for(int i = 0; i < 3; i++)
        {
            vMax = Math.max(vMax, meterFacade.harmMaxVPerc[i]);
            iMax = Math.max(iMax, meterFacade.harmMaxIPerc[i]);
            wattMax = Math.max(wattMax, meterFacade.harmMaxWatt[i]);
        }

        chart.getDataView(0).getYAxis().setMin(0.0D);
        if(showingVoltages)
            chart.getDataView(0).getYAxis().setMax(1.2D * vMax);
        else
        if(showingCurrents)
            chart.getDataView(0).getYAxis().setMax(1.2D * iMax);
        else
        if(showingPowers)
        {
            // Power mode uses a range symmetric about zero, so negative real power bars stay in
            // view.
            chart.getDataView(0).getYAxis().setMin(-1.2D * wattMax);
            chart.getDataView(0).getYAxis().setMax(1.2D * wattMax);
        }
        chart.setBatched(false);
    }

    /**
     * leftHarmonic and rightHarmonic are in harmonic numbers, the same units as the chart's x
     * values, e.g. 0 to 63.5 for the whole range.
     */
    public void fitChart(RealtimeMeterFacade meterFacade, double leftHarmonic, double rightHarmonic)
    {
        chart.setBatched(true);
        chart.getDataView(0).getXAxis().setMin(leftHarmonic);
        chart.getDataView(0).getXAxis().setMax(rightHarmonic);
        fitChartYAxis(meterFacade);
        chart.setBatched(false);
    }

    private void refreshHarmonicTable()
    {
        if(meter == null)
            return;
        // Odd combo indices pick interharmonic arrays, even ones harmonic arrays; both use
        // index/2, e.g. index 7 reads the interharmonic arrays at [3].
        boolean interharm = harmonicCombo.getSelectedIndex() % 2 > 0;
        int harm = harmonicCombo.getSelectedIndex() / 2;
        for(int c = 0; c < 4; c++)
        {
            // THD columns and the phase label do not depend on the selected step, so they are
            // filled for every row first.
            meterTableModel.setValueAt("   " + (c + 1) + (meter.currentIsDerived(c) ? " (derived)" : ""), c, 0);
            // A null cell is written when the phase voltage or current is insignificant, so
            // percentages and THD are not shown for it.
            meterTableModel.setValueAt(meter.voltageIsInsignificant(c) ? null : new Double(meter.vTHD[c]), c, 1);
            meterTableModel.setValueAt(meter.currentIsInsignificant(c) ? null : new Double(meter.iTHD[c]), c, 2);
        }

        if(!interharm)
        {
            for(int c = 0; c < 4; c++)
            {
                meterTableModel.setValueAt(new Double(meter.harmVMag[harm][c]), c, 3);
                meterTableModel.setValueAt(meter.voltageIsInsignificant(c) ? null : new Double(meter.harmVPerc[harm][c]), c, 4);
                meterTableModel.setValueAt(new Double(meter.harmIMag[harm][c]), c, 5);
                meterTableModel.setValueAt(meter.currentIsInsignificant(c) ? null : new Double(meter.harmIPerc[harm][c]), c, 6);
                // The angle is tied to voltage significance, the same test as the voltage
                // percentage column.
                meterTableModel.setValueAt(meter.voltageIsInsignificant(c) ? null : new Double(Math.toDegrees(meter.sHarmonic[harm][c].getAngle())), c, 7);
                // Power, var and VA come from the real part, imaginary part and magnitude of the
                // same complex value.
                meterTableModel.setValueAt(new Double(meter.sHarmonic[harm][c].getReal()), c, 8);
                meterTableModel.setValueAt(new Double(meter.sHarmonic[harm][c].getImaginary()), c, 9);
                meterTableModel.setValueAt(new Double(meter.sHarmonic[harm][c].abs()), c, 10);
            }

        } else
        {
            for(int c = 0; c < 4; c++)
            {
                meterTableModel.setValueAt(new Double(meter.iHarmVMag[harm][c]), c, 3);
                meterTableModel.setValueAt(meter.voltageIsInsignificant(c) ? null : new Double(meter.iHarmVPerc[harm][c]), c, 4);
                meterTableModel.setValueAt(new Double(meter.iHarmIMag[harm][c]), c, 5);
                meterTableModel.setValueAt(meter.currentIsInsignificant(c) ? null : new Double(meter.iHarmIPerc[harm][c]), c, 6);
                meterTableModel.setValueAt(meter.voltageIsInsignificant(c) ? null : new Double(Math.toDegrees(meter.sInterHarmonic[harm][c].getAngle())), c, 7);
                meterTableModel.setValueAt(new Double(meter.sInterHarmonic[harm][c].getReal()), c, 8);
                meterTableModel.setValueAt(new Double(meter.sInterHarmonic[harm][c].getImaginary()), c, 9);
                meterTableModel.setValueAt(new Double(meter.sInterHarmonic[harm][c].abs()), c, 10);
            }

        }
    }


}
