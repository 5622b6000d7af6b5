/*
 * Holds everything parsed from one recorder file: header fields, calibration, configuration and
 * one list per event kind. It also derives display names, chooses a meter point name from metadata
 * in priority order, and checks that the contents are consistent.
 */
package com.melvanix.recorders.vecto1;

import com.melvanix.pq.query.configs.ConfigTemplate;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class VectoRevFileContents {
	public int serialNumber;
	public int hwVersion;
	public int osVersion;
	public int swVersion;
	public int features;
	public int fileType;
	public double occamVersion;
	public Date revConfigDate;
	public Date retrieveDate;
	
	public VectoCalib calib=new VectoCalib();
	public VectoConfig config=new VectoConfig();
	
	public List<VectoDipSurge> dipEvents=new ArrayList<VectoDipSurge>();
	public List<VectoPhasorEvent> phasorEvents=new ArrayList<VectoPhasorEvent>();
	public List<VectoFastTransient> transientEvents=new ArrayList<VectoFastTransient>();
	public List<VectoEventClockSync> clockSyncEvents=new ArrayList<VectoEventClockSync>();
	public List<VectoEventMainsFail> mainsFailEvents=new ArrayList<VectoEventMainsFail>();	
	public List<VectoTrendSample> trendSamples=new ArrayList<VectoTrendSample>();


	/**
	 * Requires a positive serial number and a retrieve date after the configuration date, and
	 * delegates the remaining checks to calib and config.
	 */
	public boolean isValid(){
		return config!=null && calib!=null && retrieveDate!=null &&
			serialNumber>0 &&
			retrieveDate.after(config.configDate) &&
			calib.isValid() &&
			config.isValid();
	}
	/**
	 * The quoted prefix is literal and the number is padded to four digits, so serial 42 gives
	 * "VEC0042".
	 */
	public String getRecorderName(){
		return SERIAL_FORMATTER.format(serialNumber);
	}
	
	private static DecimalFormat occamVersionFormatter=new DecimalFormat("0.00");
	public String getFirmwareVersion(){
		return occamVersionFormatter.format(occamVersion);
	}

	public static NumberFormat SERIAL_FORMATTER=new DecimalFormat("'VEC'0000");

	public ConfigTemplate extractConfigTemplate() {
		return null;
	}
	
	public List<VectoConfig.MetaDataField> getFields() {		
		ArrayList<VectoConfig.MetaDataField> l=new ArrayList<VectoConfig.MetaDataField>();
		for(Iterator it=config.metaData.iterator();it.hasNext();){
			VectoConfig.MetaDataField element =(VectoConfig.MetaDataField) it.next();
			if(!element.title.equals("METERPOINT")){
				l.add(element);
			}
		}
		
		return l;
	}
	
	/**
	 * Returns the first usable field in METERPOINT_SOURCE_FIELDS order, trimmed, and falls back to
	 * the recorder name when none is usable.
	 */
	public String getMeterPointName(){
		for(int i=0;i<METERPOINT_SOURCE_FIELDS.length;i++){
			VectoConfig.MetaDataField field=config.getField(METERPOINT_SOURCE_FIELDS[i]);
			if(isFieldUsable(field)){
				return field.value.trim();
			}
		}		
		return getRecorderName();
	}
	private static String [] METERPOINT_SOURCE_FIELDS = {"METERPOINT","METER POINT","SITE","CLIENT","SUB","FEEDER","MPK", "FILENAME"};

	/**
	 * A field is rejected when it is null, has a null title or value, is blank after trimming, or
	 * contains "DEFAULT" in any case.
	 */
	private boolean isFieldUsable(VectoConfig.MetaDataField field) {
		if(field==null){
			return false;
		}
		if(field.title==null || field.value==null){
			return false;
		}
		String trimmed = field.value.trim();
		if(trimmed.length()==0){
			return false;
		}
		if(trimmed.toUpperCase().indexOf("DEFAULT")>=0){
			return false;
		}
		return true;
	}
	
	/**
	 * Clears dips, phasors, transients and trend samples; the mains-fail and clock-sync lists are
	 * kept.
	 */
	public void deleteAllRecordings() {
		dipEvents.clear();
		phasorEvents.clear();
		transientEvents.clear();
		trendSamples.clear();
	}
}
