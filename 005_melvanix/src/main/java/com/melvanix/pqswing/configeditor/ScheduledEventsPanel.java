/*
 * Edits a scheduled-recording setup: whether it is on, when it starts, how often and how many
 * times it repeats, and what to record for how long. showTriggerMode pushes stored values into the
 * controls. The getters turn the current controls back into a start Date, an interval in seconds
 * and a duration in seconds, and many controls are public fields that other code can read
 * directly. Enablement is layered: checkSchedule applies the master checkbox to every control,
 * then checkEveryDate, checkRepeat and checkRecordParameters narrow it to the chosen options. Both
 * the master listener and showTriggerMode run them in that order so the narrowing is not
 * overwritten.
 */
package com.melvanix.pqswing.configeditor;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.toedter.calendar.JDateChooser;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;

public class ScheduledEventsPanel extends BaseTreeNodePanel {
    private static int BORDER = 10;
    private static double ROW = -2.0;

    /**
     * Locale.ROOT fixes the decimal separator as '.', so text this formatter writes, e.g. 12.34 as
     * "12.3", is accepted by Double.parseDouble in getDurationSecs.
     */
    private NumberFormat singleDigitFractionFormatter = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ROOT));
    /**
     * Pattern "0" gives plain digits such as "15", which must equal a combo item string exactly
     * for setSelectedItem in showTriggerMode to find it.
     */
    private NumberFormat integerFormatter = new DecimalFormat("0");

    public JCheckBox scheduledEventsCheck = new JCheckBox("Enable Scheduled Recording");

    private JRadioButton startAsapRadio = new JRadioButton("Immediately ", true);
    public JRadioButton startAtDateRadio = new JRadioButton("At ");
    public JTextField givenHourText = new JTextField("  00:00  ");
    public JDateChooser givenDate = new JDateChooser("yyyy-MM-dd", false);
    public JRadioButton everyHourRadio = new JRadioButton("Every ");
    /**
     * getIntervalSecs parses the selected item with Integer.parseInt, so every entry here and in
     * repeatMinutesCombo must be a plain integer string.
     */
    public JComboBox repeatHoursCombo = new JComboBox<String>(new String[]{"1", "2", "4", "6", "12", "24", "48"});
    public JRadioButton everyMinuteRadio = new JRadioButton("Every ");
    public JComboBox repeatMinutesCombo = new JComboBox<String>(new String[]{"1", "2", "5", "10", "15", "20", "30"});
    public JCheckBox onlyRepeatCheck = new JCheckBox("Repeat ");
    public JFormattedTextField repeatTimesEdit = new JFormattedTextField(integerFormatter);

    public JRadioButton waveformCyclesRadio = new JRadioButton("Waveforms");
    public JFormattedTextField waveformSecsEdit = new JFormattedTextField(singleDigitFractionFormatter);
    public JRadioButton cyclicParametersRadio = new JRadioButton("Cyclic trends");
    public JFormattedTextField cyclicSecsEdit = new JFormattedTextField(singleDigitFractionFormatter);
    public JRadioButton trendsMinuteRadio = new JRadioButton("Detail trends");
    public JFormattedTextField trendsMinuteEdit = new JFormattedTextField(singleDigitFractionFormatter);
    public JCheckBox trendsVHarmsCheck = new JCheckBox(
            "Record harmonic voltages (as selected on the Harmonics Page)");
    public JCheckBox trendsIHarmsCheck = new JCheckBox(
            "Record harmonic current and powers (as selected on the Harmonics Page)");

    public ScheduledEventsPanel() {
        super("datetime16.gif", "Scheduled Recordings");
        // timeFormatter is declared further down, but field initializers run before the
        // constructor body, so it already exists here. UTC makes "HH:mm" parse to a plain offset
        // from midnight, e.g. "01:30" becomes 5,400,000 ms with no local time-zone shift.
        timeFormatter.setTimeZone(DateUtils.UTC_TIME_ZONE);
        add(SwingFactory.createStrippedScrollPane(createPanel()));
        setTooltips();
    }

    private JPanel createPanel() {
        JPanel panel = new JPanel(new TableLayout(new double[][]{
                {BORDER, -2.0, -2.0, -2.0, -2.0, -2.0, -2.0, -1.0, BORDER},
                {5.0,
                        ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                        5.0}}));

        panel.add(SwingFactory.createMultilineLabel("Scheduled Recordings allow the capture of short sections of " +
                "detail recordings at regular intervals."), "1,1, 7,1");
        panel.add(scheduledEventsCheck, "1,2, 7,2");
        // Runs checkSchedule first and the three narrower checks only while the box is on; running
        // them first would let checkSchedule re-enable controls whose options are not chosen.
        scheduledEventsCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkSchedule();
                if (scheduledEventsCheck.isSelected()) {
                    checkEveryDate();
                    checkRepeat();
                    checkRecordParameters();
                }
            }
        });

        panel.add(SwingFactory.createHeader("Start recording"), "1,3, 7,3");
        ButtonGroup dateGroup = new ButtonGroup();
        dateGroup.add(startAtDateRadio);
        dateGroup.add(startAsapRadio);
        panel.add(startAsapRadio, "1,4, 4,4");
        panel.add(createAtDatePanel(), "1,6, 7,6");

        panel.add(SwingFactory.createHeader("Repeat the recording"), "1,7, 7,7");
        // The two repeat-unit radios share a group and a listener, so picking one clears the other
        // before checkEveryDate enables only the matching combo.
        ButtonGroup timeGroup = new ButtonGroup();
        timeGroup.add(everyHourRadio);
        timeGroup.add(everyMinuteRadio);

        panel.add(everyHourRadio, "1,8");
        everyHourRadio.addActionListener(everyDateEventListener);
        panel.add(repeatHoursCombo, "3,8");
        panel.add(new JLabel(" hour(s)"), "4,8,7,8");

        panel.add(everyMinuteRadio, "1,9");
        everyMinuteRadio.addActionListener(everyDateEventListener);
        panel.add(repeatMinutesCombo, "3,9");
        panel.add(new JLabel(" minute(s)"), "4,9,7,9");

        // repeat count row
        panel.add(onlyRepeatCheck, "1,10");
        onlyRepeatCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkRepeat();
            }
        });
        repeatTimesEdit.setHorizontalAlignment(JFormattedTextField.RIGHT);
        panel.add(repeatTimesEdit, "3,10");
        panel.add(new JLabel(" time(s)"), "4,10,6,10");


        panel.add(SwingFactory.createHeader("Parameters and duration"), "1,11, 7,11");
        // The three duration rows form one group; the two harmonics checkboxes below belong to the
        // detail-trends choice, and checkRecordParameters enables them only with it.
        ButtonGroup parametersGroup = new ButtonGroup();
        parametersGroup.add(waveformCyclesRadio);
        parametersGroup.add(cyclicParametersRadio);
        parametersGroup.add(trendsMinuteRadio);

        panel.add(waveformCyclesRadio, "1,12,4,12");
        waveformCyclesRadio.addActionListener(new RecordParametersEventListener());
        waveformSecsEdit.setHorizontalAlignment(JFormattedTextField.RIGHT);
        waveformSecsEdit.setText("00.0");
        panel.add(waveformSecsEdit, "5,12");
        panel.add(new JLabel(" second(s)"), "6,12");

        panel.add(cyclicParametersRadio, "1,13,4,13");
        cyclicParametersRadio.addActionListener(new RecordParametersEventListener());
        cyclicSecsEdit.setHorizontalAlignment(JFormattedTextField.RIGHT);
        cyclicSecsEdit.setText("00.0");
        panel.add(cyclicSecsEdit, "5,13");
        panel.add(new JLabel(" second(s)"), "6,13,7,13");

        panel.add(trendsMinuteRadio, "1,14,4,14");
        trendsMinuteRadio.addActionListener(new RecordParametersEventListener());
        trendsMinuteEdit.setHorizontalAlignment(JFormattedTextField.RIGHT);
        trendsMinuteEdit.setText("00.0");
        panel.add(trendsMinuteEdit, "5,14");
        panel.add(new JLabel(" minute(s)"), "6,14");

        panel.add(trendsVHarmsCheck, "2,15, 7,15");
        panel.add(trendsIHarmsCheck, "2,16, 7,16");
        return panel;
    }

    private JPanel createAtDatePanel() {
        JPanel atDatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        atDatePanel.add(startAtDateRadio);
        atDatePanel.add(givenHourText);
        atDatePanel.add(new JLabel(" on "));
        atDatePanel.add(givenDate);
        return atDatePanel;
    }


    private SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
    /**
     * Millisecond value of the Date that getStartDate returns when "Immediately" is chosen.
     */
    private static final long START_IMMEDIATELY_MILLIS = 1000;

    /**
     * Adds the parsed hour offset to the chosen day truncated to midnight in the default time
     * zone, e.g. that day plus "01:30" gives 01:30 on that day. The hour text is parsed before the
     * radio is checked, so unparseable text throws ParseException even when "Immediately" is
     * selected.
     */
    public Date getStartDate() throws ParseException {
        long timePart = timeFormatter.parse(givenHourText.getText()).getTime();
        Date datePart = DateUtils.truncate(givenDate.getDate(), Calendar.DATE);
        return new Date(startAtDateRadio.isSelected() ? datePart.getTime() + timePart : START_IMMEDIATELY_MILLIS);
    }

    /**
     * Minutes are used when everyMinuteRadio is selected and hours otherwise, including when
     * neither radio is selected; e.g. "15" minutes gives 900 and "2" hours gives 7200.
     */
    public int getIntervalSecs() {
        if (everyMinuteRadio.isSelected()) {
            return 60 * Integer.parseInt(repeatMinutesCombo.getSelectedItem().toString());
        } else {
            return 3600 * Integer.parseInt(repeatHoursCombo.getSelectedItem().toString());
        }
    }

    /**
     * Reads the field of the selected duration radio, falling through to detail trends when
     * neither of the others is selected. Detail trends are entered in minutes and converted, e.g.
     * "2.5" gives 150.0. Non-numeric text throws NumberFormatException.
     */
    public double getDurationSecs() {
        if (waveformCyclesRadio.isSelected()) {
            return Double.parseDouble(waveformSecsEdit.getText());
        } else if (cyclicParametersRadio.isSelected()) {
            return Double.parseDouble(cyclicSecsEdit.getText());
        } else {
            return 60.0 * Double.parseDouble(trendsMinuteEdit.getText());
        }
    }

    /**
     * The enable calls at the top are overwritten by checkSchedule at the end; the two harmonics
     * checkboxes also take their selection, not just their enablement, from enabled.
     */
    public void showTriggerMode(boolean enabled, boolean asap, Date start, boolean hourly, int waitHours,
                                int waitMin, int repeat, double durationSecs) {
        scheduledEventsCheck.setSelected(enabled);
        startAtDateRadio.setEnabled(enabled);
        givenDate.setEnabled(enabled);
        givenHourText.setEnabled(enabled);
        everyHourRadio.setEnabled(enabled);
        everyMinuteRadio.setEnabled(enabled);
        waveformCyclesRadio.setEnabled(enabled);
        cyclicParametersRadio.setEnabled(enabled);

        repeatHoursCombo.setEnabled(enabled);
        repeatMinutesCombo.setEnabled(enabled);
        onlyRepeatCheck.setEnabled(enabled);
        repeatTimesEdit.setEditable(enabled);
        trendsMinuteRadio.setEnabled(enabled);
        waveformSecsEdit.setEditable(enabled);
        cyclicSecsEdit.setEditable(enabled);
        trendsMinuteEdit.setEditable(enabled);
        trendsVHarmsCheck.setSelected(enabled);
        trendsIHarmsCheck.setSelected(enabled);

        startAsapRadio.setSelected(asap);
        startAtDateRadio.setSelected(!asap);
        givenHourText.setText(DateFormatUtils.format(start, "HH:mm"));
        givenDate.setDate(start);
        everyHourRadio.setSelected(hourly);
        everyMinuteRadio.setSelected(!hourly);

        // A non-editable JComboBox ignores setSelectedItem for a value not in its list, so e.g.
        // waitHours 3 leaves the previous hour selection in place.
        repeatHoursCombo.setSelectedItem(integerFormatter.format(waitHours));
        repeatMinutesCombo.setSelectedItem(integerFormatter.format(waitMin));
        // A repeat of 0 or less clears the Repeat checkbox, and checkRepeat then locks the count
        // field, though the count is still written.
        onlyRepeatCheck.setSelected(repeat > 0);
        repeatTimesEdit.setText(integerFormatter.format(repeat));
        // One duration fills both seconds fields with one fractional digit, while the minutes
        // field gets whole minutes rounded up: 90 seconds shows as "2", which getDurationSecs
        // later reads back as 120.0.
        waveformSecsEdit.setText(singleDigitFractionFormatter.format(durationSecs));
        cyclicSecsEdit.setText(singleDigitFractionFormatter.format(durationSecs));
        trendsMinuteEdit.setText(integerFormatter.format((int) Math.ceil(durationSecs / 60)));
        checkSchedule();
        if (scheduledEventsCheck.isSelected()) {
            checkEveryDate();
            checkRepeat();
            checkRecordParameters();
        }
    }

    /**
     * Applies the master checkbox to every control on the page, including the date chooser's
     * spinner, without looking at any sub-option.
     */
    private void checkSchedule() {
        startAtDateRadio.setEnabled(scheduledEventsCheck.isSelected());
        startAsapRadio.setEnabled(scheduledEventsCheck.isSelected());
        startAtDateRadio.setEnabled(scheduledEventsCheck.isSelected());
        givenHourText.setEnabled(scheduledEventsCheck.isSelected());
        givenDate.setEnabled(scheduledEventsCheck.isSelected());
        givenDate.getSpinner().setEnabled(scheduledEventsCheck.isSelected());
        everyHourRadio.setEnabled(scheduledEventsCheck.isSelected());
        everyMinuteRadio.setEnabled(scheduledEventsCheck.isSelected());
        repeatHoursCombo.setEnabled(scheduledEventsCheck.isSelected());
        repeatMinutesCombo.setEnabled(scheduledEventsCheck.isSelected());
        onlyRepeatCheck.setEnabled(scheduledEventsCheck.isSelected());
        repeatTimesEdit.setEditable(scheduledEventsCheck.isSelected());
        waveformCyclesRadio.setEnabled(scheduledEventsCheck.isSelected());
        cyclicParametersRadio.setEnabled(scheduledEventsCheck.isSelected());
        trendsMinuteRadio.setEnabled(scheduledEventsCheck.isSelected());
        waveformSecsEdit.setEditable(scheduledEventsCheck.isSelected());
        cyclicSecsEdit.setEditable(scheduledEventsCheck.isSelected());
        trendsMinuteEdit.setEditable(scheduledEventsCheck.isSelected());
        trendsIHarmsCheck.setEnabled(scheduledEventsCheck.isSelected());
        trendsVHarmsCheck.setEnabled(scheduledEventsCheck.isSelected());
        everyMinuteRadio.setEnabled(scheduledEventsCheck.isSelected());
    }

    private ActionListener everyDateEventListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            checkEveryDate();
        }
    };

    /**
     * Only the combo of the selected repeat unit stays enabled; with neither radio selected, both
     * are disabled.
     */
    private void checkEveryDate() {
        repeatHoursCombo.setEnabled(everyHourRadio.isSelected());
        repeatMinutesCombo.setEnabled(everyMinuteRadio.isSelected());
    }

    private void checkRepeat() {
        repeatTimesEdit.setEditable(onlyRepeatCheck.isSelected());
    }

    private class RecordParametersEventListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            checkRecordParameters();
        }
    }

    /**
     * Each duration field is editable only with its own radio, and the harmonics checkboxes are
     * enabled only for detail trends.
     */
    private void checkRecordParameters() {
        waveformSecsEdit.setEditable(waveformCyclesRadio.isSelected());
        cyclicSecsEdit.setEditable(cyclicParametersRadio.isSelected());
        trendsMinuteEdit.setEditable(trendsMinuteRadio.isSelected());
        trendsVHarmsCheck.setEnabled(trendsMinuteRadio.isSelected());
        trendsIHarmsCheck.setEnabled(trendsMinuteRadio.isSelected());
    }

    /**
     * These ranges are hints for the user; nothing in this class checks input against them.
     */
    private void setTooltips() {
        givenHourText.setToolTipText("Enter a time (hh:mm) between 00:00 and 23:59");
        repeatTimesEdit.setToolTipText("Enter a value between 1 and 1000");
        waveformSecsEdit.setToolTipText("Enter a duration between 0.01 and 3 seconds");
        cyclicSecsEdit.setToolTipText("Enter a duration between 1 and 60 seconds");
        trendsMinuteEdit.setToolTipText("Enter a duration between 1 and 1440 minutes");
    }

}
