/*
 * Builds one RecordedEvent by hand, shows it in an EventListTableModel inside a JTable with two
 * columns hidden, and copies the whole table through ExcelAdapter. It then checks the
 * tab-separated text on the system clipboard. The clipboard needs a display, so the test is
 * skipped when headless.
 */
package com.melvanix.pqswing.eventbrowser;

import static org.junit.Assert.assertEquals;

import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.standards.EventClass;
import com.melvanix.pqswing.util.swing.TableColumnChooser;
import com.melvanix.pqswing.util.win32.ExcelAdapter;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JTable;

import org.junit.Assume;
import org.junit.Test;

public class EventListExportTest {

	/** The event list, as the browser shows it, goes to the clipboard as tab-separated text. */
	@Test
	public void exportCopiesShownColumnsOfAllRows() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ConfigFileRef config = new ConfigFileRef();
		config.setMeterPointName("MP1");
		config.setRecorderName("IMP042");
		RecordedEvent dip = new RecordedEvent(config, new Date(0), new Date(1500));
		dip.setClassifictation(new EventClass("Y-Dip"));
		dip.setInvolvedPhase(0);
		dip.setResidualVoltage(0.72);
		dip.setDescription("dip");
		EventListTableModel model = new EventListTableModel();
		model.setEventList(Arrays.asList(dip));
		JTable table = new JTable(model);
		// The recorder and dip-depth columns are hidden through the column model, and they are
		// missing from the header line below. The copy therefore follows the shown columns, not
		// the model's.
		TableColumnChooser.hideColumns(table.getColumnModel(), new int[] {EventListTableModel.COL_RECORDER, EventListTableModel.COL_DIP_DEPTH});

		ExcelAdapter adapter = new ExcelAdapter(table);
		// With copySelectionOnly false, every row is copied even though none is selected.
		adapter.copySelectionOnly = false;
		adapter.copytoExcel();

		String[] lines = ((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)).split("\n");
		assertEquals(2, lines.length);
		assertEquals("Meter Point\tStart Date\tStart Time\tCategory\tPhases\tDuration\tResidual Voltage\tDescription", lines[0]);
		String[] cells = lines[1].split("\t");
		assertEquals("MP1", cells[0]);
		// setInvolvedPhase(0) shows as "1" in the Phases cell.
		assertEquals("1", cells[4]);
		// The residual voltage of 0.72 is written as a percentage: 0.72 × 100 gives "72.0%".
		assertEquals("72.0%", cells[6]);
		assertEquals("dip", cells[7]);
	}
}
