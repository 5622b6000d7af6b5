/*
 * Starts the single-user application. main queues launch on the Swing event thread, which sets the
 * look and feel, prepares storage and then queues the main window. initStorage installs a default
 * profile when none exists, builds the context through GUIContextFactory, activates its data
 * source, and warns if the configured remote store was replaced by the local one. Any exception
 * during start-up ends in an error dialog instead of a window.
 */
package com.melvanix.pqrm.singleuser;

import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.mainmenu.MainMenuController;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

public class Launcher {
	private static final Logger LOG = Logger.getLogger(Launcher.class);
	public static String VERSION_NUMBER = "5.0";
	public static String BUILD_NUMBER = "20111111";
	/**
	 * The profile folder under the user's home is the same .melvanix/pq tree that
	 * ProfileSettingsInstaller checks and fills.
	 */
	public static String LOCALPROFILE_PATH = System.getProperty("user.home") + File.separator + ".melvanix"
			+ File.separator + "pq";
	public static String LOGCONFIG_RELATIVEPATH = File.separator + "logs" + File.separator + "log.properties";

	public void initStorage() throws IOException {
		ProfileSettingsInstaller installer = new ProfileSettingsInstaller();
		if (!installer.isProfilePresent()) {
			try {
				installer.installDefaultProfile();
			} catch (IOException ex) {
				LOG.warn("Cannot install profile ", ex);
				// Rethrown so that launch shows its start-up error rather than continuing without
				// a profile.
				throw ex;
			}
		}

		GUIContextFactory contextFactory = new GUIContextFactory(VERSION_NUMBER, BUILD_NUMBER);
		contextFactory.setProfile(LOCALPROFILE_PATH);
		boolean gotFirstChoice = contextFactory.setDataSource();

		storage = contextFactory.getGUIContext();
		storage.dataSource.activate();

		if (!gotFirstChoice) {
			JOptionPane.showMessageDialog(null, "The PQ Server at "
					+ storage.globalPreferencesStore.getPreferences().dataSourcePath + " could not be contacted.\n"
					+ "This computer will now host the PQRM Measurements Store.", "Warning",
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Replaced by the factory's context in initStorage, so showGUI must run after initStorage.
	 */
	public GUIContext storage = new GUIContext();

	public void initGUI() {
		try {
			SwingFactory.setUILookAndFeel();
		} catch (UnsupportedLookAndFeelException e) {
			LOG.warn("Cannot set look and feel", e);
		}
	}

	public void showGUI() {
		final WindowController windowController = new WindowController(storage, new MainMenuController());
		// Queued behind the current event, so the window appears only after launch has returned.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				windowController.showWindow();
			}
		});
	}

	public void launch(String[] args) {
		try {
			initGUI();
			initStorage();
			showGUI();
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane
					.showMessageDialog(
							null,
							"PQRM cannot start because the local Measurements Store cannot be opened.\n"
									+ "This often happens when another instance of PQRM is running already.", "Error",
							JOptionPane.ERROR_MESSAGE);

		}
	}

	public static void main(String[] args) {
		final Launcher launcher = new Launcher();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				launcher.launch(args);
			}
		});
	}
}
