package com.melvanix.pqswing.trendcharter;

import com.melvanix.pqswing.charts.LayoutSeriesDescription;
import com.melvanix.pqswing.charts.SingleChartDataModel;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Exports information data model information outside: to clipboard or 
 * due excel as two selectable options
 */
public class ChartModelExporter {
	private static final Logger LOG = Logger.getLogger(ChartModelExporter.class);
	private SingleChartDataModel model;
	private LayoutSeriesDescription[] seriesLayouts;

	public ChartModelExporter(SingleChartDataModel dm,
			LayoutSeriesDescription[] layouts) {
		this.model = dm;
		this.seriesLayouts = layouts;
	}
	private DateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	/**
	 * Copies information contained in data model to clipboard. <br/>
	 * The information is put as text table that can be pasted into Excel <br/>
	 * The points, that are displayed as holes are omitted
	 * 
	 * @param relativeTime
	 *            if <code>true</code> the time is displayed in relative scale
	 *            (seconds), otherwise it is displayed as date
	 */
	public void copyToClipboard(boolean relativeTime) {
		Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (model.getNumSeries() == 0) {
			return;
		}
		LOG.debug("Trying to copy chart data to clipboard");
		StringBuffer sbf = new StringBuffer();
		int numDataCols = model.getNumSeries();
		int numRows = model.getYSeries(0).length;
		sbf.append(relativeTime ? "Seconds from start of event" : "Time");
		for (int c = 0; c < numDataCols; c++) {
			sbf.append("\t");
			sbf.append(seriesLayouts[c].legendTitle);
		}
		sbf.append("\n");
		Date date = new Date(0);
		for (int r = 0; r < numRows; r++) {
			if (!model.isHoleSample(0, r)) {
				if (relativeTime) {
					sbf.append(relativeTimeFormatter.format(model.getXSeries(0)[r]));
				} else {
					date.setTime(model.getXValueInMilliseconds(0, r));
					sbf.append(dateFormat.format(date));
				}
				for (int c = 0; c < numDataCols; c++) {
					sbf.append("\t");
					sbf.append(model.getYSeries(c)[r]);
				}
				sbf.append("\n");
			}
		}
		StringSelection stsel = new StringSelection(sbf.toString());
		system.setContents(stsel, stsel);
	}

	private static final String[] EXCEL_COLS = { "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q" };

	private void setCell(Dispatch sheet, int r, int c, String value) {
		Dispatch range = Dispatch.invoke(sheet, "Range", Dispatch.Get,
				new Object[] {EXCEL_COLS[c] + r },
				new int[1]).toDispatch();
		Dispatch.put(range, "Value", value);
	}
	public DecimalFormat relativeTimeFormatter=new DecimalFormat("0.000000");

	/**
	 * Puts contained information into excel spreadsheet
	 * 
	 * @param relativeTime
	 *            if <code>true</code> the time is displayed in relative scale
	 *            (seconds), otherwise it is displayed as date.
	 */
	public void copyToExcel(boolean relativeTime) {
		if (model.getNumSeries() == 0) {
			return;
		}
		LOG.debug("Trying to create excel sheet");
		// create Excel Application
		ActiveXComponent app = new ActiveXComponent("Excel.Application");
		try {
			// make visible Excel application
			app.setProperty("Visible", new Variant(true));
			// Excel library - list of workbooks
			Dispatch workbooks = app.getProperty("Workbooks").toDispatch();
			// create new workbook and get its active sheet
			Dispatch workbook = Dispatch.get(workbooks, "Add").toDispatch();
			Dispatch sheet = Dispatch.get(workbook, "ActiveSheet").toDispatch();
			setCell(sheet, 1, 0, relativeTime ? "Seconds from start of event"
					: "Time");
			int numDataCols = model.getNumSeries();
			int numRows = model.getYSeries(0).length;
			for (int c = 0; c < numDataCols; c++) {
				setCell(sheet, 1, c + 1, seriesLayouts[c].legendTitle);
			}
			Date date = new Date(0);
			for (int r = 0; r < numRows; r++) {
				if (!model.isHoleSample(0, r)) {
					if (relativeTime) {
						setCell(sheet, r + 2, 0, relativeTimeFormatter.format(model.getXSeries(0)[r]));
					} else {
						date.setTime(model.getXValueInMilliseconds(0, r));
						setCell(sheet, r + 2, 0, dateFormat.format(date));
					}
					for (int c = 0; c < numDataCols; c++) {
						double[] data = model.getYSeries(c);
						if (r < data.length) {
							setCell(sheet, r + 2, c + 1, "" + data[r]);
						}
					}
				}
			}
		} catch (RuntimeException e) {
			app.invoke("Quit", new Variant[] {});
			throw e;
		}
	}
}
