/*
 * Builds a VectoRevFileContents from a recorder file stream. createFromRevHeader reads the header,
 * calibration and configuration, and parseREV then reads the retrieve date. parseEvents collects
 * StoredRecords and filters them, and extractEvents hands each record to one create method
 * according to its slot. Every create method decodes words using the calibration, configuration
 * and VT ratio in the shared revContents field, so that field must be set before any of them runs.
 */
package com.melvanix.recorders.vecto1;

import com.melvanix.recorders.provo2.LittleEndianDataInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

public class VectoRevFactory {
	private final static Logger LOG = Logger.getLogger(VectoRevFactory.class);
	
	public VectoRevFileContents revContents;

	public VectoRevFactory(){
		revContents=new VectoRevFileContents();
	}
		
	/**
	 * The calibration is read before the configuration because readConfigPart takes
	 * revContents.calib. A first byte other than the protocol ID aborts with IOException.
	 */
	private static VectoRevFileContents createFromRevHeader(LittleEndianDataInputStream in) throws IOException {
		VectoRevFileContents revContents=new VectoRevFileContents();
		
		byte h=in.readByte();
		if(h!=VectoProtocol.PROTOCOLID_VECTO){
			throw new IOException("Illegal file format");
		}
		
		revContents.hwVersion=in.readUnsignedByte();
		revContents.osVersion=in.readUnsignedByte();
		revContents.swVersion=in.readUnsignedByte();
		revContents.features=in.readUnsignedShort();
		revContents.serialNumber=in.readUnsignedShort();
		
		revContents.revConfigDate=in.readDelphi16DateTime();
		
		revContents.fileType=in.readUnsignedShort();
		revContents.occamVersion=in.readFloat();
		
		in.skipBytes(1);
		
		revContents.calib.read(in);
		in.skipBytes(26);
		
		revContents.config.readConfigPart(in,revContents.calib);
		
		return revContents;
	}
	
	/**
	 * Reads only the header, calibration and configuration into a new object. The revContents
	 * field is left unchanged.
	 */
	public VectoRevFileContents parseCFV(InputStream source) throws Exception {
		LittleEndianDataInputStream in=new LittleEndianDataInputStream(new BufferedInputStream(source));
		return createFromRevHeader(in);
	}
	public VectoRevFileContents parseREV(InputStream source)
	throws IOException {
		return parseREV(source, Double.NaN);
	}
	public VectoRevFileContents parseREV(InputStream source, double vtRatio)
	throws IOException {
		return parseREV(source,vtRatio,new Predicate(){
			public boolean evaluate(Object record) {
				return true;
			}
		});
	}
	public VectoRevFileContents parseREV(InputStream source, Predicate eventFilter)
	throws IOException {
		return parseREV(source,Double.NaN,eventFilter);
	}
	
	/**
	 * A vtRatio of NaN keeps the ratio from the configuration; any other value replaces it, cast
	 * to float, before any event is scaled.
	 */
	public VectoRevFileContents parseREV(InputStream source, double vtRatio,Predicate eventFilter)
	throws IOException {
		if(!source.markSupported()){
			source=new BufferedInputStream(source);
		}
		
		LittleEndianDataInputStream in=new LittleEndianDataInputStream(source);
		
		revContents=createFromRevHeader(in);
		
		in.skipBytes(240);
		in.skipBytes(8);
		revContents.retrieveDate=in.readDelphi16DateTime();
		
		
		if(!Double.isNaN(vtRatio)){
			revContents.config.vtRatio=(float)vtRatio;
		}
		
		parseEvents(in,eventFilter);
		
		// Trend samples are sorted by endsAt through compareTo; the other lists keep file order.
		Collections.sort(revContents.trendSamples);
		return revContents;
	}

	/**
	 * Records from newData and from finish are gathered into one list, and those the filter
	 * rejects are dropped before conversion.
	 */
	public void parseEvents(LittleEndianDataInputStream in, Predicate filter) throws IOException {
		StoredRecordFactory factory=new StoredRecordFactory();
		
		List<StoredRecord> unconvertedRecords=new LinkedList<StoredRecord>();
		unconvertedRecords.addAll(factory.newData(in));
		unconvertedRecords.addAll(factory.finish());
		
		for(Iterator it=unconvertedRecords.iterator();it.hasNext();){
			if(!filter.evaluate((StoredRecord)it.next())){
				it.remove();
			}
		}
		
		extractEvents(unconvertedRecords);			
	}

	/**
	 * Highest converted record index seen for each of the 8 slots; it only grows because every
	 * update takes the maximum.
	 */
	public long[] lastConvertedIndexBySlot=new long[8];
	/**
	 * Each converted record is removed from the list, so on return the list holds only records
	 * that did not start properly, failed to decode, matched no slot or came from the relay slot.
	 */
	public void extractEvents(List<StoredRecord> records) {
		VectoPhasorEvent event;		
		
		for(Iterator<StoredRecord> it=records.iterator();it.hasNext();){
			StoredRecord element=it.next();		
			if(!element.startsProperly()){
				continue;
			}
			
			if(element.getSlot()==revContents.config.getSlotOf(VectoConfig.VR_DIP_ID)){
				/*
				 * DIP/SURGE
				 */
				VectoDipSurge dip = createDip(element);
				if(dip!=null){
					revContents.dipEvents.add(dip);
					lastConvertedIndexBySlot[element.getSlot()]=Math.max(element.getIndex(),lastConvertedIndexBySlot[element.getSlot()]);
					it.remove();
				}
			}else if(element.getSlot()==revContents.config.getSlotOf(VectoConfig.VR_FUNDAM_ID)){
				/*
				 * PHASOR
				 */
				event=createPhasorEvent(element);
				if(event!=null){
					revContents.phasorEvents.add(event);
					lastConvertedIndexBySlot[element.getSlot()]=Math.max(element.getIndex(),lastConvertedIndexBySlot[element.getSlot()]);
					it.remove();
				}
			}else if(element.getSlot()==revContents.config.getSlotOf(VectoConfig.VR_SYSTEM_ID)){
				/*
				 * MAIN events (= mainsfail or clocksync)
				 */
				VectoEventMainsFail mainsFail = createMainsfailEvent(element);
				if(mainsFail!=null){
					revContents.mainsFailEvents.add(mainsFail);
					lastConvertedIndexBySlot[element.getSlot()]=Math.max(element.getIndex(),lastConvertedIndexBySlot[element.getSlot()]);
					it.remove();
					continue;
				}
				// A system-slot record that is not a 6-word mains-fail is tried as a 7-word clock
				// sync.
				VectoEventClockSync clockSync = createClockSyncEvent(element);
				if(clockSync!=null){
					revContents.clockSyncEvents.add(clockSync);
					lastConvertedIndexBySlot[element.getSlot()]=Math.max(element.getIndex(),lastConvertedIndexBySlot[element.getSlot()]);
					it.remove();
				}
			}else if(element.getSlot()==revContents.config.getSlotOf(VectoConfig.VR_TREND_ID)){
				/*
				 * TS
				 */
				VectoTrendSample sample=createTrendEvent(element);
				if(sample!=null){
					revContents.trendSamples.add(sample);
					lastConvertedIndexBySlot[element.getSlot()]=Math.max(element.getIndex(),lastConvertedIndexBySlot[element.getSlot()]);
					it.remove();
				}
			}else if(element.getSlot()==revContents.config.getSlotOf(VectoConfig.VR_IMPULSE_ID)){
				/*
				 * FT
				 */
				VectoFastTransient ft=createVoltageTransientEvent(element);
				if(ft!=null){
					revContents.transientEvents.add(ft);
					lastConvertedIndexBySlot[element.getSlot()]=Math.max(element.getIndex(),lastConvertedIndexBySlot[element.getSlot()]);
					it.remove();
				}
			}else if(element.getSlot()==revContents.config.getSlotOf(VectoConfig.VR_RELAYS_ID)){
				/*
				 * Relay
				 * 
				 * Ignore. We don't know anything about relay recordings.
				 */				
				LOG.warn("Dont know how to handle relay event: "+element);
			}
		}
	}
	/**
	 * The fixed part is 17 words: start date 3, pre-event RMS 3, status 1, minimum 3, maximum 3,
	 * duration 1 and end date 3, plus 3 words per sample. For example, 23 words give (23-17)/3 = 2
	 * samples. The method returns null for a bad length, a status other than 4094 or 4095, a
	 * maximum below its minimum, or an end before the start. Status 4095 marks the dip incomplete.
	 */
	public VectoDipSurge createDip(StoredRecord record) {
		if(record.getNumDataWords()<17){
			return null;
		}
		if(((record.getNumDataWords()-17) % 3)!=0){
			return null;		
		}		
				
		VectoDipSurge dip=new VectoDipSurge((record.getNumDataWords()-17)/3);
		
		dip.startAt=readDate(record,0);
		
		int pos=3; //skip the start date
		for(int p=0;p<3;p++){
			dip.preRMS[p]=revContents.calib.calibrateAdc(p,record.readInt(pos++))*revContents.config.vtRatio;
		}
		
		for(int i=0;i<dip.vRMSSamples[0].length;i++){
			for(int p=0;p<3;p++){
				dip.vRMSSamples[p][i]=revContents.calib.calibrateAdc(p, record.readInt(pos++))*revContents.config.vtRatio;
			}			
		}
		
		int status=record.readInt(pos++);
		if(status!=4094 && status!=4095){
			return null;
		}
		
		dip.incomplete=status==4095;
		
		for(int p=0;p<3;p++){
			dip.minRMS[p]=revContents.calib.calibrateAdc(p,record.readInt(pos++))*revContents.config.vtRatio;
		}		
		for(int p=0;p<3;p++){
			dip.maxRMS[p]=revContents.calib.calibrateAdc(p,record.readInt(pos++))*revContents.config.vtRatio;
			if(dip.maxRMS[p]<dip.minRMS[p]){
				return null;			
			}
		}
		dip.durationInHalfCycles=record.readInt(pos++);	
		
		dip.endAt=readDate(record,pos);
		
		if(dip.endAt.before(dip.startAt)){
			return null;
		}
		
		record.setComplete(true);
		return dip;
	}

	/**
	 * The fixed part is 26 words and each sample adds 6: three magnitudes, then three angles in
	 * tenths of a degree. For example, 38 words give 2 samples, and a raw angle of 1205 becomes
	 * 120.5.
	 */
	public VectoPhasorEvent createPhasorEvent(StoredRecord record) {
		if(record.getNumDataWords()<26){
			return null;
		}
		if(((record.getNumDataWords()-26) % 6)!=0){
			return null;		
		}
		// Before firmware 1.11 the record is marked complete but no event is returned, so it stays
		// in the list.
		if(revContents.occamVersion<1.11){
			record.setComplete(true);
			return null;
		}
		
		int numTrendSamples=(record.getNumDataWords()-26)/6;
				
		VectoPhasorEvent event=new VectoPhasorEvent(numTrendSamples);
		
		event.startAt=readDate(record,0);		
		
		int pos=3; //skip the start date
		for(int p=0;p<3;p++){
			event.preMag[p]=revContents.calib.calibrateAdc(p,record.readInt(pos++))*revContents.config.vtRatio;
		}
		for(int p=0;p<3;p++){
			event.preAng[p]=record.readInt(pos++)/10.0;
		}		
				
		for(int i=0;i<numTrendSamples;i++){
			for(int p=0;p<3;p++){
				event.vFundamentalSamplesMag[p][i]=revContents.calib.calibrateAdc(p, record.readInt(pos++))*revContents.config.vtRatio;			
			}
			for(int p=0;p<3;p++){
				event.vFundamentalSamplesAng[p][i]=record.readInt(pos++)/10.0;
			}
		}
		int status=record.readInt(pos++);
		if(status!=4094 && status!=4095){
			return null;
		}
		
		event.incomplete=status==4095;
		
		for(int p=0;p<3;p++){
			event.maxMag[p]=revContents.calib.calibrateAdc(p,record.readInt(pos++))*revContents.config.vtRatio;
		}
		for(int p=0;p<3;p++){
			event.maxAng[p]=record.readInt(pos++)/10.0;
		}
		
		for(int p=0;p<3;p++){
			event.minMag[p]=revContents.calib.calibrateAdc(p,record.readInt(pos++))*revContents.config.vtRatio;
		}
		for(int p=0;p<3;p++){
			event.minAng[p]=record.readInt(pos++)/10.0;
		}
		
		event.durationInCycles=record.readInt(pos++);	
		event.endAt=readDate(record,pos);
		
		if(event.endAt.before(event.startAt)){
			return null;
		}
		record.setComplete(true);
		return event;
	}
	
	/**
	 * Exactly 6 words: a 3-word timestamp, then one peak per phase, calibrated with the impulse
	 * calibration.
	 */
	public VectoFastTransient createVoltageTransientEvent(StoredRecord record) {
		if(record.getNumDataWords()!=6){
			return null;
		}
		
		VectoFastTransient event=new VectoFastTransient();

		event.at=readDate(record,0);
		for(int p=0;p<3;p++){
			event.vPeak[p]=revContents.calib.calibrateImpulse(p,record.readInt(3+p))*revContents.config.vtRatio;
		}
		record.setComplete(true);
		return event;
	}

	public VectoEventMainsFail createMainsfailEvent(StoredRecord record) {
		if(record.getNumDataWords()!=6){
			return null;
		}
		
		VectoEventMainsFail event=new VectoEventMainsFail();
		event.startAt=readDate(record,0);
		event.endAt=readDate(record,3);
		record.setComplete(true);
		return event;
	}
	/**
	 * Exactly 7 words. The flag at word 6 must be 4095; any other value logs a warning and returns
	 * null.
	 */
	public VectoEventClockSync createClockSyncEvent(StoredRecord record) {
		if(record.getNumDataWords()!=7){
			return null;
		}
		VectoEventClockSync event=new VectoEventClockSync();
		record.setComplete(true);

		event.startAt=readDate(record,0);
		event.adjustmentInSeconds=record.readLong(3);
		
		int flag=record.readInt(6); //read padding flag
		if(flag!=4095){
			LOG.warn("Illegal time sync event with flag="+flag);
			return null;
		}
		
		return event;
	}
	/**
	 * The record must hold 3 date words plus one word per enabled trend channel. Channels are read
	 * in a fixed order: RMS, THD, unbalance, fundamental, then enabled harmonics. Harmonics that
	 * are switched off keep NaN.
	 */
	public VectoTrendSample createTrendEvent(StoredRecord record) {
		if(record.getNumDataWords()!=3+revContents.config.getNumTrendChannels()){
			return null;
		}
		
		VectoTrendSample sample=new VectoTrendSample();
		sample.endsAt=readDate(record,0);
		int pos=3;
		if(revContents.config.trendRmsOn){
			for(int p=0;p<3;p++){
				sample.vRMS[p]=revContents.calib.calibrateAdc(p,record.readInt(pos++))*revContents.config.vtRatio;
			}
		}
		if(revContents.config.trendTHDOn){
			for(int p=0;p<3;p++){
				// THD is stored in tenths. From firmware 1.16 it is also multiplied by sqrt(2), so
				// a raw 50 gives 5.0 before 1.16 and about 7.07 from 1.16 on.
				sample.vTHD[p]=0.1*record.readInt(pos++)*(revContents.occamVersion>=1.16f?Math.sqrt(2):1);				
			}
		}
		if(revContents.config.trendUnbalanceOn){
			sample.unbalance=0.1*record.readInt(pos++);
		}
		if(revContents.config.trendPhasorsOn){
			for(int p=0;p<3;p++){
				sample.vFundamental[p]=revContents.calib.calibrateAdc(p,record.readInt(pos++))*revContents.config.vtRatio;
			}
		}
		if(revContents.config.trendHarmonicsOn){
			for(int h=0;h<revContents.config.harmonicOn.length;h++){
				if(revContents.config.harmonicOn[h]){
					for(int p=0;p<3;p++){
						sample.vHarmonics[h][p]=revContents.calib.calibrateAdc(p,record.readInt(pos++))*revContents.config.vtRatio;
					}
				}
			}
		}
		
		record.setComplete(true);
		return sample;
	}
	/**
	 * Seconds after config.configDate are taken from three words. Bits 8-11 of the first word
	 * become seconds bits 0-3, the second word's low 12 bits become bits 4-15, and the third
	 * word's low 12 bits become bits 16-27. The first word's low byte is a half-cycle offset. For
	 * example, a first word of 0x0A05 at 50 Hz gives 10 seconds and 1000*5/100 = 50 ms.
	 */
	private Date readDate(StoredRecord record, int pos) {
		long secs =((record.readInt(pos ) >> 8 ) & 0xf) +
		((record.readInt(pos+1) << 4 ) & 0xfff0) +
		((record.readInt(pos+2) << 16) & 0xfff0000);
					
		long offsetInHalfCycles=record.readInt(pos ) & 0xff;
		long millis=0;
		// Offsets above 150 half cycles are logged and add no milliseconds.
		if(offsetInHalfCycles<=150){
			millis=(1000*offsetInHalfCycles)/(2*revContents.config.frequency);
		}else{
			LOG.warn("Illegal time halfCycleOffset="+offsetInHalfCycles);
		}		
		
		return new Date(revContents.config.configDate.getTime()+1000*secs+millis);		
	}
}
