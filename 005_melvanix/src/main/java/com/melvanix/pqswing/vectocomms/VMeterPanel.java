/*
 * Shows live meter readings for a three-phase voltage session: a parameter table, frequency and
 * voltage-unbalance labels, an event indicator, a phasor chart and a one-cycle waveform chart. The
 * caller passes each session status to repaintUI, which refreshes the table and formats the
 * labels. It also repaints the phasors and copies the latest waveform into the nested chart data
 * model. Axis ranges are not auto-scaled: zoomToFit derives a symmetric voltage range from the
 * largest buffered sample, while zoomFullScale takes the range from the caller. Both set each
 * phasor's full scale to that peak divided by the square root of two. The panel and the phasor
 * chart hold the same phasor model array, so rescaling the models changes what the chart draws.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.ChartFactory;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.DoubleTableCellRenderer;
import com.melvanix.pqswing.util.swing.MultilineTableHeaderRenderer;
import com.melvanix.pqswing.util.swing.PhasorChart;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.vecto1.VectoCommsSession;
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

import org.apache.log4j.Logger;

/**
 * Meter panel. Contains parameters in a table, frequency, voltage unbalance, phasors and waveforms chart.
 *
 */
public class VMeterPanel extends BaseTreeNodePanel
{
    private static final Logger LOG = Logger.getLogger(VMeterPanel.class);

    /**
     * Holds one cycle of 128 samples for each of the three series, and its x values run from 0 to
     * just under 360 degrees.
     */
    public WaveChartDataModel voltageChartModel =
        new WaveChartDataModel(
            128, "Voltages", new String[] { "V1", "V2", "V3"});
    public JCChart waveChart = ChartFactory.createRealtimeChart();
    public TableModel tableModel = new TableModel();
    
    /**
     * Display-only table over tableModel, because construcUI turns off selection, editing and
     * focus for it.
     */
    private JTable meterTable = new JTable(tableModel);
    private JLabel vUnbLabel = new JLabel();
    private JLabel freqLabel = new JLabel();
    /**
     * Shown only while the session status reports the trigger state checked in showParameters.
     */
    private JLabel triggeringLabel = new JLabel("   Event in Progress");
    
    private MultilineTableHeaderRenderer headerRenderer = new MultilineTableHeaderRenderer("");

    /**
     * The quoted percent sign is a literal, so the value is not multiplied by 100: 2.34 formats as
     * " 2.3 %".
     */
    private NumberFormat unbalanceFormatter = new DecimalFormat(" 0.0 '%'");
    /**
     * For example 50 formats as " 50.00 Hz".
     */
    private NumberFormat freqFormatter = new DecimalFormat(" 0.00 Hz");

    private static int BORDER = 5;

    /**
     * Kept by construcUI so the zoom methods can set explicit bounds later.
     */
    private JCAxis timeAxis, vAxis;

    /**
     * Three phasors for v1, v2, v3.
     */
    public PhasorChart.SinglePhasorModel[] phasorModels = new PhasorChart.SinglePhasorModel[3];
    /**
     * initPhasors gives this chart the phasorModels array itself rather than a copy.
     */
    private PhasorChart phasorChart = new PhasorChart();


    /**
	 * Constructor which sets everything up.
	 * 
	 */
    public VMeterPanel()
    {
        super("meter16.gif", "Meter");
        
        // Builds the layout first, which attaches the voltage model to the chart before
        // setChartStyles edits per-series styles.
        add(construcUI());

        // Fills phasorModels before any repaint can read it.
        initPhasors();

        // every column of the meter parameters table gets the multi-line header renderer
        for (int i = 0; i < meterTable.getModel().getColumnCount(); i++)
            meterTable.getColumn(meterTable.getColumnName(i)).setHeaderRenderer(
                headerRenderer);

        // Column 0 shows whole numbers and columns 1 to 3 show one decimal place; every pattern
        // ends with a space.
        meterTable.getColumn(tableModel.getColumnName(0)).setCellRenderer(
            new DoubleTableCellRenderer("0 "));
        meterTable.getColumn(tableModel.getColumnName(1)).setCellRenderer(
            new DoubleTableCellRenderer("0.0 "));
        meterTable.getColumn(tableModel.getColumnName(2)).setCellRenderer(
            new DoubleTableCellRenderer("0.0 "));
        meterTable.getColumn(tableModel.getColumnName(3)).setCellRenderer(
            new DoubleTableCellRenderer("0.0 "));

        // Runs after construcUI, so data view 0 already holds the three-series voltage model whose
        // styles it changes.
        setChartStyles(waveChart);
    }

    /**
     * Lays out the table, the label row and a split pane holding the phasor and waveform charts,
     * and configures the chart's legend, data source and axes.
     */
    private JPanel construcUI()
    {
        // -1 fills the remaining space, -2 takes the preferred size
        JPanel panel = new JPanel(new TableLayout(new double[][]
            { { BORDER, -1.0, BORDER }, { BORDER, -2.0,
                -2.0, -1.0, BORDER }, }));

        // Makes the table display-only: no row selection, editing or keyboard focus.
        meterTable.setRowSelectionAllowed(false);
        meterTable.setEnabled(false);
        meterTable.setOpaque(false);
        meterTable.setRequestFocusEnabled(false);
        meterTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        meterTable.setGridColor(Color.lightGray);
        // Sizing the viewport to the table's full preferred size lets the scroll pane, whose
        // scroll bars are turned off below, show every row and column.
        meterTable.setPreferredScrollableViewportSize(meterTable.getPreferredSize());

        phasorChart.setPreferredSize(new Dimension(60, 60));

        vUnbLabel.setBackground(Color.white);
        vUnbLabel.setOpaque(true);

        freqLabel.setBackground(Color.white);
        freqLabel.setOpaque(true);

        triggeringLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        triggeringLabel.setForeground(Color.red);

        JScrollPane tableScrollPane = SwingFactory.createStrippedScrollPane(meterTable);
        tableScrollPane
            .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        tableScrollPane
            .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // One-column legend listing the series labels V1 to V3 supplied by the model.
        JCMultiColLegend chartLegend = new JCMultiColLegend();
        chartLegend.setNumColumns(1);
        chartLegend.setOrientation(1);
        waveChart.setLegend(chartLegend);
        chartLegend.setVisible(true);

        // Data view 0 reads its series straight from voltageChartModel's arrays, so refresh only
        // has to overwrite them and fire an event.
        waveChart.getDataView(0).setDataSource(voltageChartModel);

        // The secondary y axis is hidden, so all voltages use axis 0.
        waveChart.getChartArea().getYAxis(1).setVisible(false);

        timeAxis = waveChart.getChartArea().getXAxis(0);
        timeAxis.getTitle().setText("Phase angle in degrees");
        timeAxis.getTitle().setVisible(true);
        // Labels the angle axis every 60 degrees: 0, 60, 120 and so on up to 360.
        timeAxis.setNumSpacing(60);
        timeAxis.setNumSpacingIsDefault(false);
        // With the default min and max turned off, the axis bounds stay where zoomToFit or
        // zoomFullScale put them instead of following the data.
        timeAxis.setMaxIsDefault(false);
        timeAxis.setMinIsDefault(false);
        
        vAxis = waveChart.getChartArea().getYAxis(0);
        vAxis.setMaxIsDefault(false);
        vAxis.setMinIsDefault(false);
        vAxis.getTitle().setText("Primary Voltage (Volt)");
        vAxis.getTitle().setVisible(true);
        
        // Cell "1,1" is column 1, row 1: the table at its preferred height between the borders.
        panel.add(tableScrollPane, "1,1");

        // The frequency, unbalance and event labels flow left to right with no horizontal gap and
        // a 5-pixel vertical gap.
        JPanel middlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, BORDER));
        middlePanel.add(new JLabel("Frequency"), null);
        middlePanel.add(freqLabel, null);
        middlePanel.add(new JLabel("     Vunbalance"), null);
        middlePanel.add(vUnbLabel, null);
        middlePanel.add(triggeringLabel, null);
        panel.add(middlePanel, "1,2");

        panel.add(SwingFactory.createStrippedSplitPane(
            JSplitPane.HORIZONTAL_SPLIT, phasorChart, waveChart, .25), "1,3");

        return panel;
    }

    private void initPhasors()
    {
        // Hands the chart this same array, so the models created below, and later rescaled, are
        // the ones it draws.
        phasorChart.phasorModels = phasorModels;

        // vColours is static and already initialised although it is declared below, so phase p
        // gets colour p here and in setChartStyles.
        for (int p = 0; p < phasorModels.length; p++)
            phasorModels[p] = new PhasorChart.SinglePhasorModel(1d, vColours[p]);

        phasorChart.title = "Voltage Phasors";
        String s = "Anti-Clockwise phase rotation";
        phasorChart.footer = s; 
        // A grid step of pi/6 radians draws a line every 30 degrees.
        phasorChart.setGrid(Math.PI / 6d);
    }

    // colours for the voltage phases
    public static Color[] vColours = { Color.red, Color.green, Color.blue };

    /**
     * Gives each of the three voltage series a 2-pixel line in its phase colour, matching the
     * phasor colours.
     */
    private void setChartStyles(JCChart chart)
    {
        // The loop count of 3 matches the three series of voltageChartModel.
        for (int p = 0; p < 3; p++)
        {
            JCChartStyle vStyle = chart.getDataView(0).getChartStyle(p);
            // setup the chart style for the series
            vStyle.getSymbolStyle().setShape(0);
            vStyle.setLineWidth(2);
            vStyle.setLineColor(vColours[p]);

        }

        chart.setTrigger(0, new EventTrigger(0, 1));
    }

    /**
     * Fills the frequency and unbalance labels and the event indicator from the session status.
     */
    private void showParameters(VectoCommsSession commsSession)
    {
        // active frequency
        if (1d / commsSession.status.cyclePeriod < 0 || 1d / commsSession.status.cyclePeriod > 100)
            freqLabel.setText(" N/A ");
        else
            freqLabel.setText(freqFormatter.format(1d / commsSession.status.cyclePeriod));

        // unbalance
        vUnbLabel.setText(unbalanceFormatter.format(commsSession.status.vUnbalance));

        // triggering
        triggeringLabel.setVisible(commsSession.status.isInTrigger((byte)3));
    }

    /**
     * Sets a symmetric voltage range about 10% above the largest absolute sample, rounded up to a
     * whole volt, with 1 as the floor for an all-zero buffer. For a 325 V peak, 1.1 * 325 = 357.5,
     * which rounds up to 358, so the axis runs from -358 to 358 and each phasor full scale is 358
     * / sqrt(2), about 253.1.
     */
    public void zoomToFit()
    {
        // Batching holds chart updates until the finally block switches it off, so the axis
        // changes land together even if one of them throws.
        waveChart.setBatched(true);
        try
        {
            double vPeak = Math.max(1d, Math.ceil(1.1d * voltageChartModel.getAbsMaxSample()));
            vAxis.setMin(-vPeak);
            vAxis.setMax(vPeak);
            timeAxis.setMin(0);
            timeAxis.setMax(360);
            for (int p = 0; p < phasorModels.length; p++)
                phasorModels[p].setFullScale(vPeak / Math.sqrt(2));
        }
        finally
        {
            waveChart.setBatched(false);
        }

        // The phasor chart is a separate component, so it is repainted after its models change.
        phasorChart.repaint();
    }

    /**
     * Pushes one session status into every view and leaves the axis ranges alone. An exception in
     * any step is logged, the steps after it are skipped, and batching is still switched off
     * afterwards.
     */
    public void repaintUI(VectoCommsSession commsSession)
    {
        waveChart.setBatched(true);
        try
        {
            tableModel.fireTableDataChanged();
            showParameters(commsSession);
            phasorChart.repaint();
            // Copies the waveform into the model's own buffers, which are the arrays the chart
            // already reads.
            voltageChartModel.refresh(commsSession.status.waveform);
        }
        catch (Exception ex)
        {
            LOG.error("Painting ui", ex);
        }
        waveChart.setBatched(false);
    }


    /**
     * Uses the caller's full scale instead of measuring the samples. A full scale of 400 gives a
     * -400 to 400 axis and a phasor full scale of 400 / sqrt(2), about 282.8. Here the angle axis
     * ends at 359, whereas zoomToFit ends it at 360.
     */
    public void zoomFullScale(double vFullScale)
    {
        waveChart.setBatched(true);

        try
        {
            vAxis.setMax(vFullScale);
            vAxis.setMin(-vFullScale);

            timeAxis.setMin(0);
            timeAxis.setMax(359);

            for (int p = 0; p < phasorModels.length; p++)
                phasorModels[p].setFullScale(vFullScale / Math.sqrt(2));

        }
        finally
        {
            waveChart.setBatched(false);
        }

        phasorChart.repaint();
    }

    /**
     * Chart data model over fixed-size sample buffers, one row per series, with a single x array
     * of phase angles shared by all series. The chart reads these arrays directly, so refresh
     * overwrites them in place and then fires a data event.
     */
    static class WaveChartDataModel
        extends ChartDataSupport
        implements ChartDataModel, LabelledChartDataModel, ChartDataManageable
    {
        private String legendTitle;

        private String[] seriesNames;

        /**
         * Final, so the row arrays the chart was handed stay the same objects; each row has
         * numSamples entries.
         */
        private final double[][] samples;

        private double[] time;

        public WaveChartDataModel(int numSamples, String legendTitle, String[] seriesNames)
        {
            this.seriesNames = seriesNames;
            this.legendTitle = legendTitle;
            samples = new double[seriesNames.length][numSamples];
            // Angles are evenly spaced over one cycle. With 128 samples each step is 360/128 =
            // 2.8125 degrees, and the last angle is 357.1875, never 360.
            time = new double[numSamples];
            for (int t = 0; t < time.length; t++)
                time[t] = 360d * t / time.length;
        }

        public ChartDataManager getChartDataManager()
        {
            return this;
        }

        /**
         * Copies the first samples[c].length values of each source row into row c. A source with
         * fewer rows leaves the remaining rows unchanged, but more rows, or a row shorter than the
         * buffer, throws ArrayIndexOutOfBoundsException.
         */
        public void refresh(double[][] sourceData)
        {
            for (int c = 0; c < sourceData.length; c++)
                System.arraycopy(sourceData[c], 0, samples[c], 0, samples[c].length);

            // Fires a chart data event to the registered listeners so the chart re-reads the
            // buffers.
            fireChartDataEvent(13, 0, 0);
        }

        /**
         * Largest magnitude over all series and samples; it is 0 when every sample is 0, which
         * zoomToFit raises to 1.
         */
        public double getAbsMaxSample()
        {
            double max = 0;
            for (int c = 0; c < samples.length; c++)
                for (int s = 0; s < samples[c].length; s++)
                    max = Math.max(max, Math.abs(samples[c][s]));

            return max;
        }

        // implementation for ChartDataModel

        public int getNumSeries()
        {
            return samples.length;
        }

        public double[] getYSeries(int index)
        {
            // Returns the live buffer rather than a copy, so values written by refresh show up
            // without handing over new arrays.
            return samples[index];
        }

        public double[] getXSeries(int index)
        {
            // Every series uses the same angle array, whatever index is asked for.
            return time;
        }

        // implementation for LabelledChartDataModel

        public String[] getPointLabels()
        {
            // No labels for individual points.
            return null;
        }

        public String[] getSeriesLabels()
        {
            // These names become the legend entries.
            return seriesNames;
        }

        public String getDataSourceName()
        {
            // Used as the legend title.
            return legendTitle;
        }
    }

}
