/*
 * Builds a monitor settings record for one point in time, using the meter configuration effective
 * at startDate. If that lookup throws, the error is logged, hasData is set false and the record
 * keeps only its effective time. Otherwise it adds the installation time, nominal frequency and a
 * connection value chosen by delta wiring. It then adds one channel setting per map channel, each
 * referenced by the index the data source record assigned.
 */
package com.melvanix.pq.exporters.pqdif;

import com.melvanix.ctdatstore.ICtdatStore;

import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Reports on the settings of the input circuits in the power quality measurement instrument.
 */
public class PqdifRecordMonitorSettings extends PqdifRecord {
	private static final Logger LOG = Logger.getLogger(PqdifRecordMonitorSettings.class);
	public PqdifRecordMonitorSettings(ICtdatStore ds, PqdifMap map, String meterName, Date startDate) throws Exception {
		super();
		tagRecordType = pqdif_const.tagRecMonitorSettings;
		body.add(pqdif_const.tagEffective, startDate);
		
		PqdifMeterConfig cfg = null;
		try {
			cfg = new PqdifMeterConfig(ds,meterName,startDate);
			if (cfg == null) {
				this.hasData = false;
				return;
			}
		} catch (Exception ex) {
			this.hasData = false;
			LOG.error(ex);
			return;
		}

 		body.add(pqdif_const.tagTimeInstalled, cfg.config.configDate);
		body.add(pqdif_const.tagUseCalibration, new Boolean(false));
		body.add(pqdif_const.tagUseTransducer, new Boolean(false));
		body.add(pqdif_const.tagNominalFrequency, new Double(cfg.config.frequency));
		if( cfg.config.isDelta() ){
			body.add(pqdif_const.tagSettingPhysicalConnection, 5);
		}else{
			body.add(pqdif_const.tagSettingPhysicalConnection, 4);
		}
		
		PqdifCollection setarray = new PqdifCollection();
		body.add(pqdif_const.tagChannelSettingsArray, setarray);	
		Iterator<PqdifMapElement> mi = map.iterator();
 		while (mi.hasNext()) {
 			PqdifMapElement mape = mi.next();
 			for (int c=0;c<mape.Channels;c++) {
 				PqdifCollection channel = new PqdifCollection();
	 			setarray.add(pqdif_const.tagOneChannelSetting,channel);
	 			// channelIndex must already be filled by a data source record built from the same
	 			// map, or the reference matches no channel definition.
	 			channel.add(pqdif_const.tagChannelDefnIdx,mape.channelIndex[c]);
	 			channel.add(pqdif_const.tagXDMonitorSideRatio, new Double(1.0));
	 			
	 			// system side ratio for voltage and current channels only
	 			if( mape.tagQuantityMeasuredID == pqdif_const.ID_QM_VOLTAGE ){
	 				channel.add(pqdif_const.tagXDSystemSideRatio, new Double(cfg.config.vtRatio));
	 			}else if( mape.tagQuantityMeasuredID == pqdif_const.ID_QM_CURRENT ){
	 				channel.add(pqdif_const.tagXDSystemSideRatio, new Double(cfg.config.ctRatio));
	 			}
	 			
	 			hasData = true;
	 		}
 		}
	}
}
