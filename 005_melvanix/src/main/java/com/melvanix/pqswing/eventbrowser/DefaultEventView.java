/*
 * Displays the basic facts of any event in read-only text fields: class, description, start, end,
 * duration, meter point and recording device. init must run once to put the field grid into the
 * titled frame. After that, showEvent only rewrites the field text, so it can be called again for
 * each selected event. Every non-null event is accepted.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.util.time.DateUtils;
import com.jgoodies.swing.panels.SimpleInternalFrame;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DefaultEventView implements IEventViewController {

	private SimpleInternalFrame panel = new SimpleInternalFrame(SwingFactory.getIcon("event16.gif"), "Event Details");

	public DefaultEventView() {
	}

	public void init(WindowController wc) {
		panel.setContent(SwingFactory.createStrippedScrollPane(createPanel()));
	}

	public JPanel getPanel() {
		return panel;
	}

	public boolean canDisplayEvent(RecordedEvent e) {
		return e != null;
	}

	private JTextField descriptionField = new JTextField();
	private JTextField startField = new JTextField();
	private JTextField endField = new JTextField();
	private JTextField durationField = new JTextField();
	private JTextField meterPointField = new JTextField();
	private JTextField recorderField = new JTextField();
	private JTextField classificationField = new JTextField();

	/**
	 * BORDER sizes the outer columns and the first row; ROW is used for each content row below it.
	 */
	private static int BORDER = 5;
	private static double ROW = -2;

	private JPanel createPanel() {
		// Rows 1 to 9 hold the fields and headers. Headers span columns 1 to 3, while labels use
		// column 1 and values use column 2.
		JPanel pan = new JPanel(new TableLayout(new double[][] {
				{ BORDER, -2, -2, -1, BORDER }, // columns
				{ BORDER, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW } }));

		addParameterToRow(pan, 1, "Event Class ", classificationField);
		addParameterToRow(pan, 2, "Description ", descriptionField);
		pan.add(SwingFactory.createHeader("Dates and Times"), "1,3, 3,3");
		addParameterToRow(pan, 4, "Start of Event", startField);
		addParameterToRow(pan, 5, "End of Event", endField);
		addParameterToRow(pan, 6, "Duration ", durationField);
		pan.add(SwingFactory.createHeader("Location"), "1,7, 3,7");
		addParameterToRow(pan, 8, "Meter Point ", meterPointField);
		addParameterToRow(pan, 9, "Recording Device ", recorderField);
		return pan;
	}

	private static void addParameterToRow(JPanel panel, int row, String title, JTextField valueField) {
		// The "r,c" cell string aligns each title right and centres it vertically, so the titles
		// line up against their values.
		panel.add(new JLabel(title), "1," + row + ", r,c");
		// Fields are made read-only but given a white background, so they still look like
		// filled-in values.
		valueField.setEditable(false);
		valueField.setBackground(Color.WHITE);
		panel.add(valueField, "2," + row);
	}

	public boolean showEvent(RecordedEvent e) {
		// Concatenating with "" turns a null value into the text "null" instead of throwing. Dates
		// appear in their Date.toString form.
		meterPointField.setText("" + e.getMeterPointName());
		recorderField.setText("" + e.getRecorderName());

		startField.setText("" + e.getStartDate());
		endField.setText("" + e.getEndDate());
		// A zero duration shows "Instantaneous" rather than a formatted zero length.
		durationField.setText(e.getDuration() == 0 ? "Instantaneous" : DateUtils.formatDuration(e.getDuration()));
		classificationField.setText("" + e.getClassification());
		descriptionField.setText("" + e.getDescription());
		return true;
	}

}
