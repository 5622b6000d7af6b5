/*
 * A modal preferences editor that builds five tabs of Swing fields and copies values between them
 * and a GlobalPreferences object. The constructor creates the TransportFactory and fills the combo
 * models from it and from the GUI context's chart layout store, then lays out the tabs. The caller
 * uses showModal to load the settings into the fields and show the dialog, which returns true only
 * if OK closed it. The caller then calls readSettings to write the edited values back. The modem
 * Search button reinstalls the modem transports at any time and rebuilds that one combo.
 */
package com.melvanix.pqswing.mainmenu;

import com.melvanix.comms.transports.modem.ModemTransport;
import com.melvanix.comms.transports.modem.SerialModemDetector;
import com.melvanix.comms.transports.modem.SerialModemType;
import com.melvanix.pqswing.addressbook.TransportFactory;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.settings.ChartLayoutStore;
import com.melvanix.pqswing.settings.GlobalPreferences;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PreferencesDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Used as the fixed gap size for the first and last columns and for the spacer rows in every
	 * TableLayout grid here.
	 */
	private static double BORDER = 5;
	// TableLayout sizes: -2.0 = preferred size, -1.0 = fill remaining space
	private static double ROW = -2.0;
	/**
	 * The transport and layout combos start empty; populateModels swaps in their real models
	 * during construction.
	 */
	private JComboBox serialCombo = new JComboBox();
	private JComboBox modemCombo = new JComboBox();
	private JComboBox pppCombo = new JComboBox();
	private JComboBox trendLayoutCombo = new JComboBox();
	private JComboBox fastTrendLayoutCombo = new JComboBox();
	private JTextField trendTimeInterval = new JTextField(2);
	private JTextField eventTimeInterval = new JTextField(2);
	private JComboBox eventPhasorLayoutCombo = new JComboBox();
	private JComboBox eventWaveformLayoutCombo = new JComboBox();
	private JTextField eventPreviewMargin = new JTextField(2);
	private JTextField eventPreviewMax = new JTextField(3);
	/**
	 * Unlike the other combos, its model is fixed at construction and populateModels never
	 * replaces it.
	 */
	private JComboBox eventClassCombo = new JComboBox(GlobalPreferences.EVENT_CLASSES);
	private JTextField availabilityTimeInterval = new JTextField();
	private JButton searchButton = new JButton("Search");
	/**
	 * Both radio buttons are created selected; the ButtonGroup in createDataSourcePanel makes them
	 * exclusive, and showModal explicitly selects one from the stored path.
	 */
	private JRadioButton localDataSource = new JRadioButton("This computer", true);
	private JRadioButton remoteDataSource = new JRadioButton("PQ Server on the network at ", true);
	private JTextField remoteDataSourceLocation = new JTextField(20);
	
	private JCheckBox enableXMPPCheck = new JCheckBox("Connect to XMPP Messaging Server");
	private JTextField xmppUserText = new JTextField(8);
	private JPasswordField xmppPassword = new JPasswordField(8);
	private JTextField xmppTimeout = new JTextField(2);
	
	/**
	 * Created in the constructor over the address store folder; it supplies the combo lists and
	 * installs the transports that Search finds.
	 */
	TransportFactory transportFactory;
	
    /**
     * The grid has seven columns: border, right-aligned label, control, fill column and border.
     * Constraints like "1,0, 5,0" span columns 1 to 5, and "r,c" aligns right and centred. The
     * modem row sits at 5 and the PPP row at 9, each after a BORDER spacer row (4 and 8).
     */
    private JPanel createCommsPanel() {
		JPanel panel = new JPanel(new TableLayout(new double[][] {
				{BORDER, -2.0, BORDER, -2.0, BORDER, -1.0, BORDER},
				{ROW,    ROW,                   ROW,                        ROW, BORDER,    ROW, ROW, ROW, BORDER,    ROW, ROW, ROW, BORDER}}));
		
		panel.add(SwingFactory.createHeader("Serial Ports"), "1,0, 5,0");
		panel.add(new JLabel("Default Port"), "1,1, r,c");
		panel.add(serialCombo, "3,1");

		
		panel.add(SwingFactory.createHeader("Serial Port Modems"), "1,2, 5,2");
		panel.add(new JLabel("Used for communication with VectoGraph and ProvoGraph recorders"), "1,3, 5,3");
		
		panel.add(new JLabel("Default Modem"), "1,5, r,c");
		panel.add(modemCombo, "3,5");
		
		// Errors from the search are only printed; the finally block in searchForModems still
		// restores the cursor.
		this.searchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					searchForModems();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
			}});
		panel.add(this.searchButton, "5,5, l, c");		
		
		panel.add(SwingFactory.createHeader("PPP Dial-Up Connections"), "1,6, 5,6");
		panel.add(new JLabel("Used for communication with ImpedoGraph recorders"), "1,7 5,7");
		panel.add(new JLabel("   Default Connection"), "1,9, r,c");
		panel.add(pppCombo, "3,9");
		
		
		panel.validate();
		
		return panel;
	}

	/**
	 * Uses the same seven-column grid as the comms panel. Rows 0 to 6 hold the three sections, and
	 * each week field has its unit label in the fill column.
	 */
	private JPanel createTrendsPanel() {
		JPanel panel = new JPanel(new TableLayout(new double[][] {
				{BORDER, -2.0, BORDER, -2.0, BORDER, -1.0, BORDER},
				{ROW,    ROW, ROW, ROW, ROW, ROW, ROW, BORDER}}));

		panel.add(SwingFactory.createHeader("10 minute averaging"), "1,0, 5,0");
		panel.add(new JLabel("Default Chart Layout"), "1,1, r,c");
		panel.add(trendLayoutCombo, "3,1");
		panel.add(new JLabel("Default Time Interval"), "1,2, r,c");
		trendTimeInterval.setHorizontalAlignment(JTextField.RIGHT);
		panel.add(trendTimeInterval, "3,2");
		panel.add(new JLabel("week(s)"), "5,2");


		panel.add(SwingFactory.createHeader("3 second averaging"), "1,3, 5,3");
		panel.add(new JLabel("Default Chart Layout"), "1,4, r,c");
		panel.add(fastTrendLayoutCombo, "3,4");
		
		panel.add(SwingFactory.createHeader("Availability Preview"), "1,5,5,5");
		panel.add(new JLabel("Time interval"), "1,6, r,c");
		availabilityTimeInterval.setHorizontalAlignment(JTextField.RIGHT);
		panel.add(availabilityTimeInterval, "3,6");
		panel.add(new JLabel("week(s)"), "5,6");
		
		panel.validate();
		
		return panel;
	}

	/**
	 * Runs once from the constructor, after transportFactory is set. Each layout combo gets its
	 * own model built from a fresh getLayouts call, so the two event combos do not share a
	 * selection. A failed layout lookup yields an empty combo.
	 */
	private void populateModels() {
		this.serialCombo.setModel(new DefaultComboBoxModel<String>(transportFactory.listSerialTransports()));
		this.modemCombo.setModel(new DefaultComboBoxModel<String>(transportFactory.listModemTransports()));
		this.pppCombo.setModel(new DefaultComboBoxModel<String>(transportFactory.listPPPTransports()));
		this.eventPhasorLayoutCombo.setModel(new DefaultComboBoxModel<Object>(getLayouts(ChartLayoutStore.EVENT_LAYOUTS)));
		this.eventWaveformLayoutCombo.setModel(new DefaultComboBoxModel<Object>(getLayouts(ChartLayoutStore.EVENT_LAYOUTS)));
		this.trendLayoutCombo.setModel(new DefaultComboBoxModel<Object>(getLayouts(ChartLayoutStore.MIN10_LAYOUTS)));
		this.fastTrendLayoutCombo.setModel(new DefaultComboBoxModel<Object>(getLayouts(ChartLayoutStore.SEC3_LAYOUTS)));
	}


	/**
	 * The form has four columns: a 10dlu indent, labels, a 3dlu gap and a growing field column.
	 * Rows alternate between content rows ("p") and fixed gaps, and the intro and restart notes
	 * span all four columns from column 1.
	 */
	private JPanel createDataSourcePanel() {
		ButtonGroup group = new ButtonGroup();
		group.add(this.localDataSource);
		group.add(this.remoteDataSource);
		
		FormLayout layout = new FormLayout("10dlu, left:pref, 3dlu, pref:grow", // cols
				"p, 6dlu, p, 3dlu, p, 3dlu, p, 20dlu, p"); // rows
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
	
		builder.addLabel("This selection determines where your measurements are stored:", cc.xyw(1,  1, 4));
		
		builder.add(this.localDataSource, cc.xyw(2,  3, 3));
		builder.add(this.remoteDataSource, cc.xy(2,  5));
		builder.add(this.remoteDataSourceLocation, cc.xy(4, 5));
		builder.addLabel("When the PQ Server is not available, measurements will be stored on this computer.", cc.xyw(2, 7, 3));
		
		builder.addLabel("Changes to these settings will only take effect after PQRM is restarted.", cc.xyw(1, 9, 4));
		
		return builder.getPanel();
	}

	

	
	/**
	 * Follows the same four-column form as the storage tab, with right-aligned labels in column 2
	 * and left-aligned fields in column 4.
	 */
	private JPanel createXMPPPanel() {
		FormLayout layout = new FormLayout("10dlu, left:pref, 3dlu, pref:grow", // cols
				"p, 6dlu, p, 6dlu, p, 3dlu, p, 3dlu, p"); // rows
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
	
		builder.addLabel("A messaging server allows you to access online recorders, such as those on GPRS networks.", cc.xyw(1,  1, 4));
		builder.add(this.enableXMPPCheck, cc.xyw(2, 3, 3));
		
		builder.addLabel("User name", cc.xy(2, 5, "r, c"));
		builder.add(this.xmppUserText, cc.xy(4, 5, "l,c"));
		
		builder.addLabel("Password", cc.xy(2, 7, "r, c"));
		builder.add(this.xmppPassword, cc.xy(4, 7, "l,c"));
		
		builder.addLabel("Time-out (seconds)", cc.xy(2, 9, "r, c"));
		builder.add(this.xmppTimeout, cc.xy(4, 9, "l,c"));
		
		return builder.getPanel();
	}

	
	/**
	 * Row 0 holds the classification combo, rows 1 to 3 the numeric fields with their unit labels,
	 * and rows 4 to 6 the detail-view layout header and combos.
	 */
	private JPanel createEventsPanel() {
		JPanel panel = new JPanel(new TableLayout(new double[][] {
				{BORDER, -2.0, BORDER, -2.0, BORDER, -1.0, BORDER},
				{ROW, ROW, ROW, ROW, ROW, ROW, ROW, BORDER}}));
		
		panel.add( new JLabel("Classification Schema"), "1,0, r,c");
		panel.add(this.eventClassCombo, "3,0");
	
		panel.add( new JLabel("Default Time Window"), "1,1, r,c");
		this.eventTimeInterval.setHorizontalAlignment(JTextField.RIGHT);
		panel.add(this.eventTimeInterval, "3,1");
		panel.add( new JLabel("week(s)"), "5,1");

		panel.add( new JLabel("Preview margin"), "1,2, r,c");
		this.eventPreviewMargin.setHorizontalAlignment(JTextField.RIGHT);
		panel.add(this.eventPreviewMargin, "3,2");
		panel.add( new JLabel("seconds"), "5,2");
		
		panel.add( new JLabel("Preview maximum"), "1,3, r,c");
		this.eventPreviewMax.setHorizontalAlignment(JTextField.RIGHT);
		panel.add(this.eventPreviewMax, "3,3");
		panel.add( new JLabel("seconds"), "5,3");
		
		panel.add(SwingFactory.createHeader("Chart Layouts for Detail Event Views"), "1,4, 5,4");
		panel.add( new JLabel("Phasors Layout"), "1,5, r,c");
		panel.add(this.eventPhasorLayoutCombo, "3,5");

		panel.add( new JLabel("Waveforms Layout"), "1,6, r,c");
		panel.add(this.eventWaveformLayoutCombo, "3,6");
		
		panel.validate();
		
		return panel;
	}
	
	
	/**
	 * Each button sets cancelled before calling dispose. Disposing hides the dialog, which lets
	 * the setVisible call in showModal return so it can read the flag.
	 */
	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		
		JButton okButton = new JButton("OK");
		okButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelled = false;
				dispose();
			}});
		buttonPanel.add(okButton);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelled = true;
				dispose();
			}});
		buttonPanel.add(cancelButton);
	
		return buttonPanel;
	}
	
	/**
	 * showModal resets this to true each time, so closing the window without a button counts as a
	 * cancel.
	 */
	private boolean cancelled = false;
	private GUIContext guiContext;

	/**
	 * transportFactory must be assigned before populateModels, which reads the transport lists
	 * from it.
	 */
	public PreferencesDialog(GUIContext context, Frame frame, boolean modal) {
		super(frame, "Edit Preferences", modal);
		this.guiContext = context;
		this.transportFactory = new TransportFactory(context.addressStore.folder);
		
		setResizable(false);
		
		getContentPane().setLayout(new BorderLayout());
		
		JTabbedPane tabs = new JTabbedPane();
		populateModels();
		tabs.add(createCommsPanel(), "Communications");
		tabs.add(createTrendsPanel(), "Trends");
		tabs.add(createEventsPanel(), "Events");
		tabs.add(createDataSourcePanel(), "Storage");
		tabs.add(createXMPPPanel(), "Messaging");
		getContentPane().add(tabs, BorderLayout.CENTER);
		
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
	}
	
	/**
	 * A null selection, such as an empty transport list, yields defaultValue; for the serial combo
	 * that is "".
	 */
	private String getComboContents(JComboBox combo, String defaultValue) {
		if (combo.getSelectedItem() == null) {
			return defaultValue;
		}
		return combo.getSelectedItem().toString();
	}

	/**
	 * Copies field values into settings in order. Number fields are parsed with parseInt or
	 * parseDouble, so non-numeric text throws NumberFormatException, and any fields already
	 * assigned before that point stay written.
	 */
	public void readSettings(GlobalPreferences settings) {
		settings.defaultSerialConnectionName = getComboContents(this.serialCombo, "");
		settings.defaultModemConnectionName = getComboContents(this.modemCombo, "");
		settings.defaultPPPConnectionName = getComboContents(this.pppCombo, "");
		settings.eventClassification = this.eventClassCombo.getSelectedItem().toString();
		// The two detail layouts are written only when both combos have a selection; otherwise
		// both previous values are kept.
		if (this.eventPhasorLayoutCombo.getSelectedItem() != null && this.eventWaveformLayoutCombo.getSelectedItem() != null) {
			settings.eventPhasorDetailsLayout = this.eventPhasorLayoutCombo.getSelectedItem().toString();
			settings.eventWaveformDetailsLayout = this.eventWaveformLayoutCombo.getSelectedItem().toString();
		}
		settings.eventPreviewPrePostSeconds = Double.parseDouble(this.eventPreviewMargin.getText());
		settings.eventPreviewMaxSeconds = Double.parseDouble(this.eventPreviewMax.getText());
		settings.eventQueryIntervalInWeeks = Integer.parseInt(this.eventTimeInterval.getText());
		settings.availabilityViewTimeIntervalInWeeks = Integer.parseInt(this.availabilityTimeInterval.getText());
		// When the layout list is empty, the previously stored layout name is kept rather than
		// cleared.
		settings.trendsDefaultLayout = getComboContents(this.trendLayoutCombo, settings.trendsDefaultLayout);
		settings.trendsQueryIntervalInWeeks = Integer.parseInt(this.trendTimeInterval.getText());
		settings.fastTrendsDefaultLayout = getComboContents(this.fastTrendLayoutCombo, settings.fastTrendsDefaultLayout);

		// An empty path encodes "this computer"; showModal reads the same empty string back as a
		// local selection.
		settings.dataSourcePath = this.localDataSource.isSelected() ? "" : this.remoteDataSourceLocation.getText().trim();

		settings.enableMessaging = this.enableXMPPCheck.isSelected();
		settings.xmppUsername = this.xmppUserText.getText().trim();
		settings.xmppPassword = new String(this.xmppPassword.getPassword());
		settings.xmppTimeoutSeconds = Integer.parseInt(this.xmppTimeout.getText().trim());
	}

	/**
	 * Loads every field from settings, then shows the dialog. When it was created modal,
	 * setVisible blocks until a button or the window close disposes it.
	 */
	public boolean showModal(GlobalPreferences settings) {
		cancelled = true;
		// For these non-editable combos, a stored name missing from the list leaves the current
		// selection unchanged, which after construction is the first entry of a non-empty model.
		this.serialCombo.setSelectedItem(settings.defaultSerialConnectionName);
		this.modemCombo.setSelectedItem(settings.defaultModemConnectionName);
		this.pppCombo.setSelectedItem(settings.defaultPPPConnectionName);
		this.eventClassCombo.setSelectedItem(settings.eventClassification);
		this.eventPhasorLayoutCombo.setSelectedItem(settings.eventPhasorDetailsLayout);
		this.eventWaveformLayoutCombo.setSelectedItem(settings.eventWaveformDetailsLayout);
		// Doubles are shown in Java's default form, so 2 seconds appears as "2.0"; readSettings
		// parses it back with parseDouble.
		this.eventPreviewMargin.setText("" + settings.eventPreviewPrePostSeconds);
		this.eventPreviewMax.setText("" + settings.eventPreviewMaxSeconds);
		this.eventTimeInterval.setText("" + settings.eventQueryIntervalInWeeks);
		this.availabilityTimeInterval.setText("" + settings.availabilityViewTimeIntervalInWeeks);
		this.trendLayoutCombo.setSelectedItem(settings.trendsDefaultLayout);
		this.trendTimeInterval.setText("" + settings.trendsQueryIntervalInWeeks);
		this.fastTrendLayoutCombo.setSelectedItem(settings.fastTrendsDefaultLayout);
		if (settings.dataSourcePath.length() == 0) {
			this.localDataSource.setSelected(true);
		} else {
			this.remoteDataSource.setSelected(true);
			this.remoteDataSourceLocation.setText(settings.dataSourcePath);
		}
		this.enableXMPPCheck.setSelected(settings.enableMessaging);
		this.xmppUserText.setText(settings.xmppUsername);
		this.xmppPassword.setText(settings.xmppPassword);
		this.xmppTimeout.setText("" + settings.xmppTimeoutSeconds);
		
		setVisible(true);
		// Returns true only when the OK button set cancelled to false during this showing.
		return cancelled == false;
	}
	
	/**
	 * The detector returns a map from port name to modem type, and this builds one transport per
	 * detected port.
	 */
	private List<ModemTransport> findModems() {
		List<ModemTransport> transports = new ArrayList<ModemTransport>();
		SerialModemDetector detector = new SerialModemDetector();
		
		Map<String, SerialModemType> modems = detector.searchAllPorts();
		for(String portName : modems.keySet()) {
			SerialModemType modemType = modems.get(portName);
			transports.add(detector.createTransport(modemType, portName));
		}
		return transports;
	}
	
	/**
	 * Replaces every installed modem transport with the ones found now, then rebuilds the modem
	 * combo. The wait cursor is shown throughout and reset in finally, even when installation
	 * throws IOException.
	 */
	private void searchForModems() throws IOException {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			transportFactory.uninstallAllModemTransports();	
			for(ModemTransport element: findModems()) {
				this.transportFactory.installModemTransport(element);
			}		
			
			// The selection is restored by index, not by name. If the old index was 2 and the new
			// list has two entries, the check fails and the new model's default selection is kept;
			// if the order changed, the same index may point at a different modem.
			int previousSelection = this.modemCombo.getSelectedIndex();
			this.modemCombo.setModel(new DefaultComboBoxModel<String>(transportFactory.listModemTransports()));
			System.out.println("Setting selection back to " + previousSelection);
			if (previousSelection >= 0 && previousSelection < this.modemCombo.getModel().getSize()) {
				this.modemCombo.setSelectedIndex(previousSelection);
			}
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		

	}

	/**
	 * Any exception from the layout store yields an empty array, which leaves the combo empty with
	 * no selection. readSettings then keeps the old layout values for these combos.
	 */
	private Object[] getLayouts(String type) {
		try {
			return this.guiContext.chartLayoutStore.listLayouts(type).toArray();
		} catch (Exception ex) {
			return new Object[0];
		}
	}


}
