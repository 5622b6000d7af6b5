/*
 * Drives the Delete Recordings window: a chart shows the availability of the chosen meter points
 * with a highlighted date range, and the user picks dates and recording types before matching
 * recording files and configs are deleted through the context's data source. doShow supplies the
 * meter points, composeUI binds the two delete actions and builds the panel through
 * DeletePanelFactory, and date changes feed back into the chart's highlight. A flag set for the
 * length of either delete action makes mayBeClosed refuse to close the window meanwhile.
 */
package com.melvanix.pqswing.manager;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.pq.query.configs.CommonParameters;
import com.melvanix.pqswing.charts.AvailabilityChartController;
import com.melvanix.pqswing.charts.AvailabilityChartView;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.mainmenu.MainMenuController;
import com.melvanix.util.time.DateUtils;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JPanel;

public class DeleteController implements IWindowContentController {
    private static final long MS_IN_DAY = 86400000L;

    private AvailabilityChartView availView = new AvailabilityChartView();

    private AvailabilityChartController availController;

    private WindowController wc;

    private Action actionDeleteSelected;

    private Action actionDeleteAll;

    public DeleteController(GUIContext context) {
        availView.showHighlight = true;
        // MS_IN_DAY is long, so the product is computed in long arithmetic: 4 weeks gives 4 ×
        // 86400000 × 7 = 2419200000 ms, which is beyond the int range.
        availView.timeIntervalMillis = context.globalPreferencesStore.getPreferences().availabilityViewTimeIntervalInWeeks * MS_IN_DAY * 7L;

        availController = new AvailabilityChartController(availView, context.dataSource, "Storer.Trend.AveParams");
    }

    private DeletePanelFactory viewFactory = new DeletePanelFactory();

    @SuppressWarnings("synthetic-access")
    public void doShow(String[] meterPoints) {
        availView.meterPoints = Arrays.asList(meterPoints);
    }

    @Override
    public void composeUI(WindowController windowController, JPanel panel) {
        wc = windowController;

        wc.setTitle("delete16.gif", "Delete Recordings", null);

        // The strings match the method names doDeleteSelected and doDeleteAll below, so renaming
        // those methods means changing these strings too.
        actionDeleteSelected = wc.bindAction("delete-deleter-command", this, "doDeleteSelected");
        actionDeleteAll = wc.bindAction("delete_all-deleter-command", this, "doDeleteAll");

        availController.moveToLatestRecordings(new Date(), 1);
        showCurrentSelection();

        // The factory copies the view's current highlight start and end into the date choosers, so
        // both must already be set at this point.
        viewFactory.populateSelectionPanel(panel, availView.ganttChart, availView.highlightStart, availView.highlightEnd, new ActionListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void actionPerformed(ActionEvent e) {
                // Something has changed, probably JDateChooser's
                refreshAvailability();
            }
        }, actionDeleteSelected, actionDeleteAll);
    }

    @SuppressWarnings("synthetic-access")
    private void refreshAvailability() {
        // Copies are stored, and the end is moved one day past the chosen End date so that the
        // whole of that day lies inside the highlighted range.
        availView.highlightStart = new Date(viewFactory.fromChooser.getDate().getTime());
        availView.highlightEnd = new Date(viewFactory.toChooser.getDate().getTime() + MS_IN_DAY);

        showCurrentSelection();
    }

    private void showCurrentSelection() {
        availController.refreshView();
    }

    /**
     * Builds the union of storer names for the checked types; with nothing checked the set is
     * empty, and delete then removes no files, only orphaned configs.
     */
    private Set<String> getSelectedStorers() {
        Set<String> storers = new HashSet<String>();
        if (viewFactory.detailedTrendsCheck.isSelected()) {
            storers.addAll(Arrays.asList(CommonParameters.STORERS_DETAILTRENDS));
        }
        if (viewFactory.eventsCheck.isSelected()) {
            storers.addAll(Arrays.asList(CommonParameters.STORERS_EVENTS_WITH_RMSCYCLETRENDS));
        }
        if (viewFactory.eventWavesCheck.isSelected()) {
            storers.addAll(Arrays.asList(CommonParameters.STORERS_WAVEFORMS));
        }
        if (viewFactory.vHarmsCheck.isSelected()) {
            storers.addAll(Arrays.asList(CommonParameters.STORERS_VHARMS));
        }
        if (viewFactory.iHarmsCheck.isSelected()) {
            storers.addAll(Arrays.asList(CommonParameters.STORERS_IHARMS));
        }
        if (viewFactory.allRecordingTypesSelected()) {
            // Trend storers are included only if all recording types are selected
            storers.addAll(Arrays.asList(CommonParameters.STORERS_TRENDS));
        }
        return storers;
    }

    private boolean deleting = false;

    @SuppressWarnings("synthetic-access")
    public void doDeleteAll() {
        wc.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        deleting = true;
        try {
            // The range runs from the epoch to year 3000, and deleteAll does not consult the type
            // checkboxes.
            deleteAll(new Date(0), DateUtils.gmtDate(3000, 1, 1));

            // Return to Main menu
            wc.changeContents(new MainMenuController());
            // Reached only on success; on any failure the error is shown and the window keeps its
            // current contents, with the cursor and flag reset below in both cases.
            wc.getFrame().pack();
        } catch (Throwable ex) {
            wc.showActionError("Deleting recordings", ex);
        }
        wc.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        deleting = false;
    }

    @SuppressWarnings("synthetic-access")
    public void doDeleteSelected() {
        wc.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        deleting = true;
        try {
            // Uses the same end adjustment as refreshAvailability, so the deletion range matches
            // the highlighted range.
            delete(viewFactory.fromChooser.getDate(), new Date(viewFactory.toChooser.getDate().getTime() + MS_IN_DAY));

            // Return to Main menu
            wc.changeContents(new MainMenuController());
            wc.getFrame().pack();
        } catch (Throwable ex) {
            wc.showActionError("Deleting recordings", ex);
        }
        wc.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        deleting = false;
    }

    /**
     * Files for all meter points are gathered into one set and deleted in a single call; configs
     * in the same range are then deleted per meter point.
     */
    private void deleteAll(Date from, Date to) throws IOException {
        Set<CtdatFileRef> ctdatsToDelete = new HashSet<CtdatFileRef>();
        for (String mp : availView.meterPoints) {
            ctdatsToDelete.addAll(wc.context.dataSource.findCtdats(mp, from, to));
        }
        wc.context.dataSource.delete(ctdatsToDelete);

        for (String mp : availView.meterPoints) {
            wc.context.dataSource.delete(wc.context.dataSource.findConfigs(mp, from, to));
        }
    }

    private void delete(Date from, Date to) throws IOException {
        Set<CtdatFileRef> ctdatsToDelete = new HashSet<CtdatFileRef>();
        // Each selected storer is queried for each meter point, and the result is filtered again.
        // With from = 10 and to = 20, a file spanning 5–10 or 20–25 is skipped, files spanning
        // 12–18 and 5–15 are kept, and a zero-length file at 10 is kept because its start is not
        // before from.
        for (String storer : getSelectedStorers()) {
            for (String mp : availView.meterPoints) {
                // Files that only touch the range (end at from, or start at to) are not chosen
                for (CtdatFileRef ctdat : wc.context.dataSource.findCtdats(mp, storer, from, to))
                    if (ctdat.getStartDate().before(to) && (ctdat.getEndDate().after(from) || !ctdat.getStartDate().before(from)))
                        ctdatsToDelete.add(ctdat);
            }
        }
        wc.context.dataSource.delete(ctdatsToDelete);

        // Remove orphaned configs
        for (String mp : availView.meterPoints) {
            // Runs after the file deletion, so configs that this deletion left without recordings
            // are found and removed.
            wc.context.dataSource.delete(wc.context.dataSource.findConfigsWithoutRecordings(mp, "%"));
        }
    }

    @Override
    public boolean mayBeClosed() {
        return !deleting;
    }

    @Override
    public void cleanupOnClose() {
    }
}
