/*
 * Builds a panel where the user picks a stored chart layout and opens a trend chart window for the
 * event last passed to showEvent. init keeps the window controller before building the content,
 * because filling the two layout combos reads the layout store through that controller. Each
 * section (cyclic phasor trends and three-second detail trends) is laid out only when its layout
 * list is non-empty. Its Show button opens a new TrendCharterController window for the stored
 * event.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.settings.ChartLayoutStore;
import com.melvanix.pqswing.trendcharter.TrendCharterController;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.jgoodies.swing.panels.SimpleInternalFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LayoutSelectionPreview implements IEventViewController {

    private SimpleInternalFrame panel = new SimpleInternalFrame(
            SwingFactory.getIcon("linechart16.gif") , "Layout Selection Preview");

    private WindowController windowController;
    private static int BORDER = 10;
    private static double ROW = -2;
    private JComboBox phasorTrendsCombo = new JComboBox(new String[]{});
    private JComboBox detailTrendsCombo = new JComboBox(new String[]{});
    private JButton phasorButton = new JButton("Show");
    private JButton detailButton = new JButton("Show");

    public void init(WindowController wc) {
        this.windowController = wc;
        panel.setContent(SwingFactory.createStrippedScrollPane(createPanel()));
    }

    private JPanel createPanel() {
        // Column 1 holds labels, 2 the combo, 3 a fixed 10-wide gap and 4 the button; row 0 is the
        // border, rows 1–2 hold the phasor header and selector, rows 3–4 the detail ones.
        JPanel pan = new JPanel(
                new TableLayout(new double[][] {
                        { BORDER, -2, -2, 10, -2, -1, BORDER },
                        { BORDER, ROW, ROW, ROW, ROW, ROW  } }
                ));

        // Must run before the size checks below, since both combos start with empty models and
        // only get entries here.
        populateLayoutSelectors();

        // An empty layout list leaves the whole section off the panel, so its button and listener
        // are never created or reachable.
        if (phasorTrendsCombo.getModel().getSize() != 0) {
            pan.add(SwingFactory.createHeader("Phasor Trends (every cycle)"), "1,1, 5,1");
            addParameterToRow(pan, 2, "Cyclic trend layout ", phasorTrendsCombo, phasorButton);
            phasorButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Non-null here because the section exists only for a non-empty list whose
                    // index 0 was selected during population.
                    String selectedLayout = phasorTrendsCombo.getSelectedItem().toString();
                    doShowPhasors(selectedLayout);
                }
            });
        }
        if (detailTrendsCombo.getModel().getSize() != 0) {
            pan.add(SwingFactory.createHeader("Detail Trends (every 3 seconds)"), "1,3, 5,3");
            addParameterToRow(pan, 4, "Detail trend layout ", detailTrendsCombo, detailButton);
            detailButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String selectedLayout = detailTrendsCombo.getSelectedItem().toString();
                    doShowDetailTrends(selectedLayout);
                }
            });
        }

        return pan;
    }

    /**
     * Puts the label in column 1, the combo in column 2 and the button in column 4 of the given
     * row, leaving column 3 as the gap.
     */
    private void addParameterToRow(JPanel pan, int row, String title, JComboBox valueField, JButton button) {
        pan.add(new JLabel(title), "1," + row + ", r,c");
        pan.add(valueField, "2," + row);
        pan.add(button, "4," + row);
    }

    public JPanel getPanel() {
        return panel;
    }

    private RecordedEvent selectedEvent = null;

    /**
     * Only records the event for the Show buttons to use later; nothing on the panel changes, and
     * it always reports success.
     */
    public boolean showEvent(RecordedEvent theEvent) {
        this.selectedEvent = theEvent;
        return true;
    }

    private void populateLayoutSelectors() {
        // Each combo is filled in its own try so a failing lookup for one list still lets the
        // other be filled.
        ChartLayoutStore layouts = windowController.context.chartLayoutStore;
        try {
            phasorTrendsCombo.setModel(new DefaultComboBoxModel(layouts.listLayouts(ChartLayoutStore.EVENT_LAYOUTS).toArray()));
            // On an empty list Swing rejects index 0 with an exception, which is printed; the
            // combo stays empty and createPanel then omits that section.
            phasorTrendsCombo.setSelectedIndex(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            detailTrendsCombo.setModel(new DefaultComboBoxModel(layouts.listLayouts(ChartLayoutStore.SEC3_LAYOUTS).toArray()));
            detailTrendsCombo.setSelectedIndex(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doShowDetailTrends(String layoutToShow) {
        try {
            TrendCharterController trender = new TrendCharterController(windowController.context);
            // Relies on showEvent having stored an event; a null event makes this dereference
            // throw, and the catch reports it through showActionError.
            trender.doShowDetailTrend(layoutToShow, selectedEvent.getMeterPointName(), selectedEvent);
            windowController.createNewWindow(trender).showWindow();
        } catch (Exception ex) {
            windowController.showActionError("Showing detail trends", ex);
        }
    }

    private void doShowPhasors(String layoutToShow) {
        try {
            TrendCharterController trender = new TrendCharterController(windowController.context);
            trender.doShowEvent(selectedEvent.getClassification().toString(), selectedEvent.getMeterPointName(),
                    selectedEvent, windowController.context.globalPreferencesStore.getPreferences().eventPreviewPrePostSeconds,
                    layoutToShow);
            // Set after the event is loaded and before the window is created and shown.
            trender.showPhasorAnimation = true;
            windowController.createNewWindow(trender).showWindow();
        } catch (Exception ex) {
            windowController.showActionError("Showing event phasors", ex);
        }
    }


}
