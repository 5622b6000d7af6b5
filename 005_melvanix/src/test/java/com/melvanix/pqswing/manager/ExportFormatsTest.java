/*
 * Builds the StoreFixture store in a temporary folder and runs three export paths on it:
 * EskomDbExporter writes text into memory, StoreArchiver packs recordings and recorder files into
 * an archive that a second StoreArchiver unpacks into a fresh store, and PqtfExporter writes one
 * binary file per session into a folder. Each test creates its own store and closes the data
 * source once exporting is done, then checks the captured bytes. Expected values are traced back
 * to the numbers StoreFixture writes.
 */
package com.melvanix.pqswing.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.DefaultDataSource;
import com.melvanix.ctdatstore.StoreArchiver;
import com.melvanix.pq.exporters.EskomDbExporter;
import com.melvanix.pq.exporters.pqtf.PqtfExporter;
import com.melvanix.pq.query.trends.IntervalAtPosition;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The export formats, driven as ExportController drives them, on the recordings of StoreFixture. */
public class ExportFormatsTest {
    /**
     * A fresh root per test, so each test can name its store folder "data" without clashing with
     * another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eskomDbFileHoldsTheTrendsAndTheDip() throws Exception {
        DefaultDataSource ds = StoreFixture.create(tmp.newFolder("data"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // FROM to TO is the one day from START, which covers every fixture recording: trends from
        // 00:10 and the dip at 00:15.
        new EskomDbExporter(ds).export(new IntervalAtPosition(StoreFixture.METER_POINT, StoreFixture.FROM, StoreFixture.TO), out);
        ds.close();

        // Decoded with the platform default charset; the sections and rows it holds are separated
        // by CRLF, so the checks below include \r\n to pin whole rows.
        String iec = out.toString();
        assertTrue(iec.contains("\r\nMPK=Substation A\r\n"));
        // currents and powers are scaled back by the CT ratio 10
        for (String line : new String[] {
                "[Voltages]\r\n2010/05/01,00:10:00.000,230.00,231.00,232.00,230.00,231.00,232.00,0.5,1\r\n",
                "[Harmonic Voltages]\r\n2010/05/01,00:10:00.000,5.0,6.4,7.8,",
                "[Currents]\r\n2010/05/01,00:10:00.000,1.00,1.10,1.20,,1.00,1.10,1.20,,1.5,1\r\n",
                "[Power]\r\n2010/05/01,00:10:00.000,600.30,300.30,762.50,,600.30,300.30,671.22,,1\r\n",
                "\r\n2010/05/01,00:30:00.000,232.00,233.00,234.00,",
                "[Dips/Surges/Interruptions]\r\n2010/05/01,00:15:00.000,230.00,,,34.78,,,200,,,,,\r\n",
                "[Dip Profiles]\r\n2010/05/01,00:15:00.000,1,-20,160.00\r\n",
                "\r\n2010/05/01,00:15:00.000,1,0,150.00\r\n"})
            assertTrue(line, iec.contains(line));
    }

    @Test
    public void eskomDbFileForADayWithoutTrendsHoldsTheConfiguration() throws Exception {
        DefaultDataSource ds = StoreFixture.create(tmp.newFolder("data"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the configuration is in force, but no trend was recorded on the day after
        assertTrue(new EskomDbExporter(ds).export(new IntervalAtPosition(StoreFixture.METER_POINT, StoreFixture.TO, new Date(StoreFixture.TO.getTime() + 86400000L)), out));
        ds.close();

        String iec = out.toString();
        assertTrue(iec.contains("\r\nMPK=Substation A\r\n"));
        // Each section header is followed directly by the next one, so the sections are written
        // but hold no rows.
        assertTrue(iec.contains("\r\n[Voltages]\r\n\r\n[Harmonic Voltages]\r\n"));
    }

    @Test
    public void impedoDataArchiveIsImportedIntoAFreshStore() throws Exception {
        File data = tmp.newFolder("data");
        DefaultDataSource ds = StoreFixture.create(data);
        // Placed in imp42, the folder of the fixture's recorder, as a download kept beside the
        // recordings. Only files with a requested extension are added to the archive.
        Files.write(new File(data, "imp42/x.rev").toPath(), "legacy".getBytes());
        StoreArchiver exporter = new StoreArchiver(ds);
        exporter.addForExport(StoreFixture.findChosenTypes(ds));
        long once = exporter.extimateExportSize();
        // the same recordings found again, as by a second meter point or type: each goes in once
        exporter.addForExport(StoreFixture.findChosenTypes(ds));
        assertEquals(once, exporter.extimateExportSize());
        // both cases, as ExportController asks: the file goes in once
        exporter.addRecorderFilesWithExtention("REV");
        exporter.addRecorderFilesWithExtention("rev");
        assertTrue(exporter.extimateExportSize() > 0);
        File archive = tmp.newFile("a.impedodata");
        exporter.export(new FileOutputStream(archive));

        // the calls of ImportController.backgroundImportImpedoData
        File freshData = tmp.newFolder("fresh");
        DefaultDataSource fresh = StoreFixture.open(freshData);
        StoreArchiver importer = new StoreArchiver(fresh);
        // The archive is opened afresh for each import kind. The single config is the one session.
        // The four ctdats are the trend, 3-second, dip and cycle profile recordings.
        assertEquals(1, importer.importConfigs(new BufferedInputStream(new FileInputStream(archive))).size());
        assertEquals(4, importer.importCtdats(new BufferedInputStream(new FileInputStream(archive))).size());
        // Both cases of each extension are listed, and the legacy file must come back at the same
        // relative path.
        importer.importRecorderFiles(new BufferedInputStream(new FileInputStream(archive)), new String[] {".rev", ".REV", ".rep", ".REP"});

        List<CtdatFileRef> before = StoreFixture.findChosenTypes(ds), after = StoreFixture.findChosenTypes(fresh);
        // Equal string forms show the same references in the same order, which lets the byte check
        // pair them up by index.
        assertEquals(before.toString(), after.toString());
        for (int i = 0; i < before.size(); i++)
            assertArrayEquals(bytes(ds.loadCtdat(before.get(i))), bytes(fresh.loadCtdat(after.get(i))));
        assertEquals("legacy", new String(Files.readAllBytes(new File(freshData, "imp42/x.rev").toPath())));
        ds.close();
        fresh.close();
    }

    @Test
    public void pqtfFileHoldsConfigurationTrendAndEventRecords() throws Exception {
        DefaultDataSource ds = StoreFixture.create(tmp.newFolder("data"));
        File dir = tmp.newFolder("pqtf");
        new PqtfExporter(ds).export(new HashSet<CtdatFileRef>(StoreFixture.findChosenTypes(ds)), dir);
        try {
            // The target folder does not exist, so the export must throw FileNotFoundException;
            // fail is reached only if it returns normally.
            new PqtfExporter(ds).export(new HashSet<CtdatFileRef>(StoreFixture.findChosenTypes(ds)), new File(dir, "missing"));
            fail("An export into a folder that does not exist reported success");
        } catch (FileNotFoundException expected) {
        }
        ds.close();

        // one file for Impedo (3) serial 42 session 1272672000; records are found by their marker
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "3_42_1272672000.pqtf").toPath()));
        // The int at offset 4 holds 3, the Impedo type named in the file name.
        assertEquals(3, b.getInt(4));
        List<Integer> ids = new ArrayList<Integer>(), at = new ArrayList<Integer>();
        // Every byte offset past the 16-byte header is tried as a marker. A hit records the next
        // int as the record id and i+8 as the record body, and the bound keeps both ints inside
        // the buffer.
        for (int i = 16; i + 8 <= b.limit(); i++)
            if (b.getInt(i) == -1515870975) {
                ids.add(b.getInt(i + 4));
                at.add(i + 8);
            }
        assertEquals(1020, (int) ids.get(0));
        // Three of each trend id match the three 10-minute records, and the 5000 count is checked
        // as four.
        for (int id : new int[] {6020, 6080, 6010, 6070})
            assertEquals(3, ids.stream().filter(x -> x == id).count());
        assertEquals(4, ids.stream().filter(x -> x == 5000).count());

        // The body is a 0 byte, then the time in seconds: START/1000 + 600 is 00:10, the first
        // trend record. Then come phase values 230, 231 and 232, as in the text export.
        DataInputStream r = record(b, at.get(ids.indexOf(6020)));
        assertEquals(0, r.readByte());
        assertEquals((int) (StoreFixture.START / 1000) + 600, r.readInt());
        assertArrayEquals(new float[] {230, 231, 232}, new float[] {r.readFloat(), r.readFloat(), r.readFloat()}, 0);
        r = record(b, at.get(ids.indexOf(4000)));
        // Time 00:15 is the dip. The values read after the skips are 0.2 (its 200 ms), 150 (the
        // fixture minimum) and 231 (the fixture maximum).
        assertEquals((int) (StoreFixture.START / 1000) + 900, r.readInt());
        r.skipBytes(4 + 1 + 4 + 4 + 4 + 1 + 1 + 4);
        assertEquals(0.2f, r.readFloat(), 1e-6);
        r.skipBytes(1);
        assertEquals(150f, r.readFloat(), 0);
        r.skipBytes(12);
        assertEquals(231f, r.readFloat(), 0);
    }

    private static DataInputStream record(ByteBuffer b, int position) {
        // Reads from position to the end of the whole buffer, not just one record, on the same
        // backing array that wrap used.
        return new DataInputStream(new ByteArrayInputStream(b.array(), position, b.limit() - position));
    }

    private static byte[] bytes(InputStream in) throws Exception {
        // Reads the stream fully and closes it even when reading fails.
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
