/*
 * Builds and runs the main menu content of a window. composeUI binds command names on the
 * WindowController to this controller's do* methods. It then fills the meter point list and the
 * connect panel, and hands the actions and their selection modes to MainMenuPanel for layout. Each
 * menu handler creates another content controller and swaps it into the window with
 * changeContents, reporting failures through showActionError. Connecting reads the connect panel
 * to load or build a RecorderCommsAddress, then picks a comms controller by recorder type on the
 * Swing event queue. composeUI must run first, because it stores the windowController and the
 * actions that every handler uses.
 */
package com.melvanix.pqswing.mainmenu;

import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.addressbook.TransportFactory;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.commslauncher.AddressbookController;
import com.melvanix.pqswing.configeditor.TemplateEditorController;
import com.melvanix.pqswing.eventbrowser.EventBrowserController;
import com.melvanix.pqswing.impedocomms.ImpedoCommsController;
import com.melvanix.pqswing.manager.DeleteController;
import com.melvanix.pqswing.manager.ExportController;
import com.melvanix.pqswing.manager.ImportController;
import com.melvanix.pqswing.manager.MaintenanceController;
import com.melvanix.pqswing.manager.ReportsController;
import com.melvanix.pqswing.provocomms.ProvoCommsController;
import com.melvanix.pqswing.settings.GlobalPreferences;
import com.melvanix.pqswing.trendcharter.TrendCharterController;
import com.melvanix.pqswing.vectocomms.VectoCommsController;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class MainMenuController implements IWindowContentController {
	private static final Logger LOG = Logger.getLogger(MainMenuController.class);

	private MainMenuPanel mainMenuPanel = new MainMenuPanel();

	private WindowController windowController;
	
	/**
	 * Kept as fields so composeUI can place them in the meter point menu, and so doConnect can
	 * disable connectAction.
	 */
	private Action viewEventsAction, 
					viewTrendsAction, 
					viewDetailTrendsAction, 
					reportsAction, 
					exportAction,
					deleteAction, 
					connectAction;

	public void composeUI(WindowController wc, JPanel panel) {
		windowController = wc;
		windowController.setTitle("pqrm16.gif", "PQ Recorder Manager", null);
	
		// Each handler is named by a string, so renaming a do* method must be matched in its
		// bindAction call.
		viewEventsAction = wc.bindAction("view-events-command", this, "doShowEvents");
		viewTrendsAction = wc.bindAction("view-trends-command", this, "doShowTrends");
		viewDetailTrendsAction = wc.bindAction("view-detailtrends-command",this,"doShowDetailTrends");
		reportsAction = wc.bindAction("generate-reports-command",this,"doShowReports");
		exportAction = wc.bindAction("export-command", this, "doExportRecordings");
		deleteAction = wc.bindAction("delete-command",this,"doDeleteSelectedRecordings");
		connectAction = wc.bindAction("connect-command",this,"doConnectToRecorder");

		// The address viewer is enabled only when messaging is enabled in the global preferences.
		// Transfer is enabled only when the data source is not local.
		wc.bindAction("comm-addressviewer", this, "doShowOnlineRecorders").setEnabled(wc.context.globalPreferencesStore.getPreferences().enableMessaging);
		wc.bindAction("edit-templates-command", this, "doEditTemplates");
		wc.bindAction("import-command", this, "doImportFromFile");
		wc.bindAction("transfer-command", this, "doTransferToServer").setEnabled(!wc.context.dataSourceIsLocal);
		wc.bindAction("manage-db-command", this, "doManageDb");
		
		// setup the connect panel
		configureConnectPanel();
		
		// Set the menu, and list data
		try {
			// The names are sorted in place, ignoring case, so "beta", "Alpha" becomes "Alpha",
			// "beta". Any failure only logs a warning and leaves the list unfilled, and the menu
			// is still built below.
			List<String> meterPoints = windowController.context.dataSource.findAllDistinctMeterPoints();
			Collections.sort(meterPoints, new Comparator<String>() {
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
			});
			mainMenuPanel.recordingsPanel.setListData(meterPoints.toArray());
		} catch (Exception ex) {
			LOG.warn("Listing meter point names " + ex.getMessage());
		}

		// This order must match meterPointMenuSelection index by index.
		Action meterPointMenu[] = new Action[] {
				viewEventsAction, 
				viewTrendsAction, 
				viewDetailTrendsAction, 
				reportsAction,
				deleteAction, 
				exportAction };
		// All six start disabled, since no meter point is selected when the panel is first shown.
		for (int i = 0; i < meterPointMenu.length; i++) {
			meterPointMenu[i].setEnabled(false);
		}
		// Trends, detail trends and reports are single-selection only because their handlers read
		// just element [0] of the selection.
		int[] meterPointMenuSelection = {
				MainMenuPanel.MULTIPLE,		// viewEventsAction
				MainMenuPanel.SINGLE_ONLY,	// viewTrendsAction
				MainMenuPanel.SINGLE_ONLY,	// viewDetailTrendsAction
				MainMenuPanel.SINGLE_ONLY,	// reportsAction
				MainMenuPanel.MULTIPLE,		// deleteAction
				MainMenuPanel.MULTIPLE 		// exportAction
		};
		JPanel otherTasksMenu =  windowController.createVerticalTasksMenu("other-tasks-menu", null, "Other Tasks");
		// Passing false means the offline warning row is never shown from here.
		mainMenuPanel.constructUI(panel, meterPointMenu, meterPointMenuSelection, otherTasksMenu, false);
	}

	public boolean mayBeClosed() {
		return true;
	}

	public void cleanupOnClose() {
	}

	/**
	 * connectAction is disabled first and is not re-enabled in this method, so an unknown recorder
	 * type leaves it disabled after logging a warning. The switch is queued with invokeLater, so
	 * it runs after the current event is handled. The type is matched ignoring case. Each branch
	 * changes the window contents before calling doConnect on the new controller. Provo uses a
	 * 610x440 window, and the other two use 720x500.
	 */
	private void doConnect(final RecorderCommsAddress address) {
		connectAction.setEnabled(false);
		LOG.debug("recorder: "+address.getRecorderType());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (address.getRecorderType().equalsIgnoreCase(RecorderCommsAddress.RECORDERTYPE_PROVO)) {
					ProvoCommsController provocommsController = new ProvoCommsController(windowController.context, address);
					windowController.changeContents(provocommsController, 610, 440);
					provocommsController.doConnect();
				} else if (address.getRecorderType().equalsIgnoreCase(RecorderCommsAddress.RECORDERTYPE_VECTO)) {
					VectoCommsController vectocommsController = new VectoCommsController(windowController.context, address);
					windowController.changeContents(vectocommsController, 720, 500);
					vectocommsController.doConnect();
				} else if (address.getRecorderType().equalsIgnoreCase(RecorderCommsAddress.RECORDERTYPE_IMPEDO)) {
					ImpedoCommsController impedocommsController = new ImpedoCommsController(windowController.context, address);
					windowController.changeContents(impedocommsController, 720, 500);
					impedocommsController.doConnect();
				} else {
					LOG.warn("No recorder specified in "+address);
				}
			}
		});
	}

	public void doEditTemplates() {
		windowController.changeContents(new TemplateEditorController(), 700, 480);
	}

	/**
	 * Each selected item is turned into its name with toString. An empty selection gives an empty
	 * array, so handlers that read [0] throw, and their Throwable catch reports it as an action
	 * error.
	 */
	private String[] getSelectedMeterPoints() {
		Object[] sel = mainMenuPanel.recordingsPanel.getSelection();
		 String[] names = new String[sel.length];
		 for (int i = 0; i < sel.length; i++) {
			 names[i] = sel[i].toString();
		 }
		 return names;
	}

	/**
	 * Throwable is caught so that any error while building the view shows up as an action error
	 * instead of escaping the Swing action.
	 */
	public void doShowEvents() {
		try {
			EventBrowserController controller = new EventBrowserController(windowController.context);
			controller.setMeterPoints(getSelectedMeterPoints());
			windowController.changeContents(controller, 600, 600);
		} catch (Throwable ex) {
			windowController.showActionError("Showing Events", ex);
		}
	}

	public void doShowTrends() {
		try {
			TrendCharterController controller = new TrendCharterController(windowController.context);
			controller.doShowDefaultTrend(getSelectedMeterPoints()[0]);
			windowController.changeContents(controller);
		} catch (Throwable ex) {
			windowController.showActionError("Showing Trends", ex);
		}
	}
	
	public void doShowOnlineRecorders() {
		try {
			AddressbookController controller = new AddressbookController(windowController.context);
			windowController.changeContents(controller);
		} catch (Throwable ex) {
			windowController.showActionError("Showing Online Recorders", ex);
		}
	}
		
	public void doShowDetailTrends() {
        try {
        	TrendCharterController controller = new TrendCharterController(windowController.context);
        	controller.doShowDefaultDetailTrend(getSelectedMeterPoints()[0]);
            windowController.changeContents(controller);
        } catch (Throwable ex) {
            windowController.showActionError("Showing Detail Trends", ex);
        }
    }

	public void doShowReports() {
		try {
			ReportsController controller = new ReportsController(windowController.context);
			// The report view gets every distinct meter point plus the first selected one as its
			// initial choice.
			controller.setMeterPoints(windowController.context.dataSource.findAllDistinctMeterPoints(), getSelectedMeterPoints()[0]);
			windowController.changeContents(controller);
		} catch (Throwable ex) {
			windowController.showActionError("Showing Report Generator", ex);
		}
	}
	
	public void doExportRecordings() {
		try {
			ExportController controller = new ExportController(windowController.context);
			controller.doShow(getSelectedMeterPoints());
			windowController.changeContents(controller);
			// pack resizes the frame to the new content's preferred size, which the delete handler
			// also does.
			windowController.getFrame().pack();
		} catch (Throwable ex) {
			windowController.showActionError("Showing Exporter", ex);
		}
	}

	public void doDeleteSelectedRecordings() {
		try {
			DeleteController controller = new DeleteController(windowController.context);
			controller.doShow(getSelectedMeterPoints());
			windowController.changeContents(controller);
			windowController.getFrame().pack();
		} catch (Throwable ex) {
			windowController.showActionError("Showing Deleter", ex);
		}
	}
	
	public void doImportFromFile() {
		try {
			File [] toImport = ImportController.selectFilesToImport(windowController);
			// An empty array from the file chooser means the user cancelled, and the menu stays as
			// it is.
			if (toImport.length == 0) return; // operation cancelled
			ImportController controller = new ImportController(toImport);
			windowController.changeContents(controller);
		} catch (Throwable ex) {
			windowController.showActionError("Showing Importer", ex);
		}
	}
	
	public void doTransferToServer() {
		try {
			ImportController controller = new ImportController(null);
			windowController.changeContents(controller);
		} catch (Throwable ex) {
			windowController.showActionError("Showing Importer", ex);
		}
	}

	public void doManageDb() {
		try {
			MaintenanceController controller = new MaintenanceController();
			windowController.changeContents(controller);
		} catch (Throwable ex) {
			windowController.showActionError("Showing Database Manager", ex);
		}
	}
	
	/**
	 * The serial, PPP and modem device lists come from a TransportFactory over the address store
	 * folder, each with its default name from the global preferences. This must run after
	 * connectAction is bound, because setup receives it.
	 */
	private void configureConnectPanel() {
		TransportFactory factory = new TransportFactory(windowController.context.addressStore.folder);
		
		GlobalPreferences prefs = windowController.context.globalPreferencesStore.getPreferences();
		mainMenuPanel.connectPanel.setSerialDevices(factory.listSerialTransports(), prefs.defaultSerialConnectionName);
		mainMenuPanel.connectPanel.setPPPDevices(factory.listPPPTransports(), prefs.defaultPPPConnectionName);
		mainMenuPanel.connectPanel.setSerialModemDevices(factory.listModemTransports(), prefs.defaultModemConnectionName);

		// If the address store can't be listed, a warning is logged and the panel shows no
		// addresses.
		Object addresses[] = new String[0]; 
		try {
			addresses = windowController.context.addressStore.listAddresses();
		} catch (Exception ex) {
			LOG.warn("Listing addresses", ex);
		}

		// The same listener is added to the panel and to its address list, so a double-click on
		// either one attempts a connection.
		mainMenuPanel.connectPanel.addMouseListener(mouseListener);
		mainMenuPanel.connectPanel.addressList.addMouseListener(mouseListener);
		mainMenuPanel.connectPanel.setAddresses(addresses);
		mainMenuPanel.connectPanel.setup(connectAction);
	}
	
	/**
	 * Errors from building the address or from starting doConnect are only logged, with no dialog.
	 * Errors inside the queued Runnable happen later, outside this try.
	 */
	public void doConnectToRecorder() {
		try {
			doConnect(getAddressFromView(mainMenuPanel.connectPanel));
		} catch (Exception ex) {
			LOG.error("Quick Connect", ex);
		}
	}
	
	/**
	 * An address-book selection is loaded by its entry's toString name. Otherwise a new address is
	 * built: the network choice wins whatever the recorder type. Impedo then uses an Impedo serial
	 * or a PPP transport, and any other type uses a Vecto/Provo serial or modem transport. If
	 * neither serial nor modem is selected, the entry is returned with no transport set.
	 */
	private RecorderCommsAddress getAddressFromView(ConnectPanel connectPanel) throws Exception {
		if (connectPanel.isAddressBookConnectionSelected()) {
			return windowController.context.addressStore.loadAddress(connectPanel.getSelectedAddress().toString());
		} else {
			// need to construct a connection from the combo's
			TransportFactory factory = new TransportFactory(windowController.context.addressStore.folder);
			RecorderCommsAddress entry = new RecorderCommsAddress();
			entry.setRecorderType(connectPanel.getSelectedRecorder());
			if (connectPanel.isNetworkConnectionSelected()) {
				entry.setTransport( factory.createTCPTransport(connectPanel.getNetworkIP()) );
			} else if (entry.getRecorderType().equals(RecorderCommsAddress.RECORDERTYPE_IMPEDO)) {
				if (connectPanel.isSerialConnectionSelected()) {
					entry.setTransport(factory.createImpedoSerialTransport(connectPanel.serialCombo.getSelectedItem().toString()));
				} else if (connectPanel.isModemConnectionSelected()) {
					entry.setTransport(factory.createPPPTransport(connectPanel.getSelectedModem(), connectPanel.getModemNumber()));
				}
			} else {
				if (connectPanel.isSerialConnectionSelected()) {
					entry.setTransport(factory.createVectoProvoSerialTransport(connectPanel.serialCombo.getSelectedItem().toString()));
				} else if (connectPanel.isModemConnectionSelected()) {
					entry.setTransport(factory.createModemTransport(connectPanel.getSelectedModem(), connectPanel.getModemNumber()));
				}
			}
			return entry;
		}
	}
	
	/**
	 * Only clicks with a click count of exactly 2 attempt a connection, so a single click just
	 * changes the selection.
	 */
	public MouseListener mouseListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				doConnectToRecorder();
			}
		}
	};
}
