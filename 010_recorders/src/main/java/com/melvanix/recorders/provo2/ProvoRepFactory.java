/*
 * Turns a saved recorder file into a ProvoRepFileContents. After a type byte and serial number,
 * the file holds fixed 250-byte blocks for identity, calibration, configuration, scratch and
 * status, plus a second status block when the configuration's firmware version is 13 or more. Each
 * block is read between mark and reset and then skipped whole, so a reader that consumes fewer
 * bytes does not shift later blocks. The remaining bytes pass through StoredRecordFactory and the
 * caller's filter, then extractEvent turns each record into a dip, trend section, detail trend
 * section or system event. Every decoder reads calibration, configuration and dates from
 * repContents, so those blocks must be parsed first.
 */
package com.melvanix.recorders.provo2;

import com.melvanix.recorders.vecto1.StoredRecord;
import com.melvanix.recorders.vecto1.StoredRecordFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

public class ProvoRepFactory {

    private static final Logger LOG = Logger.getLogger(ProvoRepFactory.class);

    /**
     * Replaced with a fresh instance on every parse; the create methods read calib, config and
     * status from it, so it must be set before they are called directly.
     */
    public ProvoRepFileContents repContents;


    public ProvoRepFileContents parse(InputStream source) throws IOException {
        // NaN leaves the primary voltages as read from the scratch block.
        return parse(source, Double.NaN);
    }


    public ProvoRepFileContents parse(InputStream source, double vtRatio) throws IOException {
        // Default filter that accepts every record.
        return parse(source, vtRatio, new Predicate() {
            public boolean evaluate(Object obj) {
                return true;
            }
        });
    }
    
    
    public ProvoRepFileContents parse(InputStream source, Predicate eventFilter) throws IOException {
        return parse(source, Double.NaN, eventFilter);
    }
        
    
    private ProvoRepFileContents parse(InputStream source, double vtRatio, Predicate eventFilter) throws IOException {
        repContents = new ProvoRepFileContents();
        // Each block below depends on mark and reset, so a stream without them is wrapped in a
        // BufferedInputStream.
        if (!source.markSupported()) {
            source = new BufferedInputStream(source);
        }
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(source);


        int firstByte = in.readUnsignedByte();
        // Only files whose first byte equals the Provo protocol ID (104) are accepted.
        if (firstByte != ProvoProtocol.PROTOCOLID_PROVO) {
            throw new IOException("Illegal file format");
        }
        repContents.serialNumber = in.readUnsignedShort();


        // If a block reader consumed more than the 250-byte mark limit, reset on a
        // BufferedInputStream could fail with an IOException.
        in.mark(250);
        // These are the same five identity fields that refreshInfo reads from the GetID reply,
        // here read as unsigned bytes.
        repContents.hwVersion = in.readUnsignedByte();
        repContents.commsProcessorFirmwareVersion = in.readUnsignedByte();
        repContents.embeddedFpgaOkay = in.readBoolean();
        repContents.embeddedFpgaStatus = in.readUnsignedByte();
        repContents.embedded251InReset = in.readBoolean();
        in.reset();
        in.skipBytes(250);       

        in.mark(250);
        repContents.calib = new ProvoCalib();
        repContents.calib.read(in);
        in.reset();
        in.skipBytes(250);

        // Configuration is decoded against the calibration, so calib must already be read.
        repContents.config = new ProvoConfig();
        in.mark(250);
        repContents.config.readConfig(in, repContents.calib);
        in.reset();
        in.skipBytes(250);

        in.mark(250);
        repContents.config.readScratch(in, repContents.calib);
        if (!Double.isNaN(vtRatio)) {
            // With a given ratio, each primary voltage is replaced by ratio times the declared
            // value: ratio 100 and declared 230 give 23000.
            for (int i = 0; i < repContents.config.vPrimary.length; i++) {
                repContents.config.vPrimary[i] = vtRatio * repContents.config.vDeclared[i];
            }
        }
        in.reset();
        in.skipBytes(250);


        repContents.status = new ProvoStatus();
        in.mark(250);
        // Passes the current time as the reply time, where readStatus on a live recorder uses the
        // round-trip midpoint.
        repContents.status.read(in, repContents.calib, repContents.config, new Date());
        in.reset();
        in.skipBytes(250);
        // From firmware version 13 a second status block follows, and it is read into the same
        // status object.
        if (repContents.config.firmwareVersion >= 13) {
            in.mark(250);
            repContents.status.read(in, repContents.calib, repContents.config, new Date());
            in.reset();
            in.skipBytes(250);
        }
        
        

        LOG.debug("config date=" + repContents.config.configDate);
        LOG.debug("retrieve date=" + repContents.getRetrieveDate());
       
        // parseEvents returns the list of records left unconverted, but that list is not kept
        // here.
        parseEvents(in, eventFilter);

        return repContents;
    }


    
        

    /**
     * Holds the highest record index converted so far, indexed by record slot. It is sized from
     * the password slot count (8) and is never reset by parse, so it accumulates across files
     * parsed with the same factory.
     */
    public long[] lastConvertedIndexBySlot = new long[ProvoProtocol.NUM_PASSWORD_SLOTS]; 
    
    
    
    private List<StoredRecord> parseEvents(LittleEndianDataInputStream in, Predicate filter) throws IOException {
        StoredRecordFactory factory = new StoredRecordFactory();
        List<StoredRecord> unconvertedRecords = new ArrayList<StoredRecord>();
        // Records from newData and then from finish are gathered into one list before filtering.
        unconvertedRecords.addAll(factory.newData(in));
        unconvertedRecords.addAll(factory.finish());
        Iterator<StoredRecord> it = unconvertedRecords.iterator();
        // Records the filter rejects are dropped before conversion.
        while (it.hasNext()) {
            if (!filter.evaluate(it.next())) {
                it.remove();
            }
        }
        // Afterwards the list holds only the records no decoder consumed.
        extractEvents(unconvertedRecords);
        return unconvertedRecords;
    }
    
    
    public void extractEvents(List<StoredRecord> records) {
        // Removes each record that extractEvent reports as consumed; records it keeps, such as
        // incomplete trend records, stay in the list.
        Iterator<StoredRecord> it = records.iterator();
        while (it.hasNext()) {
            if (extractEvent(it.next())) {
                it.remove();
            }
        }
    }

    
    
    // result=true means we successfully used the record, stored it, and should no longer process it further
    private boolean extractEvent(StoredRecord element) {
        // Records that do not start properly are left alone. Decoders are tried in a fixed order
        // (dip, trend, detail trend, clock sync, mains fail), and the first non-null result wins.
        if (!element.startsProperly()) {
            return false;
        }
        ProvoDipSurge dip = createDipEvent(element);
        if (dip != null) {
            repContents.dips.add(dip);
            // Math.max keeps the highest index seen for the slot even when records arrive out of
            // order.
            lastConvertedIndexBySlot[element.getSlot()] = Math.max(element.getIndex(), lastConvertedIndexBySlot[element.getSlot()]);            
            return true;
        }
        ProvoTrendSection trendSection = createTrendSection(element);
        if (trendSection != null) {
            repContents.trendSections.add(trendSection);
            // An incomplete trend record is still added to the sections, but its index is not
            // recorded and it stays in the list.
            if (element.isComplete()) {
                lastConvertedIndexBySlot[element.getSlot()] = Math.max(element.getIndex(), lastConvertedIndexBySlot[element.getSlot()]);
            }
            return element.isComplete(); // Keep incomplete rawtrend in overlap range
        }
        ProvoTrendSection detailTrendSection = createDetailTrendSection(element);
        if (detailTrendSection != null) {
            repContents.detailTrendSections.add(detailTrendSection);
            if (element.isComplete()) {
                lastConvertedIndexBySlot[element.getSlot()] = Math.max(element.getIndex(), lastConvertedIndexBySlot[element.getSlot()]);
            }
            return element.isComplete(); // Keep incomplete rawtrend in overlap range
        }        
        ProvoEventClockSync clockSyncEvent = createClockSyncEvent(element);
        if (clockSyncEvent != null) {
            repContents.systemEvents.add(clockSyncEvent);
            lastConvertedIndexBySlot[element.getSlot()] = Math.max(element.getIndex(), lastConvertedIndexBySlot[element.getSlot()]);
            return true;
        }
        ProvoEventMainsFail mainsFailEvent = createMainsFailEvent(element);
        if (mainsFailEvent != null) {
            repContents.systemEvents.add(mainsFailEvent);
            lastConvertedIndexBySlot[element.getSlot()] = Math.max(element.getIndex(), lastConvertedIndexBySlot[element.getSlot()]);
            return true;
        }
        return false;
    }


    public ProvoDipSurge createDipEvent(StoredRecord record) {
        // A dip record has exactly 10 words: start date in 0–2, pre, minimum and maximum RMS ADC
        // values in 3–5, half-cycle count in 6, and end date in 7–9.
        if (record.getNumDataWords() != 10) {
            return null;
        }
        // Slots 0 to 2 map to phases 0 to 2; any other slot is not a dip.
        int phaseNum = record.getSlot() - ProvoProtocol.STORAGE_SLOT_DIP0; 
        if (phaseNum < 0 || phaseNum > 2) {
            return null;
        }
        ProvoDipSurge dip = new ProvoDipSurge(phaseNum);

        dip.startAt = readDate(record, 0);
        // Each ADC value is calibrated for its phase and then scaled by the configuration's VT
        // ratio.
        dip.preRMS = repContents.calib.calibrateAdc(phaseNum, record.readInt(3)) * repContents.config.getVTRatio();
        dip.minRMS = repContents.calib.calibrateAdc(phaseNum, record.readInt(4)) * repContents.config.getVTRatio();
        dip.maxRMS = repContents.calib.calibrateAdc(phaseNum, record.readInt(5)) * repContents.config.getVTRatio();
        dip.numHalfCycles = record.readInt(6);
        dip.endsAt = readDate(record, 7);
        
        // Dips that end before they start, or after the retrieval date, are logged and dropped,
        // which leaves the record in the list.
        if (dip.endsAt.before(dip.startAt)) {
            LOG.warn("Dip ends before it starts");
            return null;
        }
        
        // Skip events that end after this retrieve
        if (dip.endsAt.after(repContents.getRetrieveDate())) {
            LOG.warn("Dip end date after retrieve date " + dip.endsAt);
            return null;
        }
        
        return dip;
    }
    
    
    public ProvoEventClockSync createClockSyncEvent(StoredRecord record) {
        // A clock sync record is a 7-word system-slot record whose word 3 is 2.
        if (record.getSlot() != ProvoProtocol.STORAGE_SLOT_SYSTEM) {
            return null;
        }
        if (record.getNumDataWords() != 7) {
            return null;
        }
        if (record.readInt(3) != 2) {
            return null;
        }
        ProvoEventClockSync event = new ProvoEventClockSync();
        event.startAt = readDate(record, 0);
        // Words 4, 5 and 6 are joined as 12-bit pieces: 5, 1 and 0 give 5 + 4096 = 4101 seconds.
        event.adjustmentInSeconds = record.readInt(4) + (record.readInt(5) << 12) + (record.readInt(6) << 24);
        return event;
    }

    
    public ProvoEventMainsFail createMainsFailEvent(StoredRecord record) {
        if (record.getSlot() != ProvoProtocol.STORAGE_SLOT_SYSTEM) {
            return null;
        }
        if (record.getNumDataWords() != 7) {
            return null;
        }
        // A word 3 of 0 or 1 marks a mains failure, and 0 sets prematureShutdown; the end date
        // comes from words 4–6.
        if (record.readInt(3) != 0 && record.readInt(3) != 1) {
            return null;
        }
        ProvoEventMainsFail event = new ProvoEventMainsFail();
        event.startAt = readDate(record, 0);
        event.prematureShutdown = record.readInt(3) == 0;
        event.endAt = readDate(record, 4);
        
        // Skip events that end after this retrieve
        if (event.endAt.after(repContents.getRetrieveDate())) {
            LOG.warn("Mainsfail end date after retrieve date " + event.endAt);
            return null;
        }
        
        return event;
    }

    public ProvoTrendSection createDetailTrendSection(StoredRecord record) {
        if (record.getSlot() != ProvoProtocol.STORAGE_SLOT_DETAILTREND) {
            return null;
        }
        // At least 6 words are needed: a date in words 0–2 and one or more samples.
        if (record.getNumDataWords() < 6) {
            return null;
        }
        
        Date firstSampleEnd = readDate(record, 0);
        
        // Ignore sections that have this recorder wrap around config time
        if (firstSampleEnd.before(repContents.config.configDate)) {
            LOG.warn("Trend section starts before configuration");
            return null;
        }
        // The limit is 5 × 365 days after the configuration date; 5*365*24*3600 fits in an int,
        // and the 1000L multiplier makes the millisecond value a long.
        if (firstSampleEnd.after(new Date(5 * 365 * 24 * 3600 * 1000L + repContents.config.configDate.getTime()))) {
            LOG.warn("Ignoring trend section that starts 5 years after configuration");
            return null;
        }
               
        // Each detail sample is three words, one per phase, and leftover words are ignored: 11
        // words give (11-3)/3 = 2 samples from words 3–8.
        int numSamples = (record.getNumDataWords() - 3) / 3;
        
        // Sample spacing is half a mains cycle in the trend interval's unit (seconds times
        // 1,000,000), using integer division: frequency 50 gives 10000 and 60 gives 8333.
        ProvoTrendSection section = new ProvoTrendSection(repContents.config, 
                record.getIndex(), 
                firstSampleEnd, 
                1000000L / repContents.config.frequency / 2, 
                numSamples);

        int pos = 3;
        for (int s = 0; s < numSamples; s++) {
            // Detail samples carry no unbalance value, so NaN is passed.
            section.setSample(s, new double[] {                   
                    repContents.calib.calibrateAdc(0, record.readInt(pos++)) * repContents.config.getVTRatio(),
                    repContents.calib.calibrateAdc(1, record.readInt(pos++)) * repContents.config.getVTRatio(),
                    repContents.calib.calibrateAdc(2, record.readInt(pos++)) * repContents.config.getVTRatio()
            }, Double.NaN);
        }
        return section;
        
        
    }

    
    public ProvoTrendSection createTrendSection(StoredRecord record) {
        if (record.getSlot() != ProvoProtocol.STORAGE_SLOT_TREND) {
            return null;
        }
        if (record.getNumDataWords() < 6) {
            return null;
        }
        
        Date firstSampleEnd = readDate(record, 0);
        
        // Ignore sections that have this recorder wrap around config time
        if (firstSampleEnd.before(repContents.config.configDate)) {
            LOG.warn("Trend section starts before configuration");
            return null;
        }
        if (firstSampleEnd.after(new Date(5 * 365 * 24 * 3600 * 1000L + repContents.config.configDate.getTime()))) {
            LOG.warn("Ignoring trend section that starts 5 years after configuration");
            return null;
        }
               
        // Samples are numBytesPerTrendSample()/2 words each. The loop reads three phase words,
        // plus one unbalance word when hasUnbalanceTrends, so the two must agree: 15 words at 4
        // words per sample give 3 samples.
        int numSamples = (record.getNumDataWords() - 3) / (repContents.config.numBytesPerTrendSample() / 2);
        
        // Trend samples are spaced trendIntervalSeconds × 1,000,000 apart.
        ProvoTrendSection section = new ProvoTrendSection(repContents.config, 
                record.getIndex(), 
                firstSampleEnd, 
                repContents.config.trendIntervalSeconds * 1000000L, 
                numSamples);

        int pos = 3;
        for (int s = 0; s < numSamples; s++) {
            // The unbalance word is divided by 10, so 25 becomes 2.5; without unbalance trends,
            // NaN is passed.
            section.setSample(s, new double[] {                   
                    repContents.calib.calibrateAdc(0, record.readInt(pos++)) * repContents.config.getVTRatio(),
                    repContents.calib.calibrateAdc(1, record.readInt(pos++)) * repContents.config.getVTRatio(),
                    repContents.calib.calibrateAdc(2, record.readInt(pos++)) * repContents.config.getVTRatio()
            }, repContents.config.hasUnbalanceTrends() ? record.readInt(pos++) / 10d : Double.NaN);
        }
        return section;
        
        
    }
    
    
    
    
    

    /**
     * Decodes three record words into an absolute time, measured from the configuration date at
     * the configured mains frequency.
     */
    private Date readDate(StoredRecord record, int position) {
        long part0 = record.readInt(position);         
        long part1 = record.readInt(position+1);
        long part2 = record.readInt(position+2);
        
        
        // Seconds since the configuration date are 28 bits: the low 12 bits of part0, the low 12
        // bits of part1 as bits 12–23, and bits 8–11 of part2 as bits 24–27.
        long secs = (part0 & 0xFFFL) 
                  + ((part1 << 12) & 0x00FFF000L) 
                  + ((part2 << 16) & 0x0F000000L);
        
        // The low 8 bits of part2 count half cycles past the whole second.
        long offsetInHalfCycles = (part2) & 0xFF;

        
        
        long millisecs = 0;
        // Offsets up to 150 become milliseconds, so 25 half cycles at frequency 50 is 1000*25/100
        // = 250 ms; larger offsets are logged and add nothing.
        if (offsetInHalfCycles <= 150) {
            millisecs = 1000 * offsetInHalfCycles / (2 * repContents.config.frequency);
        } else {
            LOG.warn("Illegal time halfCycleOffset=" + offsetInHalfCycles);            
        }
        
        // For example, words 0x010, 0x001 and 0x019 give 16 + 4096 = 4112 seconds plus 250 ms at
        // 50 Hz after the configuration date.
        return new Date(
                repContents.config.configDate.getTime() + 1000 * secs + millisecs
                );
    }
}
