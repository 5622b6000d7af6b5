/*
 * Tree-node panel showing the connection's transport and a log of timestamped messages, with the
 * newest at the top. The log table starts with one "Initialising" row dated when the panel is
 * built, and addMessage prepends rows on the Swing thread.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class ConnectionPanel extends BaseTreeNodePanel {
    public ConnectionPanel(Action saveConnection) {
        super("connect_established16.gif", "Connection");
        add(createPanel(saveConnection));
    }

    private int BORDER_SPACE = 5;
    private static double PREF = -2.0;

    /**
     * Must stay above tableModel, because field initialisers run in order and tableModel formats
     * its first row with this formatter.
     */
    private DateFormat dateFormatter = new SimpleDateFormat(
    " dd MMM yyyy  HH:mm:ss");

    private DefaultTableModel tableModel = new DefaultTableModel(new Object[][] { {
    dateFormatter.format(new Date()), " Initialising" } }, new String[] {
    "Date", "Action" });

    private JTextField connectionDescription = new JTextField();

    private JPanel createPanel(Action saveConnection) {
        JPanel panel = new JPanel(new TableLayout(new double[][] {
                { BORDER_SPACE, PREF, PREF, BORDER_SPACE, PREF, -1.0, BORDER_SPACE},
                {
                        BORDER_SPACE, PREF, PREF, PREF, -1.0,
                        BORDER_SPACE }}));

        connectionDescription.setEditable(false);
        connectionDescription.setBackground(Color.WHITE);

        panel.add(new JLabel("Connection "), "1,1, r,c");
        panel.add(connectionDescription, "2,1, l,c");
        panel.add(new JButton(saveConnection), "4,1");
        panel.add(SwingFactory.createHeader("Connection Log"), "1,3, 5,3");

        JTable table = new JTable(tableModel);
        // A disabled table takes no selection or edits, so the log is for display only.
        table.setEnabled(false);
        // Model column 0 is mapped to its view position, so the date column is found even if the
        // columns are moved.
        TableColumn dateColumn = table.getColumnModel().getColumn(
                table.convertColumnIndexToView(0));
        dateColumn.setMinWidth(50);
        dateColumn.setMaxWidth(100);
        dateColumn.setPreferredWidth(100);

        panel.add(SwingFactory.createStrippedScrollPane(table), "1,4, 5,4");
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        return panel;
    }

    public void showAddress(RecorderCommsAddress address) {
        // Shows only the transport part of the address.
        connectionDescription.setText("  " + address.getTransport().toString() + " ");
    }

    public void addMessage(final String s) {
        // Worker and timer threads log too; the table is changed on the Swing thread only, as a
        // change from another thread while the window is laid out breaks the table.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> addMessage(s));
            return;
        }
        // Inserting at row 0 puts the newest message first, and the leading space matches the
        // padding of the first row.
        tableModel.insertRow(0, new Object[] { dateFormatter.format(new Date()), " " + s });
        tableModel.fireTableStructureChanged();
    }
}
