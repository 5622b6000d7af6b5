/*
 * A window controller that connects to a recorder over a transport, logs in at the access level
 * each action needs, and drives the connection log, meter, configuration and recordings panels.
 * composeUI must run first, because it binds every action that changeStateTo enables and disables.
 * doConnect runs backgroundConnect on a SwingWorker. Its finished() moves currentState to
 * CONNECTED, which redraws the GUI and starts a one-second TimerTask that polls whichever panel is
 * visible. Retrieval and firmware upgrade also run on workers and report back through finished().
 * Log entries must be added on the EDT, so background code posts them through invokeLater.
 */
package com.melvanix.pqswing.provocomms;

import com.melvanix.comms.transports.MeasuringTransport;
import com.melvanix.comms.transports.Transport;
import com.melvanix.comms.transports.xmpp.XMPPTransport;
import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.eventbrowser.EventBrowserController;
import com.melvanix.pqswing.impedocomms.ConnectionPanel;
import com.melvanix.pqswing.impedocomms.InputPasswordDialog;
import com.melvanix.pqswing.manager.ReportsController;
import com.melvanix.pqswing.trendcharter.TrendCharterController;
import com.melvanix.pqswing.util.swing.FileExtentionFilter;
import com.melvanix.pqswing.util.swing.SwingWorker;
import com.melvanix.recorders.provo2.ProvoCommsSession;
import com.melvanix.recorders.provo2.ProvoProtocol;
import com.melvanix.recorders.provo2.ProvoRetrievalFacade;
import com.melvanix.recorders.provo2.VectoProvoNativeRetrievalService;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * As an IWindowContentController, the window calls composeUI to build the content and asks
 * mayBeClosed before running cleanupOnClose.
 */
public class ProvoCommsController implements IWindowContentController {
	private static final Logger LOG = Logger.getLogger(ProvoCommsController.class);
	private GUIContext context;

	/**
	 * Only stores the context and address; the transport is fetched from the address on each
	 * doConnect.
	 */
	public ProvoCommsController(GUIContext c, RecorderCommsAddress addr) {
		context = c;
		address = addr;
	}

	/**
	 * The base class reads meters but has an empty updateView, so the refresh task uses it to make
	 * a read without redrawing any panel.
	 */
	private BaseMeterPanelController keepAliveController = new BaseMeterPanelController();
	/**
	 * One task per connection: backgroundDisconnect cancels it, and the shared timer below lives
	 * until the window closes.
	 */
	private TimerTask refreshTimer = null;

	private static int STATE_DISCONNECTED = 0;
	private static int STATE_CONNECTING = 1;
	private static int STATE_CONNECTED = 2;
	private static int STATE_RETRIEVING = 3;
	private static int STATE_DISCONNECTING = 5;
	private static int STATE_UPGRADING = 6;

	/**
	 * Read by the timer thread and by worker callbacks, and written only through changeStateTo.
	 */
	private int currentState = STATE_DISCONNECTED;

	private Action connectAction;
	private Action disconnectAction;
	private Action syncClockAction;
	private Action editConfigAction;
	private Action upgradeFirmware;
	private Action changePassword;
	private Action startRetrieval;
	private Action stopRetrieval;
	private Action startRecording;
	private Action stopRecording;

	private WindowController windowController;

	private ProvoCommsPanel mainPanel = new ProvoCommsPanel();

	private RecorderCommsAddress address;
	private Transport transport = null;
	/**
	 * Created in backgroundConnect, so every action that dereferences it is only valid after a
	 * first connect attempt gets past the transport connect.
	 */
	private ProvoCommsSession commsSession;
	/**
	 * Built last in backgroundConnect, after settings and meters have been read, and wraps the
	 * same session.
	 */
	private VectoProvoNativeRetrievalService retriever;

	/**
	 * Its tasks run on the timer's own thread, not on the EDT.
	 */
	private java.util.Timer timer = new java.util.Timer();

	/**
	 * readMeters does the comms read and is called off the EDT by the refresh task; updateView and
	 * refreshCompleteUI redraw the panel. The subclasses below override the redraw for one panel
	 * each.
	 */
	private class BaseMeterPanelController {

		public void readMeters() throws IOException {
			commsSession.readMeters();
		}

		public void updateView() {
		}

		public void refreshCompleteUI() {
		}
	}

	/**
	 * Both redraws show the session's current config and status, so a fresh read simply appears on
	 * the next updateView.
	 */
	private BaseMeterPanelController configPanelController = new BaseMeterPanelController() {
		@Override
		public void refreshCompleteUI() {
			mainPanel.viewConfigPanel.showConfig(commsSession.contents.config, commsSession.contents.status);
		}

		@Override
		public void updateView() {
			refreshCompleteUI();
		}
	};
	/**
	 * Besides these redraws, the refresh task calls refreshCompleteUI directly on the timer thread
	 * while a retrieval is running.
	 */
	private BaseMeterPanelController recordingsPanelController = new BaseMeterPanelController() {
		@Override
		public void updateView() {
			refreshCompleteUI();
		}

		@Override
		public void refreshCompleteUI() {
			mainPanel.recordingsPanel.refresh(commsSession, retriever);
		}
	};

	/**
	 * readMeters catches and logs its own errors, so a failed meter read never reaches the refresh
	 * task's catch block and never forces a disconnect.
	 */
	private BaseMeterPanelController meterPanelController = new BaseMeterPanelController() {
		@Override
		public void readMeters() {
			try {
				super.readMeters();
				updateModels();
			} catch (Exception ex) {
				LOG.warn("Refreshing Meter Model " + ex);
			}
		}

		private void updateModels() {
			mainPanel.meterPanel.updateReadings(commsSession);
		}

		@Override
		public void updateView() {
			mainPanel.meterPanel.repaintUI();
		}

		@Override
		public void refreshCompleteUI() {
			updateModels();
			mainPanel.meterPanel.repaintUI();
		}
	};
	/**
	 * Wraps the transport so that every byte the session sends or receives is counted; the refresh
	 * task shows the total.
	 */
	private MeasuringTransport counter;

	/**
	 * DISCONNECTING is set first so that the connect-related actions are disabled while the link
	 * closes. DISCONNECTED then hides the online panels.
	 */
	public void doUserDisconnect() {
		changeStateTo(STATE_DISCONNECTING);
		addLogEntry("User disconnect");
		try {
			// The session is null when no connection was ever made. A failure to stop cyclic
			// trending is ignored so the disconnect still happens.
			if (commsSession != null)
				commsSession.activateCycleTrender(false);
		} catch (IOException ignore) {

		}
		// Errors from closing the transport are only logged, so the state still reaches
		// DISCONNECTED.
		try {
			backgroundDisconnect();
		} catch (Exception ex) {
			LOG.warn("User disconnect problem " + ex.getMessage());
		}
		changeStateTo(STATE_DISCONNECTED);
	}

	/**
	 * Cancels the refresh task before closing the transport, so the task does not start a read on
	 * a closed link.
	 */
	private void backgroundDisconnect() {
		LOG.debug("Disconnecting...");
		if (refreshTimer != null)
			refreshTimer.cancel();
		transport.disconnect();
		addLogEntry("Connection closed");
	}

	/*
	 * EDT only
	 */
	private void addLogEntry(String s) {
		mainPanel.connectionPanel.addMessage(s);
	}

	/*
	 * EDT only
	 */
	private void addLogEntry(String s, Throwable ex) {
		addLogEntry(s + " (" + ex.getMessage() + ")");
	}

	/*
	 * Background only.
	 */
	private void backgroundAddLogEntry(String s) {
		// Each entry is queued to the EDT, so entries appear in the order they were posted.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				addLogEntry(s);
			}
		});
	}

	/**
	 * The meter point name comes from the session config, looked up by recorder name. Any failure,
	 * including having no session, is shown as an action error.
	 */
	public void doGenerateReports() {
		try {
			ReportsController controller = new ReportsController(windowController.context);
			controller.setMeterPoint(commsSession.contents.config.getMeterPointName(commsSession.contents
					.getRecorderName()));
			windowController.createNewWindow(controller).showWindow();
		} catch (Throwable ex) {
			windowController.showActionError("Showing Report Generator", ex);
		}
	}

	public void doViewTrends() {
		try {
			TrendCharterController controller = new TrendCharterController(windowController.context);
			controller.doShowDefaultTrend(commsSession.contents.config.getMeterPointName(commsSession.contents
					.getRecorderName()));
			windowController.createNewWindow(controller).showWindow();
		} catch (Throwable ex) {
			LOG.error("Oops showing trends", ex);
			windowController.showActionError("Viewing Trends", ex);
		}
	}

	public void doShowEventBrowser() {
		try {
			EventBrowserController controller = new EventBrowserController(context);
			controller.setMeterPoints(new String[] { commsSession.contents.config.getMeterPointName(commsSession.contents
					.getRecorderName()) });
			windowController.createNewWindow(controller).showWindow();
		} catch (Throwable ex) {
			LOG.error("Oops showing events", ex);
			windowController.showActionError("Viewing Events", ex);
		}
	}

	/**
	 * Order of steps: log in at config level, warn if recordings would be lost, pick an upgrade
	 * file, then upgrade on a worker. An IOException during the checks ends the method without any
	 * message.
	 */
	public void doFirmwareUpgrade() {
		try {
			if (!verifySecurity(ProvoCommsSession.ACCESSLEVEL_CONFIG))
				return;
			if (retriever.getUnretrievedStorageSize() > 0) {
				String warning = "The upgrading process will delete all unretrieved recordings.\n" + "" +
						"Do you want to continue and lose these recordings?";
				if (JOptionPane.showConfirmDialog(windowController.getFrame(),
						warning,
						"Confirm Firmware Upgrade",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
					return;
				}
			}
		} catch (IOException ex) {
			return;
		}

		JFileChooser upgradeFileChooser = new JFileChooser();
		upgradeFileChooser.setFileFilter(new FileExtentionFilter(".upp", "Upgrade Files"));
		if (upgradeFileChooser.showOpenDialog(windowController.getFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		// UPGRADING is set before the worker starts, so the refresh task returns early and sends
		// no meter reads during the upgrade.
		changeStateTo(STATE_UPGRADING);
		final File upgradeFile = upgradeFileChooser.getSelectedFile();

		new SwingWorker() {
			@Override
			public Object construct() {
				try {
					// The progress monitor shows a dialog as the session reads the file, and
					// try-with-resources closes the stream whether the upgrade succeeds or fails.
					try (ProgressMonitorInputStream upgradeStream =
							new ProgressMonitorInputStream(windowController.getFrame(),
									"Upgrading...",
									new FileInputStream(upgradeFile))) {
						commsSession.upgrade(upgradeStream);
					}
					// After a successful upgrade the link is closed from the worker thread,
					// because the recorder resets.
					backgroundDisconnect();
					return null;
				} catch (IOException ex) {
					// The exception is returned rather than thrown; finished treats a non-null
					// value as failure.
					return ex;
				}
			};

			@Override
			public void finished() {
				// On failure the state goes from DISCONNECTING back to CONNECTED. That pair
				// matches no transition branch in changeStateTo, so only the actions and the
				// status bar change.
				changeStateTo(STATE_DISCONNECTING);
				if (getValue() == null) {
					JOptionPane
							.showMessageDialog(
									windowController.getFrame(),
									"This connection will now terminate.\n" +
											"Please wait for the ProvoGraph to reset before reconnecting.",
									"Upgrading...",
									JOptionPane.INFORMATION_MESSAGE);
					changeStateTo(STATE_DISCONNECTED);
				} else {
					Exception ex = ((Exception) getValue());
					windowController.showErrorDialog("Opertaion aborted", "Error during firmware upgrade");
					addLogEntry("Error upgrading firmware with " + upgradeFile.getAbsolutePath(),
							ex);
					changeStateTo(STATE_CONNECTED);
				}
			};
		}.startAtPriority(Thread.NORM_PRIORITY - 1);
	}

	/**
	 * Order of steps: log in, fill the dialog with meter points, confirm the loss of unretrieved
	 * recordings, write the config into the session, send it, re-read settings, refresh the
	 * retriever, then redraw.
	 */
	public void doEditConfig() {
		try {
			if (!verifySecurity(ProvoCommsSession.ACCESSLEVEL_CONFIG))
				return;
			editConfigAction.setEnabled(true);
			EditConfigPanel editDialog = new EditConfigPanel(windowController.getFrame());

			Collection<String> mps = context.dataSource.findAllDistinctMeterPoints();
			String[] mpTitles = new String[mps.size()];
			String[] mpDescriptions = new String[mps.size()];
			int i = 0;
			for (String s : mps) {
				mpTitles[i] = s;
				// Uses the first config found for each meter point. An empty result throws, and
				// the outer catch aborts the whole edit with an action error.
				ConfigFileRef config = context.dataSource.findConfigs(mpTitles[i], null, null).get(0);
				mpDescriptions[i++] = config.getMeterPointDescription();
			}

			editDialog.loadMeterPoints(mpTitles, mpDescriptions);
			editDialog.pack();
			windowController.centerWindow(editDialog);

			// A false result means the dialog was cancelled, so nothing is sent.
			if (!editDialog.showModal(commsSession))
				return;

			String warning = "Changing the configuration will delete all unretrieved recordings.\n" + "" +
					"Do you want to continue and lose these recordings?";
			if (JOptionPane.showConfirmDialog(windowController.getFrame(),
					warning,
					"Confirm Configuration Change",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			// Copies the dialog values into the session's own config object, which configure then
			// sends to the recorder.
			editDialog.getConfig(commsSession.contents.config);
			commsSession.configure();
			commsSession.retrieveSettings();
			retriever.refresh();

			addLogEntry("Configuration applied");
			refreshGUI();
		} catch (Throwable ex) {
			LOG.error("Configuring", ex);
			windowController.showActionError("Editing Configuration", ex);
		}
	}

	/**
	 * Requires config-level access. Any failure, including a failed login, shows one error dialog
	 * and one log entry.
	 */
	public void doChangePassword() {
		try {
			if (!verifySecurity(ProvoCommsSession.ACCESSLEVEL_CONFIG))
				return;
			ChangePasswordDialog dialog = new ChangePasswordDialog(windowController.getFrame(), true);
			windowController.centerWindow(dialog);
			if (!dialog.showModal())
				return;
			commsSession.changePassword(dialog.getAccessLevel(), dialog.getPassword());
			addLogEntry("Password changed for access level :" + dialog.getAccessLevel());
		} catch (Throwable ex) {
			windowController.showErrorDialog("Operation aborted", "Error changing password");
			addLogEntry("Error changing password", ex);
		}
	}

	public void doSyncClock() {
		try {
			// A false return means the recorder refused the sync, which is reported as a warning
			// rather than an error.
			if (!commsSession.syncClock()) {
				JOptionPane.showMessageDialog(windowController.getFrame(),
						"Cannot synchronize clock when and event is in progress",
						"Synchronization Unsuccessful",
						JOptionPane.WARNING_MESSAGE);
			}
		} catch (Throwable ex) {
			windowController.showErrorDialog("Operation aborted", "Error synchronizing clock");
			addLogEntry("Error synchronizing clock", ex);
		}
	}

	/**
	 * Falls back to a placeholder when there is no session or the lookup throws.
	 */
	private String getSuggestedAddressBookTitle() {
		try {
			return commsSession.contents.config.getMeterPointName(commsSession.contents.getRecorderName());
		} catch (Throwable e) {
			return "Enter address title here";
		}
	}

	public void doSaveToAddressBook() {
		try {
			String title = JOptionPane.showInputDialog("What should this connection be called in the Address Book?",
					getSuggestedAddressBookTitle());
			// Cancel (null) or a blank title leaves the address unchanged and unsaved.
			if (title == null || title.trim().length() == 0)
				return;
			address.setTitle(title);
			context.addressStore.saveAddress(address);
			addLogEntry("Connection saved to Address Book as " + title);
		} catch (Throwable ex) {
			addLogEntry("Error saving to Address Book", ex);
			windowController.showErrorDialog("Cannot save address", "Error during save " + ex.getMessage());
		}
	}

	/*
	 * Background process only. Interacts with the background thread.
	 */
	private Object backgroundConnect() {
		try {
			transport.connect();
			counter = new MeasuringTransport(transport);
			commsSession =
					new ProvoCommsSession(new ProvoProtocol(counter,
							transport instanceof XMPPTransport ? 0 : 2));
			backgroundAddLogEntry("Connection Established");
			commsSession.search();
			backgroundAddLogEntry("Found ProvoGraph " + commsSession.contents.getRecorderName());
			// If no view-level login succeeds, the connect fails with this message, which
			// doConnect's finished shows.
			if (!verifySecurity(ProvoCommsSession.ACCESSLEVEL_VIEW))
				throw new IOException("Not logged in");

			backgroundAddLogEntry("Retrieving settings");
			commsSession.retrieveSettings();
			backgroundAddLogEntry("Reading meters");
			commsSession.readMeters();
			retriever =
					new VectoProvoNativeRetrievalService(context.dataSource,
							new ProvoRetrievalFacade(commsSession));
			return null;
		} catch (Exception ex) {
			LOG.warn("Oops while connecting", ex);
			return ex;
		}
	}

	public void doConnect() {
		windowController.setTitle("connect_creating16.gif",
				"Connecting...",
				null);
		// A transport is fetched on every connect, so a reconnect does not reuse the last one.
		transport = address.getTransport();
		changeStateTo(STATE_CONNECTING);
		new SwingWorker() {

			@Override
			public Object construct() {
				return backgroundConnect();
			}

			@Override
			public void finished() {
				if (getValue() == null)
					changeStateTo(STATE_CONNECTED);
				else {
					Exception ex = (Exception) getValue();
					// On failure the link is closed only if the transport got as far as
					// connecting.
					if (transport.isConnected()) {
						backgroundDisconnect();
					}
					changeStateTo(STATE_DISCONNECTED);

					addLogEntry("Cannot make connection", ex);
					windowController.showErrorDialog("Error", ex.getMessage());
				}
			}
		}.start();
	}

	public void doStartRecording() {
		try {
			// The start and stop buttons swap only after the recorder accepts the command.
			commsSession.activateCycleTrender(true);
			startRecording.setEnabled(false);
			stopRecording.setEnabled(true);
		} catch (Throwable e) {
			addLogEntry("Error starting cyclic trender", e);
			windowController.showErrorDialog("Communiations Error",
					"Cannot start cyclic trending " +
							e.getMessage());
		}

	}

	public void doStopRecording() {
		try {
			commsSession.activateCycleTrender(false);
			startRecording.setEnabled(true);
			stopRecording.setEnabled(false);
		} catch (Throwable e) {
			addLogEntry("Error stopping cyclic trender", e);
			windowController.showErrorDialog("Communiations Error",
					"Cannot stop cyclic trending " +
							e.getMessage());
		}
	}

	/**
	 * Requires retrieve-level access. RETRIEVING moves to the recordings panel and makes the
	 * refresh task stop its meter reads.
	 */
	public void doStartRetrieval() {
		try {
			if (!verifySecurity(ProvoCommsSession.ACCESSLEVEL_RETRIEVE))
				return;
		} catch (IOException ex) {
			LOG.warn("Preparing to retrieve", ex);
			return;
		}
		changeStateTo(STATE_RETRIEVING);
		new SwingWorker() {

			@Override
			public Object construct() {
				try {
					retriever.retrieveAll();
					return null;
				} catch (Throwable ex) {
					LOG.warn("Retrieving ", ex);
					return ex;
				}
			}

			@Override
			public void finished() {
				// If doStopRetrieval or a disconnect has already changed the state, the late
				// result is dropped and does not override the newer state.
				if (currentState != STATE_RETRIEVING)
					return;
				if (getValue() == null) {
					addLogEntry("Retrieval successful");
				} else {
					Exception ex = (Exception) getValue();
					addLogEntry("Error during retrieval", ex);
					windowController.showErrorDialog("Retrieval Cancelled", "Error " +
							ex.getMessage());
				}
				changeStateTo(STATE_CONNECTED);
			}
		}.start();
	}

	public void doStopRetrieval() {
		// Sets CONNECTED at once, without waiting for the worker. Its finished() then sees that
		// the state is not RETRIEVING and does nothing.
		retriever.abort();
		changeStateTo(STATE_CONNECTED);
	}

	/**
	 * Tries a blank password first and logs an automatic login if it works; otherwise it prompts.
	 * Cancel or an empty entry returns false without an error, and a wrong password shows an error
	 * and returns false. IOExceptions from login propagate to the caller.
	 */
	private boolean verifySecurity(byte requiredAccess) throws IOException {
		if (commsSession.login(requiredAccess, "")) {
			addLogEntry("Automatic login for " + ProvoCommsSession.ACCESS_DESCRIPTIONS[requiredAccess]);
			return true;
		}
		InputPasswordDialog inputPasswordDialog =
				new InputPasswordDialog(windowController.getFrame(), true);
		windowController.centerWindow(inputPasswordDialog);
		String password = inputPasswordDialog.showModal();

		if (password == null || password.length() == 0)
			return false;

		if (commsSession.login(requiredAccess, password)) {
			addLogEntry("Logged in for " + ProvoCommsSession.ACCESS_DESCRIPTIONS[requiredAccess]);
			return true;
		}
		windowController.showErrorDialog("Operation Cancelled", "Invalid Password");
		addLogEntry("Could not log in for " + ProvoCommsSession.ACCESS_DESCRIPTIONS[requiredAccess] +
				" (invalid password)");
		return false;
	}

	/*
	 * EDT only
	 */
	private void startPeriodicRefresh() {
		refreshTimer = new TimerTask() {
			int secCount = 0;
			Component previousVisible = null;

			/*
			 * Runs constantly in the background for the duration of the
			 * connection.
			 * 
			 * Reads recorder in the background and signals events to EDT.
			 */
			@Override
			public void run() {
				// Shows kilobytes transferred, for example 3072 bytes as 3.0.
				mainPanel.commsIndicator.setProgress(counter
						.getTotalBytesTransferred() / (1024.0));
				if (currentState == STATE_UPGRADING) {
					return;
				}
				// During retrieval it only redraws the recordings panel and does no reads, so the
				// retrieval has the session to itself.
				if (currentState == STATE_RETRIEVING) {
					recordingsPanelController.refreshCompleteUI();
					return;
				}
				BaseMeterPanelController controller = null;
				try {
					Component visibleView = mainPanel.getVisibleView();
					if (visibleView != previousVisible) {
						secCount = 0;
					} else {
						secCount++;
					}
					previousVisible = visibleView;

					if (visibleView == mainPanel.recordingsPanel) {
						controller = recordingsPanelController;
						// These values are captured on the timer thread and applied on the EDT.
						// currentState is checked again there because it may have changed in
						// between.
						final boolean active = commsSession.contents.status.activeHSProfile;
						final boolean connected = currentState == STATE_CONNECTED;
						final boolean unretrieved = connected && retriever.getUnretrievedStorageSize() > 0;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								stopRecording.setEnabled(active);
								startRecording.setEnabled(!active);
								if (connected && currentState == STATE_CONNECTED)
									startRetrieval.setEnabled(unretrieved);
							}
						});

					} else if (visibleView == mainPanel.meterPanel) {
						if (secCount % 2 != 0) {
							return;
						}
						controller = meterPanelController;
					} else if (visibleView == mainPanel.viewConfigPanel) {
						if (secCount % 2 != 0) {
							return;
						}
						controller = configPanelController;
					} else if (secCount % 10 == 0) {
						controller = keepAliveController;
					} else {
						return;
					}

					// Reset at each read, so the next read on this view waits a full interval.
					secCount = 0;
					controller.readMeters();
					final BaseMeterPanelController finalController = controller;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							finalController.updateView();
						}
					});

				} catch (final Exception ex) {
					// Errors after the transport is already down, for example during a user
					// disconnect, are dropped silently.
					if (!transport.isConnected())
						return;
					LOG.warn("Background Meter read error " + ex);
					// Cancels this task from within its own run, closes the link, and then posts
					// the user-facing error and state change to the EDT.
					backgroundDisconnect();
					SwingUtilities.invokeLater(new Runnable() {
						@Override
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
		// Runs immediately and then every 1000 ms.
		timer.schedule(refreshTimer, 0, 1000);
	}

	/*
	 * EDT only
	 */
	private void refreshGUI() {
		windowController.setTitle("provograph.gif",
				commsSession.contents.getRecorderName() + " at " +
						commsSession.contents.config.getMeterPointName(commsSession.contents.getRecorderName()),
				null);
		mainPanel.provoPanel.showSettings(commsSession);
		recordingsPanelController.refreshCompleteUI();
		recordingsPanelController.updateView();
		configPanelController.refreshCompleteUI();
		configPanelController.updateView();
		meterPanelController.refreshCompleteUI();
	}

	/**
	 * Re-entering the current state does nothing. Actions are enabled from the new state alone,
	 * and the panel changes depend on the old-to-new pair. Only CONNECTING to CONNECTED starts the
	 * refresh task, so each successful connect starts exactly one task.
	 */
	private void changeStateTo(int newState) {
		if (newState == currentState)
			return;
		connectAction.setEnabled(newState == STATE_DISCONNECTED);
		disconnectAction.setEnabled(newState == STATE_CONNECTING || newState == STATE_CONNECTED);
		startRetrieval.setEnabled(newState == STATE_CONNECTED);
		stopRetrieval.setEnabled(newState == STATE_RETRIEVING);
		editConfigAction.setEnabled(newState == STATE_CONNECTED);
		syncClockAction.setEnabled(newState == STATE_CONNECTED);
		upgradeFirmware.setEnabled(newState == STATE_CONNECTED);
		changePassword.setEnabled(newState == STATE_CONNECTED);

		if (currentState == STATE_DISCONNECTED && newState == STATE_CONNECTING) {
			addLogEntry("Making connection");
			mainPanel.connectionPanel.validate();
			mainPanel.showPanel(mainPanel.connectionPanel);
			mainPanel.updateStatusBar("Connecting", false, true, true);
			mainPanel.connectionPanel.repaint();

		} else if (currentState == STATE_CONNECTING && newState == STATE_CONNECTED) {
			mainPanel.showOnlinePanels();
			mainPanel.updateStatusBar("Connected", false, true, true);
			refreshGUI();
			startPeriodicRefresh();
			addLogEntry("Connection Successful");

		} else if (currentState == STATE_CONNECTED && newState == STATE_RETRIEVING) {
			mainPanel.updateStatusBar("Retrieving", true, true, true);
			mainPanel.selectPanel(mainPanel.recordingsPanel);
			addLogEntry("Starting retrieval");

		} else if (currentState == STATE_CONNECTED && newState == STATE_UPGRADING) {
			mainPanel.updateStatusBar("Upgrading", true, true, true);
		}
		// Applied after the transition branches, so the status bar shown for CONNECTED and
		// DISCONNECTED always wins.
		if (newState == STATE_CONNECTED) {
			mainPanel.updateStatusBar("Connected", false, true, true);
		} else if (newState == STATE_DISCONNECTED) {
			mainPanel.updateStatusBar("Disconnected", false, false, false);
			mainPanel.hideOnlinePanels();

		}
		// Updated last, so the branches above compare against the old state.
		currentState = newState;

	}

	/**
	 * Each action is bound to a method of this class by name. The panels receive the same Action
	 * objects, so their buttons follow the enabling done in changeStateTo.
	 */
	@Override
	public void composeUI(WindowController wc, JPanel panel) {
		windowController = wc;

		connectAction = wc.bindAction("reconnect-provocomms-command", this, "doConnect");
		disconnectAction = wc.bindAction("disconnect-provocomms-command", this, "doUserDisconnect");
		upgradeFirmware = wc.bindAction("upgrade-provocomms-command", this, "doFirmwareUpgrade");
		changePassword = wc.bindAction("changepassword-provocomms-command", this, "doChangePassword");
		editConfigAction = wc.bindAction("editconfig-provocomms-command", this, "doEditConfig");
		syncClockAction = wc.bindAction("syncclock-provocomms-command", this, "doSyncClock");
		startRetrieval = wc.bindAction("startretrieval-provocomms-command", this, "doStartRetrieval");
		stopRetrieval = wc.bindAction("stopretrieval-provocomms-command", this, "doStopRetrieval");
		startRecording = wc.bindAction("startrecording-provocomms-command", this, "doStartRecording");
		stopRecording = wc.bindAction("stoprecording-provocomms-command", this, "doStopRecording");

		mainPanel.connectionPanel =
				new ConnectionPanel(wc.bindAction("saveconnection-provocomms-command",
						this,
						"doSaveToAddressBook"));
		mainPanel.connectionPanel.setToolBar(wc.createToolBar("connectiontools-provocomms-menu"));

		mainPanel.connectionPanel.showAddress(address);
		mainPanel.provoPanel = new ProvoPanel(changePassword, upgradeFirmware);
		mainPanel.provoPanel.setToolBar(wc.createToolBar("provotools-provocomms-menu"));

		mainPanel.recordingsPanel = new RecordingsPanel(startRetrieval,
				stopRetrieval,
				startRecording,
				stopRecording,
				wc.bindAction("viewevents-provocomms-command", this, "doShowEventBrowser"),
				wc.bindAction("viewtrends-provocomms-command", this, "doViewTrends"),
				wc.bindAction("reports-provocomms-command", this, "doGenerateReports"));
		mainPanel.recordingsPanel.setToolBar(wc.createToolBar("recordingstools-provocomms-menu"));
		mainPanel.viewConfigPanel = new ViewConfigPanel(editConfigAction, syncClockAction);
		mainPanel.viewConfigPanel.setToolBar(wc.createToolBar("configtools-provocomms-menu"));
		mainPanel.meterPanel = new MeterPanel();

		mainPanel.constructUI(panel,
				wc.createVerticalTasksMenu("commontasks-provocomms-menu", null, "Common Tasks"));
	}

	@Override
	public boolean mayBeClosed() {
		// Closing is refused during connecting, retrieving, upgrading or disconnecting. When
		// connected, it offers to disconnect but still returns false, so the user has to close the
		// window again.
		if (currentState == STATE_DISCONNECTED)
			return true;
		if (currentState != STATE_CONNECTED) {
			return false;
		}
		if (JOptionPane.showConfirmDialog(windowController.getFrame(),
				"A connection is currently open.\n" +
						" Do you want to disconnect?",
				"Please confirm...",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			doUserDisconnect();
		}
		return false;
	}

	@Override
	public void cleanupOnClose() {
		// Cancelling the timer ends its thread; after this no refresh task can run again.
		if (currentState == STATE_CONNECTED)
			doUserDisconnect();
		timer.cancel();
	}

}
