/*
 * Runs one window's connection to a single recorder: it connects over a transport, logs in at the
 * needed access level, shows live meter, harmonic, clock, configuration and recordings views, and
 * runs retrieval, configuration changes, clock sync, password changes and firmware upgrades.
 * doConnect runs backgroundConnect on a SwingWorker, which finds the recorder session, logs in,
 * and reads configuration and meters. The switch to STATE_CONNECTED then fills every panel and
 * starts a once-a-second TimerTask that polls only the visible view's panel controller.
 * commsSession, transport and currentState are shared by the event thread, the worker threads and
 * the timer thread. changeStateTo enables the actions to match the state, so composeUI must create
 * those actions before any state change happens.
 */
package com.melvanix.pqswing.vectocomms;

import com.melvanix.comms.transports.MeasuringTransport;
import com.melvanix.comms.transports.Transport;
import com.melvanix.comms.transports.xmpp.XMPPTransport;
import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.configeditor.TemplateEditorController;
import com.melvanix.pqswing.eventbrowser.EventBrowserController;
import com.melvanix.pqswing.impedocomms.ConnectionPanel;
import com.melvanix.pqswing.manager.ReportsController;
import com.melvanix.pqswing.trendcharter.TrendCharterController;
import com.melvanix.pqswing.util.swing.FileExtentionFilter;
import com.melvanix.pqswing.util.swing.SwingWorker;
import com.melvanix.recorders.provo2.VectoProvoNativeRetrievalService;
import com.melvanix.recorders.vecto1.VectoCommsSession;
import com.melvanix.recorders.vecto1.VectoProtocol;
import com.melvanix.recorders.vecto1.VectoRetrievalFacade;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Acts as the content controller of one window; all of its dialogs are parented to
 * windowController's frame.
 */
public class VectoCommsController implements IWindowContentController {

  private static final Logger LOG = Logger.getLogger(VectoCommsController.class);

  /**
   * Fallback poller that only reads meters; the refresh task uses it every tenth tick when the
   * visible view has no controller of its own, such as the configuration view.
   */
  private BaseMeterPanelController keepAliveController = new BaseMeterPanelController();

  /**
   * Supplies dataSource, templateStore and addressStore to the retriever, the edit dialog,
   * template saving and the address book.
   */
  private GUIContext context;

  /**
   * Field initializers run before this body, so facade already exists when it is handed to the
   * retrieval service; both then share the one facade that backgroundConnect later initializes
   * with the session.
   */
  public VectoCommsController(GUIContext context, RecorderCommsAddress address) {
    this.context = context;
    this.address = address;
    retriever = new VectoProvoNativeRetrievalService(this.context.dataSource, facade);
  }

  private VectoCommsPanel mainPanel = new VectoCommsPanel();
  /**
   * Built on the first doEditConfig together with editConfigDialog and reused after that; until
   * then both are null.
   */
  private EditConfigPanel editConfigPanel = null;
  private JDialog editConfigDialog = null;
  private RecorderCommsAddress address;
  /**
   * Taken from the address on each doConnect, so a reconnect uses the address's current settings.
   */
  private Transport transport = null;
  /**
   * Null until backgroundConnect finds a recorder; most do* methods dereference it and rely on the
   * state machine to keep their actions disabled until then.
   */
  private VectoCommsSession commsSession;
  private VectoRetrievalFacade facade = new VectoRetrievalFacade();

  private VectoProvoNativeRetrievalService retriever;
  /**
   * One Timer thread runs the periodic refresh task; cleanupOnClose cancels it.
   */
  private Timer timer = new Timer();

  /**
   * Four hooks for one view. readMeters and refreshModel run on the timer thread, updateView is
   * posted to the event thread, and refreshCompleteUI rebuilds the whole view. The base class only
   * reads meters and leaves the other three hooks empty.
   */
  private class BaseMeterPanelController {
    public void readMeters() throws IOException {
      commsSession.readMeters();
    }

    public void refreshModel() {
    }

    public void updateView() {
    }

    public void refreshCompleteUI() {
    }

  }

  /**
   * Moves through STATE_DISCONNECTING so every action is disabled while the transport closes on
   * the calling thread; a failure is only logged, and the state still ends at STATE_DISCONNECTED.
   */
  public void doUserDisconnect() {
    changeStateTo(STATE_DISCONNECTING);
    addLogEntry("User disconnect");
    try {
      backgroundDisconnect();
    } catch (Exception ex) {
      LOG.warn("User disconnect problem " + ex.getMessage());
    }
    changeStateTo(STATE_DISCONNECTED);
  }

  /**
   * Cancels the refresh task before closing the transport so the timer schedules no further reads
   * on it; a run already in progress is not interrupted by TimerTask.cancel.
   */
  private void backgroundDisconnect() {
    LOG.debug("Disconnecting...");
    if (refreshTimer != null)
      refreshTimer.cancel();
    transport.disconnect();
    addLogEntry("Connection closed");
  }

  /**
   * Writes to the connection panel's Swing log, so code off the event thread goes through
   * backgroundAddLogEntry.
   */
  private void addLogEntry(String text) {
    mainPanel.connectionPanel.addMessage(text);
  }

  /**
   * Appends the exception message in parentheses, e.g. "Error connecting" with message "Not logged
   * in" becomes "Error connecting (Not logged in)".
   */
  private void addLogEntry(String text, Exception ex) {
    addLogEntry(text + " (" + ex.getMessage() + ")");
  }

  /**
   * Queues the log write on the event thread; used from SwingWorker construct bodies and from
   * saveTemplate while connecting.
   */
  private void backgroundAddLogEntry(final String text) {
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        addLogEntry(text);
      }
    });
  }

  public void doFitMeterChart() {
    mainPanel.vMeterPanel.zoomToFit();
  }

  /**
   * Requires a configuration-level login, a YES confirmation and an approved file choice, in that
   * order; any refusal returns with nothing changed. An IOException during login also aborts
   * silently.
   */
  public void doFirmwareUpgrade() {
    try {
      if (!verifySecurity(VectoCommsSession.ACCESSLEVEL_CONFIG))
        return;
    } catch (IOException ex) {
      return;
    }
    String warning =
        "The upgrading process will delete all unretrieved recordings.\n" +
            "Do you want to continue and lose these recordings?";
    if (JOptionPane.showConfirmDialog(windowController.getFrame(), warning,
        "Confirm Firmware Upgrade", JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
      return;
    JFileChooser upgradeFileChooser = new JFileChooser();
    upgradeFileChooser.setFileFilter(new FileExtentionFilter("vectodoupgrade",
        "Upgrade Files"));
    if (upgradeFileChooser.showOpenDialog(windowController.getFrame())
        != JFileChooser.APPROVE_OPTION)
      return;
    // In STATE_UPGRADING the refresh task returns right after updating the byte counter, so no
    // meter reads are interleaved with the upload.
    changeStateTo(STATE_UPGRADING);
    final File upgradeFile = upgradeFileChooser.getSelectedFile();
    new SwingWorker() {
      public Object construct() {
        try {
          FileInputStream source = new FileInputStream(upgradeFile);
          try {
            // ProgressMonitorInputStream shows a progress dialog over the frame as the file is
            // read; if the user cancels it, reads throw InterruptedIOException, which the
            // IOException catch below turns into the worker's result.
            commsSession.upgrade(
                new ProgressMonitorInputStream(windowController.getFrame(),
                    "Upgrading...", source),
                new Date());
          } finally {
            // The file is closed and the connection dropped whether the upgrade completed or
            // threw, so every outcome ends disconnected.
            source.close();
            backgroundDisconnect();
          }
          return null;
        } catch (IOException ex) {
          // The exception becomes the worker value; finished treats null as success and anything
          // else as this exception.
          return ex;
        }
      }

      public void finished() {
        // Passing through STATE_DISCONNECTING keeps every action disabled while the modal message
        // is open; both branches end in STATE_DISCONNECTED, which hides the online panels.
        changeStateTo(STATE_DISCONNECTING);
        if (getValue() == null) {
          JOptionPane
              .showMessageDialog(
                  windowController.getFrame(),
                  "This connection will now terminate.\n" +
                      "Please wait for the VectoGraph to reset before reconnecting.\n" +
                      "This could take a few minutes.\n" +
                      "Do NOT power-down the VectoGraph before it resets.",
                  "Upgrading...", JOptionPane.INFORMATION_MESSAGE);
          changeStateTo(STATE_DISCONNECTED);
        } else {
          Exception ex = (Exception) getValue();
          windowController.showErrorDialog("Opertaion aborted",
              "Error during firmware upgrade");
          addLogEntry("Error upgrading firmware with "
              + upgradeFile.getAbsolutePath(), ex);
          changeStateTo(STATE_DISCONNECTED);
        }
      }
    }.startAtPriority(Thread.NORM_PRIORITY);
  }

  /**
   * The full-scale value is the ADC full scale of channel 0 times the configured VT ratio, e.g.
   * 400 × 100 gives 40000. Any failure, including a missing session, is only logged.
   */
  public void doZoomOutMeterChart() {
    try {
      mainPanel.vMeterPanel.zoomFullScale(commsSession.contents.calib
          .getADCFullScale(0)
          * commsSession.contents.config.vtRatio);
    } catch (Exception ex) {
      LOG.warn("Oops scaling meterchart to full scale", ex);
    }
  }

  public void doZoomInHarmonics() {
    try {
      // The two harmonic zoom commands differ only in the upper bound passed to fitChart.
      mainPanel.harmonicMeterPanel.fitChart(commsSession, 1.5, 25.25);
    } catch (Exception ex) {
      LOG.warn("Oops zooming into harmonic chart", ex);
    }
  }

  public void doZoomOutHarmonics() {
    try {
      mainPanel.harmonicMeterPanel.fitChart(commsSession, 1.5, 63.75);
    } catch (Exception ex) {
      LOG.warn("Oops zooming out harmonic chart", ex);
    }
  }

  /**
   * Does nothing for false. The panel switches to voltage harmonics even without a session; with
   * one, it refreshes, recalculates harmonics through harmonicPanelController, and then fits the Y
   * axis to the new data.
   */
  public void doShowVoltageHarmonics(boolean showvolts) {
    if (!showvolts)
      return;
    try {
      mainPanel.harmonicMeterPanel.showVoltageHarmonics();
      if (commsSession == null)
        return;
      mainPanel.harmonicMeterPanel.refreshFromModel(commsSession);
      harmonicPanelController.refreshModel();
      mainPanel.harmonicMeterPanel.fitChartYAxis(commsSession);
    } catch (Exception ex) {
      LOG.warn("Oops zooming out harmonic chart", ex);
    }
  }

  public void doStartClockSync() {
    try {
      if (!verifySecurity(VectoCommsSession.ACCESSLEVEL_CONFIG))
        return;
      commsSession.syncClock();
      // Stays disabled after one successful sync; changeStateTo only re-enables it on a later real
      // change of state to STATE_CONNECTED.
      syncClock.setEnabled(false);
      // Re-reads meters so the session holds values taken after the clock change.
      commsSession.readMeters();
    } catch (Exception ex) {
      windowController.showErrorDialog("Opertaion aborted",
          "Error synchronising clocks");
      addLogEntry("Error synchronising clocks", ex);
      LOG.warn("Syncing clock", ex);
    }
  }

  public void doViewConfigTemplate() {
    try {
      TemplateEditorController editorController = new TemplateEditorController();
      // Re-reads the configuration from the recorder first, so the template shown matches the
      // device rather than an older copy in the session.
      commsSession.getConfiguration();
      ConfigTemplate template = commsSession.contents.config
          .extractConfigTemplate();
      windowController.createNewWindow(editorController).showWindow();
      editorController.doDisplayTemplate(template);
    } catch (Exception ex) {
      addLogEntry("Error trying to view configuration template", ex);
    }
  }

  /**
   * The dialog is modal, so setVisible(true) blocks until doApplyConfig or doCancelConfigEdit
   * hides it. The panel is re-enabled on each open because doApplyConfig disables it.
   */
  public void doEditConfig() {
    try {
      if (!verifySecurity(VectoCommsSession.ACCESSLEVEL_CONFIG))
        return;
      cancelConfigEdit.setEnabled(true);
      finishConfig.setEnabled(true);
      if (editConfigDialog == null) {
        editConfigPanel = new EditConfigPanel(context.templateStore, new Action[] {
            finishConfig, cancelConfigEdit});
        editConfigDialog = new JDialog(windowController.getFrame(),
            "Edit Configuration Settings", true);
        editConfigDialog
            .getContentPane()
            .add(editConfigPanel,
                BorderLayout.CENTER);
        editConfigDialog.setResizable(true);
        populateEditConfigPanel();
        windowController.centerWindow(editConfigDialog);
      } else
        populateEditConfigPanel();
      editConfigDialog.pack();
      setConfigPanelEnabled(true);
      editConfigDialog.setVisible(true);
    } catch (Exception ex) {
      LOG.error("Configuring", ex);
      windowController.showActionError("Editing Configuration", ex);
    }
  }

  /**
   * The dialog is built before the login check and is only shown if that check passes; returning
   * false from showModal means the user backed out.
   */
  public void doChangePassword() {
    ChangePasswordDialog dialog =
        new ChangePasswordDialog(windowController.getFrame(),
            true);
    try {
      if (!verifySecurity(VectoCommsSession.ACCESSLEVEL_CONFIG))
        return;
      dialog.pack();
      windowController.centerWindow(dialog);
      if (!dialog.showModal())
        return;
      // Starts at view level and is raised by whichever radio button is selected; when none is
      // selected, view level is used.
      byte al = VectoCommsSession.ACCESSLEVEL_VIEW;
      if (dialog.retrieveRadio.isSelected())
        al = VectoCommsSession.ACCESSLEVEL_RETRIEVE;
      else if (dialog.configRadio.isSelected())
        al = VectoCommsSession.ACCESSLEVEL_CONFIG;
      else if (dialog.adminRadio.isSelected())
        al = VectoCommsSession.ACCESSLEVEL_ADMIN;
      // The old password sent is the last one typed into a successful login prompt, or the empty
      // string if every login so far was automatic.
      commsSession.changePassword(al, lastSuccessfulPassword,
          dialog.getPassword());
      addLogEntry("Password changed for access level :"
          + dialog.getAccessLevel().shortDescription);
    } catch (IOException ex) {
      windowController.showErrorDialog("Operation aborted",
          "Error changing password");
      addLogEntry("Error changing password", ex);
    }
  }

  /**
   * Fills two parallel arrays, indexed together by i, with each distinct meter point title and the
   * description from the first config findConfigs returns for it. This assumes every meter point
   * has at least one config.
   */
  private void populateEditConfigPanel() throws Exception {
    Collection<String> mps = context.dataSource.findAllDistinctMeterPoints();
    String[] mpTitles = new String[mps.size()];
    String[] mpDescriptions = new String[mps.size()];
    int i = 0;
    for (String title : mps) {
      mpTitles[i] = title;
      ConfigFileRef config =
          context.dataSource.findConfigs(mpTitles[i], null,
              null).get(0);
      mpDescriptions[i++] = config.getMeterPointDescription();
    }
    editConfigPanel.loadMeterPoints(mpTitles, mpDescriptions);
    editConfigPanel.loadTemplates(context.templateStore.listTemplates()
        .toArray());
    editConfigPanel.showConfig(commsSession);
  }

  /**
   * Returns true only when the user answers YES; closing the dialog counts as refusal.
   */
  private boolean enterConfigMode() {
    String warning =
        "Changing the configuration will delete all unretrieved recordings.\n" +
            "Do you want to continue and lose these recordings?";
    return JOptionPane.showConfirmDialog(windowController.getFrame(), warning,
        "Confirm Configuration Change", JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
  }

  /**
   * Hiding the modal dialog lets doEditConfig return; the panel's edits are simply not applied.
   */
  public void doCancelConfigEdit() {
    editConfigDialog.setVisible(false);
  }

  /**
   * Disables the panel first so nothing can be edited during the upload. Order matters: login,
   * confirmation, field validation, then the panel's config with its template is pushed by
   * configure and read back. A non-numeric field throws in validateFields and is reported by the
   * catch. Every path, including errors, ends with the dialog hidden.
   */
  public void doApplyConfig() {
    setConfigPanelEnabled(false);
    try {
      if (!verifySecurity(VectoCommsSession.ACCESSLEVEL_CONFIG)) {
        editConfigDialog.setVisible(false);
        return;
      }
      if (!enterConfigMode()) {
        editConfigDialog.setVisible(false);
        return;
      }
      LOG.debug("Validating new settings");
      validateFields();
      LOG.debug("Compiling new settings");
      commsSession.contents.config = editConfigPanel.getConfig();
      ConfigTemplate template =
          context.templateStore
              .loadTemplate(commsSession.contents.config.configTemplateTitle);
      LOG.debug("Uploading template settings");
      commsSession.contents.config.applyFromTemplate(template);
      commsSession.configure(commsSession.contents.config.configDate);
      LOG.debug("Back in recording mode");
      // Reads back what the recorder actually stored, so the views below show the device's
      // settings rather than the panel's.
      commsSession.getConfiguration();
      addLogEntry("Configuration applied");
      retriever.refresh();
      // Has no effect when the state is already STATE_CONNECTED, since changeStateTo returns early
      // for an unchanged state.
      changeStateTo(STATE_CONNECTED);
      configPanelController.refreshCompleteUI();
      clockPanelController.refreshCompleteUI();
      windowController.setTitle("vecto.gif",
          commsSession.contents.getRecorderName() + " at "
              + commsSession.contents.getMeterPointName(), null);
      configPanelController.updateView();
      clockPanelController.updateView();
      mainPanel.vectoPanel.showSettings(commsSession);
    } catch (Exception ex) {
      LOG.error("Finishing config", ex);
      windowController.showActionError("Finishing Configuration", ex);
    }
    editConfigDialog.setVisible(false);
  }

  /**
   * Text fields use setEditable rather than setEnabled, so their contents stay readable and
   * selectable while locked; every button in both button panels is switched too.
   */
  private void setConfigPanelEnabled(boolean enable) {
    editConfigPanel.meterPointCombo.setEnabled(enable);
    editConfigPanel.meterPointDescriptionText.setEnabled(enable);
    editConfigPanel.frequencyCombo.setEnabled(enable);
    editConfigPanel.connectionCombo.setEnabled(enable);
    editConfigPanel.secondaryVField.setEditable(enable);
    editConfigPanel.vtRatioField.setEditable(enable);
    editConfigPanel.templateCombo.setEnabled(enable);
    for (int x = 0; x < editConfigPanel.generalbuttonPanel.getComponentCount(); x++)
      editConfigPanel.generalbuttonPanel.getComponent(x).setEnabled(enable);
    for (int x = 0; x < editConfigPanel.advancedbuttonPanel.getComponentCount(); x++)
      editConfigPanel.advancedbuttonPanel.getComponent(x).setEnabled(enable);
  }

  /**
   * Any failure, such as no session yet, falls back to a placeholder prompt.
   */
  private String getSuggestedAddressBookTitle() {
    try {
      return commsSession.contents.getMeterPointName();
    } catch (Exception e) {
      return "Enter address title here";
    }
  }

  /**
   * A cancelled or blank title does nothing. The title is set on the shared address object before
   * saving, so it stays changed in memory even if the save throws.
   */
  public void doSaveToAddressBook() {
    try {
      String title = JOptionPane.showInputDialog(
          "What should this connection be called in the Address Book?",
          getSuggestedAddressBookTitle());
      if (title == null || title.trim().length() == 0)
        return;
      this.address.setTitle(title);
      context.addressStore.saveAddress(address);
      addLogEntry("Connection saved to Address Book as " + title);
    } catch (Exception ex) {
      addLogEntry("Error saving to Address Book", ex);
      windowController
          .showErrorDialog("Cannot save address",
              "Error during save " + ex.getMessage());
    }
  }

  /**
   * Wraps the transport to count bytes; the refresh task shows the total in kilobytes each tick,
   * e.g. 3072 bytes shows as 3.0.
   */
  private MeasuringTransport counter;

  /**
   * Runs on a worker thread and returns null on success or the exception on failure, for
   * doConnect's finished step. The protocol is built over the byte-counting wrapper, and its
   * second argument depends on whether the transport is XMPP. Finding no recorder or failing the
   * view-level login both become IOExceptions.
   */
  private Object backgroundConnect() {
    try {
      transport.connect();
      counter = new MeasuringTransport(transport);
      backgroundAddLogEntry("Connection established");
      VectoProtocol protocol =
          new VectoProtocol(counter, transport instanceof XMPPTransport
              ? 0 : 2);
      commsSession = VectoCommsSession.searchForSingleVecto(protocol);
      if (commsSession == null)
        throw new IOException("No VectoGraphs found");
      commsSession.grabComms();
      backgroundAddLogEntry("Found VectoGraph "
          + commsSession.contents.getRecorderName());
      backgroundAddLogEntry("Retrieving settings");
      if (!verifySecurity(VectoCommsSession.ACCESSLEVEL_VIEW))
        throw new IOException("Not logged in");
      commsSession.getConfiguration();
      commsSession.readMeters();
      facade.init(commsSession);
      saveTemplate();
      return null;
    } catch (Exception ex) {
      LOG.warn("Problem connecting " + ex);
      return ex;
    }
  }

  /**
   * Stores the recorder's current configuration as a template only when no template with that
   * title exists; a save failure is logged but does not fail the connection.
   */
  private void saveTemplate() {
    if (!context.templateStore
        .templateExists(commsSession.contents.config.configTemplateTitle)) {
      try {
        ConfigTemplate template =
            commsSession.contents.config.extractConfigTemplate();
        context.templateStore.saveTemplate(template);
        backgroundAddLogEntry("Saved configuration template as "
            + template.templateName);
      } catch (IOException ex) {
        backgroundAddLogEntry("Cannot save configuration template ("
            + ex.getMessage() + ")");
      }
    }
  }

  /**
   * The title and STATE_CONNECTING are set on the event thread before the worker starts. finished
   * runs on the event thread: success goes to STATE_CONNECTED, which fills the panels and starts
   * polling; failure closes a transport that did open, returns to STATE_DISCONNECTED and reports
   * the error.
   */
  public void doConnect() {
    windowController.setTitle("connect_creating16.gif", "Connecting...", null);
    transport = address.getTransport();
    changeStateTo(STATE_CONNECTING);
    new SwingWorker() {
      public Object construct() {
        return backgroundConnect();
      }

      public void finished() {
        if (getValue() == null)
          changeStateTo(STATE_CONNECTED);
        else {
          Exception ex = (Exception) getValue();
          if (transport.isConnected())
            backgroundDisconnect();
          changeStateTo(STATE_DISCONNECTED);
          addLogEntry("Error connecting", ex);
          windowController.showErrorDialog("Error", ex.getMessage());
        }
      }
    }.start();
  }

  /**
   * Requires a retrieve-level login. The worker retrieves everything and then re-reads meters;
   * finished ignores the result if doStopRetrieval has already moved the state away from
   * STATE_RETRIEVING.
   */
  public void doStartRetrieval() {
    try {
      if (!verifySecurity(VectoCommsSession.ACCESSLEVEL_RETRIEVE))
        return;
    } catch (IOException ex) {
      LOG.warn("Preparing to retrieve", ex);
      return;
    }
    changeStateTo(STATE_RETRIEVING);
    new SwingWorker() {
      public Object construct() {
        try {
          retriever.retrieveAll();
          commsSession.readMeters();
          return null;
        } catch (Exception ex) {
          LOG.warn("Retrieving ", ex);
          return ex;
        }
      }

      public void finished() {
        if (currentState != STATE_RETRIEVING)
          return;
        // in case we were aborted
        if (getValue() == null)
          addLogEntry("Retrieval successful");
        else {
          Exception ex = (Exception) getValue();
          addLogEntry("Error during retrieval", ex);
          windowController.showErrorDialog("Retrieval Cancelled", "Error "
              + ex.getMessage());
        }
        changeStateTo(STATE_CONNECTED);
      }
    }.start();

  }

  /**
   * Returns to STATE_CONNECTED at once without waiting for the worker, which is why
   * doStartRetrieval's finished step checks the state.
   */
  public void doStopRetrieval() {
    retriever.abort();
    changeStateTo(STATE_CONNECTED);
  }

  /**
   * Tries an empty password first and succeeds silently when the recorder accepts it. Otherwise it
   * prompts; a null or empty entry counts as cancel and returns false without another login
   * attempt. A wrong password shows an error and returns false. Only IOException from login
   * propagates. The access byte must be a valid index into ACCESS_DESCRIPTIONS.
   */
  private boolean verifySecurity(byte requiredAccess) throws IOException {
    if (commsSession.login(requiredAccess, "")) {
      addLogEntry("Automatic login for "
          + VectoCommsSession.ACCESS_DESCRIPTIONS[requiredAccess]);
      return true;
    }
    InputPasswordDialog inputpasswordDialog =
        new InputPasswordDialog(windowController.getFrame(), true);
    inputpasswordDialog.pack();
    windowController.centerWindow(inputpasswordDialog);
    String password = inputpasswordDialog.showModal();
    if (password == null || password.length() == 0) {
      // user cancelled
      return false;
    }
    if (commsSession.login(requiredAccess, password)) {
      lastSuccessfulPassword = password;
      addLogEntry("Logged in for "
          + VectoCommsSession.ACCESS_DESCRIPTIONS[requiredAccess]);
      return true;
    }
    windowController.showErrorDialog("Operation Cancelled", "Invalid Password");
    addLogEntry("Could not log in for " + requiredAccess
        + " (invalid password)");
    return false;
  }

  /**
   * Updated only by a prompted login that succeeds; doChangePassword sends it as the old password.
   */
  private String lastSuccessfulPassword = "";

  /* Refresh meter */

  private TimerTask refreshTimer = null;

  /**
   * Ticks every 1000 ms starting at once. secCount counts ticks spent on the same view, resets on
   * a view change and after each read. The recordings and voltage views are read every second
   * tick, harmonics every third, the clock every tick, and any other view every tenth. Example:
   * switching to harmonics reads at secCount 0, skips at 1 and 2, and reads again at 3.
   */
  private void startPeriodicRefresh() {
    refreshTimer = new TimerTask() {

      int secCount = 0;
      Component previousVisible = null;

      public void run() {
        // Runs before the state checks, so the byte counter keeps moving during upgrades and
        // retrievals.
        mainPanel.commsIndicator.setProgress(counter.getTotalBytesTransferred() / 1024d);
        if (currentState == STATE_UPGRADING)
          return;
        // During retrieval only the recordings view is redrawn; no meter reads are issued on the
        // session.
        if (currentState == STATE_RETRIEVING) {
          recordingsPanelController.refreshCompleteUI();
          return;
        }
        try {
          Component visibleView = mainPanel.getVisibleView();
          if (visibleView != previousVisible) {
            secCount = 0;
          } else {
            secCount++;
          }
          previousVisible = visibleView;
          final BaseMeterPanelController controller;
          if (visibleView == mainPanel.recordingsPanel) {
            if (secCount % 2 != 0)
              return;
            controller = recordingsPanelController;
            if (currentState == STATE_CONNECTED) {
              // Start retrieval is enabled only when the recorder reports unretrieved storage
              // above zero; in STATE_CONNECTED stop retrieval is never offered.
              startRetrieval.setEnabled(retriever.getUnretrievedStorageSize() > 0);
              stopRetrieval.setEnabled(false);
            }
          } else if (visibleView == mainPanel.vMeterPanel) {
            if (secCount % 2 != 0)
              return;
            controller = vPanelController;
          } else if (visibleView == mainPanel.harmonicMeterPanel) {
            if (secCount % 3 != 0)
              return;
            controller = harmonicPanelController;
          } else if (visibleView == mainPanel.clockPanel) {
            controller = clockPanelController;
          } else {
            if (secCount % 10 != 0)
              return;
            controller = keepAliveController;
          }
          // Resetting here makes the modulo checks measure ticks since the last read rather than
          // since the view was shown.
          secCount = 0;
          // The read and the model refresh happen on the timer thread; only updateView is posted
          // to the event thread.
          controller.readMeters();
          controller.refreshModel();
          javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              controller.updateView();
            }
          });
        } catch (final Exception ex) {
          // An already closed transport means the user disconnected, so the error is dropped
          // without a report.
          if (!transport.isConnected())
            return;
          LOG.debug("Background Meter read error", ex);
          backgroundDisconnect();
          // assume as we've been disconnected that user has not asked us to
          // disconnect
          javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              addLogEntry("Error during communications: " + ex.getMessage());
              changeStateTo(STATE_DISCONNECTING);
              windowController.showErrorDialog("Connection terminated",
                  "Error during communications");
              changeStateTo(STATE_DISCONNECTED);
            }
          });
        }
      }
    };
    // The TimerTask object cannot be rescheduled once cancelled, so each connection creates a new
    // one here.
    timer.schedule(refreshTimer, 0, 1000);
  }

  /**
   * Inherits the base meter read and empty refreshModel; it is driven only at connect and after a
   * configuration is applied, since the timer gives this view the keep-alive controller.
   */
  private BaseMeterPanelController configPanelController =
      new BaseMeterPanelController() {

        public void updateView() {
          mainPanel.viewConfigPanel.repaint();
        }

        public void refreshCompleteUI() {
          mainPanel.viewConfigPanel.showConfig(commsSession);
        }
      };

  /**
   * updateView runs the full refresh, so every timer update rebuilds the recordings view from both
   * the session and the retriever.
   */
  private BaseMeterPanelController recordingsPanelController =
      new BaseMeterPanelController() {

        public void updateView() {
          refreshCompleteUI();
        }

        public void refreshCompleteUI() {
          mainPanel.recordingsPanel.refresh(commsSession, retriever);
        }
      };

  /**
   * Inherits the base meter read, so each tick with the clock view visible reads meters and then
   * redraws the clocks on the event thread.
   */
  private BaseMeterPanelController clockPanelController =
      new BaseMeterPanelController() {

        public void updateView() {
          mainPanel.clockPanel.refreshClocks(commsSession);
        }

        public void refreshCompleteUI() {
          mainPanel.clockPanel.refreshCompleteUI(commsSession);
        }
      };

  /**
   * Reads waveforms as well as meters; refreshModel recomputes the table and sets each of the
   * three phasor models from that phase's fundamental voltage real and imaginary parts. Model
   * errors are only logged, so updateView still runs.
   */
  private BaseMeterPanelController vPanelController =
      new BaseMeterPanelController() {

        public void readMeters() throws IOException {
          commsSession.readMeters();
          commsSession.readWaveforms();
        }

        public void refreshCompleteUI() {
        }

        public void refreshModel() {
          try {
            mainPanel.vMeterPanel.tableModel.recalc(commsSession);
            for (int p = 0; p < 3; p++)
              mainPanel.vMeterPanel.phasorModels[p]
                  .setXY(commsSession.status.getVfundRealPart(p),
                      commsSession.status.getVfundImagPart(p));
          } catch (Exception ex) {
            LOG.error("Refreshing Voltage Meter Model", ex);
          }
        }

        public void updateView() {
          mainPanel.vMeterPanel.repaintUI(commsSession);
        }
      };

  /**
   * Reads only waveforms, recalculates harmonics from them, and refreshes the panel both in
   * refreshModel and again in updateView on the event thread.
   */
  private BaseMeterPanelController harmonicPanelController =
      new BaseMeterPanelController() {

        public void readMeters() throws IOException {
          commsSession.readWaveforms();
        }

        public void refreshModel() {
          commsSession.status.calcHarmonics();
          try {
            mainPanel.harmonicMeterPanel.refreshFromModel(commsSession);
          } catch (Exception ex) {
            LOG.error("Refreshing Harmonic Panel meter model", ex);
          }
        }

        public void updateView() {
          mainPanel.harmonicMeterPanel
              .refreshFromModel(commsSession);
        }
      };

  /* Actions */

  private Action connectAction;
  /**
   * Created in composeUI; changeStateTo sets which of these are enabled in each state.
   */
  private Action disconnectAction;
  private Action upgradeFirmware;
  private Action changePassword;
  private Action editConfig;
  private Action cancelConfigEdit;
  private Action finishConfig;
  private Action syncClock;
  private Action viewConfigTemplate;
  private Action startRetrieval;
  private Action stopRetrieval;
  private Action viewEvents;
  private Action viewTrends;
  private Action generateReports;
  private Action saveConnectionToAddressBook;

  /* State model */

  private static int STATE_DISCONNECTED = 0;
  /**
   * Connection states: DISCONNECTED → CONNECTING → CONNECTED, CONNECTED ↔ RETRIEVING, CONNECTED →
   * UPGRADING, and DISCONNECTING as a pass-through on the way back to DISCONNECTED.
   */
  private static int STATE_CONNECTING = 1;
  private static int STATE_CONNECTED = 2;
  private static int STATE_RETRIEVING = 3;
  private static int STATE_UPGRADING = 4;
  private static int STATE_DISCONNECTING = 5;

  /**
   * Read by the timer task and by the SwingWorker finished steps to decide what to do.
   */
  private int currentState = STATE_DISCONNECTED;

  /**
   * Ignores a change to the same state. It sets the action enables from the new state, runs
   * effects for three specific transitions, updates the status bar by target state, and records
   * the state last. Example: if filling the panels fails on CONNECTING → CONNECTED, the nested
   * call sets DISCONNECTED, and the outer call returns before it could overwrite that.
   */
  private void changeStateTo(int newState) {
    if (newState == currentState)
      return;
    connectAction.setEnabled(newState == STATE_DISCONNECTED);
    disconnectAction.setEnabled(newState == STATE_CONNECTING
        || newState == STATE_CONNECTED);
    generateReports.setEnabled(newState != STATE_CONNECTING
        && newState != STATE_RETRIEVING);
    startRetrieval.setEnabled(newState == STATE_CONNECTED);
    stopRetrieval.setEnabled(newState == STATE_RETRIEVING);
    editConfig.setEnabled(newState == STATE_CONNECTED);
    changePassword.setEnabled(newState == STATE_CONNECTED);
    viewConfigTemplate.setEnabled(newState == STATE_CONNECTED);
    syncClock.setEnabled(newState == STATE_CONNECTED);
    upgradeFirmware.setEnabled(newState == STATE_CONNECTED);
    // The first step of a connection shows the connection panel and its log.
    if (currentState == STATE_DISCONNECTED && newState == STATE_CONNECTING) {
      addLogEntry("Making connection");
      mainPanel.connectionPanel.validate();
      mainPanel.showPanel(mainPanel.connectionPanel);
      mainPanel.updateStatusBar("Connecting", false, true, true);
      mainPanel.connectionPanel.repaint();
    } else if (currentState == STATE_CONNECTING && newState == STATE_CONNECTED) {
      try {
        windowController.setTitle("vecto.gif",
            commsSession.contents.getRecorderName() + " at "
                + commsSession.contents.getMeterPointName(), null);
        mainPanel.vectoPanel.showSettings(commsSession);
        recordingsPanelController.refreshModel();
        recordingsPanelController.refreshCompleteUI();
        recordingsPanelController.updateView();
        configPanelController.refreshModel();
        configPanelController.refreshCompleteUI();
        configPanelController.updateView();
        vPanelController.readMeters();
        vPanelController.refreshModel();
        vPanelController.refreshCompleteUI();
        vPanelController.updateView();
        harmonicPanelController.readMeters();
        harmonicPanelController.refreshModel();
        harmonicPanelController.refreshCompleteUI();
        harmonicPanelController.updateView();
        clockPanelController.refreshModel();
        clockPanelController.refreshCompleteUI();
        clockPanelController.updateView();
        mainPanel.showOnlinePanels(true);
        mainPanel.updateStatusBar("Connected", false, true, true);
        startPeriodicRefresh();
        addLogEntry("Connection Successful");
        doFitMeterChart();
        doShowVoltageHarmonics(true);
        doZoomInHarmonics();
        mainPanel.selectPanel(mainPanel.vectoPanel);
      } catch (Exception e) {
        LOG.warn("Error while connecting: ", e);
        backgroundDisconnect();
        addLogEntry("Error connecting", e);
        windowController.showErrorDialog("Error", e.getMessage());
        changeStateTo(STATE_DISCONNECTED);
        return;
      }
    } else if (currentState == STATE_CONNECTED && newState == STATE_RETRIEVING) {
      mainPanel.updateStatusBar("Retrieving", true, true, true);
      mainPanel.selectPanel(mainPanel.recordingsPanel);
      addLogEntry("Starting retrieval");
    }
    // Applied for any source state, so, for example, a return to CONNECTED from retrieval resets
    // the status bar.
    if (newState == STATE_UPGRADING) {
      mainPanel.updateStatusBar("Upgrading", true, true, true);
    } else if (newState == STATE_CONNECTED) {
      mainPanel.updateStatusBar("Connected", false, true, true);
    } else if (newState == STATE_DISCONNECTED) {
      mainPanel.updateStatusBar("Disconnected", false, false, false);
      mainPanel.hideOnlinePanels();
    }
    currentState = newState;
  }

  /**
   * Must run before any state change, because changeStateTo dereferences these actions. Each
   * command is bound to a public do* method of this class given by name, so the strings must match
   * those names. Panels are built here and then assembled by constructUI.
   */
  public void composeUI(WindowController wc, JPanel panel) {
    windowController = wc;
    connectAction = wc.bindAction("reconnect-vectocomms-command", this,
        "doConnect");
    disconnectAction = wc.bindAction("disconnect-vectocomms-command", this,
        "doUserDisconnect");
    upgradeFirmware = wc.bindAction("upgrade-vectocomms-command", this,
        "doFirmwareUpgrade");
    changePassword = wc.bindAction("changepassword-vectocomms-command", this,
        "doChangePassword");
    editConfig = wc.bindAction("editconfig-vectocomms-command", this,
        "doEditConfig");
    cancelConfigEdit = wc.bindAction("cancelconfig-vectocomms-command", this,
        "doCancelConfigEdit");
    finishConfig = wc.bindAction("finishconfig-vectocomms-command", this,
        "doApplyConfig");
    syncClock = wc.bindAction("syncclock-vectocomms-command", this,
        "doStartClockSync");
    viewConfigTemplate = wc.bindAction("viewtemplate-vectocomms-command", this,
        "doViewConfigTemplate");
    startRetrieval = wc.bindAction("startretrieval-vectocomms-command", this,
        "doStartRetrieval");
    stopRetrieval = wc.bindAction("stopretrieval-vectocomms-command", this,
        "doStopRetrieval");
    viewEvents = wc.bindAction("viewevents-vectocomms-command", this,
        "doShowEventBrowser");
    viewTrends = wc.bindAction("viewtrends-vectocomms-command", this,
        "doViewTrends");
    generateReports = wc.bindAction("reports-vectocomms-command", this,
        "doGenerateReports");
    saveConnectionToAddressBook = wc.bindAction(
        "saveconnection-vectocomms-command", this,
        "doSaveToAddressBook");
    // These zoom bindings are not stored, so changeStateTo never disables them.
    wc.bindAction("fit-meter-vectocomms-command", this, "doFitMeterChart");
    wc.bindAction("fullscale-meter-vectocomms-command", this,
        "doZoomOutMeterChart");
    wc.bindAction("fullscale-harmonics-vectocomms-command", this,
        "doZoomOutHarmonics");
    wc.bindAction("zoomin-harmonics-vectocomms-command", this,
        "doZoomInHarmonics");
    mainPanel.connectionPanel = new ConnectionPanel(saveConnectionToAddressBook);
    mainPanel.connectionPanel.setToolBar(wc
        .createToolBar("connectiontools-vectocomms-menu"));
    mainPanel.connectionPanel.showAddress(address);
    mainPanel.vectoPanel = new VectoPanel(changePassword,
        upgradeFirmware);
    mainPanel.vectoPanel.setToolBar(wc
        .createToolBar("vectotools-vectocomms-menu"));
    mainPanel.recordingsPanel = new RecordingsPanel(startRetrieval,
        stopRetrieval, viewEvents, viewTrends, generateReports);
    mainPanel.recordingsPanel.setToolBar(wc
        .createToolBar("recordingstools-vectocomms-menu"));
    mainPanel.viewConfigPanel = new ViewConfigPanel(viewConfigTemplate,
        editConfig);
    mainPanel.viewConfigPanel.setToolBar(wc
        .createToolBar("configtools-vectocomms-menu"));
    mainPanel.vMeterPanel = new VMeterPanel();
    mainPanel.vMeterPanel.setToolBar(wc
        .createToolBar("metertools-vectocomms-menu"));
    mainPanel.harmonicMeterPanel = new HarmonicMeterPanel();
    mainPanel.harmonicMeterPanel.setToolBar(wc.createToolBar(
        "harmonicmetertools-vectocomms-menu", SwingConstants.HORIZONTAL));
    mainPanel.clockPanel = new ClockPanel(syncClock);
    mainPanel.clockPanel.setToolBar(wc
        .createToolBar("clocktools-vectocomms-menu"));
    mainPanel.constructUI(panel, wc.createVerticalTasksMenu(
        "commontasks-vectocomms-menu", null, "Common Tasks"));
  }

  /**
   * Opens the event browser limited to the connected meter point; with no session, the error is
   * shown as an action error.
   */
  public void doShowEventBrowser() {
    try {
      EventBrowserController controller = new EventBrowserController(context);
      controller
          .setMeterPoints(new String[] {commsSession.contents.getMeterPointName()});
      windowController.createNewWindow(controller).showWindow();
    } catch (Exception ex) {
      LOG.error("Oops showing events", ex);
      windowController.showActionError("Viewing Events", ex);
    }
  }

  /**
   * Opens a trend chart window with the default trend of the connected meter point.
   */
  public void doViewTrends() {
    try {
      TrendCharterController controller =
          new TrendCharterController(windowController.context);
      controller.doShowDefaultTrend(commsSession.contents.getMeterPointName());
      windowController.createNewWindow(controller).showWindow();
    } catch (Exception ex) {
      windowController.showActionError("Showing Trends", ex);
    }
  }

  /**
   * Opens the report generator preset to the connected meter point.
   */
  public void doGenerateReports() {
    try {
      ReportsController controller =
          new ReportsController(windowController.context);
      controller.setMeterPoint(commsSession.contents.getMeterPointName());
      windowController.createNewWindow(controller).showWindow();
    } catch (Exception ex) {
      windowController.showActionError("Showing Report Generator", ex);
    }
  }

  private WindowController windowController;

  /**
   * Only STATE_DISCONNECTED allows an immediate close. When connected, the user may choose to
   * disconnect, but false is still returned, so closing takes a second request; every other state
   * refuses to close.
   */
  public boolean mayBeClosed() {
    if (currentState == STATE_DISCONNECTED)
      return true;
    if (currentState != STATE_CONNECTED)
      return false;
    if (JOptionPane.showConfirmDialog(windowController.getFrame(),
        "A connection is currently open.\n Do you want to disconnect?"
        , "Please confirm...", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
      doUserDisconnect();
    return false;
  }

  /**
   * Disconnects only from STATE_CONNECTED, then always cancels the timer, which ends its thread.
   */
  public void cleanupOnClose() {
    if (currentState == STATE_CONNECTED) {
      doUserDisconnect();
    }
    timer.cancel();
  }

  /**
   * Validate the EditConfigPanel fields
   */
  public void validateFields() {
    // Parsing throws NumberFormatException on non-numeric text, which aborts doApplyConfig before
    // anything is sent. "###.##" rounds to two decimals and drops trailing zeros, e.g. "100.456"
    // becomes "100.46" and "120.0" becomes "120".
    DecimalFormat myFormatter = new DecimalFormat("###.##");

    // Check the Vt ratio parses, then reformat it as ###.##
    Double.parseDouble(editConfigPanel.vtRatioField.getText());
    editConfigPanel.vtRatioField.setText("" +
        myFormatter.format(Double.parseDouble(editConfigPanel.vtRatioField
            .getText())));

    // Check the secondary voltage parses, then reformat it as ###.##
    Double.parseDouble(editConfigPanel.secondaryVField.getText());
    editConfigPanel.secondaryVField.setText("" +
        myFormatter.format(Double.parseDouble(editConfigPanel.secondaryVField
            .getText())));
  }

}
