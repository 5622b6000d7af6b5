/*
 * Shows a summary of the recordings held by the recorder: a five-row table, a progress bar of
 * unretrieved storage, the date of the last retrieval and two rows of buttons built from the
 * caller's actions. refresh is the single entry point. It reads the unretrieved size and the last
 * retrieval date from the retrieval service, and then calls refreshRecordingsInfo, which writes
 * the session's status into the array backing the table and fires a data change. If the service
 * fails, the bar shows zero and the date shows "Never", and the table is still filled.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.DoubleTableCellRenderer;
import com.melvanix.pqswing.util.swing.SimpleTableModel;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.provo2.VectoProvoNativeRetrievalService;
import com.melvanix.recorders.vecto1.VectoCommsSession;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * RecordingsPanel displays a summary of the recordings on the VECTO and of their retrieval
 */
public class RecordingsPanel extends BaseTreeNodePanel
{
  private String[] meterTableColumns     = { "Type of Recording", "In Progress", "Event Count", "Size"};
  /**
   * Row order is fixed; refreshRecordingsInfo writes by row index, so these rows must stay in step
   * with the ids it reads. The null cells stay empty until the first refresh.
   */
  private Object[][] meterTableData      = { {" Recorder Event",        null,null,null},
                                             {" Interruption/Dip/Swell", null,null,null},
                                             {" Trend",                  null,null,null},
                                             {" Voltage Transient",      null,null,null},
                                             {" Relay Output",           null,null,null} };
  private SimpleTableModel tableModel;


  private JProgressBar storageBar = new JProgressBar();

  /**
   * An int, widened to double when it is placed in the layout array.
   */
  private int BORDER_SPACE = 5;  //local BORDER value used in placing components
  private double HEADER_SPACE = -2D;

  public RecordingsPanel(Action startRetrieval, Action stopRetrieval, Action viewEvents, Action viewTrends, Action generateReports) {
    super("import16.gif","Recordings");
    add(createPanel(startRetrieval, stopRetrieval, viewEvents, viewTrends, generateReports));
  }

  /**
   * Although declared after the constructor, this initializer runs before the constructor body, so
   * the field exists when createPanel uses it.
   */
  private JTextField previousRetrievalText   = new JTextField();


  private JPanel createPanel(Action startRetrieval, Action stopRetrieval, Action viewEvents, Action viewTrends, Action generateReports) {
  	// The model wraps meterTableData, the same array that refreshRecordingsInfo later writes into.
  	tableModel = new SimpleTableModel(meterTableData, meterTableColumns);

    JPanel panel = new JPanel(new TableLayout(new double[][] {{BORDER_SPACE, -2D, BORDER_SPACE, -1D, BORDER_SPACE},
                                                              {BORDER_SPACE, -2D, -2D, BORDER_SPACE, -2D, BORDER_SPACE,
                                                               -2D, -2D, -2D, -2D, -2D,
                                                               HEADER_SPACE, -2D, -2D}}));

    // create table and add to panel
    JTable table = new JTable(tableModel);
    // Columns 2 and 3 use number renderers for the Double values written at refresh; column 1
    // holds "Yes"/"No" strings and keeps the default renderer.
    table.getColumnModel().getColumn(2).setCellRenderer(new DoubleTableCellRenderer("0 "));
    table.getColumnModel().getColumn(3).setCellRenderer(new DoubleTableCellRenderer("0.00 KBytes "));
    table.setRowSelectionAllowed(false);
    table.setPreferredScrollableViewportSize(new Dimension(-1,100));
    table.getColumn(meterTableColumns[0]).setPreferredWidth(150);
    // A disabled table takes no edits or selections, so it only displays values.
    table.setEnabled(false);

    panel.add(new JLabel("Summary of all recordings since configuration (only a subset may still be available for retrieval)"), "1,1, 3,1");
    panel.add( SwingFactory.createStrippedScrollPane(table), "1,2, 3,2");
    panel.add(new JLabel("Unretrieved Recordings"), "1,4, r,c");
    storageBar.setStringPainted(true);
    panel.add(storageBar, "3,4");
    panel.add(new JLabel("Previous Retrieval"), "1,6, r,c");
    previousRetrievalText.setEditable(false);
    previousRetrievalText.setBackground(Color.WHITE);
    panel.add(previousRetrievalText, "3,6, l,c");

    // Start and stop retrieval share row 7 under the storage and date rows; the three viewing
    // actions go in row 11 below their header.
    panel.add(createButtonPanel(new Action[] {startRetrieval,stopRetrieval}), "1,7, 3,7");

    panel.add(SwingFactory.createHeader("Retrieved Recordings"), "1,9, 3,9");
    panel.add(new JLabel("After successful retrieval, recordings can be viewed:"), "1,10, 3,10");
    panel.add(createButtonPanel(new Action[] {viewEvents,viewTrends,generateReports}), "1,11, 3,11");

    return panel;
  }

    /**
     * Adds one left-aligned button per action, in array order.
     */
    private JPanel createButtonPanel(Action[] actions){
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        for (int i = 0; i < actions.length; i++) {
            buttonPanel.add(new JButton(actions[i]));
        }
        return buttonPanel;
    }


    private String yesNo(boolean b) {
    // The leading space matches the leading space in the row labels.
    return " " + (b ? "Yes" : "No");
  }

  private double numkBytes(VectoCommsSession commsSession, byte id) {
    // Converts the event size from bytes to kilobytes; 3072 bytes gives 3.0, shown as "3.00
    // KBytes".
    return commsSession.status.getEventsSize(commsSession.contents.config, id) / 1024D;
  }

  /**
   * Each row takes three values for one event id: the in-trigger flag, the recorded count and the
   * size.
   */
  private void refreshRecordingsInfo(VectoCommsSession commsSession) {


    //Recorder Events
    meterTableData[0][1] = yesNo(commsSession.status.isInTrigger((byte) 2));
    meterTableData[0][2] = new Double(commsSession.status.getNumEventsRecorded((byte) 2));
    meterTableData[0][3] = new Double(numkBytes(commsSession, (byte) 2));

    //Interruption and Swell/Sag
    meterTableData[1][1] = yesNo(commsSession.status.isInTrigger((byte) 3));
    meterTableData[1][2] = new Double(commsSession.status.getNumEventsRecorded((byte) 3));
    // This row's size adds the sizes for ids 3 and 4, while its in-progress flag and count read
    // only id 3.
    meterTableData[1][3] = new Double(numkBytes(commsSession, (byte) 3) + numkBytes(commsSession, (byte) 4));

    //Trends
    meterTableData[2][1] = yesNo(commsSession.status.isInTrigger((byte) 6));
    meterTableData[2][2] = new Double(commsSession.status.getNumEventsRecorded((byte) 6));
    meterTableData[2][3] = new Double(numkBytes(commsSession, (byte) 6));

    //Voltage Transients
    meterTableData[3][1] = yesNo(commsSession.status.isInTrigger((byte) 5));
    meterTableData[3][2] = new Double(commsSession.status.getNumEventsRecorded((byte) 5));
    meterTableData[3][3] = new Double(numkBytes(commsSession, (byte) 5));

    //Relay Output
    meterTableData[4][1] = yesNo(commsSession.status.isInTrigger((byte) 7));
    meterTableData[4][2] = new Double(commsSession.status.getNumEventsRecorded((byte) 7));
    meterTableData[4][3] = new Double(numkBytes(commsSession, (byte) 7));

    // The array is changed in place, so the change event is what makes the table repaint the new
    // values.
    tableModel.fireTableDataChanged();


  }


  /*******************************************************************************************************************/
  /********************************************       Refresh      ***************************************************/
  /*******************************************************************************************************************/

  public void refresh(VectoCommsSession commsSession, VectoProvoNativeRetrievalService retriever) {
    // The bar's maximum is the session's memEnd, and its value is the service's unretrieved size.
    storageBar.setMaximum(commsSession.status.memEnd - 0);
    int unretrieved = 0;
    try {
      // An IOException leaves unretrieved at 0, so the bar shows "0 record(s)".
      unretrieved = retriever.getUnretrievedStorageSize();
    } catch (IOException e) {
      //shown as zero when the size cannot be read
    }
    storageBar.setValue(unretrieved);
    storageBar.setString(unretrieved+" record(s)");
    String date = "Never";
    try {
      // Any Throwable raised while getting or formatting the date leaves "Never" in place.
      date = java.text.SimpleDateFormat.getDateInstance(java.text.SimpleDateFormat.MEDIUM).format(
                retriever.getDateOfMostRecentRetrieval());
    } catch (Throwable e) {
      //shown as "Never" when no retrieval date is available
    }
    previousRetrievalText.setText("  "+date+"  ");

    // The table is filled last, after the bar and the date, and from the session only, so a failed
    // service call does not stop it.
    refreshRecordingsInfo(commsSession);
  }

}
