/*
 * Displays live meter readings from a recorder session. The panel holds a per-phase value table,
 * frequency and unbalance labels with an event-in-progress flag, a phasor chart, and a waveform
 * chart that plots four voltage and four current series against phase angle. repaintUI is the
 * update path: inside one chart batch, it fires a table change, writes the labels from the
 * session's RealtimeMeterFacade, and copies the facade's waveforms into the two chart data models.
 * The table model and phasor models are public and are filled from outside; repaintUI only
 * redisplays what they already hold. zoomToFit and zoomFullScale set the axis ranges and the
 * phasor full scales together.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.ChartFactory;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.DoubleTableCellRenderer;
import com.melvanix.pqswing.util.swing.MultilineTableHeaderRenderer;
import com.melvanix.pqswing.util.swing.PhasorChart;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.impedo1.CommsSession;
import com.melvanix.recorders.impedo1.RealtimeMeterFacade;
import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.EventTrigger;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.LabelledChartDataModel;
import com.klg.jclass.util.legend.JCMultiColLegend;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

public class VIMeterPanel extends BaseTreeNodePanel {
    private static final Logger LOG = Logger.getLogger(VIMeterPanel.class);

    /**
     * 128 samples per series; refresh expects each waveform row to hold at least this many values.
     */
    public WaveChartDataModel voltageChartModel = new WaveChartDataModel(128, "Voltages", new String[] {"V1","V2","V3","V4"});
    public WaveChartDataModel currentChartModel = new WaveChartDataModel(128, "Currents", new String[] {"I1","I2","I3","I4"});
    public JCChart waveChart = ChartFactory.createRealtimeChart();
    public VITableModel tableModel = new VITableModel();
    private JTable meterTable = new JTable(tableModel);
    private JLabel iUnbLabel = new JLabel();
    private JLabel vUnbLabel = new JLabel();
    private JLabel freqLabel = new JLabel();
    private JLabel triggeringLabel = new JLabel("   Event in Progress");
    /**
     * One renderer instance is shared by every column header.
     */
    private MultilineTableHeaderRenderer headerRenderer = new MultilineTableHeaderRenderer("");
    private NumberFormat unbalanceFormatter = new DecimalFormat(" 0.0'%'");
    private NumberFormat freqFormatter = new DecimalFormat(" 0.00 Hz");
    /**
     * Builds the layout first, then fills the phasor models, then installs the header and cell
     * renderers. The chart styles are applied last, after construcUI has attached the data
     * sources.
     */
    public VIMeterPanel() {
        super("meter16.gif","Meter");
        add(construcUI());
        initPhasors();
        for (int i = 0; i < meterTable.getModel().getColumnCount(); i++) {
            meterTable.getColumn(meterTable.getColumnName(i)).setHeaderRenderer(headerRenderer);
        }

        // Column indices follow the VITableModel COL_ constants: 2 volts, 1 percent, 3 and 5
        // angles, 4 amperes, 6 lag.
        meterTable.getColumn(tableModel.getColumnName(2)).setCellRenderer(new DoubleTableCellRenderer("#,##0.00 "));
        meterTable.getColumn(tableModel.getColumnName(1)).setCellRenderer(new DoubleTableCellRenderer("0.0% "));
        meterTable.getColumn(tableModel.getColumnName(3)).setCellRenderer(new DoubleTableCellRenderer("0.0 "));
        meterTable.getColumn(tableModel.getColumnName(4)).setCellRenderer(new DoubleTableCellRenderer("#,##0.000 "));
        meterTable.getColumn(tableModel.getColumnName(5)).setCellRenderer(new DoubleTableCellRenderer("0.0 "));
        // The two halves of the pattern give positive lag angles a "(lag)" suffix and negative
        // ones "(lead)".
        meterTable.getColumn(tableModel.getColumnName(6)).setCellRenderer(new DoubleTableCellRenderer("0.0 (lag) ;-0.0 (lead) "));
        setChartStyles(waveChart);
    }
    private static int BORDER = 5;
    private JPanel construcUI() {
        JPanel panel = new JPanel(new TableLayout( new double[][] {
            {BORDER,-1,BORDER},
            {BORDER, -2, -2, -1,BORDER} }));

        meterTable.setRowSelectionAllowed(false);
        meterTable.setEnabled(false);
        meterTable.setOpaque(false);
        meterTable.setRequestFocusEnabled(false);
        meterTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        meterTable.setGridColor(Color.lightGray);
        // The viewport is sized to the table's own preferred size and both scroll bars below are
        // turned off, so all four rows show without scrolling.
        meterTable.setPreferredScrollableViewportSize(meterTable.getPreferredSize());

        // phasorChart is created by its field initializer, which runs before the constructor body,
        // so it already exists here even though initPhasors has not run yet.
        phasorChart.setPreferredSize(new Dimension(60,60));
        iUnbLabel.setBackground(Color.white);
        iUnbLabel.setOpaque(true);
        vUnbLabel.setBackground(Color.white);
        vUnbLabel.setOpaque(true);
        freqLabel.setBackground(Color.white);
        freqLabel.setOpaque(true);
        triggeringLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        triggeringLabel.setForeground(Color.red);

        JScrollPane tableScrollPane = SwingFactory.createStrippedScrollPane(meterTable);
        tableScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        JCMultiColLegend chartLegend = new JCMultiColLegend();
        chartLegend.setNumColumns(1);
        chartLegend.setOrientation(1);
        waveChart.setLegend(chartLegend);
        chartLegend.setVisible(true);
        // The voltage model feeds data view 0 and the current model data view 1; setChartStyles
        // colours the same two views by phase.
        waveChart.getDataView(0).setDataSource(voltageChartModel);
        waveChart.getDataView(1).setDataSource(currentChartModel);
        timeAxis = waveChart.getChartArea().getXAxis(0);
        timeAxis.getTitle().setText("Phase angle in degrees");
        timeAxis.getTitle().setVisible(true);
        // Labels the x axis every 60 degrees. Auto ranges are switched off on all three axes so
        // that zoomToFit and zoomFullScale alone set them.
        timeAxis.setNumSpacing(60.0);
        timeAxis.setNumSpacingIsDefault(false);
        timeAxis.setMaxIsDefault(false);
        timeAxis.setMinIsDefault(false);
        vAxis = waveChart.getChartArea().getYAxis(0);
        vAxis.setMaxIsDefault(false);
        vAxis.setMinIsDefault(false);
        vAxis.getTitle().setText("Primary Voltage (Volt)");
        vAxis.getTitle().setVisible(true);
        iAxis = waveChart.getChartArea().getYAxis(1);
        iAxis.setMinIsDefault(false);
        iAxis.setMaxIsDefault(false);
        iAxis.getTitle().setText("Primary Current (Ampere)");
        iAxis.getTitle().setVisible(true);

        panel.add(tableScrollPane, "1,1");
        JPanel middlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, BORDER));
        middlePanel.add(new JLabel("Frequency"), null);
        middlePanel.add(freqLabel, null);
        middlePanel.add(new JLabel("     Vunbalance"), null);
        middlePanel.add(vUnbLabel, null);
        middlePanel.add(new JLabel("     Iunbalance"), null);
        middlePanel.add(iUnbLabel, null);
        middlePanel.add(triggeringLabel,null);
        panel.add(middlePanel, "1,2");
        // Phasor chart on the left with a 0.25 share of the split, waveform chart on the right.
        panel.add(SwingFactory.createStrippedSplitPane(JSplitPane.HORIZONTAL_SPLIT, phasorChart, waveChart, 0.25), "1,3");

        return panel;
    }
    private JCAxis timeAxis;
    private JCAxis vAxis;
    private JCAxis iAxis;
    /**
     * Slots 0-3 hold the voltage phasors and slots 4-7 the current phasors of phases 1-4.
     */
    public PhasorChart.SinglePhasorModel[] phasorModels = new PhasorChart.SinglePhasorModel[8];
    public PhasorChart phasorChart = new PhasorChart();

    /**
     * Each phasor starts at full scale 1 until a zoom method sets it. Its colour matches the
     * waveform line of the same phase. A grid step of pi/6 is 30 degrees.
     */
    private void initPhasors() {
        phasorChart.phasorModels = phasorModels;
        for (int p = 0; p < 4; p++) {
            phasorModels[p] = new PhasorChart.SinglePhasorModel(1, vColours[p]);
            phasorModels[4+p] = new PhasorChart.SinglePhasorModel(1, iColours[p]);
        }
        phasorChart.title = "Voltage & Current Phasors";
        phasorChart.footer = "Anti-Clockwise phase rotation";
        phasorChart.setGrid(Math.PI / 6.0);
    }

    /**
     * Indexed by phase and shared by the phasor models and the chart line styles, so each phase
     * has the same colour in both charts.
     */
    public static Color[] vColours = new Color[]{Color.red, Color.green, Color.blue, Color.darkGray};
    public static Color[] iColours = new Color[]{Color.pink, Color.yellow, Color.cyan, Color.gray};

    /**
     * Series p of both data views gets line width 2 and the colour of phase p.
     */
    private void setChartStyles(JCChart chart) {

        for (int p = 0; p < 4; p++) {
            JCChartStyle vStyle = chart.getDataView(0).getChartStyle(p);
            vStyle.getSymbolStyle().setShape(0);
            vStyle.setLineWidth(2);
            vStyle.setLineColor(vColours[p]);
            JCChartStyle iStyle = chart.getDataView(1).getChartStyle(p);
            iStyle.getSymbolStyle().setShape(0);
            iStyle.setLineWidth(2);
            iStyle.setLineColor(iColours[p]);
        }
        chart.setTrigger(0, new EventTrigger(0, 1));
    }

    private void showParameters(RealtimeMeterFacade realtime, boolean inTrigger) {
        // Frequencies outside 0 to 100 show N/A; 50.0 shows " 50.00 Hz".
        if ((realtime.frequency < 0) || (realtime.frequency > 100)) {
            freqLabel.setText(" N/A ");
        } else {
            freqLabel.setText(freqFormatter.format(realtime.frequency));
        }
        iUnbLabel.setText(unbalanceFormatter.format(realtime.iUnbalance));
        vUnbLabel.setText(unbalanceFormatter.format(realtime.vUnbalance));
        // The red event label is visible only while the session reports a trigger.
        triggeringLabel.setVisible(inTrigger);
    }

    /**
     * Scales both y axes to 110% of the largest absolute sample, rounded up to a whole unit: a
     * 325.3 V peak gives ceil(357.83) = 358. Because of the ceiling, any non-zero sample gives at
     * least 1, so the 0.1 current floor applies only when all currents are zero. The phasor full
     * scale is peak / sqrt(2), the RMS of a sine with that peak, so 358 gives about 253.1.
     */
    public void zoomToFit() {
        // Batching groups the axis changes into one chart update; the finally block turns batching
        // off even if a setter throws.
        waveChart.setBatched(true);
        try {
            double vPeak = Math.max(1.0, Math.ceil(1.1*voltageChartModel.getAbsMaxSample()));
            double iPeak = Math.max(0.1, Math.ceil(1.1*currentChartModel.getAbsMaxSample()));
            vAxis.setMin(-vPeak);
            vAxis.setMax(vPeak);
            iAxis.setMin(-iPeak);
            iAxis.setMax(iPeak);
            timeAxis.setMin(0);
            timeAxis.setMax(360);
            for (int p = 0; p < 4; p++) {
                phasorModels[p].setFullScale(vPeak / Math.sqrt(2));
                phasorModels[4+p].setFullScale(iPeak / Math.sqrt(2));
            }
        } finally {
            waveChart.setBatched(false);
        }
        // The phasor chart is not covered by the chart batch and is repainted separately.
        phasorChart.repaint();
    }

    /**
     * Does not call tableModel.recalc; the table shows whatever was last computed into it.
     * Exceptions are logged and not rethrown, and batching is turned off after the catch in either
     * case.
     */
    public void repaintUI(CommsSession commsSession) {
        waveChart.setBatched(true);
        try {
            tableModel.fireTableDataChanged();
            showParameters(commsSession.realtimeFacade, commsSession.isInTrigger());
            phasorChart.repaint();
            // Copies into the models' own arrays and notifies the chart.
            voltageChartModel.refresh(commsSession.realtimeFacade.vWaveform);
            currentChartModel.refresh(commsSession.realtimeFacade.iWaveform);
        } catch (Exception ex) {
            LOG.error("Painting ui", ex);
        }
        waveChart.setBatched(false);
    }

    /**
     * Sets symmetric y ranges of plus and minus the given peaks and a 0-359 degree x axis. The
     * phasor full scales are set to each peak divided by sqrt(2).
     */
    public void zoomFullScale(double vFullScale, double iFullScale) {
        waveChart.setBatched(true);
        try {
            vAxis.setMax(vFullScale);
            vAxis.setMin(-vFullScale);
            iAxis.setMax(iFullScale);
            iAxis.setMin(-iFullScale);
            timeAxis.setMin(0.0);
            timeAxis.setMax(359.0);
            for (int p = 0; p < 4; p++) {
                phasorModels[p].setFullScale(vFullScale / Math.sqrt(2));
                phasorModels[4+p].setFullScale(iFullScale / Math.sqrt(2));
            }
        } finally {
            waveChart.setBatched(false);
        }
        phasorChart.repaint();
    }

    /**
     * Chart data source over a fixed grid of samples: one row per series name, each numSamples
     * long, with every row sharing one x array of phase angles.
     */
    static class WaveChartDataModel extends ChartDataSupport implements
        ChartDataModel, LabelledChartDataModel, ChartDataManageable {
//-------------------------- Fields --------------------------

        private String legendTitle;
        private String[] seriesNames;
        /**
         * Indexed as samples[series][sample]. The array reference is final, and refresh writes
         * into it in place.
         */
        private final double[][] samples;
        //In degrees
        private double[] time;

        public WaveChartDataModel(int numSamples, String thisLegendTitle, String[] theseSeriesNames) {
            seriesNames = theseSeriesNames;
            legendTitle = thisLegendTitle;
            samples = new double[theseSeriesNames.length][numSamples];
            time = new double[numSamples];
            for (int t = 0; t < time.length; t++) {
                // Evenly spaced angles from 0 up to, but not including, 360: with 128 samples the
                // step is 2.8125 and the last value is 357.1875.
                time[t] = 360.0*t/time.length;
            }
        }

//--------------------- Interface ChartDataManageable ---------------------

        public ChartDataManager getChartDataManager() {
            return this;
        }

        /**
         * Copies the first samples[c].length values of each source row. Fewer source rows than
         * series leave the remaining series unchanged; a row shorter than 128, or more rows than
         * series, throws. Listeners are notified only after every row is copied.
         */
        public void refresh(double[][] sourceData) {
            for (int c=0; c < sourceData.length; c++) {
                System.arraycopy(sourceData[c], 0, samples[c], 0, samples[c].length);
            }
            fireChartDataEvent(13,0,0);
        }

        /**
         * Largest magnitude over every series and sample. Returns 0.0 when all samples are zero,
         * which zoomToFit then raises to its floor value.
         */
        public double getAbsMaxSample() {
            double max = 0.0;
            for (int c = 0; c < samples.length; c++) {
                for (int s = 0; s < samples[c].length; s++) {
                    max = Math.max(max, Math.abs(samples[c][s]));
                }
            }
            return max;
        }

//--------------------- Interface ChartDataModel ---------------------

        public int getNumSeries() {
            return samples.length;
        }

        public double[] getYSeries(int index) {
            // Returns the live array, so a later refresh changes what the chart reads.
            return samples[index];
        }

        public double[] getXSeries(int index) {
            // The same angle array serves every series.
            return time;
        }

//--------------------- Interface LabelledChartDataModel ---------------------

        public String[] getPointLabels() {
            // No per-point labels.
            return null;
        }

        public String[] getSeriesLabels() {
            // Legend labels such as "V1" or "I3", one per series.
            return seriesNames;
        }

        public String getDataSourceName() {
            // Legend heading, e.g. "Voltages".
            return legendTitle;
        }
    }

}
