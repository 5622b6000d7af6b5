/*
 * Builds the selection form of the delete screen: start and end date choosers, six recording-type
 * checkboxes, two action buttons, and the availability chart filling the right-hand column. The
 * widgets are public fields, so the controller can read the chosen dates and types after
 * populateSelectionPanel has run. Any property change on either date chooser is forwarded to the
 * caller's listener.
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class DeletePanelFactory {
    /**
     * All six type boxes start checked, so allRecordingTypesSelected is initially true.
     */
    public JCheckBox trendsCheck = new JCheckBox("Trends (10 min)", true);

    public JCheckBox detailedTrendsCheck = new JCheckBox("Detailed trends (3 sec)", true);

    public JCheckBox eventsCheck = new JCheckBox("Events", true);

    public JCheckBox eventWavesCheck = new JCheckBox("Event waveforms", true);

    public JCheckBox vHarmsCheck = new JCheckBox("Voltage Harmonics", true);

    public JCheckBox iHarmsCheck = new JCheckBox("Current Harmonics", true);

    public JDateChooser fromChooser = new JDateChooser("yyyy-MM-dd", false);

    public JDateChooser toChooser = new JDateChooser("yyyy-MM-dd", false);

    /**
     * True only when every one of the six boxes is checked; the controller adds trend storers to a
     * deletion only in that case.
     */
    public boolean allRecordingTypesSelected() {
        return trendsCheck.isSelected() && detailedTrendsCheck.isSelected() && eventsCheck.isSelected() &&
            eventWavesCheck.isSelected() && vHarmsCheck.isSelected() && iHarmsCheck.isSelected();
    }

    public void populateSelectionPanel(JPanel panel, JComponent availChart, Date from, Date to, final ActionListener onDateChange, Action deleteSelectedAction,
            Action deleteAllAction) {
        // There are five columns: label, gap, field, gap, and a growing chart column. Content rows
        // are the odd rows 1 to 23; the gap at row 20 grows, pushing the two buttons on rows 21
        // and 23 to the bottom.
        FormLayout layout = new FormLayout("default, 3dlu, default, 3dlu, pref:grow", "p,3dlu, p,3dlu, p,3dlu, p,3dlu, p,3dlu, p,3dlu, p,3dlu, p,3dlu, p,3dlu, p,3dlu:grow, p,3dlu, p");

        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();

        JScrollPane availScroller = SwingFactory.createStrippedScrollPane(availChart);
        availScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The horizontal bar is turned off, and 400 × 80 sets the chart's starting size.
        availScroller.setPreferredSize(new Dimension(400, 80));

        CellConstraints cc = new CellConstraints();
        // The chart spans all 23 rows of column 5, running alongside the whole form.
        builder.add(availScroller, cc.xywh(5, 1, 1, 23, "fill, fill"));

        builder.addLabel("Start date", cc.xy(1, 3));
        builder.add(fromChooser, cc.xy(3, 3));

        builder.addLabel("End date", cc.xy(1, 5));
        builder.add(toChooser, cc.xy(3, 5));

        builder.addSeparator("Type of Recordings", cc.xyw(1, 7, 3));

        builder.add(trendsCheck, cc.xyw(1, 9, 3));
        builder.add(vHarmsCheck, cc.xyw(1, 11, 3));
        builder.add(iHarmsCheck, cc.xyw(1, 13, 3));
        builder.add(detailedTrendsCheck, cc.xyw(1, 15, 3));
        builder.add(eventsCheck, cc.xyw(1, 17, 3));
        builder.add(eventWavesCheck, cc.xyw(1, 19, 3));

        builder.add(new JButton(deleteSelectedAction), cc.xyw(1, 21, 3, CellConstraints.CENTER, CellConstraints.CENTER));

        builder.add(new JButton(deleteAllAction), cc.xyw(1, 23, 3, CellConstraints.CENTER, CellConstraints.CENTER));

        // Each date is set before its listener is added, so the initial values do not trigger
        // onDateChange. The listener receives every property change, not only the date, so the
        // callback can also fire on other property updates.
        fromChooser.setDate(new Date(from.getTime()));
        fromChooser.addPropertyChangeListener(new PropertyChangeListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The event carries only this listener as its source; the controller's callback
                // does not read it.
                onDateChange.actionPerformed(new ActionEvent(this, 0, null));
            }
        });
        toChooser.setDate(new Date(to.getTime()));
        toChooser.addPropertyChangeListener(new PropertyChangeListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                onDateChange.actionPerformed(new ActionEvent(this, 0, null));
            }
        });

        panel.setLayout(new BorderLayout());
        panel.add(builder.getPanel(), BorderLayout.CENTER);
    }
}
