/*
 * Holds the export window's input controls as public fields and lays them out into a caller's
 * panel. populate groups the four format radios, places the date choosers, recording-type
 * checkboxes, format radios and export button in a left column beside the availability chart,
 * seeds both choosers from the given dates and makes either chooser call onDateChange on any
 * property change. ExportController reads these fields directly to decide what to export and in
 * which format.
 */
package com.melvanix.pqswing.manager;

import com.melvanix.pqswing.commons.SwingFactory;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class ExportPanelFactory {

    /**
     * The pattern shows dates only, with no time of day.
     */
    public JDateChooser fromChooser = new JDateChooser("yyyy-MM-dd", false);
    public JDateChooser toChooser = new JDateChooser("yyyy-MM-dd", false);

    public JRadioButton formatPqdifRadio = new JRadioButton("PQDIF (IEEE1159.3)");
    public JRadioButton formatEskomDbRadio = new JRadioButton("Eskom Db");
    public JRadioButton formatPqtfRadio = new JRadioButton("PQTF");
    /**
     * Starts selected, so one format is chosen before the user picks any.
     */
    public JRadioButton formatImpedoDataRadio = new JRadioButton("ImpedoData", true);

    /**
     * Trends and Events start checked; the others start unchecked.
     */
    public JCheckBox recTrendsCheck = new JCheckBox("Trends (10 min)", true);
    public JCheckBox recDetailTrendsCheck = new JCheckBox("Detailed Trends (3 sec)");
    public JCheckBox recEventsCheck = new JCheckBox("Events", true);
    public JCheckBox recEventWavesCheck = new JCheckBox("Event Waveforms");
    public JCheckBox recVHarmsCheck = new JCheckBox("Voltage Harmonics");
    public JCheckBox recIHarmsCheck = new JCheckBox("Current Harmonics");
    public JCheckBox recLegacyFilesCheck = new JCheckBox("Legacy files (REV, REP)");

    private CellConstraints cc = new CellConstraints();

    public void populate(JPanel panel, JComponent availChart, Date from, Date to, ActionListener onDateChange, Action exportAction) {

        // Grouping makes the four format radios mutually exclusive, so selecting one clears the
        // rest.
        ButtonGroup formatButtons = new ButtonGroup();
        formatButtons.add(formatImpedoDataRadio);
        formatButtons.add(formatPqdifRadio);
        formatButtons.add(formatEskomDbRadio);
        formatButtons.add(formatPqtfRadio);

        // Re-checks Trends on each populate call; the other boxes keep their state.
        recTrendsCheck.setSelected(true);

        // Columns are label, gap, control, gap and a growing chart column; rows alternate content
        // rows (odd, 1 to 35) with 3dlu gaps, and only the last row grows.
        FormLayout layout = new FormLayout("default, 3dlu, default, 3dlu, pref:grow",
                                           "p,3dlu," +      //  1
                                           " p,3dlu, " +    //  3
                                           " p,3dlu, " +    //  5
                                           " p,3dlu, " +    //  7
                                           " p,3dlu, " +    //  9
                                           " p,3dlu, " +    // 11
                                           " p,3dlu, " +    // 13
                                           " p,3dlu, " +    // 15
                                           " p,3dlu, " +    // 17
                                           " p,3dlu, " +    // 19
                                           " p,3dlu, " +    // 21
                                           " p,3dlu, " +    // 23
                                           " p,3dlu, " +    // 25
                                           " p,3dlu, " +    // 27
                                           " p,3dlu, " +    // 29
                                           " p,3dlu, " +    // 31
                                           " p,3dlu, " +    // 33
                                           " p:grow");      // 35
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();

        JScrollPane availScroller = SwingFactory.createStrippedScrollPane(availChart);
        availScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Horizontal scrolling is off, so the chart width follows the column, starting from a 400
        // by 80 preferred size.
        availScroller.setPreferredSize(new Dimension(400, 80));
        // Spans column 5 from row 3 across 31 rows to row 33, so the chart sits beside every
        // control down to the export button.
        builder.add(availScroller, cc.xywh(5,3,1,31, "fill, fill"));

        builder.addLabel("Start date", cc.xy(1, 3));
        builder.add(fromChooser, cc.xy(3, 3));

        builder.addLabel("End date", cc.xy(1, 5));
        builder.add(toChooser, cc.xy(3, 5));

        builder.addSeparator("Type of Recordings", cc.xyw(1,  7, 3));

        builder.add(recTrendsCheck,        cc.xyw(1,  9, 3));
        builder.add(recDetailTrendsCheck,  cc.xyw(1, 11, 3));
        builder.add(recEventsCheck,        cc.xyw(1, 13, 3));
        builder.add(recVHarmsCheck,        cc.xyw(1, 15, 3));
        builder.add(recEventWavesCheck,    cc.xyw(1, 17, 3));
        builder.add(recIHarmsCheck,        cc.xyw(1, 19, 3));
        builder.add(recLegacyFilesCheck,   cc.xyw(1, 21, 3));

        builder.addSeparator("Output file type", cc.xyw(1, 23, 3));

        builder.add(formatImpedoDataRadio, cc.xyw(1, 25, 3));
        builder.add(formatEskomDbRadio,    cc.xyw(1, 27, 3));
        builder.add(formatPqdifRadio,      cc.xyw(1, 29, 3));
        builder.add(formatPqtfRadio,       cc.xyw(1, 31, 3));

        // The button wraps the given Action, so disabling that Action also disables the button.
        builder.add(new JButton(exportAction), cc.xyw(1, 33, 3, "center, bottom"));

        // Set before the listener is attached, so seeding the date does not call onDateChange; the
        // copy keeps the chooser from sharing the caller's Date object.
        fromChooser.setDate(new Date(from.getTime()));
        fromChooser.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Fires on every property change of the chooser, not only date changes.
                onDateChange.actionPerformed(new ActionEvent(this, 0, null));
            }
        });

        toChooser.setDate(new Date(to.getTime()));
        toChooser.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                onDateChange.actionPerformed(new ActionEvent(this, 0, null));
            }
        });

        // Replaces the panel's layout with BorderLayout and fills its center, which leaves SOUTH
        // free for the buttons ExportController adds.
        panel.setLayout(new BorderLayout());
        panel.add(builder.getPanel(), BorderLayout.CENTER);
    }

}
