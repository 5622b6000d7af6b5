/*
 * Lets the user export stored power-quality recordings for one or more meter points to a file,
 * over a date range picked on an availability chart. The constructor links the chart to the data
 * source and sets up one save dialog with three extension filters. composeUI builds the panel
 * through ExportPanelFactory and binds the export and From/To commands. The range lives in
 * availView.highlightStart/highlightEnd, which refreshAvailability copies from the date choosers,
 * and availView.meterPoints comes from doShow; every export reads both. doStartExport runs the
 * selected format's export on a SwingWorker thread, and each export asks for a target through
 * showSaveDialog on the event thread before it gathers and writes recordings.
 */
package com.melvanix.pqswing.manager;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.ctdatstore.StoreArchiver;
import com.melvanix.pq.exporters.EskomDbExporter;
import com.melvanix.pq.exporters.pqdif.PqdifMap;
import com.melvanix.pq.exporters.pqdif.PqdifTransform;
import com.melvanix.pq.exporters.pqtf.PqtfExporter;
import com.melvanix.pq.query.configs.CommonParameters;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pqswing.charts.AvailabilityChartController;
import com.melvanix.pqswing.charts.AvailabilityChartView;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.util.swing.FileExtentionFilter;
import com.melvanix.pqswing.util.swing.SwingWorker;
import com.klg.jclass.chart.EventTrigger;
import com.klg.jclass.chart.JCDataIndex;
import com.klg.jclass.chart.JCPickEvent;
import com.klg.jclass.chart.JCPickListener;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ExportController implements IWindowContentController {

    private AvailabilityChartView  availView = new AvailabilityChartView();
    private AvailabilityChartController availController;
    private ICtdatStore dataSource;

    public ExportController(GUIContext context) {
        this.dataSource = context.dataSource;
        availView.showHighlight = true;
        // The preference is in weeks; days are 86,400,000 ms and there are 7 per week, so 2 weeks
        // gives 1,209,600,000 ms. The L suffix makes the product long, which matters because 4
        // weeks already exceeds the int range.
        availView.timeIntervalMillis = context.globalPreferencesStore.getPreferences().availabilityViewTimeIntervalInWeeks * 86400000L * 7;
        availController = new AvailabilityChartController(availView, context.dataSource, "Storer.Trend.AveParams");

        saveAsFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        saveAsFileChooser.setMultiSelectionEnabled(false);
        saveAsFileChooser.setApproveButtonText("Save");
        // With the accept-all filter off, the dialog offers only the three format filters added
        // below.
        saveAsFileChooser.setAcceptAllFileFilterUsed(false);
        saveAsFileChooser.setDialogTitle("Export Recordings As");
        saveAsFileChooser.addChoosableFileFilter(eskomFileFilter);
        saveAsFileChooser.addChoosableFileFilter(impedoDataFileFilter);
        saveAsFileChooser.addChoosableFileFilter(pqdifFileFilter);
    }
    // -- show
    public void doShow(String[] meterPoints) {
        // Eskom Db and PQDIF exports and the default file names use only the first entry, so at
        // least one meter point must be given before exporting.
        availView.meterPoints = Arrays.asList(meterPoints);
    }
    // -- view
    private ExportPanelFactory viewFactory = new ExportPanelFactory();
    private Action actionExportToFile;
    private WindowController windowController;

    public void composeUI(WindowController wc, JPanel panel) {

        this.windowController = wc;

        // The Action is kept so setBusy can disable the export command while an export runs.
        actionExportToFile = windowController.bindAction("tofile-exporter-command", this, "doStartExport");

        windowController.bindAction("selectfrom-availability-command" , this, "doChooseFrom");
        windowController.bindAction("selectto-availability-command" , this, "doChooseTo");

        wc.setTitle("export16.gif", "Export PQ Recordings", null);

        // A pick on the availability chart marks the date the two select commands take.
        availView.ganttChart.setTrigger(0, new EventTrigger(0, 4));
        availView.ganttChart.addPickListener(new JCPickListener() {
            public void pick(JCPickEvent e) {
                JCDataIndex index = e.getPickResult();
                // Clicks that hit no data point leave pickedDate unchanged.
                if (index == null || index.getDataView() == null) return;
                // Chart x values are seconds.
                pickedDate = new Date((long) (1000 * index.getDataView().getDataSource().getXSeries(index.getSeriesIndex())[index.getPoint()]));
            }
        });

        // Fill availability view
        availController.moveToLatestRecordings(new Date(), 1);

        viewFactory.populate(panel,
                             availView.ganttChart,
                             availView.highlightStart,
                             availView.highlightEnd,
                             new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     // Fired by either date chooser, so each date edit moves the
                                     // chart highlight.
                                     refreshAvailability();
                                 }
                             },
                             actionExportToFile);
        // The From and To buttons take the date picked on the chart.
        panel.add(wc.createHorizontalActionButtons("availability-menu"), BorderLayout.SOUTH);

        // Enables the export action and restores the cursor; it needs actionExportToFile, so it
        // can only run after the bindAction call above.
        setBusy(false);
    }
    // -- View
    private void refreshAvailability() {
        availView.highlightStart = new Date(viewFactory.fromChooser.getDate().getTime());
        // Adds one day (86,400,000 ms), so a To date at the start of day D gives a range that ends
        // at the start of D+1 and covers all of D.
        availView.highlightEnd = new Date(viewFactory.toChooser.getDate().getTime() + 86400000L);
        availController.refreshView();
    }

    /**
     * The date last picked on the availability chart, null until a pick.
     */
    private Date pickedDate;

    /**
     * Setting a chooser's date calls refreshAvailability through its listener.
     */
    public void doChooseFrom() {
        if (pickedDate != null) viewFactory.fromChooser.setDate(pickedDate);
    }

    public void doChooseTo() {
        if (pickedDate != null) viewFactory.toChooser.setDate(pickedDate);
    }

    // -- close
    public boolean mayBeClosed() { return true; }
    /**
     * Holds no open resources, so closing has nothing to release.
     */
    public void cleanupOnClose() {}

    // -- Save dialog
    private JFileChooser saveAsFileChooser = new JFileChooser();

    /**
     * Written on the event thread inside invokeAndWait and read afterwards by the worker thread.
     */
    private int dialogResult;

    /**
     * The export runs in a worker, but the dialog must run on the event thread; invokeAndWait holds
     * the worker until the user answers.
     */
    private int showSaveDialog() throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Blocks on the event thread until the dialog closes and yields APPROVE_OPTION
                // only when a file or folder was accepted.
                dialogResult = saveAsFileChooser.showSaveDialog(windowController.getFrame());
            }
        });
        return dialogResult;
    }

    public void doStartExport() {
        // Disables the export action first, so a second export cannot start until finished clears
        // the busy state.
        setBusy(true);
        new SwingWorker() {
            public Object construct() {
                try {
                    // The radios share a ButtonGroup and ImpedoData starts selected, so at most
                    // one branch runs.
                    if (viewFactory.formatEskomDbRadio.isSelected()) {
                        doExportEskomDb();
                    } else if (viewFactory.formatImpedoDataRadio.isSelected()) {
                        doExportImpedoData();
                    } else if (viewFactory.formatPqdifRadio.isSelected()) {
                        doExportPqdif(viewFactory.recEventsCheck.isSelected());
                    } else if (viewFactory.formatPqtfRadio.isSelected()) {
                        doExportPqtf();
                    }
                    return null;
                } catch (Throwable t) {
                    // Returned rather than thrown so finished can show it; the exports already
                    // report their own write errors, so this mostly carries failures of the dialog
                    // calls.
                    return t;
                }
            }
            public void finished() {
                if (getValue() != null) {
                    windowController.showActionError("Exporting: ", (Throwable)getValue());
                }
                setBusy(false);
            }
        }.start();
    }

    private void doExportPqtf() throws InterruptedException, InvocationTargetException {
        // PQTF writes into a chosen folder, unlike the other formats, which each take a single
        // file.
        saveAsFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (showSaveDialog() != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // A set, so a recording found again for another selection or meter point is kept once, as
        // judged by CtdatFileRef equality. For two meter points with Trends and Events checked,
        // there are four lookups merged here.
        Set<CtdatFileRef> ctdats = new HashSet<CtdatFileRef>();
        for (String meterPoint : availView.meterPoints) {
            if (viewFactory.recTrendsCheck.isSelected()) {
                ctdats.addAll(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_TRENDS));
            }
            if (viewFactory.recDetailTrendsCheck.isSelected()) {
                ctdats.addAll(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_DETAILTRENDS));
            }
            if (viewFactory.recEventsCheck.isSelected()) {
                ctdats.addAll(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_EVENTS_WITH_RMSCYCLETRENDS));
            }
            if (viewFactory.recEventWavesCheck.isSelected()) {
                ctdats.addAll(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_WAVEFORMS));
            }
            if (viewFactory.recVHarmsCheck.isSelected()) {
                ctdats.addAll(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_VHARMS));
            }
            if (viewFactory.recIHarmsCheck.isSelected()) {
                ctdats.addAll(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_IHARMS));
            }
        }
        try {
            PqtfExporter exporter = new PqtfExporter(dataSource);
            exporter.export(ctdats, saveAsFileChooser.getSelectedFile());
        } catch (Throwable ex) {
            // Reported here, so the worker returns null and finished shows no second error.
            windowController.showActionError("Exporting to pqtf", ex);
        }

    }

    private void doExportEskomDb() throws InterruptedException, InvocationTargetException {
        saveAsFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        saveAsFileChooser.setFileFilter(eskomFileFilter);
        // Suggests "<first meter point>_<current millis>.iec" as the name.
        saveAsFileChooser.setSelectedFile(new File(availView.meterPoints.get(0) + "_" + System.currentTimeMillis() + ".iec"));
        if (showSaveDialog() != JFileChooser.APPROVE_OPTION) {
            return;
        }

        EskomDbExporter eskomExporter = new EskomDbExporter(dataSource);
        try {
            OutputStream output = new BufferedOutputStream(new FileOutputStream(saveAsFileChooser.getSelectedFile()));
            try {
                // Exports only the first meter point over the highlight range; the recording-type
                // checkboxes have no effect on this format.
                eskomExporter.export(new IntervalAtPosition(availView.meterPoints.get(0), availView.highlightStart, availView.highlightEnd), output);
            } finally {
                // Closes the file even when the export throws; the catch below then reports the
                // error.
                output.close();
            }
        } catch (Exception ex) {
            windowController.showActionError("Exporting to EskomDb", ex);
        }

    }
    // -- Export scheduling

    private List<CtdatFileRef> findCtdatsFromMultipleStorers(String meterPoint, String[] storers) {
        // Concatenates the results of one query per storer name over the highlight range, with no
        // de-duplication; an empty storers array gives an empty list.
        List<CtdatFileRef> ctdats = new ArrayList<CtdatFileRef>();
        for (int i = 0; i < storers.length; i++) {
            ctdats.addAll(dataSource.findCtdats(meterPoint, storers[i], availView.highlightStart, availView.highlightEnd));
        }
        return ctdats;
    }

    private void doExportImpedoData() throws InterruptedException, InvocationTargetException {
        saveAsFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        saveAsFileChooser.setFileFilter(impedoDataFileFilter);
        saveAsFileChooser.setSelectedFile(new File(availView.meterPoints.get(0) + "_" + System.currentTimeMillis() + ".impedodata"));
        if (showSaveDialog() != JFileChooser.APPROVE_OPTION) {
            return;
        }


        StoreArchiver exporter = new StoreArchiver(dataSource);
        try {
            // Unlike Eskom Db and PQDIF, this covers every meter point, each with all of its
            // checked recording types.
            for (String meterPoint : availView.meterPoints) {
                if (viewFactory.recTrendsCheck.isSelected()) {
                    exporter.addForExport(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_TRENDS));
                }
                if (viewFactory.recDetailTrendsCheck.isSelected()) {
                    exporter.addForExport(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_DETAILTRENDS));
                }
                if (viewFactory.recEventsCheck.isSelected()) {
                    exporter.addForExport(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_EVENTS_WITH_RMSCYCLETRENDS));
                }
                if (viewFactory.recEventWavesCheck.isSelected()) {
                    exporter.addForExport(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_WAVEFORMS));
                }
                if (viewFactory.recVHarmsCheck.isSelected()) {
                    exporter.addForExport(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_VHARMS));
                }
                if (viewFactory.recIHarmsCheck.isSelected()) {
                    exporter.addForExport(findCtdatsFromMultipleStorers(meterPoint, CommonParameters.STORERS_IHARMS));
                }
            }
            if (viewFactory.recLegacyFilesCheck.isSelected()) {
                exporter.addRecorderFilesWithExtention("REV");
                exporter.addRecorderFilesWithExtention("rev");
                exporter.addRecorderFilesWithExtention("REP");
                exporter.addRecorderFilesWithExtention("rep");
            }
            // Bytes to megabytes: an estimate of 5,242,880 bytes gives 5.0.
            double fileSizeMBytes = exporter.extimateExportSize() / 1024.0 / 1024.0;
            // Zero means nothing was queued, so the export stops before the output file is
            // created.
            if (fileSizeMBytes == 0.0) {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(windowController.getFrame(), "No recordings found for the chosen dates for the selected Meter Point(s)", "Aborting Export", JOptionPane.ERROR_MESSAGE);
                    }
                });
                return;
            }
            // Above 3 MB the user must confirm; the int cast truncates, so 5.7 MB is shown as 5.
            if (fileSizeMBytes > 3.0) {
                final String message = "The exported file can be up to "+ (int)fileSizeMBytes +" MBytes in size.\nDo you want to proceed?";
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // Reuses dialogResult to carry the answer from the event thread back to
                        // this worker thread.
                        dialogResult = JOptionPane.showConfirmDialog(windowController.getFrame(), message, "Warning", JOptionPane.OK_CANCEL_OPTION);
                    }
                });
                if (dialogResult != JOptionPane.OK_OPTION) {
                    return;
                }
            }
            // The file is opened only after both checks pass, so an aborted export creates no
            // file.
            OutputStream output = new BufferedOutputStream(new FileOutputStream(saveAsFileChooser.getSelectedFile()));
            try {
                exporter.export(output);
            } finally {
                output.close();
            }
        } catch (Exception ex) {
            windowController.showActionError("Exporting to impedodata", ex);
        }
    }

    // -- PQDIF Format selectors

    public static String PQDIFMAP_TRENDS         = "trends";
    public static String PQDIFMAP_DETAILTRENDS   = "detailtrends";
    public static String PQDIFMAP_EVENTS         = "events";
    public static String PQDIFMAP_EVENTWAVES     = "eventwaves";
    public static String PQDIFMAP_VHARMONICS     = "vharms";
    public static String PQDIFMAP_IHARMONICS     = "iharms";

    /**
     * Resolves relative to this class's package, so "trends" loads
     * com/melvanix/pqswing/manager/pqdifmap_trends.csv.properties; Class.getResourceAsStream
     * returns null when no such resource exists.
     */
    public static InputStream  getDefaultPqdifMap(String title) {
        return ExportController.class.getResourceAsStream("pqdifmap_" + title + ".csv.properties");
    }

    private PqdifTransform createPqdifTransform() {
        // Merges one default map per checked recording type; with Trends and Events checked, two
        // streams are added.
        PqdifMap map = new PqdifMap();
        if (viewFactory.recTrendsCheck.isSelected()) {
            map.add(getDefaultPqdifMap(PQDIFMAP_TRENDS));
        }
        if (viewFactory.recDetailTrendsCheck.isSelected()) {
            map.add(getDefaultPqdifMap(PQDIFMAP_DETAILTRENDS));
        }
        if (viewFactory.recEventsCheck.isSelected()) {
            map.add(getDefaultPqdifMap(PQDIFMAP_EVENTS));
        }
        if (viewFactory.recEventWavesCheck.isSelected()) {
            map.add(getDefaultPqdifMap(PQDIFMAP_EVENTWAVES));
        }
        if (viewFactory.recVHarmsCheck.isSelected()) {
            map.add(getDefaultPqdifMap(PQDIFMAP_VHARMONICS));
        }
        if (viewFactory.recIHarmsCheck.isSelected()) {
            map.add(getDefaultPqdifMap(PQDIFMAP_IHARMONICS));
        }
        PqdifTransform pqdTransform = new PqdifTransform(dataSource);
        pqdTransform.map = map;
        return pqdTransform;
    }

    private void doExportPqdif(boolean includeEvents) throws InterruptedException, InvocationTargetException {
        saveAsFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        saveAsFileChooser.setFileFilter(pqdifFileFilter);
        // Suggests the bare first meter point name, with no extension, as the file name.
        saveAsFileChooser.setSelectedFile(new File(availView.meterPoints.get(0)));
        if (showSaveDialog() != JFileChooser.APPROVE_OPTION) {
            return;
        }

        try {
            PqdifTransform pqdTransform = createPqdifTransform();
            // The caller passes the Events checkbox state, so events are included exactly when
            // that box is checked.
            pqdTransform.exportEvents = includeEvents;
            pqdTransform.batchExport(new IntervalAtPosition(availView.meterPoints.get(0), availView.highlightStart, availView.highlightEnd),
                                     saveAsFileChooser.getSelectedFile().toString(),
                                     1
                );
        } catch (Exception ex) {
            windowController.showActionError("Exporting to pqdif", ex);
        }
    }

    /**
     * These are the three filters the constructor adds; each export selects its own filter before
     * opening the dialog.
     */
    private FileExtentionFilter eskomFileFilter = new FileExtentionFilter("iec", "EskomDb import file");
    private FileExtentionFilter impedoDataFileFilter = new FileExtentionFilter("impedodata", "Impedodata transfer fromat");
    private FileExtentionFilter pqdifFileFilter = new FileExtentionFilter("pqd", "pqdif - power quality interchange format");


    private void setBusy(boolean busy) {
        // While busy, the wait cursor shows and the export command is disabled; both are restored
        // together when busy is false.
        windowController.getFrame().setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        actionExportToFile.setEnabled(!busy);
    }

}
