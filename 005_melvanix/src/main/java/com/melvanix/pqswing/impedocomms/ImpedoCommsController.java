/*
 * Drives one live session with a recorder reached through a transport, from a Swing window whose
 * actions are bound by method name in composeUI. doConnect runs the connect, login, settings read
 * and first meter read on a background worker, then changeStateTo moves a small integer state
 * machine that enables or disables every bound action and fills the panels. While connected, a
 * one-second timer task picks a controller for whichever panel is visible, reads meters and
 * updates the model off the event thread, then posts the view update back onto it. Commands such
 * as retrieval, firmware upgrade and configuration changes first pass verifySecurity, then move
 * the state so that conflicting actions stay disabled until they finish.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.comms.transports.MeasuringTransport;
import com.melvanix.comms.transports.Transport;
import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.configeditor.TemplateEditorController;
import com.melvanix.pqswing.eventbrowser.EventBrowserController;
import com.melvanix.pqswing.manager.ReportsController;
import com.melvanix.pqswing.trendcharter.TrendCharterController;
import com.melvanix.pqswing.util.swing.FileExtentionFilter;
import com.melvanix.pqswing.util.swing.SwingWorker;
import com.melvanix.recorders.impedo1.CommsSession;
import com.melvanix.recorders.impedo1.ImpedoProtocol;
import com.melvanix.util.math.Complex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The event thread, the timer thread and the SwingWorker threads all reach the same instance
 * fields, above all commsSession, mainPanel and currentState.
 */
public class ImpedoCommsController implements IWindowContentController {
	private static final Logger LOG = Logger.getLogger(ImpedoCommsController.class);

	/**
	 * Set only in composeUI; every dialog, error box and new window the do-methods open goes
	 * through it, so composeUI must run before any of them.
	 */
	private WindowController windowController;

	/**
	 * Opens no connection; the address supplies the transport for doConnect() and is retitled and
	 * stored by doSaveToAddressBook.
	 */
	public ImpedoCommsController(GUIContext guiContext, RecorderCommsAddress entry) {
		this.context = guiContext;
		address = entry;
	}

	private ImpedoCommsPanel mainPanel = new ImpedoCommsPanel();
	/**
	 * Both are built on the first doEditConfig call and then reused, so later edits reuse the same
	 * panel contents.
	 */
	private EditConfigPanel editConfigPanel = null;
	private JDialog editConfigDialog = null;
	private RecorderCommsAddress address;
	/**
	 * Set by doConnect before the worker starts, then used by every disconnect path and by the
	 * timer task to tell a dropped link from a read error.
	 */
	private Transport transport = null;
	/**
	 * Null until backgroundConnect succeeds, and replaced on each connect; most do-methods
	 * dereference it without a check.
	 */
	private CommsSession commsSession;
	private GUIContext context;
	private java.util.Timer timer = new java.util.Timer(); //used to perform periodic background meter reads

	/**
	 * Never picked by the timer task; only changeStateTo uses it, to redraw both configuration
	 * views when leaving configuration mode.
	 */
	private BaseMeterPanelController configPanelController = new BaseMeterPanelController() {
		public void refreshCompleteUI() {
			mainPanel.viewConfigPanel.showConfig(commsSession);
			mainPanel.viewCommsConfigPanel.showConfig(commsSession);
		}
	};

	/**
	 * Keeps the inherited readMeters, so while the recordings panel is visible each tick only
	 * refreshes device info, and updateView just redraws retrieval progress.
	 */
	private BaseMeterPanelController recordingsPanelController = new BaseMeterPanelController() {
		public void updateView() {
			mainPanel.recordingsPanel.refreshRetrieveProgress();
		}

		public void refreshCompleteUI() {
			mainPanel.recordingsPanel.refreshRetrievalInfo(commsSession);
			mainPanel.recordingsPanel.refreshRecordingsInfo(commsSession.recordingsInfo);
		}
	};

	/**
	 * Picked on every tick while the clock panel is visible; the clock values are read after the
	 * info refresh, and refreshClocks draws from the session those reads updated.
	 */
	private BaseMeterPanelController clockPanelController = new BaseMeterPanelController() {
		public void readMeters() throws IOException {
			commsSession.protocol.refreshInfo();
			commsSession.protocol.getClocks();
		}

		public void updateView() {
			mainPanel.clockPanel.refreshClocks(commsSession);
		}

		public void refreshCompleteUI() {
			mainPanel.clockPanel.refreshCompleteUI(commsSession);
		}
	};

	/**
	 * The timer task reads this controller's meters every third tick; refreshModel swallows its
	 * own exceptions, so a failed harmonic computation is only logged, while an exception from
	 * readMeters reaches the timer's catch and ends the connection.
	 */
	private BaseMeterPanelController harmonicPanelController = new BaseMeterPanelController() {
		public void readMeters() throws IOException {
			commsSession.sec3Meter.refresh();
			commsSession.vHarmonicsMeter.refresh();
			commsSession.iHarmonicsMeter.refresh();
		}

		public void refreshCompleteUI() {

		}

		public void refreshModel() {
			try {
				commsSession.realtimeFacade.refresh();
				commsSession.realtimeFacade.refreshHarmonics();
			} catch (Exception ex) {
				LOG.error("Refreshing Harmonic Panel meter model", ex);
			}
		}

		public void updateView() {
			mainPanel.harmonicMeterPanel.refreshFromModel(commsSession.realtimeFacade);
		}
	};

	/**
	 * Reads the per-cycle RMS, the three-second and waveform meters plus trigger status, every
	 * second tick while the VI panel is visible.
	 */
	private BaseMeterPanelController viPanelController = new BaseMeterPanelController() {
		public void readMeters() throws IOException {
			commsSession.cycleRMSMeter.refresh();
			commsSession.sec3Meter.refresh();
			commsSession.waveformMeter.refresh();
			commsSession.updateTriggerStatus();
		}

		public void refreshModel() {
			try {
				commsSession.realtimeFacade.refresh();
				mainPanel.viMeterPanel.tableModel.recalc(commsSession.realtimeFacade);

				// The eight phasor models hold voltage fundamentals in slots 0 to 3 and current
				// fundamentals in slots 4 to 7, phase p going to p and 4 + p.
				for (int p = 0; p < 4; p++) {
					mainPanel.viMeterPanel.phasorModels[p].set(commsSession.realtimeFacade.vFund[p]);
					mainPanel.viMeterPanel.phasorModels[4 + p].set(commsSession.realtimeFacade.iFund[p]);
				}
			} catch (Exception ex) {
				LOG.error("Refreshing VI Meter Model", ex);
			}
		}

		public void updateView() {
			mainPanel.viMeterPanel.repaintUI(commsSession);
		}
	};

	private BaseMeterPanelController powerMeterPanelController = new BaseMeterPanelController() {
		public void readMeters() throws IOException {
			commsSession.cycleRMSMeter.refresh();
			commsSession.sec3Meter.refresh();
		}

		public void refreshModel() {
			try {
				commsSession.realtimeFacade.refresh();
				mainPanel.powerMeterPanel.tableModel.recalc(commsSession.realtimeFacade);

				for (int p = 0; p < 4; p++)
					mainPanel.powerMeterPanel.sPhasorModels[p].set(commsSession.realtimeFacade.sFund[p]);

				// Slot 4 holds the complex sum of phases 0 to 2 only; for example sFund values
				// 1+2j, 3+0j and 0+1j give 4+3j, whatever phase 3 holds.
				Complex sTotal = new Complex(0.0, 0.0);
				for (int p = 0; p < 3; p++)
					sTotal = sTotal.add(commsSession.realtimeFacade.sFund[p]);
				mainPanel.powerMeterPanel.sPhasorModels[4].set(sTotal);
			} catch (Exception ex) {
				LOG.error("Refreshing Power Meter Model", ex);
			}
		}

		public void updateView() {
			mainPanel.powerMeterPanel.repaintUI();
		}
	};

	/**
	 * Hook set run by the timer task in this order: readMeters and refreshModel on the timer
	 * thread, then updateView on the event thread; refreshCompleteUI is only called from the event
	 * thread for a full redraw.
	 */
	private class BaseMeterPanelController {
		public void readMeters() throws IOException {
			// The default read is a single info refresh, which doubles as the keep-alive for
			// panels that show no meter data.
			commsSession.protocol.refreshInfo();
		}

		public void refreshModel() {/* nothing */}

		public void updateView() {/* nothing */}

		public void refreshCompleteUI() {/* nothing */}
	}

	/**
	 * The settings are saved locally first, while the link is still open, then the session is
	 * ended and the transport closed.
	 */
	public void doUserDisconnect() {
		changeStateTo(STATE_DISCONNECTING);
		addLogEntry("User disconnect");
		// Each step has its own catch, so a failed save or session end still lets the link close
		// and the state reach DISCONNECTED.
		try {
			context.dataSource.saveConfig(commsSession.protocol.recorderName, commsSession.settings);
		} catch (Exception ex) {
			LOG.warn("User disconnect problem " + ex.getMessage());
		}
		try {
			commsSession.protocol.endSession();
		} catch (Exception ex) {
			LOG.warn("User disconnect problem " + ex.getMessage());
		}
		try {
			backgroundDisconnect();
		} catch (Exception ex) {
			LOG.warn("User disconnect problem " + ex.getMessage());
		}
		changeStateTo(STATE_DISCONNECTED);
	}

	/**
	 * Cancels the periodic task before touching the link, so the timer does not read from a
	 * closing transport, then aborts any retrieval in progress and disconnects.
	 */
	private void backgroundDisconnect() {
		LOG.debug("Disconnecting...");
		if (refreshTimer != null)
			refreshTimer.cancel();
		commsSession.retriever.abort();
		transport.disconnect();
	}

	private void addLogEntry(String message) {
		mainPanel.connectionPanel.addMessage(message);
	}

	private void addLogEntry(String message, Throwable ex) {
		addLogEntry(message + " (" + ex.getMessage() + ")");
	}

	/**
	 * Posts the message to the event thread, for callers on worker or timer threads that must not
	 * touch the log panel directly.
	 */
	private void backgroundAddLogEntry(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				addLogEntry(message);
			}
		});
	}

	public void doFitMeterChart() {
		mainPanel.viMeterPanel.zoomToFit();
	}

	public void doFitPowerMeterChart() {
		mainPanel.powerMeterPanel.fitCharts();
	}

	/**
	 * Opens a separate event browser window limited to the meter point of the connected recorder.
	 */
	public void doShowEventBrowser() {
		try {
			EventBrowserController controller = new EventBrowserController(context);
			controller.setMeterPoints(new String[] {commsSession.configSettings.meterpointName});
			windowController.createNewWindow(controller).showWindow();
		} catch (Throwable ex) {
			LOG.error("Oops showing events", ex);
			windowController.showActionError("Viewing Events", ex);
		}
	}

	/**
	 * Needs admin access and an explicit confirmation, since upgrading discards unretrieved
	 * recordings; an IOException while checking access ends the command without a message.
	 */
	public void doFirmwareUpgrade() {
		try {
			if (!verifySecurity(CommsSession.ACCESS_ADMIN))
				return;
		} catch (IOException ex) {
			return;
		}

		String warning = "The upgrading process will delete all unretrieved recordings.\nDo you want to continue and lose these recordings?";
		if (JOptionPane.showConfirmDialog(windowController.getFrame(), warning, "Confirm Firmware Upgrade",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return;

		final JFileChooser upgradeFileChooser = new JFileChooser();
		// Only files with the upgrade extension are offered in the chooser.
		upgradeFileChooser.setFileFilter(new FileExtentionFilter("impedoupgrade", "Upgrade Files"));
		if (upgradeFileChooser.showOpenDialog(windowController.getFrame()) != JFileChooser.APPROVE_OPTION)
			return;

		// COMMUNICATING disables the connect, disconnect, retrieval and configuration actions
		// while the upload runs.
		changeStateTo(STATE_COMMUNICATING);
		final File upgradeFile = upgradeFileChooser.getSelectedFile();
		new SwingWorker() {
			@Override
			public Object construct() {
				try {
					// The progress monitor shows a dialog on the frame while the file streams, and
					// try-with-resources closes the file before the link is dropped.
					try (ProgressMonitorInputStream upgradeStream = new ProgressMonitorInputStream(windowController.getFrame(),
							"Upgrading...", new FileInputStream(upgradeFile))) {
						commsSession.upgrade(upgradeStream);
					}
					// The link is closed straight after a successful upload; a null return tells
					// finished that all went well, while an IOException is returned as the value.
					backgroundDisconnect();
					return null;
				} catch (IOException ex) {
					return ex;
				}
			}

			@Override
			public void finished() {
				// DISCONNECTING is set on both outcomes; on failure the state then returns to
				// CONNECTED so the user can keep working with the recorder.
				changeStateTo(STATE_DISCONNECTING);
				if (getValue() == null) {
					JOptionPane.showMessageDialog(windowController.getFrame(),
							"This connection will now terminate.\nPlease wait for the ImpedoGraph to reset before reconnecting.\nThis could take a few minutes.\nDo NOT power-down the ImpedoGraph before it resets.", "Upgrading...", JOptionPane.INFORMATION_MESSAGE);
					changeStateTo(STATE_DISCONNECTED);
					return;
				}
				Exception ex = (Exception) getValue();
				windowController.showErrorDialog("Opertaion aborted", "Error during firmware upgrade");
				addLogEntry("Error upgrading firmware with " + upgradeFile.getAbsolutePath(), ex);
				changeStateTo(STATE_CONNECTED);
			}
		}.startAtPriority(4);
	}

	/**
	 * Scales the chart axes to the full-scale ranges of the all-phase voltage and current RMS
	 * readings; any failure, such as no session yet, is only logged.
	 */
	public void doZoomOutMeterChart() {
		try {
			mainPanel.viMeterPanel.zoomFullScale(commsSession.sec3Meter.getFullScale("V.ALL.MAG.RMS"),
					commsSession.sec3Meter.getFullScale("I.ALL.MAG.RMS"));
		} catch (Throwable ex) {
			LOG.warn("Oops scaling meterchart to full scale", ex);
		}
	}

	/**
	 * Fits the harmonic chart over a narrower span than doZoomOutHarmonics, which uses 63.75 as
	 * its upper bound instead of 25.25.
	 */
	public void doZoomInHarmonics() {
		try {
			mainPanel.harmonicMeterPanel.fitChart(commsSession.realtimeFacade, 1.25, 25.25);
		} catch (Throwable ex) {
			LOG.warn("Oops zooming into harmonic chart", ex);
		}
	}

	public void doZoomOutHarmonics() {
		try {
			mainPanel.harmonicMeterPanel.fitChart(commsSession.realtimeFacade, 1.25, 63.75);
		} catch (Throwable ex) {
			LOG.warn("Oops zooming out harmonic chart", ex);
		}
	}

	/**
	 * A false argument comes from a toggle being deselected and is ignored; the view still
	 * switches to voltage before the null checks, so it works before a session exists.
	 */
	public void doShowVoltageHarmonics(boolean selected) {
		if(!selected) {
            return;
        }
		try {
			mainPanel.harmonicMeterPanel.showVoltageHarmonics();
			if(commsSession == null) {
                return;
            }
			if(commsSession.realtimeFacade == null) {
                return;
            }
			mainPanel.harmonicMeterPanel.refreshFromModel(commsSession.realtimeFacade);
			mainPanel.harmonicMeterPanel.fitChartYAxis(commsSession.realtimeFacade);
		} catch (Throwable ex) {
			LOG.warn("Oops zooming out harmonic chart", ex);
		}
	}

	/**
	 * Follows the same steps as the voltage view but without null checks; a missing session
	 * surfaces as an exception that the catch only logs.
	 */
	public void doShowCurrentHarmonics(boolean selected) {
		if(!selected) {
            return;
        }
		try {
			mainPanel.harmonicMeterPanel.showCurrentHarmonics();
			mainPanel.harmonicMeterPanel.refreshFromModel(commsSession.realtimeFacade);
			mainPanel.harmonicMeterPanel.fitChartYAxis(commsSession.realtimeFacade);
		} catch (Throwable ex) {
			LOG.warn("Oops zooming out harmonic chart", ex);
		}
	}

	public void doShowPowerHarmonics(boolean selected) {
		if(!selected) {
            return;
        }
		try {
			mainPanel.harmonicMeterPanel.showPowerHarmonics();
			mainPanel.harmonicMeterPanel.refreshFromModel(commsSession.realtimeFacade);
			mainPanel.harmonicMeterPanel.fitChartYAxis(commsSession.realtimeFacade);
		} catch (Throwable ex) {
			LOG.warn("Oops zooming out harmonic chart", ex);
		}
	}

	/**
	 * After the new clock settings are sent, the settings are read back so the clock panel shows
	 * what the recorder now holds, not what the dialog held.
	 */
	public void doChangeClockConfig() {
		ChangeClockConfigDialog dialog = new ChangeClockConfigDialog(windowController.getFrame(), true);
		try {
			if (!verifySecurity(CommsSession.ACCESS_CONFIG))
				return;
			dialog.pack();
			windowController.centerWindow(dialog);
			// showModal returns false on cancel, which leaves the recorder untouched.
			if (!dialog.showModal(commsSession.clockSettings))
				return;
			commsSession.configureClocks(dialog.clockConfig.asProperties(false));
			commsSession.retrieveSettings();
			clockPanelController.refreshCompleteUI();
			addLogEntry("Configuration of clock synchronisation changed");
		} catch (IOException ex) {
			windowController.showErrorDialog("Opertaion aborted", "Error changing clock synchronisation");
			addLogEntry("Error changing configuration of clock synchronisation", ex);
		}
	}

	/**
	 * The periodic refresh is stopped before the new settings are applied, then the link is closed
	 * and the state ends DISCONNECTED so the user reconnects to the new address.
	 */
	public void doChangeCommsSettings() {
		try {
			if (!verifySecurity(CommsSession.ACCESS_ADMIN))
				return;

			EditCommsSettingsController dialog = new EditCommsSettingsController(windowController.getFrame(),
					true);
			// The dialog is filled from the four settings objects the session already holds, so an
			// unchanged field keeps its current value.
			dialog.populateEthernetSettings(commsSession.ethernetCommsSettings);
			dialog.populteModemSettings(commsSession.modemCommsSettings);
			dialog.populateRelayServerSettings(commsSession.relayCommsSettings);
			dialog.populateEmailAlertingSettings(commsSession.emailAlertingCommsSettings);
			dialog.pack();
			windowController.centerWindow(dialog);

			if (!dialog.showModal(null))
				return; // dialog cancelled, no changes

			// applyCommsConfiguration takes no arguments, so the values read from the dialog are
			// stored on the session before it is called.
			commsSession.emailAlertingCommsSettings = dialog.readEmailAlertingSettings();
			commsSession.ethernetCommsSettings = dialog.readEthernetSettings();
			commsSession.modemCommsSettings = dialog.readModemSettings();
			commsSession.relayCommsSettings = dialog.readRelayServerSettings();
			if (refreshTimer != null)
				refreshTimer.cancel();
			commsSession.applyCommsConfiguration();
			// The link is dropped on purpose, since the recorder may now answer at a different
			// address.
			backgroundDisconnect();
			addLogEntry("Configuration of communication settings changed");

			String message = "The communications settings for this ImpedoGraph has now been changed..\nYou need to reconnect to the new address.";

			JOptionPane.showMessageDialog(windowController.getFrame(), message,
					"Communication Settings Changed", JOptionPane.INFORMATION_MESSAGE);
			changeStateTo(STATE_DISCONNECTED);

		} catch (IOException ex) {
			windowController.showErrorDialog("Opertaion aborted", "Error changing communications settings");
			addLogEntry("Error changing network configuration", ex);
		}
	}

	/**
	 * Needs configuration access; the sync button stays disabled after a successful start until
	 * the next state change re-evaluates it.
	 */
	public void doStartClockSync() {
		try {
			if (!verifySecurity(CommsSession.ACCESS_CONFIG))
				return;
			commsSession.protocol.syncClock(true);
			syncClock.setEnabled(false);
		} catch (Throwable ex) {
			windowController.showErrorDialog("Opertaion aborted", "Error synchronising clocks");
			addLogEntry("Error synchronising clocks", ex);
			LOG.warn("Syncing clock", ex);
		}
	}

	/**
	 * Builds a template from the session's raw settings and shows it in a new editor window; it is
	 * displayed after that window is shown.
	 */
	public void doViewConfigTemplate() {
		try {
			TemplateEditorController editorController = new TemplateEditorController();
			ConfigTemplate template = new ConfigTemplate();
			template.readFrom(commsSession.settings);
			windowController.createNewWindow(editorController).showWindow();
			editorController.doDisplayTemplate(template);
		} catch (Throwable ex) {
			addLogEntry("Error trying to view configuration template", ex);
		}
	}

	/**
	 * Only opens the dialog; the recorder is not switched into configuration mode until the user
	 * finishes through doApplyConfig.
	 */
	public void doEditConfig() {
		try {
			if (!verifySecurity(CommsSession.ACCESS_CONFIG))
				return;
			// changeStateTo enables finish only in CONFIGURING, so both dialog actions are
			// switched on here for a dialog opened while CONNECTED.
			cancelConfigEdit.setEnabled(true);
			finishConfig.setEnabled(true);
			if (editConfigDialog == null) {
				editConfigPanel = new EditConfigPanel(new Action[] {finishConfig, cancelConfigEdit});
				editConfigDialog = new JDialog(windowController.getFrame(), "Edit Configuration Settings", true);
				editConfigDialog.getContentPane().add(editConfigPanel, BorderLayout.CENTER);
				editConfigDialog.setResizable(false);
				// Meter points and templates are loaded only when the dialog is first built, so
				// entries added later are not offered until a new controller is created.
				populateEditConfigPanel();
				editConfigDialog.pack();
				windowController.centerWindow(editConfigDialog);
			}
			// Re-enables the fields that doApplyConfig disabled during its previous run.
			setConfigPanelEnabled(true);
			// The dialog is modal, so this call blocks until doCancelConfigEdit or doApplyConfig
			// hides it.
			editConfigDialog.setVisible(true);
		} catch (Throwable ex) {
			LOG.error("Configuring", ex);
			windowController.showActionError("Editing Configuration", ex);
		}
	}

	/**
	 * Needs admin access; the new password is set for whichever access level the dialog returns.
	 */
	public void doChangePassword() {
		ChangePasswordDialog dialog = new ChangePasswordDialog(windowController.getFrame(), true);
		try {
			if (!verifySecurity(CommsSession.ACCESS_ADMIN))
				return;

			dialog.pack();
			windowController.centerWindow(dialog);

			if (!dialog.showModal())
				return;

			commsSession.changePassword(dialog.getAccessLevel(), dialog.getPassword());
			addLogEntry("Password changed for access level :"
					+ dialog.getAccessLevel().shortDescription);
		} catch (Throwable ex) {
			windowController.showErrorDialog("Operation aborted", "Error changing password");
			addLogEntry("Error changing password", ex);
		}
	}

	/**
	 * Offers each stored meter point that has at least one stored configuration, titled with the
	 * description of the first one findConfigs returns.
	 */
	private void populateEditConfigPanel() throws Exception {
		Collection<String> mps = context.dataSource.findAllDistinctMeterPoints();
		Map<String, String> titles = new HashMap<String, String>();
		for (String mp : mps) {
			List<ConfigFileRef> configs = context.dataSource.findConfigs(mp, null, null);
			if (configs == null || configs.isEmpty())
				continue;
			titles.put(mp, configs.get(0).getMeterPointDescription());
		}

		// Keys and values come from the same unchanged HashMap, so the two arrays share one order
		// and index i pairs a meter point with its description.
		editConfigPanel.loadMeterPoints(titles.keySet().toArray(new String[0]), titles.values()
				.toArray(new String[0]));

		editConfigPanel.loadTemplates(context.templateStore.listTemplates().toArray());
		editConfigPanel.showConfig(commsSession);
	}

	/**
	 * Returns true without asking when storage is already paused, which is how an earlier
	 * configuration session is detected; otherwise a NO answer returns false and leaves recording
	 * running.
	 */
	private boolean enterConfigMode() throws IOException {
		if (commsSession.protocol.statusStoragePaused)
			return true; // already in config mode
		String warning = "Changing the configuration will delete all unretrieved recordings.\nDo you want to continue and lose these recordings?";
		if (JOptionPane.showConfirmDialog(windowController.getFrame(), warning,
				"Confirm Configuration Change", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return false;

		commsSession.enterConfigurationMode();
		changeStateTo(STATE_CONFIGURING);
		return true;
	}

	public void doCancelConfigEdit() {
		editConfigDialog.setVisible(false);
	}

	/**
	 * The steps run in a fixed order: access check, entering configuration mode, field validation,
	 * template upload, a fresh clock read for the session start time, applying the settings,
	 * reading them back, and saving them locally.
	 */
	public void doApplyConfig() {
		// The fields and the dialog buttons are disabled first so nothing can be edited or pressed
		// twice during the upload.
		setConfigPanelEnabled(false);
		try {
			if (!verifySecurity(CommsSession.ACCESS_CONFIG)) {
				editConfigDialog.setVisible(false);
				return;
			}
			// On refusal the state returns to CONNECTED; changeStateTo ignores this when the state
			// already is CONNECTED.
			if (!enterConfigMode()) {
				editConfigDialog.setVisible(false);
				changeStateTo(STATE_CONNECTED);
				return; // user cannot enter config mode - should be in record mode
			}
			LOG.debug("Validating new settings");
			// Throws NumberFormatException for a non-numeric ratio or secondary value, which the
			// catch below reports before anything is uploaded.
			validateFields();
			LOG.debug("Compiling new settings");
			ConfigSettingsParser newConfigSettings = new ConfigSettingsParser(commsSession.protocol.recorderName);
			editConfigPanel.getConfig(newConfigSettings);
			// The template is looked up by the name chosen in the panel, and its description is
			// copied into the new settings after the upload.
			ConfigTemplate template = context.templateStore.loadTemplate(newConfigSettings.configTemplateName);
			LOG.debug("Uploading template settings");
			commsSession.uploadTemplate(template);
			newConfigSettings.configTemplateDescription = template.templateDescription;
			// getClocks refreshes the recorder's own time, so the new session starts on the device
			// clock rather than the PC clock.
			commsSession.protocol.getClocks(); //to get current Impedo time
			newConfigSettings.startNewSession(commsSession.protocol.impedoTime);
			commsSession.applyConfiguration(newConfigSettings.asProperties());
			LOG.debug("Back in recording mode");
			// Reading the settings back lets the panels redrawn by the CONNECTED transition show
			// what the recorder accepted.
			commsSession.retrieveSettings();
			addLogEntry("Configuration applied");
			changeStateTo(STATE_CONNECTED);
			context.dataSource.saveConfig(commsSession.protocol.recorderName, commsSession.settings);
		} catch (Throwable ex) {
			LOG.error("Finishing config", ex);
			windowController.showActionError("Finishing Configuration", ex);
		}
		// The dialog is hidden on every path that gets this far, including after an error, when
		// the state is left as it was.
		editConfigDialog.setVisible(false);
	}

	/**
	 * Disabling also covers every button in the dialog's button panel, including finish and
	 * cancel.
	 */
	private void setConfigPanelEnabled(boolean enable) {
		editConfigPanel.meterPointCombo.setEnabled(enable);
		editConfigPanel.meterPointDescriptionText.setEnabled(enable);
		editConfigPanel.frequencyCombo.setEnabled(enable);
		editConfigPanel.connectionCombo.setEnabled(enable);
		editConfigPanel.secondaryVField.setEditable(enable);
		editConfigPanel.secondaryIField.setEditable(enable);
		editConfigPanel.vtRatioField.setEditable(enable);
		editConfigPanel.iTerminalsCombo.setEnabled(enable);
		editConfigPanel.ctRatioField.setEditable(enable);
		editConfigPanel.derivedCombo.setEnabled(enable);
		editConfigPanel.templateCombo.setEnabled(enable);

		for (int x = 0; x < editConfigPanel.buttonPanel.getComponentCount(); x++)
			editConfigPanel.buttonPanel.getComponent(x).setEnabled(enable);
	}

	/**
	 * Any exception, such as having no session or settings yet, falls back to a placeholder title.
	 */
	private String getSuggestedAddressBookTitle() {
		try {
			return commsSession.configSettings.meterpointName;
		} catch (Exception cacheme) {}
		return "Enter address title here";
	}

	public void doSaveToAddressBook() {
		try {
			String title = JOptionPane.showInputDialog(
					"What should this connection be called in the Address Book?",
					getSuggestedAddressBookTitle());
			// A null title means the input dialog was cancelled; a blank title is also treated as
			// no save.
			if (title == null || title.trim().length() == 0)
				return;
			address.setTitle(title);
			context.addressStore.saveAddress(address);
			addLogEntry("Connection saved to Address Book as " + title);
		} catch (Throwable ex) {
			addLogEntry("Error saving to Address Book", ex);
			windowController.showErrorDialog("Cannot save address", "Error during save " + ex.getMessage());
			return;
		}
	}

	/**
	 * Runs on the worker thread, so progress is logged through backgroundAddLogEntry; returns null
	 * on success or the exception, after closing the transport.
	 */
	private Object backgroundConnect() {
		try {
			transport.connect();
			// Wrapping the transport in a byte counter lets the timer task show total traffic on
			// the comms indicator.
			counter = new MeasuringTransport(transport);
			commsSession = new CommsSession(context.dataSource, counter, new ImpedoProtocol(counter));
			backgroundAddLogEntry("Connection Established");
			commsSession.protocol.refreshInfo();
			backgroundAddLogEntry("Found ImpedoGraph " + commsSession.protocol.recorderName);
			// Needs at least view access, reached with the empty password or a password dialog;
			// without it the connect fails as an IOException.
			if (!verifySecurity(CommsSession.ACCESS_VIEW))
				throw new IOException("Not logged in");
			backgroundAddLogEntry("Retrieving settings");
			commsSession.retrieveSettings();
			// If the recorder's template name is unknown locally, a template rebuilt from its
			// settings is saved under that name, so later edits can find it.
			if (!context.templateStore.templateExists(commsSession.configSettings.configTemplateName)) {
				ConfigTemplate template = new ConfigTemplate();
				template.readFrom(commsSession.settings);
				context.templateStore.saveTemplate(template);
				backgroundAddLogEntry("Saved configuration template " + template.templateName);
			}
			commsSession.refreshRecordingsInfo();

			backgroundAddLogEntry("Reading meters");
			commsSession.readAllRealtimeMeters();

			// The settings are saved locally on every successful connect.
			context.dataSource.saveConfig(commsSession.protocol.recorderName, commsSession.settings);

			return null;
		} catch (Exception ex) {
			LOG.warn("Oops while connecting", ex);
			transport.disconnect();
			return ex;
		}
	}

	/**
	 * The transport is stored before the worker starts, so a disconnect during CONNECTING can
	 * close it.
	 */
	public void doConnect(Transport newTransport) {
		transport = newTransport;
		changeStateTo(STATE_CONNECTING);
		new SwingWorker() {
			public Object construct() {
				return backgroundConnect();
			}

			public void finished() {
				// CONNECTED is always entered first so the full panel setup and the periodic
				// refresh run, and only then is a recorder with storage paused moved on to
				// CONFIGURING.
				if (getValue() == null) {
					changeStateTo(STATE_CONNECTED);
					if(commsSession.protocol.statusStoragePaused) {
                        changeStateTo(STATE_CONFIGURING);
                    }
					return;
				}
				Exception ex = (Exception) getValue();
				// On failure the state returns to DISCONNECTED and the exception message is shown
				// to the user as well as logged.
				changeStateTo(STATE_DISCONNECTED);
				addLogEntry("Cannot make connection", ex);
				windowController.showErrorDialog("Error", ex.getMessage());
			}
		}.start();
	}

	/**
	 * Bound to the reconnect action; it shows a connecting title and reuses the address's
	 * transport.
	 */
	public void doConnect() {
		windowController.setTitle("connect_creating16.gif", "Connecting...", null);
		doConnect(address.getTransport());
	}
	/**
	 * Needs retrieve access; retrieval runs on a worker while the RETRIEVING state keeps only stop
	 * and the browsing actions enabled.
	 */
	public void doStartRetrieval() {
		try {
			if (!verifySecurity(CommsSession.ACCESS_RETRIEVE))
				return;
		} catch (IOException ex) {
			LOG.warn("Preparing to retrieve", ex);
			return;
		}
		changeStateTo(STATE_RETRIEVING);
		new SwingWorker() {
			public Object construct() {
				try {
					// The total retrievable byte count is passed to the retriever, and the
					// recordings info is refreshed once all of it has been fetched.
					commsSession.retriever.retrieveAll(commsSession.recordingsInfo.getTotalRetrievableBytes());
					commsSession.refreshRecordingsInfo();
					return null;
				} catch (Exception ex) {
					LOG.warn("Retrieving ", ex);
					return ex;
				}
			}

			public void finished() {
				// If the state has moved on, for example after a disconnect, the result is dropped
				// and the state is left alone.
				if (currentState != STATE_RETRIEVING)
					return;
				// The abort flag is checked before the returned value, so a user cancel is
				// reported as such even when it made the retriever throw.
				if (commsSession.retriever.aborted) {
					mainPanel.recordingsPanel.showRetrievalError("Cancelled by user");
					addLogEntry("Retrieval cancelled by user");
				} else if (getValue() == null) {
					mainPanel.recordingsPanel.showRetrievalSuccessful();
					addLogEntry("Retrieval successful");
					doRefreshRecordingsList();
				} else {
					Exception ex = (Exception) getValue();
					mainPanel.recordingsPanel.showRetrievalError("Error: retrieval cancelled");
					addLogEntry("Error during retrieval", ex);
					windowController.showErrorDialog("Retrieval Cancelled", "Error " + ex.getMessage());
				}
				changeStateTo(STATE_CONNECTED);
			}
		}.start();
	}

	/**
	 * Only flags the retriever to stop; the worker in doStartRetrieval reports the cancel and
	 * returns the state to CONNECTED.
	 */
	public void doStopRetrieval() {
		commsSession.retriever.abort();
		stopRetrieval.setEnabled(false);
	}

	/**
	 * Runs the refresh on a worker under COMMUNICATING and returns to CONNECTED whether or not it
	 * fails.
	 */
	public void doRefreshRecordingsList() {
		changeStateTo(STATE_COMMUNICATING);
		new SwingWorker() {
			public Object construct() {
				try {
					commsSession.refreshRecordingsInfo();
					return null;
				} catch (Exception ex) {
					return ex;
				}
			}

			public void finished() {
				if (getValue() == null) {
					recordingsPanelController.refreshCompleteUI();
					addLogEntry("List of recordings updated");
				} else
					addLogEntry("Error refreshing list of recordings", (Exception) getValue());
				changeStateTo(STATE_CONNECTED);
			}
		}.start();
	}

	/**
	 * Tries, in order, the access already granted, a login with an empty password, and a password
	 * typed by the user; only the last step can show an invalid password error.
	 */
	private boolean verifySecurity(CommsSession.AccessLevel requiredAccess) throws IOException {
		if (commsSession.hasAccessFor(requiredAccess))
			return true;
		if (commsSession.doLogin("", requiredAccess)) {
			addLogEntry("Automatic login for " + commsSession.accessLevel.shortDescription);
			return true;
		}
		LOG.debug("Will have to ask for password: Could only auto-logon as " + commsSession.accessLevel);
		InputPasswordDialog inputpasswordDialog = new InputPasswordDialog(windowController.getFrame(), true);
		inputpasswordDialog.pack();
		windowController.centerWindow(inputpasswordDialog);
		String password = inputpasswordDialog.showModal();
		// A null or empty password is taken as a cancelled dialog, so no login is tried and false
		// is returned.
		if ((password == null) || (password.length() == 0)) {
			return false; // assume cancelled
		}

		if (commsSession.doLogin(password, requiredAccess)) {
			addLogEntry("Logged in for " + commsSession.accessLevel.shortDescription);
			return true;
		} else {
			windowController.showErrorDialog("Operation Cancelled", "Invalid Password");
			addLogEntry("Could not log in for " + requiredAccess.shortDescription
					+ " (invalid password)");
			return false;
		}
	}

	/**
	 * Uses only the base info refresh, for panels that show no meter data.
	 */
	private BaseMeterPanelController keepAliveController = new BaseMeterPanelController();

	/**
	 * Wraps the current transport; it is created per connection in backgroundConnect.
	 */
	private MeasuringTransport counter;
	/**
	 * The current periodic task; cancelled by backgroundDisconnect and doChangeCommsSettings, and
	 * a new one is scheduled on each connect.
	 */
	private TimerTask refreshTimer = null;
	/**
	 * Each tick shows total traffic, then picks a controller for the visible panel; secCount
	 * counts ticks since the last read, so the recordings and clock panels read every second, the
	 * VI panel every 2 seconds, the power and harmonic panels every 3, and any other panel only
	 * keeps the link alive every 10.
	 */
	private void startPeriodicRefresh() {
		refreshTimer = new TimerTask() {
			int secCount = 0;
			Component previousVisible = null;
			public void run() {
				try {
					// Bytes become kilobytes here, so 2048 bytes transferred shows as 2.0; this
					// happens even while retrieving.
					mainPanel.commsIndicator.setProgress(counter.getTotalBytesTransferred() / 1024.0);
					// No meters are read during a retrieval, so the retriever has the link to
					// itself.
					if (currentState == STATE_RETRIEVING)
						return;
					final Component visibleView = mainPanel.getVisibleView();
					// A change of visible panel resets the count to 0, so the new panel is read on
					// its first tick.
					if (visibleView != previousVisible) {
						secCount = 0;
					} else {
						secCount++;
					}
					previousVisible = visibleView;
					BaseMeterPanelController controller;
					if (visibleView == mainPanel.recordingsPanel)
						controller = recordingsPanelController;
					else if (visibleView == mainPanel.viMeterPanel) {
						// On the VI panel after a read, the count goes 1 on the next tick, which
						// is skipped, then 2, which reads and resets it to 0.
						if ((secCount % 2) != 0)
							return;
						controller = viPanelController;
					} else if (visibleView == mainPanel.powerMeterPanel) {
						if ((secCount % 3) != 0)
							return;
						controller = powerMeterPanelController;
					} else if (visibleView == mainPanel.harmonicMeterPanel) {
						if ((secCount % 3) != 0)
							return;
						controller = harmonicPanelController;
					} else if (visibleView == mainPanel.clockPanel) {
						controller = clockPanelController;
					} else { // panel that does not need meter reads
						if ((secCount % 10) != 0)
							return;
						controller = keepAliveController;
					}
					// Reset after each read, so intervals count from the last read, not from the
					// panel switch.
					secCount = 0;
					controller.readMeters();
					controller.refreshModel();
					final BaseMeterPanelController finalController = controller;
					// Only the view update runs on the event thread; the reads and model updates
					// above stay on the timer thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finalController.updateView();
						}
					});
				} catch (final Exception ex) {
					// If the link is already down, for example after a user disconnect, the error
					// is ignored.
					if (!transport.isConnected())
						return;
					LOG.debug("Background Meter read error", ex);
					// Otherwise the link is dropped from the timer thread, and the log, the error
					// dialog and the walk through DISCONNECTING to DISCONNECTED run on the event
					// thread.
					backgroundDisconnect();
					SwingUtilities.invokeLater(new Runnable() {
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
		// Starts at once and repeats every 1000 ms on the controller's single Timer thread.
		timer.schedule(refreshTimer, 0, 1000);
	}

	/**
	 * Connection states held in currentState; changeStateTo compares them by value.
	 */
	private static int STATE_DISCONNECTED = 0;
	private static int STATE_CONNECTING = 1;
	private static int STATE_CONNECTED = 2;
	private static int STATE_RETRIEVING = 3;
	private static int STATE_CONFIGURING = 4;
	private static int STATE_DISCONNECTING = 5;
	private static int STATE_COMMUNICATING = 6;

	/**
	 * Written only by changeStateTo, at its end, and read by the timer task, mayBeClosed,
	 * cleanupOnClose and the retrieval worker.
	 */
	private int currentState = STATE_DISCONNECTED;

	private Action connectAction, disconnectAction, upgradeFirmware, changePassword, editConfig,
			changeClockConfig, cancelConfigEdit, finishConfig, syncClock, changeCommsSettings, viewConfigTemplate,
			startRetrieval, stopRetrieval, refreshRecordingsList, viewEvents, viewTrends,
			viewDetailTrends, generateReports, saveConnectionToAddressBook;

	/**
	 * A same-state call does nothing; otherwise every bound action is enabled for the new state,
	 * the panels are updated for a few specific transitions, the status bar for CONFIGURING,
	 * CONNECTED and DISCONNECTED, and the state is stored last.
	 */
	private void changeStateTo(int newState) {
		if (newState == currentState)
			return;

		connectAction.setEnabled(newState == STATE_DISCONNECTED);
		disconnectAction.setEnabled(newState == STATE_CONNECTING || newState == STATE_CONNECTED
				|| newState == STATE_CONFIGURING);
		changeCommsSettings.setEnabled(newState == STATE_CONNECTED);
		refreshRecordingsList.setEnabled(newState == STATE_CONNECTED);
		viewEvents.setEnabled(newState != STATE_CONNECTING && newState != STATE_RETRIEVING);
		viewTrends.setEnabled(newState != STATE_CONNECTING && newState != STATE_RETRIEVING);
		viewDetailTrends.setEnabled(newState != STATE_CONNECTING && newState != STATE_RETRIEVING);
		generateReports.setEnabled(newState != STATE_CONNECTING && newState != STATE_RETRIEVING);
		startRetrieval.setEnabled(newState == STATE_CONNECTED);
		stopRetrieval.setEnabled(newState == STATE_RETRIEVING);
		editConfig.setEnabled(newState == STATE_CONNECTED || newState == STATE_CONFIGURING);
		finishConfig.setEnabled(newState == STATE_CONFIGURING);
		// The && tests the state first, so the session is only queried when entering CONNECTED,
		// when one exists.
		changePassword.setEnabled(newState == STATE_CONNECTED && commsSession.canChangePasswords());
		viewConfigTemplate.setEnabled(newState == STATE_CONNECTED);
		upgradeFirmware.setEnabled(newState == STATE_CONNECTED);
		syncClock.setEnabled(newState == STATE_CONNECTED && !commsSession.clockSettings.syncingFromSerial());

		// Entering CONNECTING from DISCONNECTED shows the connection log panel and its status.
		if (currentState == STATE_DISCONNECTED && newState == STATE_CONNECTING) {
			addLogEntry("Making connection");
			mainPanel.connectionPanel.validate();
			mainPanel.showPanel(mainPanel.connectionPanel);
			mainPanel.updateStatusBar("Connecting", false, true, true);
			mainPanel.connectionPanel.repaint();
		} else if (currentState == STATE_CONNECTING && newState == STATE_CONNECTED) {
			windowController.setTitle("impedobox16.gif", commsSession.protocol.recorderName + " at "
					+ commsSession.configSettings.meterpointName, null);
			mainPanel.impedoPanel.showSettings(commsSession);

			mainPanel.recordingsPanel.retriever = commsSession.retriever;
			recordingsPanelController.refreshModel();
			recordingsPanelController.refreshCompleteUI();
			recordingsPanelController.updateView();

			mainPanel.viewConfigPanel.showConfig(commsSession);
			mainPanel.viewCommsConfigPanel.showConfig(commsSession);

			viPanelController.refreshModel();
			viPanelController.refreshCompleteUI();
			viPanelController.updateView();

			powerMeterPanelController.refreshModel();
			powerMeterPanelController.refreshCompleteUI();
			powerMeterPanelController.updateView();

			harmonicPanelController.refreshModel();
			harmonicPanelController.refreshCompleteUI();
			harmonicPanelController.updateView();

			clockPanelController.refreshModel();
			clockPanelController.refreshCompleteUI();
			clockPanelController.updateView();

			// Storage paused means the recorder is already in configuration mode, and this flag is
			// passed to the panel set.
			mainPanel.showOnlinePanels(commsSession.protocol.statusStoragePaused);

			mainPanel.updateStatusBar("Connected", false, true, true);
			startPeriodicRefresh();
			addLogEntry("Connection Successful");

			// The chart fits run after the meter models were filled above, so they scale to real
			// readings.
			doFitMeterChart();
			doFitPowerMeterChart();
			doShowVoltageHarmonics(true);
			doZoomInHarmonics();
		} else if (currentState == STATE_CONNECTED && newState == STATE_RETRIEVING) {
			mainPanel.updateStatusBar("Retrieving", true, true, true);
			mainPanel.selectPanel(mainPanel.recordingsPanel);
			mainPanel.recordingsPanel.showStartRetrieving();
			addLogEntry("Starting retrieval");
		} else if (currentState == STATE_CONFIGURING && newState == STATE_CONNECTED) {
			mainPanel.updateStatusBar("Connected", false, true, true);
			configPanelController.refreshCompleteUI();
			mainPanel.impedoPanel.showSettings(commsSession);
			mainPanel.viMeterPanel.tableModel.recalc(commsSession.realtimeFacade);
			mainPanel.powerMeterPanel.tableModel.recalc(commsSession.realtimeFacade);
			recordingsPanelController.refreshCompleteUI();
			recordingsPanelController.updateView();
			clockPanelController.refreshCompleteUI();
			windowController.setTitle("impedobox16.gif", commsSession.protocol.recorderName + " at "
					+ commsSession.configSettings.meterpointName, null);
		}
		if (newState == STATE_CONFIGURING) {
			mainPanel.updateStatusBar("Configuring", true, true, true);
		} else if (newState == STATE_CONNECTED) {
			mainPanel.updateStatusBar("Connected", false, true, true);
		} else if (newState == STATE_DISCONNECTED) {
			mainPanel.updateStatusBar("Disconnected", false, false, false);
			mainPanel.hideOnlinePanels();
		}
		// Stored only after the transition branches, which compare the old state against the new
		// one.
		currentState = newState;
	}

	/**
	 * Every action is bound to a public method by its name as a string, so renaming a do-method
	 * needs the matching string changed too; the panels receive the shared Action objects, so
	 * changeStateTo enables their buttons as well.
	 */
	public void composeUI(WindowController windowCtl, JPanel panel) {
		windowController = windowCtl;
		connectAction = windowCtl.bindAction("reconnect-impedocomms-command", this, "doConnect");
		disconnectAction = windowCtl.bindAction("disconnect-impedocomms-command", this, "doUserDisconnect");
		upgradeFirmware = windowCtl.bindAction("upgrade-impedocomms-command", this, "doFirmwareUpgrade");
		changePassword = windowCtl.bindAction("changepassword-impedocomms-command", this, "doChangePassword");
		editConfig = windowCtl.bindAction("editconfig-impedocomms-command", this, "doEditConfig");
		cancelConfigEdit = windowCtl.bindAction("cancelconfig-impedocomms-command", this, "doCancelConfigEdit");
		finishConfig = windowCtl.bindAction("finishconfig-impedocomms-command", this, "doApplyConfig");
		syncClock = windowCtl.bindAction("syncclock-impedocomms-command", this, "doStartClockSync");
		changeCommsSettings = windowCtl.bindAction("configethernet-impedocomms-command", this, "doChangeCommsSettings");
		viewConfigTemplate = windowCtl.bindAction("viewtemplate-impedocomms-command", this,
				"doViewConfigTemplate");
		startRetrieval = windowCtl.bindAction("startretrieval-impedocomms-command", this, "doStartRetrieval");
		stopRetrieval = windowCtl.bindAction("stopretrieval-impedocomms-command", this, "doStopRetrieval");
		refreshRecordingsList = windowCtl.bindAction("refreshrecordings-impedocomms-command", this,
				"doRefreshRecordingsList");
		viewEvents = windowCtl.bindAction("viewevents-impedocomms-command", this, "doShowEventBrowser");
		viewTrends = windowCtl.bindAction("viewtrends-impedocomms-command", this, "doViewTrends");
		viewDetailTrends = windowCtl.bindAction("viewdetailtrends-impedocomms-command", this, "doViewDetailTrends");
		generateReports = windowCtl.bindAction("reports-impedocomms-command", this, "doGenerateReports");
		saveConnectionToAddressBook = windowCtl.bindAction("saveconnection-impedocomms-command", this,
				"doSaveToAddressBook");
		windowCtl.bindAction("fit-meter-impedocomms-command", this, "doFitMeterChart");
		windowCtl.bindAction("fullscale-meter-impedocomms-command", this, "doZoomOutMeterChart");
		windowCtl.bindAction("fit-powermeter-impedocomms-command", this, "doFitPowerMeterChart");
		windowCtl.bindAction("fullscale-harmonics-impedocomms-command", this, "doZoomOutHarmonics");
		windowCtl.bindAction("zoomin-harmonics-impedocomms-command", this, "doZoomInHarmonics");
		windowCtl.bindAction("showvoltage-harmonics-impedocomms-command", this, "doShowVoltageHarmonics");
		windowCtl.bindAction("showcurrent-harmonics-impedocomms-command", this, "doShowCurrentHarmonics");
		windowCtl.bindAction("showpower-harmonics-impedocomms-command", this, "doShowPowerHarmonics");
		changeClockConfig = windowCtl.bindAction("configclocks-impedocomms-command", this,
				"doChangeClockConfig");

		// Panels are built here, after the actions exist, because their constructors take those
		// actions.
		mainPanel.connectionPanel = new ConnectionPanel(saveConnectionToAddressBook);
		mainPanel.connectionPanel.setToolBar(windowCtl.createToolBar("connectiontools-impedocomms-menu"));
		mainPanel.connectionPanel.showAddress(address);

		mainPanel.impedoPanel = new ImpedoPanel(changePassword, upgradeFirmware);
		mainPanel.impedoPanel.setToolBar(windowCtl.createToolBar("impedotools-impedocomms-menu"));

		mainPanel.recordingsPanel = new RecordingsPanel(startRetrieval, stopRetrieval, viewEvents,
				viewTrends, viewDetailTrends, generateReports);
		mainPanel.recordingsPanel.setToolBar(windowCtl.createToolBar("recordingstools-impedocomms-menu"));

		mainPanel.viewConfigPanel = new ViewConfigPanel(viewConfigTemplate, editConfig);
		mainPanel.viewConfigPanel.setToolBar(windowCtl.createToolBar("configtools-impedocomms-menu"));

		mainPanel.viMeterPanel = new VIMeterPanel();
		mainPanel.viMeterPanel.setToolBar(windowCtl.createToolBar("metertools-impedocomms-menu"));

		mainPanel.powerMeterPanel = new PowerMeterPanel();
		mainPanel.powerMeterPanel.setToolBar(windowCtl.createToolBar("powermetertools-impedocomms-menu"));

		mainPanel.harmonicMeterPanel = new HarmonicMeterPanel();
		mainPanel.harmonicMeterPanel.setToolBar(windowCtl.createToolBar("harmonicmetertools-impedocomms-menu",
				0));

		mainPanel.clockPanel = new ClockPanel(syncClock, changeClockConfig);
		mainPanel.clockPanel.setToolBar(windowCtl.createToolBar("clocktools-impedocomms-menu"));
		mainPanel.viewCommsConfigPanel = new ViewCommsConfigPanel(changeCommsSettings);
		mainPanel.viewCommsConfigPanel.setToolBar(windowCtl.createToolBar("commsconfigtools-impedocomms-menu"));

		mainPanel.constructUI(panel, windowCtl.createVerticalTasksMenu("commontasks-impedocomms-menu", null,
				"Common Tasks"));
	}

	/**
	 * Opens a trend window for the connected meter point; any failure, including having no
	 * session, is reported as an action error.
	 */
	public void doViewTrends() {
		try {
			TrendCharterController controller = new TrendCharterController(windowController.context);
			controller.doShowDefaultTrend(commsSession.configSettings.meterpointName);
			windowController.createNewWindow(controller).showWindow();
		} catch (Throwable ex) {
			windowController.showActionError("Showing Trends", ex);
		}
	}

	/**
	 * Same as doViewTrends, but opening the default detail trend.
	 */
	public void doViewDetailTrends() {
		try {
			TrendCharterController controller = new TrendCharterController(windowController.context);
			controller.doShowDefaultDetailTrend(commsSession.configSettings.meterpointName);
			windowController.createNewWindow(controller).showWindow();
		} catch (Throwable ex) {
			windowController.showActionError("Showing Detail Trends", ex);
		}
	}

	/**
	 * Opens the report generator preset to the connected meter point.
	 */
	public void doGenerateReports() {
		try {
			ReportsController controller = new ReportsController(windowController.context);
			controller.setMeterPoint(commsSession.configSettings.meterpointName);
			windowController.createNewWindow(controller).showWindow();
		} catch (Throwable ex) {
			windowController.showActionError("Showing Report Generator", ex);
		}
	}

	/**
	 * Closing is allowed only when disconnected; when connected, a YES answer disconnects but
	 * still returns false, so the user closes again, and any other state refuses.
	 */
	public boolean mayBeClosed() {
		if (currentState == STATE_DISCONNECTED)
			return true;
		if (currentState != STATE_CONNECTED)
			return false;
		if (JOptionPane.showConfirmDialog(windowController.getFrame(),
				"A connection is currently open.\n Do you want to disconnect?", "Please confirm...",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			this.doUserDisconnect();
		}
		return false;
	}

	/**
	 * Cancelling the Timer ends its thread for good, so no periodic refresh can be scheduled on
	 * this controller afterwards.
	 */
	public void cleanupOnClose() {
		if (currentState == STATE_CONNECTED)
			doUserDisconnect();
		timer.cancel();
	}

	/**
	 * Each field is parsed and then rewritten with at most two decimals, for example 3.14159
	 * becomes 3.14 and 12.5 stays 12.5; a non-numeric field throws NumberFormatException before it
	 * is rewritten.
	 */
	public void validateFields() {
		DecimalFormat myFormatter = new DecimalFormat("###.##");

		Double.parseDouble(editConfigPanel.vtRatioField.getText());
		editConfigPanel.vtRatioField.setText(""
				+ myFormatter.format(Double.parseDouble(editConfigPanel.vtRatioField.getText())));
		Double.parseDouble(editConfigPanel.secondaryVField.getText());
		editConfigPanel.secondaryVField.setText(""
				+ myFormatter.format(Double.parseDouble(editConfigPanel.secondaryVField.getText())));
		Double.parseDouble(editConfigPanel.secondaryIField.getText());
		editConfigPanel.secondaryIField.setText(""
				+ myFormatter.format(Double.parseDouble(editConfigPanel.secondaryIField.getText())));
		Double.parseDouble(editConfigPanel.ctRatioField.getText());
		editConfigPanel.ctRatioField.setText(""
				+ myFormatter.format(Double.parseDouble(editConfigPanel.ctRatioField.getText())));
	}
}
