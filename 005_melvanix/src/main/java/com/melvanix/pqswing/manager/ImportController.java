/*
 * Brings recordings into the main store `wc.context.dataSource` in one of two ways: importing
 * chosen .rep, .rev or .impedodata files, or transferring what a local store holds that the main
 * store lacks. composeUI binds the two actions and at once starts either an import of the files
 * given to the constructor or a transfer. Each run happens on a SwingWorker thread. Dialogs are
 * shown on the event thread through invokeAndWait, with their answers handed back through the
 * fields `dialogResult` and `factoryTempTransfer`. Progress lines reach ImportPanel through
 * showMessage, and the `importing` flag keeps the window from closing mid-run.
 */
package com.melvanix.pqswing.manager;

import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.ctdatstore.StoreArchiver;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.util.swing.FileExtentionFilter;
import com.melvanix.pqswing.util.swing.SwingWorker;
import com.melvanix.recorders.provo2.ProvoCtdatWriter;
import com.melvanix.recorders.provo2.ProvoRepFactory;
import com.melvanix.recorders.provo2.ProvoRepFileContents;
import com.melvanix.recorders.vecto1.VectoCtdatWriter;
import com.melvanix.recorders.vecto1.VectoRevFactory;
import com.melvanix.recorders.vecto1.VectoRevFileContents;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class ImportController implements IWindowContentController {

    private static final Logger LOG = Logger.getLogger(ImportController.class);

    /**
     * Because the accept-all filter is switched off, the chooser lists only these three
     * extensions; backgroundImportFile dispatches on the same three, ignoring case.
     */
    private static FileExtentionFilter[] IMPORT_FILTERS = new FileExtentionFilter[]{
            new FileExtentionFilter("rep", "ProvoGraph Retrieve File"),
            new FileExtentionFilter("rev", "VectoGraph Retrieve File"),
            new FileExtentionFilter("impedodata", "ImpedoGraph Export File")};

    /**
     * One chooser shared by every instance and set up once in the static block, so the folder and
     * filter last used carry over to the next import.
     */
    static JFileChooser chooser = new JFileChooser();
    /**
     * Set by the constructor or by doImportFromFile and read by ImportWorker on its background
     * thread; null makes composeUI start a transfer instead of an import.
     */
    private File[] filesToImport;

    static {
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setMultiSelectionEnabled(true);
        chooser.setApproveButtonText("Import");
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setDialogTitle("Import Recordings from File");
        for (final FileExtentionFilter filter : IMPORT_FILTERS)
            chooser.addChoosableFileFilter(filter);
    }

    public ImportController(File[] toImport) {
        filesToImport = toImport;
    }

    /**
     * Returns an empty array, not null, when the dialog is cancelled or closed, so the import loop
     * runs zero times and only reports Done.
     */
    public static File[] selectFilesToImport(WindowController wc) {
        if (chooser.showDialog(wc.getFrame(), "Import") != JFileChooser.APPROVE_OPTION)
            return new File[0];
        return chooser.getSelectedFiles();
    }

    private ImportPanel importPanel = new ImportPanel();

    private Action importAction;
    private Action transferAction;

    /**
     * Must run before any other method: it sets `wc` and the two actions that setBusy and the
     * workers rely on.
     */
    public void composeUI(WindowController windowController, JPanel panel) {
        wc = windowController;
        importAction = wc.bindAction("import-command", this, "doImportFromFile");
        transferAction = wc.bindAction("transfer-command", this, "doStartTransfer");
        importPanel.initialise(wc.createHorizontalActionButtons("importer-menu"));
        wc.setTitle("printpreview16.gif", "Import Measurements", null);
        panel.setLayout(new BorderLayout());
        panel.add(importPanel, BorderLayout.CENTER);

        // Any non-null array, even an empty one, starts an import; only null starts a transfer.
        if (filesToImport != null)
            startImport();
        else
            doStartTransfer();
    }

    /**
     * Opens the local store on the worker thread and syncs each of its meter points in turn. Any
     * exception, including the "Transfer cancelled" one thrown on a Cancel answer, ends the loop
     * for all remaining meter points. finished then runs on the event thread.
     */
    public void doStartTransfer() {
        importing = true;
        new SwingWorker() {
            public Object construct() {
                ICtdatStore localDataStore = null;
                try {
                    showMessage("Opening local Measurements Store");
                    localDataStore = wc.context.createLocalDataSource();
                    showMessage("Searching for Meter Points");
                    for (String localMeterPoint : localDataStore.findAllDistinctMeterPoints())
                        backgroundSyncMeterPoint(localDataStore, localMeterPoint);
                } catch (Exception ex) {
                    showMessage("\nError during transfer: " + ex.getMessage());
                    LOG.warn("Transfer problem", ex);
                }
                // Kept out of the first try so the local store is closed after both success and
                // failure; errors while closing are dropped.
                try {
                    showMessage("Closing local Measurements Store");
                    if (localDataStore != null)
                        localDataStore.close();
                } catch (Throwable ignored) {
                }
                return null;
            }

            public void finished() {
                importing = false;
                showMessage("Done");
                setBusy(false);
            }
        }.start();
        // Disables import and transfer until finished re-enables them, so a second run cannot
        // start over this one.
        setBusy(true);
    }

    /**
     * Written on the event thread inside invokeAndWait and read by the worker after that call
     * returns; starts at CANCEL_OPTION.
     */
    private int dialogResult = JOptionPane.CANCEL_OPTION;

    /**
     * Finds local recordings missing from the destination by list equality and asks the user once
     * per meter point. It then copies missing configurations first and then the recordings.
     * Example: 10 local records of which 7 match remote ones gives "(3 / 10)". A No answer skips
     * only this meter point, while Cancel or closing the dialog throws and stops the whole
     * transfer.
     */
    private void backgroundSyncMeterPoint(ICtdatStore source, String meterPoint) throws IOException, InterruptedException, InvocationTargetException {
        ICtdatStore destination = wc.context.dataSource;
        showMessage("Examining local and remote recordings for " + meterPoint);
        // From the epoch to the moment of the call, so both lists cover every recording up to now.
        final List<CtdatFileRef> localCtdats = source.findCtdats(meterPoint, new Date(0), new Date());
        List<CtdatFileRef> remoteCtdats = destination.findCtdats(meterPoint, new Date(0), new Date());

        int numLocalRecords = localCtdats.size();
        // Filters in place through the iterator, so localCtdats must be a modifiable list;
        // matching depends on CtdatFileRef equality.
        for (Iterator<CtdatFileRef> it = localCtdats.iterator(); it.hasNext(); ) {
            CtdatFileRef ctdat = it.next();
            if (remoteCtdats.contains(ctdat))
                it.remove();
        }

        if (localCtdats.isEmpty()) {
            showMessage("Nothing new to transfer for " + meterPoint);
            return;
        }
        final String sizeToTransfer = totalSizeAsText(getTotalFilesSize(localCtdats));
        showMessage("Found " + sizeToTransfer + " (" + localCtdats.size() + " / " + numLocalRecords + ") of records to transfer for Meter Point " + meterPoint);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialogResult = JOptionPane.showConfirmDialog(wc.getFrame(),
                        "Do you want to transfer " + sizeToTransfer + " of measurements from Meter Point " + meterPoint + " to " + wc.context.dataStoreTitle + "?",
                        "Confirm transfer of measurements", JOptionPane.YES_NO_CANCEL_OPTION);
            }
        });
        // Thrown rather than returned so doStartTransfer's catch abandons the remaining meter
        // points as well.
        if (dialogResult == JOptionPane.CANCEL_OPTION || dialogResult == JOptionPane.CLOSED_OPTION)
            throw new IOException("Transfer cancelled");
        if (dialogResult == JOptionPane.NO_OPTION) {
            showMessage("   No recordings transferred for Meter Point " + meterPoint);
            return;
        }
        showMessage("  Starting transfer of recordings");
        // Configurations are filtered by the same equality test and saved before any recording
        // that may refer to them.
        List<ConfigFileRef> remoteConfigs = destination.findConfigs(meterPoint, new Date(0), new Date());
        List<ConfigFileRef> localConfigs = source.findConfigs(meterPoint, new Date(0), new Date());
        for (Iterator<ConfigFileRef> it = localConfigs.iterator(); it.hasNext(); ) {
            ConfigFileRef config = it.next();
            if (remoteConfigs.contains(config))
                it.remove();
        }
        if (!localConfigs.isEmpty()) {
            showMessage("  Transferring " + localConfigs.size() + " configuration(s)");
            for (ConfigFileRef config : localConfigs)
                destination.saveConfig(config.getRecorderName(), source.loadConfig(config));
        }
        if (!localCtdats.isEmpty()) {
            showMessage("Transferring. Please be patient...");
            // Each file is looked up again by name, storer and recorder. It is uploaded when
            // missing remotely or when the local copy is larger (5000 local bytes against 4000
            // remote uploads). It is skipped when smaller, and reported as a conflict when the
            // sizes are equal but the refs were not equal.
            for (CtdatFileRef ctdat : localCtdats) {
                CtdatFileRef remoteCtdat = destination.findCtdat(ctdat.getFileName(), ctdat.getStorerName(), ctdat.getRecorderName());
                if (remoteCtdat == null)
                    uploadCtdat(ctdat, source, destination);
                else if (ctdat.getFileSize() > remoteCtdat.getFileSize())
                    uploadCtdat(ctdat, source, destination);
                else if (ctdat.getFileSize() < remoteCtdat.getFileSize())
                    showMessage("  Ignoring smaller local record " + ctdat.getStorerName());
                else
                    showMessage("  Ignoring conflicting record " + ctdat);
            }
        }
    }

    /**
     * Copy buffer reused by every uploadCtdat call instead of allocating one per file.
     */
    private byte[] buffer = new byte[64000];

    /**
     * Streams the local recording into the destination and then commits it. If the copy or the
     * commit throws, the output stream is closed without a commit. On success no close happens
     * here, since the stream has been passed to commitCtdatSave. The input stream is closed by
     * try-with-resources in every case.
     */
    private void uploadCtdat(CtdatFileRef ctdat, ICtdatStore source, ICtdatStore destination) throws IOException {
        try (InputStream is = source.loadCtdat(ctdat)) {
            OutputStream os = destination.saveCtdat(ctdat.getRecorderName(), ctdat.getStorerName(), ctdat.getFileName(), false);
            boolean committed = false;
            try {
                int n;
                while ((n = is.read(buffer)) != -1)
                    os.write(buffer, 0, n);
                destination.commitCtdatSave(os);
                committed = true;
            } finally {
                if (!committed)
                    os.close();
            }
        }
    }

    private DecimalFormat singleDigit = new DecimalFormat("0.0");
    private WindowController wc;

    /**
     * Above 2,000,000 bytes the size is shown in MBytes, otherwise in kBytes, with one decimal:
     * 3,145,728 gives "3.0 MBytes", and 1,536,000 gives "1500.0 kBytes".
     */
    private String totalSizeAsText(long numBytes) {
        if (numBytes > 2000000)
            return singleDigit.format((numBytes / 1024.0 / 1024.0)) + " MBytes";
        else
            return singleDigit.format(numBytes / 1024.0) + " kBytes";
    }

    /**
     * Sums as a long so large totals don't overflow an int; an empty collection gives 0.
     */
    private long getTotalFilesSize(Collection<CtdatFileRef> ctdats) {
        long totalBytes = 0;
        for (final CtdatFileRef ctdat : ctdats)
            totalBytes += ctdat.getFileSize();
        return totalBytes;
    }

    /**
     * Called on the event thread; toggles both actions and shows the wait cursor on the frame and
     * the progress text area while busy.
     */
    private void setBusy(boolean busy) {
        importAction.setEnabled(!busy);
        transferAction.setEnabled(!busy);
        wc.getFrame().setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        importAction.setEnabled(!busy);
        importPanel.textArea.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /**
     * A cancelled chooser yields an empty array, so the worker only prints Done.
     */
    public void doImportFromFile() {
        filesToImport = selectFilesToImport(wc);
        startImport();
    }

    /**
     * `importing` is set before the worker starts so mayBeClosed refuses to close at once.
     */
    private void startImport() {
        importing = true;
        new ImportWorker().start();
        setBusy(true);
    }

    /**
     * Handles each file on its own: a Throwable from one file is reported and the loop goes on
     * with the next.
     */
    private class ImportWorker extends SwingWorker {
        public Object construct() {
            for (int i = 0; i < filesToImport.length; i++)
                try {
                    backgroundImportFile(filesToImport[i]);
                } catch (Throwable ex) {
                    showMessage("  Error during import: " + ex.getMessage());
                    ex.printStackTrace();
                }
            return null;
        }

        /**
         * Runs on the event thread after construct returns, clearing the flag and re-enabling the
         * actions.
         */
        public void finished() {
            importing = false;
            showMessage("Done");
            setBusy(false);
        }
    }

    /**
     * True from the start of an import or transfer until its finished callback; mayBeClosed
     * returns its negation.
     */
    private boolean importing = false;

    /**
     * Compares upper-cased names, so "data.Rev" and "DATA.REV" both take the REV path.
     */
    private void backgroundImportFile(File file) throws Exception {
        String upperCaseFileName = file.getName().toUpperCase();
        if (upperCaseFileName.endsWith(".IMPEDODATA"))
            backgroundImportImpedoData(file);
        else if (upperCaseFileName.endsWith(".REV"))
            backgroundImportREV(file);
        else if (upperCaseFileName.endsWith(".REP"))
            backgroundImportREP(file);
        else
            showMessage("Ignoring unknown file " + file);
    }

    /**
     * Reads the file twice. parseCFV supplies the configuration for the interval check and the
     * dialog defaults. After a meter point is chosen, parseREV reads it again with the VT ratio
     * from the dialog, and VectoCtdatWriter saves the result into the main store.
     */
    private void backgroundImportREV(File file) throws Exception {
        final VectoRevFactory factory = new VectoRevFactory();
        VectoRevFileContents revContents;
        FileInputStream fis = new FileInputStream(file);
        try {
            showMessage("Processing " + file.getName());
            revContents = factory.parseCFV(fis);
        } finally {
            fis.close();
        }

        // Only 600000 ms (10-minute) trends pass; the message divides by 60000, so 900000 reports
        // "15-minute".
        if (revContents.config.trendInterval != 600000) {
            showMessage("  ERROR: Measurements from this file cannot be imported.");
            showMessage("  Only 10-minute interval trends can be imported. This files contains " + (revContents.config.trendInterval / 60000) + "-minute interval trends.");
            return;
        }

        // Extra metadata shown in the meter point dialog next to the file's own properties.
        Properties commentFields = revContents.config.getMetaDataProperties();
        commentFields.setProperty("Source File", file.getName());
        commentFields.setProperty("Recorder", revContents.getRecorderName());
        commentFields.setProperty("Vdeclared", voltageFormatter.format(revContents.config.declaredV));
        commentFields.setProperty("Connection", revContents.config.starConnected ? "Star (4 wire)" : "Delta (3 wire)");

        // Null means the user cancelled or the dialog failed; either way this file is skipped.
        ChooseMeterPointPanelFactory mpDetails = promptForMeterPoint(file.getName(), revContents.getRecorderName(), revContents.config.vtRatio, commentFields);
        if (mpDetails == null) {
            showMessage("  Import of " + file.getName() + " cancelled.");
            return;
        }

        showMessage("  Importing VectoGraph recordings from " + file.getName() + " to Meter Point " + mpDetails.getSelectedMeterPoint());
        fis = new FileInputStream(file);
        try {
            showMessage("  Reading file");
            // The second parse applies the VT ratio chosen in the dialog, which may differ from
            // the file's own.
            revContents = factory.parseREV(fis, mpDetails.getVTRatio());
        } finally {
            fis.close();
        }
        VectoCtdatWriter converter = new VectoCtdatWriter(wc.context.dataSource, revContents);
        showMessage("  Saving recordings");
        converter.saveAll(mpDetails.getSelectedMeterPoint(), "");
        showMessage("  Import done");
    }

    /**
     * The quoted ' V' is a literal suffix, so 230 becomes "230.0 V".
     */
    private DecimalFormat voltageFormatter = new DecimalFormat("0.0' V'");
    /**
     * Carries the dialog result from the event thread back to the worker thread in
     * promptForMeterPoint.
     */
    private ChooseMeterPointPanelFactory factoryTempTransfer;

    /**
     * Same two-pass flow as the REV import, but the interval is in seconds (600 = 10 minutes) and
     * the declared voltage is taken from the first entry of vDeclared.
     */
    private void backgroundImportREP(File file) throws IOException {
        final ProvoRepFactory factory = new ProvoRepFactory();
        ProvoRepFileContents repContents;
        FileInputStream fis = new FileInputStream(file);
        try {
            showMessage("Processing " + file.getName());
            repContents = factory.parse(fis);
        } finally {
            fis.close();
        }

        if (repContents.config.trendIntervalSeconds != 600) {
            showMessage("  ERROR: Measurements from this file cannot be imported.");
            showMessage("  Only 10-minute interval trends can be imported. This files contains " + (repContents.config.trendIntervalSeconds / 60) + "-minute interval trends.");
            return;
        }

        Properties commentFields = repContents.config.getMetaDataProperties();
        commentFields.setProperty("Source File", file.getName());
        commentFields.setProperty("Recorder", repContents.getRecorderName());
        commentFields.setProperty("Vdeclared", voltageFormatter.format(repContents.config.vDeclared[0]));
        commentFields.setProperty("Connection", repContents.config.starConnected ? "Star (4 wire)" : "Delta (3 wire)");

        ChooseMeterPointPanelFactory mpDetails = promptForMeterPoint(file.getName(), repContents.getRecorderName(), repContents.config.getVTRatio(), commentFields);
        if (mpDetails == null) {
            showMessage("  Import of " + file.getName() + " cancelled.");
            return;
        }

        showMessage("  Importing ProvoGraph recordings from " + file.getName() + " to Meter Point " + mpDetails.getSelectedMeterPoint());
        fis = new FileInputStream(file);
        try {
            showMessage("  Reading file");
            repContents = factory.parse(fis, mpDetails.getVTRatio());
        } finally {
            fis.close();
        }
        ProvoCtdatWriter converter = new ProvoCtdatWriter(wc.context.dataSource, repContents);
        showMessage("  Saving recordings");
        converter.saveAll(mpDetails.getSelectedMeterPoint(), "");
        showMessage("  Import done");
    }

    /**
     * Blocks the calling worker thread until the modal dialog closes on the event thread. It must
     * not be called from the event thread, where invokeAndWait throws an Error. An interrupt or a
     * failure inside the dialog is logged and treated as a cancel.
     */
    private ChooseMeterPointPanelFactory promptForMeterPoint(final String fileName, final String recorderName, final double vtRatio, final Properties metaData) {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    factoryTempTransfer = showMPSelectionDialog(fileName, recorderName, vtRatio, metaData);
                }
            });
        } catch (Exception e) {
            LOG.warn("Meter point dialog failed", e);
            return null;
        }
        return factoryTempTransfer;
    }

    /**
     * Stays true unless the OK listener clears it, so only an OK press counts as a choice.
     */
    private boolean dialogCancelled = false;

    /**
     * Maps each meter point in the main store to the VT ratio from the configuration of its most
     * recent recording. It falls back to 1.0 when there is no recording or the configuration
     * cannot be loaded. It runs on the event thread while the dialog is built.
     */
    private Map<String, Double> getMeterPointsWithVTRatios() {
        Map<String, Double> map = new HashMap<String, Double>();
        for (final String meterPoint : wc.context.dataSource.findAllDistinctMeterPoints()) {
            CtdatFileRef ctdat = wc.context.dataSource.findMostRecentCtdat(meterPoint);
            if (ctdat == null)
                map.put(meterPoint, 1.0);
            else
                try {
                    ConfigSettingsParser config = new ConfigSettingsParser(wc.context.dataSource.loadConfig(ctdat.getConfiguration()), ctdat.getRecorderName());
                    map.put(meterPoint, config.vtRatio);
                } catch (IOException e) {
                    map.put(meterPoint, 1.0);
                }
        }
        return map;
    }

    private ChooseMeterPointPanelFactory showMPSelectionDialog(String filename, String recorderName, double vtRatio, Properties metaData) {
        final ChooseMeterPointPanelFactory factory = new ChooseMeterPointPanelFactory();
        // Reset before each dialog so a title-bar close, which fires neither listener, counts as
        // cancel.
        dialogCancelled = true;
        final JDialog dialog = new JDialog(wc.getFrame(), "Choose Meter Point for " + filename, true);
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(500, 400));
        factory.populatePanel(panel, recorderName, filename, vtRatio, metaData, getMeterPointsWithVTRatios(), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialogCancelled = false;
                dialog.dispose();
            }
        }, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialogCancelled = true;
                dialog.dispose();
            }
        });
        dialog.getContentPane().add(panel);
        dialog.setSize(new Dimension(500, 550));
        wc.centerWindow(dialog);
        // The dialog is modal, so this blocks until one of the two listeners disposes it.
        dialog.setVisible(true);
        return dialogCancelled ? null : factory;
    }

    /**
     * Reads the archive three times, each time with a fresh stream: first the configurations, then
     * the recordings, then recorder files with the listed extensions, all into the main store.
     */
    private void backgroundImportImpedoData(File f) throws IOException {
        showMessage("Importing from " + f);
        StoreArchiver archiver = new StoreArchiver(wc.context.dataSource);
        Collection<ConfigFileRef> configs;
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            configs = archiver.importConfigs(in);
        }
        showMessage("Imported " + configs.size() + " configuration(s)");
        Collection<CtdatFileRef> ctdats;
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            ctdats = archiver.importCtdats(in);
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            archiver.importRecorderFiles(in, new String[]{".rev", ".REV", ".rep", ".REP"});
        }
        for (ConfigFileRef cfg : configs)
            showMessage("Imported recordings from " + cfg);
        showMessage("Imported " + ctdats.size() + " new recording element(s)");
    }

    /**
     * Callable from any thread. On the event thread the line is appended at once; elsewhere it is
     * queued with invokeLater, so lines from the worker keep their order.
     */
    private void showMessage(final String s) {
        if (SwingUtilities.isEventDispatchThread())
            importPanel.addLine(s);
        else
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    importPanel.addLine(s);
                }
            });
    }

    public void cleanupOnClose() {
    }

    /**
     * Blocks closing the window while an import or transfer is running.
     */
    public boolean mayBeClosed() {
        return !importing;
    }
}
