/*
 * Tests `VectoRevFactory` on a rev built by hand. `rev` writes header fields in the order
 * `VectoRetrievalFacade.writeHeader` uses, including the calibration and one 250-byte config block
 * per VR code. It then writes storage words in the same layout as `ProvoRepFactoryTest.word`, with
 * dates split over three words by `date`. The test checks names, calibration, one dip, one clock
 * sync and two trend samples, then imports the same bytes through `importRe` into the recording
 * store proxy.
 */
package com.melvanix.recorders.vecto1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvanix.recorders.provo2.LittleEndianDataOutputStream;
import com.melvanix.recorders.provo2.ProvoRepFactoryTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class VectoRevFactoryTest {

    /**
     * These six codes are written both as the header's list and as the tag at the start of each VR
     * config block.
     */
    private static final byte[] ALL_VRS = {3, 4, 5, 6, 7, 2};

    /** record date words for seconds since config: bits 0-3 in word 0 above the half-cycle byte */
    private static int[] date(int slot, boolean first, int secs) {
        // For example, 600 s (0x258) gives 8 << 8 in word 0, 37 in word 1 and 0 in word 2. The low
        // byte of word 0 holds half-cycles, left at 0 here; `secs >> 16` is not masked, so it must
        // fit 12 bits.
        return new int[] {ProvoRepFactoryTest.word(slot, first, (secs & 0xF) << 8),
                ProvoRepFactoryTest.word(slot, false, (secs >> 4) & 0xFFF), ProvoRepFactoryTest.word(slot, false, secs >> 16)};
    }

    /**
     * Writes continuation words, with the first-word flag clear.
     */
    private static void words(LittleEndianDataOutputStream out, int slot, int... data) throws IOException {
        for (int d : data) out.writeShort(ProvoRepFactoryTest.word(slot, false, d));
    }

    private static void date(LittleEndianDataOutputStream out, int slot, boolean first, int secs) throws IOException {
        for (int w : date(slot, first, secs)) out.writeShort(w);
    }

    /** A rev laid out as VectoRetrievalFacade.writeHeader writes the recorder's replies. */
    private byte[] rev() throws IOException {
        VectoCalib calib = new VectoCalib();
        // With a gain of 0.25, a raw 960 reads back as 240 and 480 as 120.
        calib.adcGain = new double[] {0.25, 0.25, 0.25};
        calib.impulseGain = new double[] {2, 2, 2};
        calib.location = "Lab cert";
        VectoConfig config = new VectoConfig();
        config.declaredV = 240;
        config.configDate = new Date(1300000000000L);
        // The trend records below carry just three data words after the date, one per phase; the
        // test expects them to parse this way with these options off.
        config.trendPhasorsOn = config.trendTHDOn = config.trendUnbalanceOn = config.trendHarmonicsOn = false;

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(file);
        out.writeByte(0x66);
        out.write(new byte[] {0x0A, 0x00, 0x65, 0x01, 0x08});
        // Serial 42 becomes the recorder name "VEC0042".
        out.writeShort(42);
        out.writeDelphi16DateTime(config.configDate);
        out.writeShort(11);
        out.writeFloat(1.16f);
        out.writeBoolean(true);
        calib.write(out);
        out.writeDelphiLongString("Test feeder");
        out.writeDelphiLongString("SITE");
        // This third long string is what the test expects from `getMeterPointName`.
        out.writeDelphiLongString("Lab");
        out.write(new byte[26]);
        out.writeDelphiShortString("Lab template", 32);
        out.write(new byte[148]);
        out.write(new byte[] {1, 2, (byte) ALL_VRS.length});
        out.write(ALL_VRS);
        out.write(new byte[] {8, 2, 3, 4, 5, 6, 7, 0, 0});
        for (byte vr : ALL_VRS) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.write(vr);
            config.writeVRConfig(new LittleEndianDataOutputStream(block), calib, vr);
            out.write(block.toByteArray());
            // Each block, tag byte included, is padded to 250 bytes; a block longer than that
            // would make the padding size negative and throw `NegativeArraySizeException`.
            out.write(new byte[250 - block.size()]);
        }
        out.write(new byte[240 + 8]);
        out.writeDelphi16DateTime(new Date());

        // These have no first-word flag, so they start no sample and are expected to be skipped.
        words(out, 4, 970, 971);                     // trend sample begun before the range
        // Dip in slot 1 at 100 s: pre-dip 960 on each phase (240), min 480 (120), max 960, then a
        // duration of 10.
        date(out, 1, true, 100);                      // dip: date, pre, status, min, max, duration, end
        words(out, 1, 960, 960, 960, 4094, 480, 480, 480, 960, 960, 960, 10);
        date(out, 4, true, 600);                      // trend sample ending at 600 s
        // A continuation date in slot 1, after the trend words began, gives the dip's end at 101
        // s.
        date(out, 1, false, 101);
        // Three words, one per phase: 960, 964, 968 read as 240, 241, 242.
        words(out, 4, 960, 964, 968);
        // The test expects this slot-0 record at 700 s to parse as a clock sync of -5 s.
        date(out, 0, true, 700);                      // clock sync by -5 s, then the padding flag
        words(out, 0, 4091, 4095, 4095, 4095);
        date(out, 4, true, 1200);                     // left open at the end
        // Left open at the end of the data, yet expected as the second trend sample: 956 × 0.25 =
        // 239 on phase A.
        words(out, 4, 956, 960, 964);
        return file.toByteArray();
    }

    @Test
    public void revParsesBackIntoEventsAndTrends() throws IOException {
        VectoRevFileContents contents = new VectoRevFactory().parseREV(new ByteArrayInputStream(rev()));

        assertEquals("VEC0042", contents.getRecorderName());
        assertEquals("Lab", contents.getMeterPointName());
        assertEquals("Lab cert", contents.calib.location);
        assertEquals(1, contents.dipEvents.size());
        VectoDipSurge dip = contents.dipEvents.get(0);
        // Config date + 100 s = 1300000100000 ms; no half-cycles were set.
        assertEquals(1300000100000L, dip.startAt.getTime());
        assertEquals(240, dip.preRMS[0], 1e-9);
        assertEquals(120, dip.minRMS[2], 1e-9);
        assertEquals(1300000101000L, dip.endAt.getTime());
        assertEquals(1, contents.clockSyncEvents.size());
        assertEquals(-5, contents.clockSyncEvents.get(0).adjustmentInSeconds);
        assertEquals(2, contents.trendSamples.size());
        assertEquals(1300000600000L, contents.trendSamples.get(0).endsAt.getTime());
        assertEquals(242, contents.trendSamples.get(0).vRMS[2], 1e-9);
        assertEquals(239, contents.trendSamples.get(1).vRMS[0], 1e-9);

        List<String> storers = new ArrayList<String>();
        new VectoRetrievalFacade().importRe(ProvoRepFactoryTest.store(storers), new ByteArrayInputStream(rev()));
        assertTrue(storers.toString(), storers.contains("Storer.Trend.AveParams"));
    }
}
