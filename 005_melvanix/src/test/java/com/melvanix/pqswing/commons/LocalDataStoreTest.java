/*
 * Writes a trend recording into an empty folder through DefaultDataSource, closes the store,
 * reopens it and finds the data again. The configuration for recorder imp42 is saved first. Then a
 * one-parameter file of two records is written and committed, and refreshFromSource indexes it.
 * The lookups after reopening mix upper and lower case and use a % pattern, so passing also shows
 * that meter point and stream names match regardless of case.
 */
package com.melvanix.pqswing.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.DefaultDataSource;
import com.melvanix.formats.ctdat.CtdatParameterDescription;
import com.melvanix.formats.ctdat.CtdatStreamWriter;
import com.melvanix.pqswing.manager.StoreFixture;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local measurements store as GUIContext.createLocalDataSource opens it: the shipped Hibernate
 * configuration on an HSQLDB file database in an empty folder.
 */
public class LocalDataStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordingIsIndexedAndFoundAgainAfterReopening() throws Exception {
        File data = tmp.newFolder("data");
        DefaultDataSource ds = StoreFixture.open(data);

        Properties config = new Properties();
        config.setProperty("config/MeterpointID", "3");
        config.setProperty("config/ConfigDate", "2010/05/01 00:00:00.000");
        config.setProperty("config/MeterpointName", "Substation A");
        ds.saveConfig("imp42", config);

        CtdatStreamWriter writer = new CtdatStreamWriter(new CtdatParameterDescription[] {
                new CtdatParameterDescription((byte) 32, 3, "V.ALL.MAG.RMS", "VOLT", 0.01d) });
        writer.recorderName = "imp42";
        writer.sessionID = 3;
        writer.startAt = new Date(1272700800000L); // 2010-05-01 08:00 UTC
        // 600000 ms is ten minutes, so both records start within the one-hour window searched
        // below.
        writer.samplingPeriodMillis = 600000;
        writer.numRecords = 2;
        writer.samples = new double[][][][] { { { { 230 }, { 231 }, { 229 } } }, { { { 230 }, { 231 }, { 229 } } } };
        OutputStream os = ds.saveCtdat("imp42", "Storer.Trend.AveParams", "20100501.ctdat", false);
        writer.setOutputStream(os);
        writer.writeHeader();
        writer.appendData();
        // A null commit result fails the test before anything is indexed.
        assertNotNull(ds.commitCtdatSave(os));
        ds.refreshFromSource("imp42");
        ds.close();

        ds = StoreFixture.open(data);
        assertEquals("Substation A", ds.findAllDistinctMeterPoints().get(0));
        // The window runs from startAt to 3600000 ms, one hour, later.
        List<CtdatFileRef> found = ds.findCtdats("SUBSTATION A", "storer.trend.aveparams",
                new Date(1272700800000L), new Date(1272700800000L + 3600000L));
        assertEquals(1, found.size());
        assertEquals("Substation A", found.get(0).getConfiguration().getMeterPointName());
        assertEquals(writer.startAt, found.get(0).getStartDate());
        assertEquals(found.get(0), ds.findMostRecentCtdat("substation a", "Storer.Trend.%"));
        // Empty because the configuration saved above now has a recording.
        assertTrue(ds.findConfigsWithoutRecordings("Substation A", "imp42").isEmpty());
        ds.close();
    }
}
