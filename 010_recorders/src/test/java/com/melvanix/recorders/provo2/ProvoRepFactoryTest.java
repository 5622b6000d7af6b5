/*
 * Tests how a Provo rep is read back. `rep` builds the byte image that retrieval writes: the
 * header from `ProvoRetrievalFacade`, then 16-bit storage words written low byte first.
 * `ProvoRepFactory` parses that image into dips and trend sections, and `importRe` turns the same
 * bytes into storer names sent to an `ICtdatStore` proxy. The second test checks how
 * `StoredRecordFactory` carries a record still open at the end of one batch into the next batch,
 * through an array indexed by slot. `word` and `store` are public so that `VectoRevFactoryTest`
 * can build its words and its store the same way.
 */
package com.melvanix.recorders.provo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.recorders.vecto1.StoredRecord;
import com.melvanix.recorders.vecto1.StoredRecordFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ProvoRepFactoryTest {

    /** a storage word as StoredRecord lays it out */
    public static int word(int slot, boolean first, int data) {
        // Bit 15 flags the first word of a record, the slot goes in bits 12-14 and the data in the
        // low 12 bits; nothing is masked, so data must stay below 4096 and slot below 8. For
        // example, `word(3, true, 600)` = 0x8000 | 0x3000 | 0x258 = 0xB258.
        return (first ? 0x8000 : 0) | (slot << 12) | data;
    }

    /**
     * The proxy answers `saveCtdat` by noting its second argument (the storer name) and handing
     * back a throwaway stream; every other method returns null.
     */
    public static ICtdatStore store(final List<String> saved) {
        return (ICtdatStore) Proxy.newProxyInstance(ICtdatStore.class.getClassLoader(), new Class[] {ICtdatStore.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("saveCtdat")) {
                        saved.add((String) args[1]);
                        return new ByteArrayOutputStream();
                    }
                    return null;
                });
    }

    /** A rep as retrieval writes it: the facade's header, then the words low byte first. */
    private byte[] rep(int[] words) throws IOException {
        // The header carries these values: serial 7 gives "PRO0007", and an ADC gain of 0.25 turns
        // a raw 960 into 240 V and 480 into 120 V.
        ProvoCommsSession session = new ProvoCommsSession(null);
        ProvoRepFileContents c = session.contents;
        c.serialNumber = 7;
        c.calib.adcGain = new double[] {0.25, 0.25, 0.25};
        c.config.firmwareVersion = 26;
        c.config.frequency = 50;
        c.config.starConnected = true;
        c.config.trendIntervalSeconds = 600;
        c.config.configDate = new Date(1300000000000L);
        c.config.vDeclared = new double[] {240, 240, 240};
        c.config.vPrimary = new double[] {240, 240, 240};
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The header goes first; the factory reads the words only after it.
        file.write(new ProvoRetrievalFacade(session).getHeader());
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(file);
        // `LittleEndianDataOutputStream.writeShort` puts the low byte first, as the rep layout
        // needs.
        for (int w : words) out.writeShort(w);
        return file.toByteArray();
    }

    @Test
    public void repParsesBackIntoDipsAndTrends() throws IOException {
        int[] words = {
                word(3, false, 970), word(3, false, 971),         // tail of a section begun before the range
                word(0, true, 60), word(0, false, 0), word(0, false, 10),   // dip at 60 s + 10 half-cycles
                word(3, true, 600), word(3, false, 0), word(3, false, 0),   // trend section at 600 s
                word(0, false, 960), word(0, false, 480), word(0, false, 964), word(0, false, 20),
                word(3, false, 960), word(3, false, 964), word(3, false, 968),
                word(0, false, 61), word(0, false, 0), word(0, false, 0),
                word(3, false, 956), word(3, false, 960), word(3, false, 964), // left open at the end
        };
        ProvoRepFactory factory = new ProvoRepFactory();
        ProvoRepFileContents contents = factory.parse(new ByteArrayInputStream(rep(words)));

        assertEquals("PRO0007", contents.getRecorderName());
        // The two leading slot-3 words have no first-word flag, so they start no record; only the
        // slot-0 dip that starts inside the range is counted.
        assertEquals(1, contents.dips.size());
        ProvoDipSurge dip = contents.dips.get(0);
        // Start = config date + 60 s + 10 half-cycles at 50 Hz (0.1 s) = 1300000060100 ms.
        assertEquals(1300000060100L, dip.startAt.getTime());
        assertEquals(240, dip.preRMS, 1e-9);
        assertEquals(120, dip.minRMS, 1e-9);
        // The end comes from the later slot-0 record whose date word is 61, giving config date +
        // 61 s.
        assertEquals(1300000061000L, dip.endsAt.getTime());
        // Both groups of three slot-3 words after the 600 s header belong to one section, left
        // open at the end: 960, 964, 968 make row 0 (vRMS[0][2] = 968 × 0.25 = 242) and 956, 960,
        // 964 make row 1 (vRMS[1][0] = 956 × 0.25 = 239).
        assertEquals(1, contents.trendSections.size());
        ProvoTrendSection trend = contents.trendSections.get(0);
        assertEquals(1300000600000L, trend.firstSampleEndDate.getTime());
        assertEquals(2, trend.vRMS.length);
        assertEquals(242, trend.vRMS[0][2], 1e-9);
        assertEquals(239, trend.vRMS[1][0], 1e-9);

        List<String> storers = new ArrayList<String>();
        // A fresh stream is built because `parse` has already read the first one to its end.
        new ProvoRetrievalFacade().importRe(store(storers), new ByteArrayInputStream(rep(words)));
        assertTrue(storers.toString(), storers.contains("Storer.Trend.AveParams"));
        assertTrue(storers.toString(), storers.contains("Event.Dip.0"));
    }

    @Test
    public void recordLeftOpenIsContinuedByTheNextRetrieval() {
        // The factory starts counting word indexes at 100 and has eight open-record slots,
        // matching the 3-bit slot field. One record start with nothing after it completes no
        // record, so `newData` returns nothing.
        StoredRecordFactory first = new StoredRecordFactory(100, new StoredRecord[8]);
        assertTrue(first.newData(new int[] {word(3, true, 600), word(3, false, 0), word(3, false, 0)}).isEmpty());
        StoredRecord[] open = new StoredRecord[8];
        // `finish` returns the records still open; each is stored at its slot for the next factory
        // to continue.
        for (StoredRecord record : first.finish()) {
            assertFalse(record.isComplete());
            open[record.getSlot()] = record;
        }

        // The next retrieval starts at index 103, just past the three words the first factory read
        // (100-102).
        StoredRecordFactory next = new StoredRecordFactory(103, open);
        List<StoredRecord> done = new ArrayList<StoredRecord>(
                next.newData(new int[] {word(3, false, 960), word(3, false, 961), word(3, false, 962), word(3, true, 1200)}));
        assertEquals(1, done.size());
        StoredRecord section = done.get(0);
        // The new first-flagged word at 1200 closes the open section. Its index stays 100, where
        // it began, and it holds 3 + 3 = 6 data words, the last being 962.
        assertTrue(section.startsProperly() && section.isComplete());
        assertEquals(100, section.getIndex());
        assertEquals(6, section.getNumDataWords());
        assertEquals(962, section.readInt(5));
        // The section begun by the 1200 word opens at 103 + 3 = 106 and stays open, so `finish`
        // returns it.
        assertEquals(106, next.finish().iterator().next().getIndex());
    }
}
