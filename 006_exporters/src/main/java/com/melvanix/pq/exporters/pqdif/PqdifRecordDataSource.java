/*
 * Builds the data source record that declares every output channel. It walks the map in iteration
 * order and numbers each channel of each element from 1 upward. That number is written back into
 * the element's channelIndex array, which the monitor settings and observation records later read
 * to refer to these definitions. Each channel definition carries a name, a phase, quantity IDs and
 * two series definitions. The meter config is optional; without it, serial number, version and
 * delta-based phase guessing are skipped.
 */
package com.melvanix.pq.exporters.pqdif;

import java.util.Date;
import java.util.Iterator;

/**
 * Defines the properties of the measured signals
 * @see PqdifTransform
 * 
 */
public class PqdifRecordDataSource extends PqdifRecord {
	public PqdifRecordDataSource(PqdifMap map, PqdifMeterConfig cfg, String meterName, Date startDate) throws Exception {
		super();
		tagRecordType = pqdif_const.tagRecDataSource;
		body.add(pqdif_const.tagDataSourceTypeID,pqdif_const.ID_DS_TYPE_MEASURE); // not simulated
		body.add(pqdif_const.tagEffective,startDate);
		body.add(pqdif_const.tagNameDS,meterName);
		body.add(pqdif_const.tagLocationDS, meterName);
		if (cfg != null) {
			body.add(pqdif_const.tagSerialNumberDS, cfg.recorderName);
			body.add(pqdif_const.tagVersionDS,cfg.config.firmwareVersion);
		}
		PqdifCollection cdefs = new PqdifCollection();
		body.add(pqdif_const.tagChannelDefns,cdefs);
		// Running count over all map elements, so indices are unique and 1-based; for example,
		// elements with 3 and 4 channels get 1..3 and 4..7.
		int channelIndex = 0;
		Iterator<PqdifMapElement> mi = map.iterator();
		while (mi.hasNext()) {
			PqdifMapElement mape = mi.next();
			for (int c=0;c<mape.Channels;c++) {
				channelIndex++;
				mape.channelIndex[c] = channelIndex;
				Integer phaseID = mape.tagPhaseID;
				// Only a null phase from the map is replaced here. Channel positions 0 to 3 get a
				// phase chosen by whether the wiring is delta, and any higher position keeps a
				// null phase.
				if (phaseID == null) {
					// Just guess based on whether the meter is in delta configuration
					if ((cfg != null) && cfg.config.isDelta()) {
						switch (c) {
							case 0 : phaseID = new Integer(pqdif_const.ID_PHASE_AB);break; // A=AB
							case 1 : phaseID = new Integer(pqdif_const.ID_PHASE_BC);break; // B=BC
							case 2 : phaseID = new Integer(pqdif_const.ID_PHASE_CA);break; // C=CA
							case 3 : phaseID = new Integer(8);break; // N
						}
											
					} else {
						switch (c) {
						case 0 : phaseID = new Integer(pqdif_const.ID_PHASE_AN);break; // A
						case 1 : phaseID = new Integer(pqdif_const.ID_PHASE_BN);break; // B
						case 2 : phaseID = new Integer(pqdif_const.ID_PHASE_CN);break; // C
						case 3 : phaseID = new Integer(pqdif_const.ID_PHASE_NG);break; // N
					}
							
					}
				}
				
				PqdifCollection cdef = new PqdifCollection();
				cdefs.add(pqdif_const.tagOneChannelDefn, cdef);
				// The name joins storer, parameter and channel position, so the third channel of
				// an element ends in " - 2".
				cdef.add(pqdif_const.tagChannelName,mape.Storer+" - "+mape.Parameter+" - "+c);
				cdef.add(pqdif_const.tagPhaseID,phaseID);
				cdef.add(pqdif_const.tagQuantityTypeID,mape.tagQuantityTypeID);
				cdef.add(pqdif_const.tagQuantityMeasuredID ,mape.tagQuantityMeasuredID);
				cdef.add(pqdif_const.tagOtherChannelIdentifier,new Integer(channelIndex).toString());
				cdef.add(pqdif_const.tagPhysicalChannel,new Integer(c));
				
				PqdifCollection sdefs = new PqdifCollection();
				cdef.add(pqdif_const.tagSeriesDefns,sdefs);
	
				// The time series definition comes first and the value series second; observation
				// records add their series instances in the same order.
				PqdifCollection sdef = new PqdifCollection(); // Time
				sdefs.add(pqdif_const.tagOneSeriesDefn, sdef);
				sdef.add(pqdif_const.tagValueTypeID,pqdif_const.ID_SERIES_VALUE_TYPE_TIME);
				sdef.add(pqdif_const.tagQuantityUnitsID,pqdif_const.ID_QU_SECONDS); //Second
				sdef.add(pqdif_const.tagQuantityCharacteristicID,pqdif_const.ID_QC_INSTANTANEOUS);
				sdef.add(pqdif_const.tagStorageMethodID,new Integer(6)); // Sampled
				sdef.add(pqdif_const.tagHintGreekPrefixID,0);
				sdef.add(pqdif_const.tagHintDefaultDisplayID,1);
				
				sdef = new PqdifCollection();	// Observation
				sdefs.add(pqdif_const.tagOneSeriesDefn, sdef);
				sdef.add(pqdif_const.tagValueTypeID,mape.tagValueTypeID);
				sdef.add(pqdif_const.tagQuantityUnitsID,mape.tagQuantityUnitsID);
				sdef.add(pqdif_const.tagQuantityCharacteristicID,mape.tagQuantityCharacteristicID);
				sdef.add(pqdif_const.tagStorageMethodID,1); // Channel
				sdef.add(pqdif_const.tagHintGreekPrefixID,0);
				sdef.add(pqdif_const.tagHintDefaultDisplayID,1);
				
				hasData = true;
			}
		}
	}
}
