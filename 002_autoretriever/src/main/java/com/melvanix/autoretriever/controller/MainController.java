/*
 * Runs the desktop window that shows the retrieval schedules and the jobs they produce in two
 * sortable tables, with toolbar actions wired by id to the do* callbacks. main configures logging
 * and calls launch. launch sets the look and feel, then initStorage loads the action definitions
 * and opens the data source, and the process exits if that fails. showGUI then runs on the event
 * thread: it binds actions, builds the sorters and selection models, shows the frame and starts
 * the scheduler. The schedule's entries list is shared by the scheduler and the schedule table,
 * and the scheduler's observableJobs list feeds the jobs table.
 */
package com.melvanix.autoretriever.controller;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.ObservableElementList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.melvanix.autoretriever.model.FinishedJobLogger;
import com.melvanix.autoretriever.model.JabberScheduleUpdater;
import com.melvanix.autoretriever.model.JobScheduler;
import com.melvanix.autoretriever.model.JobStatus;
import com.melvanix.autoretriever.model.Schedule;
import com.melvanix.autoretriever.model.ScheduleEntry;
import com.melvanix.autoretriever.model.pqrm.PqrmContext;
import com.melvanix.autoretriever.model.pqrm.PqrmContextFactory;
import com.melvanix.autoretriever.view.DateTableCellRenderer;
import com.melvanix.autoretriever.view.FancyJTable;
import com.melvanix.autoretriever.view.OnlineOffLineCellRenderer;
import com.melvanix.autoretriever.view.SwingFactory;
import com.jgoodies.swing.panels.SimpleInternalFrame;
import com.sun.jaf.ui.ActionManager;
import com.sun.jaf.ui.UIFactory;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.jdesktop.jdic.desktop.Desktop;

public class MainController {
    public static final String VERSION = "3.0";
    private static final Logger LOGGER = Logger.getLogger(MainController.class);

    /**
     * Per-user profile folder, e.g. <home>/.melvanix/pq/autoretriever on any platform. It is read
     * while the schedule field below is initialised, so it must be set before a MainController is
     * constructed.
     */
    public static String LOCALPROFILE_PATH = System.getProperty("user.home") + File.separator + ".melvanix" + File.separator + "pq" + File.separator + "autoretriever";
    /**
     * jobScheduler below is handed this schedule's entries list itself, so entries added or
     * deleted here are seen by both the scheduler and the schedule table.
     */
    private Schedule schedule = new Schedule(LOCALPROFILE_PATH + File.separator + "schedules");
    private JobScheduler jobScheduler = new JobScheduler(schedule.entries);
    /**
     * Assigned only in initStorage and shut down when the window closes, so initStorage must run
     * before the frame can be closed.
     */
    private JabberScheduleUpdater jabber;
    
    // GUI STUFF
    private ActionManager actionManager = new ActionManager();
    /**
     * Builds toolbars from the toolbar ids defined in gui-actions.xml, which initStorage loads
     * into actionManager.
     */
    public UIFactory actionFactory = new UIFactory(actionManager);

    /**
     * Order matters: actions are loaded first, then the profile and data source are chosen, and
     * the data source is activated before the addable addresses are refreshed. Any exception
     * reaches launch, which reports it and exits.
     */
    public void initStorage() throws Exception {
        actionManager.loadActions(getClass().getResource("gui-actions.xml"));

        PqrmContextFactory contextFactory = new PqrmContextFactory();
        contextFactory.setProfile();
        // False means the first-choice server could not be reached and a fallback was used. The
        // warning is shown only after the fallback store is active.
        boolean gotFirstChoice = contextFactory.setDataSource();

        jabber = new JabberScheduleUpdater(schedule);
        PqrmContext.singleton.dataSource.activate();
        schedule.refreshAddableAddresses();

        if (!gotFirstChoice) {
            JOptionPane.showMessageDialog(null, "The PQ Server at " + PqrmContext.singleton.globalPreferencesStore.getPreferences().dataSourcePath + " could not be contacted.\n" +
                    "This computer will now host the PQRM Measurements Store.", "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * A look-and-feel failure is only logged, and start-up continues with the default look.
     */
    public void initGUI() {
        try {
            SwingFactory.setUILookAndFeel();
        } catch (UnsupportedLookAndFeelException e) {
            LOGGER.error("Cannot set look and feel", e);
        }
    }

    /**
     * The bean connector makes this list fire an update when a ScheduleEntry property changes, so
     * an edited entry is redrawn and re-sorted in place.
     */
    public ObservableElementList<ScheduleEntry> observableSchedules =
            new ObservableElementList<ScheduleEntry>(schedule.entries, GlazedLists.beanConnector(ScheduleEntry.class));
    /**
     * The comparator is left unset here and is chosen in showGUI from the table's column
     * comparators.
     */
    private SortedList<ScheduleEntry> sortedSchedules = new SortedList<ScheduleEntry>(observableSchedules);
    private SortedList<JobStatus> sortedJobs = new SortedList<JobStatus>(jobScheduler.observableJobs);
    /**
     * Replaced in showGUI by the titled frame. Until then, error dialogs are parented to this
     * untitled, unshown frame.
     */
    private JFrame frame = new JFrame("AutoRetriever");

    // SCHEDULE TABLE

    private FancyJTable schedulesTable = new FancyJTable(
            new EventTableModel<ScheduleEntry>(sortedSchedules, GlazedLists.tableFormat(ScheduleEntry.class,
                    new String[]{"online", "enabled", "name", "rosterGroups", "recorderType", "commsResource", "address", "password", "intervalInMinutes", "onlyActiveWithinSelectedInterval", "intervalStartHour", "intervalEndHour", "lastPresenceUpdate"},
                    new String[]{"Online", "Active", "Name", "Group(s)", "Recorder", "Comms", "Address", "Password", "Interval", "Limit", "From", "To", "Last Contact"},
                    new boolean[]{false, true, false, false, false, false, false, true, true, true, true, true, false}
            )));

    /**
     * Indexed by view column in setTableColumns, so it must have at least one entry per column, in
     * the same order as the 13 properties above. Only Active, Password, Interval, Limit, From and
     * To are editable.
     */
    private int[] schedulesTableColumnWidths = {20, 20, 120, 50, 90, 50, 110, 70, 35, 20, 30, 30, 80};
    private String[] schedulesTableColumnTips = {
            "Online or offline",
            "Check to activate this schedule",
            "Address in PQRM or Messageing Server address books", "Group",
            "Type of Recorder to be retrieved",
            "Commuunications resource to be used",
            "Phone number or network address to be used", "The retrieved password of the recorder",
            "Number of attempts before aborting",
            "Limit connections to the specified time interval", "First hour of allowed time interval (0-23)", "Last hour of allowed time interval (0-23)", "Date of last contact"};

    // JOBS TABLE

    private FancyJTable jobsTable = new FancyJTable(
            new EventTableModel<JobStatus>(sortedJobs, GlazedLists.tableFormat(JobStatus.class,
                    new String[]{"title", "started", "recorder", "meterPoint", "status", "bytesRetrieved", "clockLag", "finished"},
                    new String[]{"Schedule", "Started", "Recorder", "Meter Point", "Status", "Retrieved", "Clock", "Finished"},
                    new boolean[]{false, false, false, false, false, false, false, false}
            )));

    /**
     * One width per jobs column, eight in all. No jobs column is editable.
     */
    private int[] jobsTableColumnWidths = {120, 125, 80, 80, 200, 40, 30, 125};
    private String[] jobsTableColumnTips = {"Name of Schedule (see Schedule list for details", "Job start time", "Serial number of Recorder contacted", "Meter Point of recorder contacted", "Status of this Job", "Number of bytes of recordings retrieved", "Recorder clock lag (seconds)", "Job end time"};

    // ACTIONS

    private Action triggerScheduleAction;
    /**
     * This and stopJobAction are created disabled in registerActions and enabled only by the
     * selection listeners in showGUI.
     */
    private Action deleteScheduleAction;
    private Action stopJobAction;

    // SELECTION MODEL

    private TableComparatorChooser<ScheduleEntry> scheduleTableSorter;
    private TableComparatorChooser<JobStatus> jobTableSorter;
    /**
     * Both selection lists stay null until showGUI runs. The callbacks read element 0 of them.
     */
    private EventList<ScheduleEntry> selectedScheduleEntries;
    private EventList<JobStatus> selectedJobEntries;

    // ACTION CALLBACKS

    public void doEnableClockSync(boolean enable) {
        System.out.println("clocksync " + enable);
        // Read by the scheduler to decide whether jobs may synchronise recorder clocks.
        jobScheduler.mayClockSync = enable;
    }

    /**
     * Queues the selected schedule to run as soon as possible, then selects the new job's row. The
     * index comes from sortedJobs, which is the order the jobs table displays, so the highlighted
     * row is the new job.
     */
    public void doTriggerNow() {
        try {
            JobStatus job = jobScheduler.scheduleASAP(getSelectedScheduleEntry());
            int listPosition = sortedJobs.indexOf(job);
            jobSelector.setSelectionInterval(listPosition, listPosition);
        } catch (Throwable e) {
            reportActionError(e);
        }
    }

    /**
     * Called only by name through bindAction, so it has no direct call site.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void doSaveSchedule() {
        try {
            schedule.save();
        } catch (Throwable e) {
            reportActionError(e);
        }
    }

    public void doCopySchedule() {
        try {
            copyTableToClipboard(schedulesTable);
        } catch (Throwable e) {
            reportActionError(e);
        }
    }

    /**
     * Builds tab-separated text from the table's view: a header line of column names, then one
     * line per row in the current sort order. Example: columns A,B and one row 1,2 give
     * "A\tB\n1\t2\n". A null cell is appended as the text "null".
     */
    private void copyTableToClipboard(JTable table) {
        StringBuffer sbf = new StringBuffer();
        for (int j = 0; j< table.getColumnCount(); j++) {
            sbf.append(table.getColumnName(j));
            if (j < table.getColumnCount()-1) {
                sbf.append("\t");
            }
        }
        sbf.append("\n");

        for (int i = 0; i < table.getRowCount(); i++) {
            for (int j= 0; j<table.getColumnCount(); j++) {
                sbf.append(table.getValueAt(i, j));
                if (j < table.getColumnCount()-1) {
                    sbf.append("\t");
                }
            }
            sbf.append("\n");
        }
        StringSelection stsel  = new StringSelection(sbf.toString());
        Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The StringSelection is passed both as the contents and as their clipboard owner.
        system.setContents(stsel,stsel);
    }


    public void doCopyJobs() {
        try {
            copyTableToClipboard(jobsTable);
        } catch (Throwable e) {
            reportActionError(e);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void doStopJob() {
        try {
            System.out.println("Stop Job");
            // Single selection mode makes element 0 the only selected job. With nothing selected
            // this throws, and the catch turns that into an error dialog.
            selectedJobEntries.get(0).getJob().stop("Stopped by user");
        } catch (Throwable e) {
            reportActionError(e);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void doDeleteAddress() {
        try {
            // Reachable only when the selected entry came from the address book, because the
            // selection listener enables the action only in that case.
            schedule.deleteAddress(getSelectedScheduleEntry());
        } catch (Throwable e) {
            reportActionError(e);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void doShowLogFiles() {
        try {
            // Opens the log folder with the desktop's default handler through JDIC.
            Desktop.open(new File(FinishedJobLogger.LOG_PATH));
        } catch (Throwable e) {
            reportActionError(e);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void doOpenCurrentLog() {

        try {
            Desktop.open(FinishedJobLogger.getCurrentLogFile());
        } catch (Throwable e) {
            reportActionError(e);
        }
    }

    /**
     * Shows the throwable's message to the user and logs the full stack trace at warn level.
     */
    private void reportActionError(Throwable e) {
        JOptionPane.showMessageDialog(frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        LOGGER.warn("Action error", e);
    }

    // when only one can be selected
    private ScheduleEntry getSelectedScheduleEntry() {
        // Throws if nothing is selected. Callers are reached through actions that are enabled only
        // while a row is selected.
        return selectedScheduleEntries.get(0);
    }

    // GUI STUFF

    public void registerActions() {
        triggerScheduleAction = bindAction("scheduler-trigger-now", "doTriggerNow");
        triggerScheduleAction.setEnabled(false);

        deleteScheduleAction = bindAction("scheduler-delete", "doDeleteAddress");
        deleteScheduleAction.setEnabled(false);

        // The only bound callback that takes an argument: the toggle state is passed to
        // doEnableClockSync.
        bindAction("scheduler-toggle-clocksync", "doEnableClockSync");
        bindAction("scheduler-copytable", "doCopySchedule");
        bindAction("scheduler-save", "doSaveSchedule");
        bindAction("jobs-copytable", "doCopyJobs");
        bindAction("jobs-openlatestlog", "doOpenCurrentLog");
        bindAction("jobs-openlogdir", "doShowLogFiles");
        stopJobAction = bindAction("jobs-stop", "doStopJob");
        stopJobAction.setEnabled(false);
    }

    /**
     * Created when the object is constructed, unlike the schedule selector, because doTriggerNow
     * uses it. Field initialisers run in declaration order, so it must stay below sortedJobs.
     */
    private EventSelectionModel<JobStatus> jobSelector = new EventSelectionModel<JobStatus>(sortedJobs);

    public void showGUI() {
        registerActions();

        // SCHEDULE TABLE
        scheduleTableSorter = new TableComparatorChooser<ScheduleEntry>(schedulesTable, sortedSchedules, false);
        // Sorts schedules by the Name column (view column 2) using its first comparator. Jobs
        // below are sorted the same way on the Schedule column.
        sortedSchedules.setComparator(scheduleTableSorter.getComparatorsForColumn(2).get(0));
        EventSelectionModel<ScheduleEntry> scheduleSelector = new EventSelectionModel<ScheduleEntry>(sortedSchedules);
        // Single selection is what lets getSelectedScheduleEntry and the delete and trigger
        // actions use only element 0.
        scheduleSelector.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectedScheduleEntries = scheduleSelector.getSelected();
        scheduleSelector.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                boolean somethingSelected = selectedScheduleEntries.size() > 0;
                // Delete is enabled only for entries that came from the address book. Trigger is
                // enabled for any selected entry.
                deleteScheduleAction.setEnabled(somethingSelected && getSelectedScheduleEntry().isFromAddressBook());
                triggerScheduleAction.setEnabled(somethingSelected);
            }
        });
        schedulesTable.setSelectionModel(scheduleSelector);
        schedulesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        schedulesTable.setAutoscrolls(true);
        // Column 0 is the online flag, drawn by its own renderer instead of the default one.
        schedulesTable.getColumnModel().getColumn(0).setCellRenderer(new OnlineOffLineCellRenderer());
        setTableColumns(schedulesTable, schedulesTableColumnWidths, schedulesTableColumnTips);

        // JOBS TABLE
        jobTableSorter = new TableComparatorChooser<JobStatus>(jobsTable, sortedJobs, false);
        sortedJobs.setComparator(jobTableSorter.getComparatorsForColumn(0).get(0));
        jobSelector.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectedJobEntries = jobSelector.getSelected();
        jobSelector.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                boolean somethingSelected = selectedJobEntries.size() > 0;
                // Stop is enabled only if the selected job is running at the moment the selection
                // changes.
                stopJobAction.setEnabled(somethingSelected && selectedJobEntries.get(0).isRunning());
            }
        });
        jobsTable.setSelectionModel(jobSelector);
        jobsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jobsTable.setAutoscrolls(true);

        setTableColumns(jobsTable, jobsTableColumnWidths, jobsTableColumnTips);

        // Vertical split with schedules above and jobs below, each wrapped in a titled panel with
        // its own toolbar.
        JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                frameComponent("Schedules", null, "scheduler-toolbar", SwingFactory.createStrippedScrollPane(schedulesTable)),
                frameComponent("Jobs", null, "jobs-toolbar", SwingFactory.createStrippedScrollPane(jobsTable))
        );
        splitter.setDividerLocation(210);
        // A weight of .5 shares any extra height equally between the two panels when the window is
        // resized.
        splitter.setResizeWeight(.5);

        // The title uses dataStoreTitle, which is set only after initStorage has chosen the data
        // source.
        frame = new JFrame("PQRM AutoRetriever " + VERSION + " connected to " + PqrmContext.singleton.dataStoreTitle);
        frame.setIconImage(SwingFactory.getImage("down16.gif"));
        // JFrame passes the closing event to window listeners before exiting, so the shutdown
        // calls below run first.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(620, 400);
        splitter.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        frame.add(splitter);
        SwingFactory.centerOnScreen(frame);

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                jobScheduler.shutdown();
                jabber.shutdown();
            }
        });
        frame.setVisible(true);

        // The scheduler starts only after the window is visible, so jobs it adds have a displayed
        // table to appear in.
        jobScheduler.start(10000L);
    }

    /**
     * Registers this object's method as the callback for the action id and returns that Action so
     * its enabled state can be changed.
     */
    private Action bindAction(String id, String callbackMethod) {
        actionManager.registerCallback(id, this, callbackMethod);
        return actionManager.getAction(id);
    }

    /**
     * Sets the header tooltips, preferred widths per column and a date format for every Date
     * column. The arrays must have at least as many entries as the table has columns.
     */
    private static void setTableColumns(FancyJTable table, int[] colWidths, String[] tooltips) {
        table.columnToolTips = tooltips;
        TableColumnModel model = table.getColumnModel();
        for (int c = 0; c < model.getColumnCount(); c++) {
            model.getColumn(c).setPreferredWidth(colWidths[c]);
        }
        table.setGridColor(Color.LIGHT_GRAY);
        table.setDefaultRenderer(Date.class, new DateTableCellRenderer("yyyy-MM-dd HH:mm:ss"));
    }

    private JPanel frameComponent(String title, String icon, String toolbar, JComponent contents) {
        SimpleInternalFrame sif = SwingFactory.borderMe(icon, title, contents);
        // Returns null when the id defines no toolbar, and the panel is then built without one.
        JToolBar toolBar = actionFactory.createToolBar(toolbar);
        if (toolBar != null) {
            sif.setToolBar(SwingFactory.decorateToolBar(toolBar));
        }
        return sif;
    }

    /**
     * Storage must open before the GUI is built. If it fails, the process exits with status 1
     * after the dialog, so showGUI is never scheduled.
     */
    public void launch(String[] args) {
        initGUI();
        try {
            initStorage();
        } catch (Exception ex) {
            LOGGER.error("Main Launcher catchall", ex);
            JOptionPane.showMessageDialog(null, "PQRM cannot start because the local Measurements Store cannot be opened.\n" +
                    "This often happens when another instance of PQRM is running already.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        // On the event thread: the tables' lists pass their changes to Swing from there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showGUI();
            }
        });
    }

    public static void main(String[] args) {
        // Sends log4j output to the console with its default layout.
        BasicConfigurator.configure();

        MainController launcher = new MainController();
        launcher.launch(args);
    }
}
