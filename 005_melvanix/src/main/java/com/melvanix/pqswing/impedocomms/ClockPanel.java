/*
 * Tree-node panel showing the device clock from protocol.impedoTime, the reference clock it syncs
 * to, their difference and the clock settings. refreshClocks rewrites the live fields from a
 * CommsSession's protocol times each time it is called. refreshCompleteUI fills the settings
 * fields and the reference-clock label from its clockSettings. The reference is the GPS time when
 * syncing from serial and the PC system time otherwise.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.impedo1.CommsSession;

import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ClockPanel extends BaseTreeNodePanel {
    public ClockPanel(Action syncClock, Action changeClockConfig) {
        super("clock16.gif", "Clock");
        add(constructUI(syncClock, changeClockConfig));
        // Formatting a millisecond duration as a date in GMT adds no zone offset, so 90,500 ms
        // prints as 00:01:30, and hours wrap past 24.
        intervalFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private JTextField impedoClockText = new JTextField();
    private JTextField pcClockText = new JTextField();
    private JTextField clockDifferenceText = new JTextField();
    private JTextField syncTimeLeftText = new JTextField();
    private JTextField timeSourceText = new JTextField();
    private JTextField gpsModeText = new JTextField();
    private JTextField gpsBaudText = new JTextField();
    private JTextField gpsProtocolText = new JTextField();

    private JLabel timeSourceLabel = new JLabel();

    /**
     * clockFormatter uses the default time zone, unlike intervalFormatter.
     */
    private SimpleDateFormat clockFormatter = new SimpleDateFormat(
            "  dd MMM yyyy  HH:mm:ss  ");
    private SimpleDateFormat intervalFormatter = new SimpleDateFormat(
            "HH:mm:ss");

    private static final double BORDER = 5;
    private static final double ROW = -2.0;

    /**
     * Puts the label, a read-only white value field and the optional comp at column positions 1, 3
     * and 5 of the given row, skipping comp when it is null.
     */
    private static void addParameterToRow(JPanel panel, int row, JLabel label,
                                          JTextField valueField, JComponent comp) {
        panel.add(label, "1," + row + ", r,c");
        valueField.setEditable(false);
        valueField.setBackground(Color.WHITE);
        panel.add(valueField, "3," + row + ",f,c");
        if (comp != null)
            panel.add(comp, "5," + row + ",l,b");
    }

    private JPanel constructUI(Action syncClock, Action changeClockConfig) {
        JPanel panel = new JPanel(new TableLayout(new double[][] {
                { BORDER,
                        ROW, BORDER, -2.0, BORDER,
                        -1.0, BORDER
                },
                {
                    // rows
                    BORDER, ROW, ROW, ROW, ROW, ROW,
                    ROW, ROW, ROW, ROW, ROW, BORDER
                } }));

        panel.add(SwingFactory.createHeader("Live Clocks"), "1,1, 5,1");

        impedoClockText.setMinimumSize(new Dimension(220, 1));
        addParameterToRow(panel, 2, new JLabel("ImpedoGraph Clock"), impedoClockText, null);
        addParameterToRow(panel, 3, timeSourceLabel, pcClockText, null);
        addParameterToRow(panel, 4, new JLabel("Difference"), clockDifferenceText, new JButton(syncClock));
        addParameterToRow(panel, 5, new JLabel("Sync Time Left"), syncTimeLeftText, null);

        panel.add(SwingFactory.createHeader("Clock Settings"), "1,6, 5,6");
        addParameterToRow(panel, 7, new JLabel("Time Source"), timeSourceText, new JButton(changeClockConfig));
        addParameterToRow(panel, 8, new JLabel("GPS port mode"), gpsModeText, null);
        addParameterToRow(panel, 9, new JLabel("GPS port protocol"), gpsProtocolText, null);
        addParameterToRow(panel, 10, new JLabel("GPS port baud rate"), gpsBaudText, null);

        return panel;
    }

    /**
     * Reused by each refreshClocks call, first for the absolute difference and then for the sync
     * time left.
     */
    private Date lag = new Date();

    public void refreshClocks(CommsSession impedo) {
        impedoClockText.setText(clockFormatter.format(impedo.protocol.impedoTime));

        Date syncClock = !impedo.clockSettings.syncingFromSerial() ? impedo.protocol.systemTime : impedo.protocol.gpsTime;
        pcClockText.setText(clockFormatter.format(syncClock));

        // Positive when the reference is ahead: a reference of 12:00:05 against a device time of
        // 12:00:00 gives 5000 ms, shown as "00:00:05 lagging", and zero shows as leading.
        long diff = syncClock.getTime() - impedo.protocol.impedoTime.getTime();
        lag.setTime(Math.abs(diff));

        clockDifferenceText.setText(intervalFormatter.format(lag) + (diff > 0 ? " lagging" : " leading"));

        // secsTillSyncDone is in seconds, so it is scaled to milliseconds before formatting.
        lag.setTime(1000L * impedo.protocol.secsTillSyncDone);
        syncTimeLeftText.setText(intervalFormatter.format(lag));

        // These checks run after the normal text so that their messages overwrite it; when both
        // hold, the second leaves "Waiting for lock" in the time-left field.
        if (impedo.clockSettings.syncingFromSerial()) {
            // A lastSync above 5000 marks GPS as absent and blanks the difference and the time
            // left.
            if (impedo.protocol.lastSync > 5000L) {
                pcClockText.setText("GPS not connected");
                clockDifferenceText.setText("");
                syncTimeLeftText.setText("");
            }

            // A reference more than 10,000 ms ahead with no sync time left shows waiting instead
            // of a difference.
            if (diff > 10000L && impedo.protocol.secsTillSyncDone == 0) {
                clockDifferenceText.setText("");
                syncTimeLeftText.setText("Waiting for lock");
            }
        }
    }

    public void refreshCompleteUI(CommsSession impedo) {
        timeSourceLabel.setText(impedo.clockSettings.syncingFromSerial() ? "GPS port Clock" : "Local PC Clock");
        timeSourceText.setText(impedo.clockSettings.syncingFromSerial() ? "GPS port" : "PC Clock");
        gpsProtocolText.setText(impedo.clockSettings.timeProtocol);
        gpsBaudText.setText("" + impedo.clockSettings.baudRate);
        // Serial sync shows RS232 with echo or RS485, chosen by broadcasting; PC sync shows
        // Broadcasting or Disabled.
        gpsModeText.setText(impedo.clockSettings.syncingFromSerial() ? (impedo.clockSettings
                .isBroadcasting() ? "RS232 (echo to RS485)" : "RS485") : (impedo.clockSettings
                .isBroadcasting() ? "Broadcasting" : "Disabled"));
    }
}
