/*
 * Builds the report-selection form inside a panel supplied by the caller, using a JGoodies
 * FormLayout, and exposes what the user picked: meter point, report type, monthly or custom
 * period, and the meter point details. populateReportSelectionPanel must run before showPreview,
 * because it sets the host panel and the form that showPreview swaps out. setDate seeds the month,
 * year, start and end choosers. The factory listens to the date choosers and radios itself so the
 * end date is kept no earlier than the start. Extra listeners pass every chooser, radio and meter
 * point change on to the caller's ActionListener, and the public models and combos are read
 * directly by the controller.
 */
package com.melvanix.pqswing.manager;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JMonthChooser;
import com.toedter.calendar.JYearChooser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class ReportPanelFactory implements ActionListener,
		PropertyChangeListener {
	/**
	 * A single CellConstraints instance is reused for every cell placement in the form.
	 */
	private CellConstraints cc = new CellConstraints();

	public DefaultComboBoxModel meterPointsModel = new DefaultComboBoxModel();
	public JComboBox meterPointCombo = new JComboBox(meterPointsModel);

	public DefaultListModel reportsListModel = new DefaultListModel();
	public JList reportsList = new JList(reportsListModel);

	/**
	 * Voltages in volts; the combo is made editable later so other values can be typed, and the
	 * controller falls back to 230 when the text is not a number.
	 */
	public JComboBox voltLevelCombo;
	{
		String[] voltages = { "230", "400", "6600", "11000", "22000", "33000",
				"44000", "66000", "88000", "132000", "220000", "275000",
				"400000", "765000" };
		voltLevelCombo = new JComboBox(voltages);
	}

	/**
	 * Item order matters: the controller treats any index above 0 as an island network.
	 */
	public DefaultComboBoxModel networkTypeModel = new DefaultComboBoxModel(
			new String[] { "Grid connected", "Island" });
	public JComboBox networkTypeCombo = new JComboBox(networkTypeModel);

	/**
	 * The controller treats index 0 as statistical and any higher index as investigation.
	 */
	public DefaultComboBoxModel reportPurposeModel = new DefaultComboBoxModel(
			new String[] { "Statistical", "Investigation" });
	public JComboBox reportPurposeCombo = new JComboBox(reportPurposeModel);

	/**
	 * The controller treats index 0 as three-phase customers.
	 */
	public DefaultComboBoxModel customerTypeModel = new DefaultComboBoxModel(
			new String[] { "Mainly 3 phase", "Mainly 1 phase" });
	public JComboBox customerTypeCombo = new JComboBox(customerTypeModel);

	private JMonthChooser monthChooser = new JMonthChooser();
	private JYearChooser yearChooser = new JYearChooser();
	private JDateChooser startChooser = new JDateChooser("d MMMMMM yyyy", false);
	private JDateChooser endChooser = new JDateChooser("d MMMMMM yyyy", false);
	private JRadioButton monthlyRadio = new JRadioButton("Monthly", true);
	private JRadioButton intervalRadio = new JRadioButton("Custom", true);

	/**
	 * view is the host panel given to populateReportSelectionPanel; content is whichever panel is
	 * currently in its centre, first the form, then a preview.
	 */
	private JPanel content;
	private JPanel view;

	public void populateReportSelectionPanel(JPanel panel,
			JComponent availChart, final ActionListener listener, Action generate) {

		view = panel;
		// Columns 1 and 3 hold the left label/field pairs and columns 5, 7 and 8 the right ones.
		// Odd rows hold components and even rows are gaps; row 22 (9dlu:grow) takes any extra
		// height.
		FormLayout layout = new FormLayout(
				"right:pref, 3dlu, pref:grow, 20dlu, right:pref, 3dlu, pref, 30dlu",
				"p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 6dlu, p, 9dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 9dlu:grow, p, 3dlu");

		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();

		builder.addLabel(
				"To generate a report, fill in these details, then click Generate",
				cc.xyw(1, 1, 8));

		builder.addSeparator("Measurements Source", cc.xyw(1, 3, 3));
		builder.addSeparator("Time Interval", cc.xyw(5, 3, 4));

		builder.addLabel("Meter Point", cc.xy(1, 5));
		builder.add(meterPointCombo, cc.xy(3, 5, "fill, fill"));

		builder.add(monthlyRadio, cc.xy(5, 5));
		builder.add(monthChooser, cc.xy(7, 5, "fill, fill"));
		builder.add(yearChooser, cc.xy(8, 5, "fill, fill"));
		monthChooser.setYearChooser(yearChooser);

		builder.add(intervalRadio, cc.xy(5, 7));
		builder.add(startChooser, cc.xyw(7, 7, 2, "fill, fill"));
		// The factory itself listens so that propertyChange can push the end date forward when the
		// start passes it.
		startChooser.addPropertyChangeListener(this);
		
		builder.addLabel("End", cc.xy(5, 9));
		builder.add(endChooser, cc.xyw(7, 9, 2, "fill, fill"));
		endChooser.addPropertyChangeListener(this);

		ButtonGroup comboGroup = new ButtonGroup();
		comboGroup.add(monthlyRadio);
		comboGroup.add(intervalRadio);
		
		// Radio property changes also reach propertyChange, which only compares the two dates, so
		// switching mode re-applies the end-date rule.
		monthlyRadio.addPropertyChangeListener(this);
		intervalRadio.addPropertyChangeListener(this);

		builder.add(availChart, cc.xyw(1, 11, 8, "fill, fill"));

		builder.addSeparator("Report Type", cc.xyw(1, 13, 3));
		// The reports list spans rows 15 to 22, alongside the four meter point fields and the
		// growing gap row.
		builder.add(new JScrollPane(reportsList), cc.xywh(1, 15, 3, 8,
				"fill, fill"));
		 
		builder.addSeparator("Meter Point information", cc.xyw(5, 13, 4));

		builder.addLabel("Voltage Level [Volt]", cc.xy(5, 15));
		builder.add(voltLevelCombo, cc.xyw(7, 15, 2));
		voltLevelCombo.setEditable(true);
		
		builder.addLabel("Network Type", cc.xy(5, 17));
		builder.add(networkTypeCombo, cc.xyw(7, 17, 2));

		builder.addLabel("Purpose", cc.xy(5, 19));
		builder.add(reportPurposeCombo, cc.xyw(7, 19, 2));

		builder.addLabel("Customers", cc.xy(5, 21));
		builder.add(customerTypeCombo, cc.xyw(7, 21, 2));

		JPanel buttons = ButtonBarFactory.buildOKBar(new JButton(generate));
		builder.add(buttons, cc.xyw(1, 23, 8, "fill, fill"));

		// Preselects the first report so the controller gets a selection if Generate is pressed
		// straight away; the controller fills the list before calling this method.
		reportsList.setSelectedIndex(0);

		content = builder.getPanel();

		view.setLayout(new BorderLayout());
		view.add(content, BorderLayout.CENTER);

		// Each chooser change is passed on as a bare ActionEvent with id 0 and no command; the
		// receiver ignores the event's contents and only re-reads the form.
		monthChooser.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				listener.actionPerformed(new ActionEvent(this, 0, null));
			}
		});
		yearChooser.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				listener.actionPerformed(new ActionEvent(this, 0, null));
			}
		});
		
		startChooser.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				listener.actionPerformed(new ActionEvent(this, 0, null));
			}
		});

		endChooser.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				listener.actionPerformed(new ActionEvent(this, 0, null));
			}
		});

		monthlyRadio.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				listener.actionPerformed(new ActionEvent(this, 0, null));
			}
		});

		// Radio clicks and meter point selections reach the caller's listener directly as action
		// events.
		intervalRadio.addActionListener(listener);
		monthlyRadio.addActionListener(listener);
		meterPointCombo.addActionListener(listener);
	}

	public Boolean isCustomDate() {
		return intervalRadio.isSelected();
	}

	/**
	 * Wraps the chooser's date in a Calendar using the default time zone and locale.
	 */
	public Calendar getStartDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(startChooser.getDate());
		return cal;
	}

	public Calendar getEndDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(endChooser.getDate());
		return cal;
	}

	/**
	 * Only year, month and day are set, so the time of day stays at the current time. The result
	 * is the first day of the chosen month.
	 */
	public Calendar getMonth() {
		Calendar cal = Calendar.getInstance();
		cal.set(yearChooser.getYear(), monthChooser.getMonth(), 1);
		return cal;
	}
	
	/**
	 * Removes whatever content is shown and puts the preview in its place. After this, content
	 * refers to the preview, so a later call replaces the preview.
	 */
	public void showPreview(JPanel previewPanel) {
		view.remove(content);
		content = previewPanel;
		view.add(content, BorderLayout.CENTER);
		view.validate();
		view.repaint();
	}

	/**
	 * Example: for a date on the 17th of a month, the month and year choosers show that month,
	 * start becomes the 1st of that month and end becomes the 1st of the next month, both keeping
	 * the input's time of day.
	 */
	public void setDate(Date startDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startDate.getTime());
		yearChooser.setYear(cal.get(Calendar.YEAR));
		monthChooser.setMonth(cal.get(Calendar.MONTH));

		cal.set(Calendar.DAY_OF_MONTH, 1);
		startChooser.setDate(cal.getTime());
		
		cal.add(Calendar.MONTH, 1);
		endChooser.setDate(cal.getTime());
	}

	/**
	 * Makes sure end date is always at least equal to the start date by
	 * incrementing the end date to one month later than the start date if we
	 * notice the start date was set to be later than the end date.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent arg0) {
		// The comparison is strict (after), so equal start and end dates are left unchanged. If
		// the start moves past the end, the end is set to one month after the new start.
		if (startChooser.getDate().after(endChooser.getDate())) {
			GregorianCalendar endNew = new GregorianCalendar();
			endNew.setTime(startChooser.getDate());
			endNew.add(Calendar.MONTH, 1);
			endChooser.setDate(endNew.getTime());
		}
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
	}

}
