/*
 * Checks two paths of the PQTF exporter. The first writes a two-record ctdat file into a relative
 * storer directory and runs PqtfExporter.main on it. It waits for the "pqtf file writer" thread,
 * then reads the output with DataInputStream, field by field in a fixed order. The second feeds a
 * Properties config to ConfigConverter and inspects the last queued record.
 */
package com.melvanix.pq.exporters.pqtf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melvanix.formats.ctdat.CtdatParameterDescription;
import com.melvanix.formats.ctdat.CtdatStreamParser;
import com.melvanix.formats.ctdat.CtdatStreamWriter;
import com.melvanix.pq.exporters.pqtf.records.BasePqtfRecord;
import com.melvanix.pq.exporters.pqtf.records.Record2000;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class PqtfExporterTest {

	/** The command converts a 10-minute trend file named Storer.Name/file.ctdat into a PQTF file beside it. */
	@Test
	public void mainWritesTrendRecordsBesideTheInput() throws Exception {
		File dir = new File("Storer.Trend.AveParams"); // main takes the storer from the relative parent
		dir.mkdirs();
		try {
			CtdatStreamWriter w = new CtdatStreamWriter(new CtdatParameterDescription[] {
					new CtdatParameterDescription(CtdatStreamParser.DTYPE_INT16, 3, "V.ALL.MAG.RMS", "V", 0.5) });
			w.recorderName = "IMP-123";
			w.sessionID = 7;
			w.startAt = new Date(1_200_000_000_000L);
			w.samplingPeriodMillis = 600_000;
			w.dataID = CtdatContent.DATA_ID_PERIODIC_RECORD;
			w.numRecords = 2;
			// Two records of three values each. Position 1 holds 231 and then 230.5, the values
			// asserted per record.
			w.samples = new double[][][][] { { { { 230 }, { 231 }, { 232 } } }, { { { 229.5 }, { 230.5 }, { 0 } } } };
			try (FileOutputStream os = new FileOutputStream(new File(dir, "t.ctdat"))) {
				w.setOutputStream(os);
				w.writeHeader();
				w.appendData();
			}
			// The file is written on a separate thread. Each thread with that name is joined for
			// up to ten seconds before the output is opened. If no such thread exists, the loop
			// does nothing.
			PqtfExporter.main(new String[] { "Storer.Trend.AveParams/t.ctdat" });
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("pqtf file writer"))
					t.join(10000);

			try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "3_123_7.pqtf")))) {
				in.readFloat();
				// After a leading float, the header holds the three numbers in the file name
				// 3_123_7, with 7 matching the session ID.
				assertEquals(3, in.readInt());
				assertEquals(123, in.readInt());
				assertEquals(7, in.readInt());
				for (int r = 0; r < 2; r++) {
					in.readInt();
					// Every record starts with an unread int, then 6020, then an unread byte.
					assertEquals(6020, in.readInt());
					in.readByte();
					// The time is in seconds: 1_200_000_000_000 ms becomes 1_200_000_000, and each
					// 600_000 ms period adds 600, so the second record reads 1_200_000_600.
					assertEquals(1_200_000_000 + r * 600, in.readInt());
					float[] v = { in.readFloat(), in.readFloat(), in.readFloat() };
					assertEquals(r == 0 ? 231f : 230.5f, v[1], 0);
					// The remaining 49 bytes of the record are skipped, so each record here spans
					// 74 bytes.
					in.skipBytes(4 + 4 + 4 + 4 * 4 + 4 * 4 + 1 + 4);
				}
				// Exactly two records are written, with nothing after them.
				assertEquals(0, in.available());
			}
		} finally {
			// The relative directory is deleted even when an assertion fails.
			FileUtils.deleteDirectory(dir);
		}
	}

	/** The 10-minute trend activation lists the average and the min/max harmonics apart. */
	@Test
	public void tenMinuteActivationKeepsAverageAndMinMaxHarmonicsApart() {
		Properties config = new Properties();
		config.setProperty("Storer.Trend.AveVHarms/alwaysOn", "TRUE");
		config.setProperty("Storer.Trend.AveVHarms/h3", "TRUE");
		config.setProperty("Storer.Trend.MinmaxVHarms/alwaysOn", "TRUE");
		config.setProperty("Storer.Trend.MinmaxVHarms/h5", "TRUE");
		LinkedBlockingDeque<BasePqtfRecord> records = new LinkedBlockingDeque<>();
		new ConfigConverter(records).convert("VEC1", config);

		Record2000 r = (Record2000) records.getLast(); // the 10-minute activation comes last
		assertEquals(Record2000.EVENTTYPE_10_Min_Trend_Activation, r.eventType);
		// h3 under AveVHarms lands in min10VHarms and h5 under MinmaxVHarms lands in
		// min10VHarmsMinMax, each array listing only the harmonics turned on.
		assertArrayEquals(new double[] { 3 }, r.min10VHarms, 0);
		assertArrayEquals(new double[] { 5 }, r.min10VHarmsMinMax, 0);
	}
}
