/*
 * Shows what a recorder holds and drives the display of retrieval progress. refreshRecordingsInfo
 * fills a seven-row size table from a RecordingsAnalysis: one row per storer group, plus a total
 * row. refreshRetrievalInfo writes the date-range label from a CommsSession. The actions passed to
 * the constructor become buttons. The start, success and error methods, together with
 * refreshRetrieveProgress, update a progress bar that stays hidden until showStartRetrieving runs.
 * refreshRetrieveProgress reads the public retriever field, so that field must be set first.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pq.query.configs.CommonParameters;
import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.DoubleTableCellRenderer;
import com.melvanix.pqswing.util.swing.SimpleTableModel;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.impedo1.CommsSession;
import com.melvanix.recorders.impedo1.RecordingsAnalysis;
import com.melvanix.recorders.impedo1.RetrievalService;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;

public class RecordingsPanel extends BaseTreeNodePanel {
    /**
     * Row i of meterTableData shows storer group i, so this order must match the first six row
     * labels below. The row at index length (6) is the total.
     */
    private static final String[][] tableStorerGroups = {
        CommonParameters.STORERS_EVENTS_WITH_RMSCYCLETRENDS,
        CommonParameters.STORERS_WAVEFORMS,
        CommonParameters.STORERS_TRENDS,
        CommonParameters.STORERS_DETAILTRENDS,
        CommonParameters.STORERS_VHARMS,
        CommonParameters.STORERS_IHARMS
    };
    private String[] meterTableColumns = {"Type of Recording", "Size", "% of Total", "Unretrieved"};
    /**
     * Cells hold Doubles in megabytes, except column 2, which holds a fraction of the remote
     * total. Column 2 of the Total row is never written and stays null.
     */
    private Object[][] meterTableData = {
        {" Events",null,null,null},
        {" Waveforms",null,null,null},
        {" Trends (10 min)",null,null,null},
        {" Detailed Trends (3 sec)",null,null,null},
        {" Harmonics (voltages)",null,null,null},
        {" Harmonics (currents & powers)",null,null,null},
        {" Total",null,null,null}
    };
    private SimpleTableModel tableModel = new SimpleTableModel(meterTableData, meterTableColumns);
    private JProgressBar progressBar = new JProgressBar();
    private JLabel containsDataFromLabel = new JLabel();
    /**
     * Must be assigned before refreshRetrieveProgress is called; nothing in this class sets it.
     */
    public RetrievalService retriever;

    public RecordingsPanel(Action startRetrieval, Action stopRetrieval,
                           Action viewEvents, Action viewTrends, Action viewDetailTrends, Action generateReports) {
        super("import16.gif", "Recordings");
        add(createPanel(startRetrieval, stopRetrieval, viewEvents, viewTrends, viewDetailTrends, generateReports));
    }

    private int BORDER_SPACE = 5;
    private double HEADER_SPACE = -2;

    /**
     * Builds the panel top to bottom: date label, size table, retrieval header with start/stop
     * buttons and the progress bar, then the viewing header, hint text and viewing buttons.
     */
    private JPanel createPanel(Action startRetrieval, Action stopRetrieval,
                              Action viewEvents, Action viewTrends, Action viewDetailTrends, Action generateReports) {

        JPanel panel = new JPanel(new TableLayout(new double[][]{
            {BORDER_SPACE,-1,BORDER_SPACE},
            {BORDER_SPACE,HEADER_SPACE,BORDER_SPACE,
             -2, BORDER_SPACE,HEADER_SPACE,-2,-2,
             HEADER_SPACE,-2,-2}}));

        panel.add(containsDataFromLabel, "1, 1, l, c");

        JTable table = new JTable(tableModel);
        // Renderers for columns 1 to 3 match what showRecordingTypeSize stores: megabytes for the
        // sizes and a ratio for the share.
        table.getColumnModel().getColumn(1).setCellRenderer(new DoubleTableCellRenderer("#,##0.000 MBytes "));
        table.getColumnModel().getColumn(2).setCellRenderer(new DoubleTableCellRenderer("0.0 % "));
        table.getColumnModel().getColumn(3).setCellRenderer(new DoubleTableCellRenderer("#,##0.0 MBytes"));
        table.setRowSelectionAllowed(false);
        table.setPreferredScrollableViewportSize(new Dimension(-1, 114));
        table.getColumn(meterTableColumns[0]).setPreferredWidth(150);
        // Disabled, together with row selection turned off, this makes the table display-only.
        table.setEnabled(false);
        panel.add(SwingFactory.createStrippedScrollPane(table), "1, 3");

        panel.add(SwingFactory.createHeader("Retrieval"), "1, 5");
        panel.add(createButtonPanel(new Action[] {startRetrieval, stopRetrieval}), "1, 6, l, c");
        progressBar.setStringPainted(true);
        // Hidden until showStartRetrieving, so no bar appears before any retrieval.
        progressBar.setVisible(false);
        panel.add(progressBar,"1, 7");

        panel.add(SwingFactory.createHeader("Retrieved Recordings"), "1, 8");
        panel.add(new JLabel("After successful retrieval, recordings can be viewed:"),"1,9");
        panel.add(createButtonPanel(new Action[]{viewEvents,viewTrends,viewDetailTrends, generateReports}),"1,10");
        return panel;
    }

    /**
     * One left-aligned button per action, in array order; each button takes its text and enabled
     * state from its Action.
     */
    private JPanel createButtonPanel(Action[] actions) {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (int i = 0; i < actions.length; i++) {
            buttonPanel.add(new JButton(actions[i]));
        }
        return buttonPanel;
    }

    /**
     * Fills rows 0 to 5 from the matching storer groups, then the total row, and fires a single
     * table-change event only after every cell is set.
     */
    public void refreshRecordingsInfo(RecordingsAnalysis recordingsInfo) {
        long totalRemoteBytes = recordingsInfo.getTotalRemoteBytes();
        for (int i = 0; i < tableStorerGroups.length; i++) {
            showRecordingTypeSize(i,
                                  recordingsInfo.getRemoteSize(tableStorerGroups[i]),
                                  recordingsInfo.getRetrievableBytes(tableStorerGroups[i]),
                                  totalRemoteBytes);
        }

        // Bytes to megabytes: 5,242,880 bytes becomes 5.0.
        meterTableData[tableStorerGroups.length][1] = new Double(recordingsInfo.getTotalRemoteBytes() / 1024.0 / 1024.0);
        meterTableData[tableStorerGroups.length][3] = new Double(recordingsInfo.getTotalRetrievableBytes() / 1024.0 / 1024.0);
        tableModel.fireTableDataChanged();
    }

    private void showRecordingTypeSize(int row, long allBytes, long newBytes, long totalBytes) {
        meterTableData[row][1] = new Double(allBytes / 1024.0 / 1024.0);
        // Share as a fraction of the remote total, e.g. 50 MB of 200 MB gives 0.25. A zero total
        // gives 0.0 instead of dividing by zero.
        meterTableData[row][2] = new Double(totalBytes == 0 ? 0.0 : (double)allBytes / (double)totalBytes);
        meterTableData[row][3] = new Double(newBytes / 1024.0 / 1024.0);
    }



    private DecimalFormat oneDecFormatter = new DecimalFormat("##0.0");
    private SimpleDateFormat longDateFormatter = new SimpleDateFormat("EEE dd MMM yyyy");

    /**
     * Days between dataAvailableFrom and impedoTime: the difference in milliseconds divided by
     * 86,400,000. So 36 hours gives 1.5, and the label ends in "(1.5 days)".
     */
    public void refreshRetrievalInfo(CommsSession impedo) {
        double daysData = (impedo.protocol.impedoTime.getTime() - impedo.protocol.dataAvailableFrom.getTime()) / (1000*60*60*24.0);
        containsDataFromLabel.setText("This ImpedoGraph contains recordings from " +
                                      longDateFormatter.format(impedo.protocol.dataAvailableFrom) +
                                      " (" +
                                      oneDecFormatter.format(daysData) +
                                      " days)");
    }

    /**
     * getProgress is scaled by 100 and truncated, so 0.427 sets 42 on the bar's default 0-100
     * range. The bar is left alone while no retrieval runs.
     */
    public void refreshRetrieveProgress() {
        if (retriever.isRetrieving()) {
            progressBar.setValue((int) (100*retriever.getProgress()));
        }
    }

    public void showStartRetrieving () {
        // A null string makes the painted bar show its percentage again, replacing any message
        // left by an earlier success or error.
        progressBar.setString(null);
        progressBar.setValue(0);
        progressBar.setVisible(true);
    }

    public void showRetrievalSuccessful () {
        // Fills the bar and replaces the percentage with a fixed message.
        progressBar.setValue(progressBar.getMaximum());
        progressBar.setString("Retrieval Successful");
    }

    public void showRetrievalError (String message) {
        // Leaves the bar value where it stopped and shows the message in place of the percentage.
        progressBar.setString(message);
    }
}
