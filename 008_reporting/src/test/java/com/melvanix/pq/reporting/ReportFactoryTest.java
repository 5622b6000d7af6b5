/*
 * Fills and prints the first listed report with no recorded data. A design is loaded, an NRS048
 * data source is queried against a store that returns empty lists, and the standard evaluations
 * are populated. The report is then generated from the data source's parameters and exported to
 * PDF. Data source calls run in this order: setMeterPointMonth, query, populateAll,
 * populateStandardEvaluations.
 */
package com.melvanix.pq.reporting;

import static org.junit.Assert.assertTrue;

import com.melvanix.ctdatstore.ICtdatStore;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.Test;

public class ReportFactoryTest {

	/** As ReportsController.doGenerateReport: a listed report, compiled, filled for a month and exported to PDF. */
	@Test
	public void listedReportIsFilledForAMonthAndExportedToPdf() throws Exception {
		ReportFactory factory = ReportFactory.getAllReportFactories().get(0);
		factory.loadDesign();
		// a store without recordings: every query answers with an empty list
		ICtdatStore store = (ICtdatStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ICtdatStore.class },
				(proxy, method, args) -> Collection.class.isAssignableFrom(method.getReturnType()) ? new ArrayList<Object>() : null);
		NRS048AssessmentJasperDataSource data = new NRS048AssessmentJasperDataSource(store, "test");
		data.setMeterPointMonth("MP1", new GregorianCalendar(2024, Calendar.FEBRUARY, 10).getTime(), 11000, false, true, false);
		// The harmonic flag comes from the factory, so the query matches the loaded design.
		data.query(factory.isRequiresHarmonicData());
		data.populateAll();
		data.populateStandardEvaluations();

		JasperPrint print = factory.generateReport(data.getParameters());
		// Even with no data, the report has to run past one page.
		assertTrue(print.getPages().size() > 1);
		byte[] pdf = JasperExportManager.exportReportToPdf(print);
		// The first five bytes must be the PDF signature, and the file must exceed 10000 bytes.
		assertTrue(new String(pdf, 0, 5, "ISO-8859-1").equals("%PDF-") && pdf.length > 10000);
	}
}
