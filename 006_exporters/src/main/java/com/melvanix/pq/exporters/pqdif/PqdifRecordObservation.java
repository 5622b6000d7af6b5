/*
 * Builds one observation record holding measured values, either for a trend interval or for a
 * single event. For each map element whose event flag matches the record kind, it queries the
 * store and converts sample times into integer offsets from the record start. It then adds one
 * channel instance per channel, each with a time series and a value series. Trend and event
 * records differ in query window, time resolution, name and trigger method.
 */
package com.melvanix.pq.exporters.pqdif;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatValuesFacade;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;

import java.util.Date;
import java.util.Iterator;

/**
 * Defines the measured values.
 * @see PqdifTransform
 * 
 */
public class PqdifRecordObservation extends PqdifRecord {
	private ICtdatStore dataSource = null;
	public PqdifRecordObservation(ICtdatStore ds) {
		dataSource = ds;
	}
	public PqdifRecordObservation(ICtdatStore ds, PqdifMap map, PqdifMeterConfig cfg, String meterName, Date startDate, Date endDate, RecordedEvent event) throws Exception {
		this(ds);
		Date qryStart = new Date();
		Date qryEnd = new Date();
		double scale = 1.0;
		
		tagRecordType = pqdif_const.tagRecObservation;
		body.add(pqdif_const.tagTimeCreate, new Date());
		body.add(pqdif_const.tagTimeStart, startDate);
		// For events, qryStart and qryEnd are copied before startDate is moved back one second.
		// The query therefore keeps the event window, while time offsets are measured from one
		// second earlier; the Date passed in is changed in place.
		if (event != null) {
			qryStart.setTime(startDate.getTime());
			qryEnd.setTime(endDate.getTime());
			startDate.setTime(startDate.getTime() - 1000); // Events have a time before the trip. Make sure we export it.
			scale = 1e6;
			body.add(pqdif_const.tagObservationName,"Event");
			body.add(pqdif_const.tagTriggerMethodID,pqdif_const.ID_TRIGGER_METH_CHANNEL);
		} else {
			// Trends drop one second at each end of the query window and use scale 1000 instead of
			// 1e6.
			qryStart.setTime(startDate.getTime() + 1000); // skip the first second of the interval
			qryEnd.setTime(endDate.getTime() - 1000); // skip the last second of the interval
			scale = 1000.0;
			body.add(pqdif_const.tagObservationName,"Trend");
			body.add(pqdif_const.tagTriggerMethodID,pqdif_const.ID_TRIGGER_METH_PERIODIC);
		}

		PqdifCollection channels = new PqdifCollection();
		body.add(pqdif_const.tagChannelInstances, channels);

		Iterator<PqdifMapElement> mi = map.iterator();
		while (mi.hasNext()) {
			PqdifMapElement mape = mi.next();
			if (!((event != null) == mape.IsEvent)) continue;
			QueryByMeterPoint query = new QueryByMeterPoint(dataSource, new IntervalAtPosition(meterName,qryStart,qryEnd));
			CtdatValuesFacade v = new CtdatValuesFacade(query.addQuery(mape.Storer, mape.Parameter));
			try {
				query.queryByMeterPoint();
			} catch (Exception ex) {
				// A failed query is only printed; the loop goes on, and the sample count below
				// decides whether anything is written for this element.
				System.out.println("Cannot get "+mape.Storer+" for "+mape.Parameter);
			}

			// The array is sized from channel 0's sample count, and this one time series is shared
			// by every channel of the element.
			int numValues = v.getTotalSampleCount(0);
			if (numValues == 0) continue;
			
			int[] timeValues = new int[numValues];
			double[] t = v.getCombinedTimeValues();
			for (int i=0;i<t.length;i++) {
				// This equals (t - start) * scale / 1000. With t in the same milliseconds as
				// getTime, a sample 2.5 s after start gives 2500 for trends and 2500000 for
				// events, and the series scale 1/scale turns these back into seconds.
				timeValues[i] = (int) ( ( (t[i] * scale) - (startDate.getTime() * scale)) / 1000); // offset from recStart, in units of 1/scale seconds
			}

			for (int c=0;c<mape.Channels;c++) {
				PqdifCollection channel = new PqdifCollection();
				channels.add(pqdif_const.tagOneChannelInst, channel);
				channel.add(pqdif_const.tagChannelDefnIdx,mape.channelIndex[c]);
				
				if (event != null) {
					channel.add(pqdif_const.tagCharactMagnitude, new Double(event.getResidualVoltageRatio()));
					channel.add(pqdif_const.tagCharactDuration, new Double(event.getDuration() / 1000.0));
				}
				
				PqdifCollection serieses = new PqdifCollection();
				channel.add(pqdif_const.tagSeriesInstances, serieses);
				PqdifCollection series = new PqdifCollection(); // Time series
				serieses.add(pqdif_const.tagOneSeriesInstance, series);
				series.add(pqdif_const.tagSeriesScale, new Double(1.0/scale));
				series.add(pqdif_const.tagSeriesValues,timeValues);

				double[] dataValues = v.getCombinedValuesForChannel(c);
				series = new PqdifCollection(); // Data series
				serieses.add(pqdif_const.tagOneSeriesInstance, series);
				series.add(pqdif_const.tagSeriesValues,dataValues);
				if (cfg != null) {
					if( mape.tagQuantityMeasuredID == pqdif_const.ID_QM_VOLTAGE ){
						// Base quantity is declared voltage times VT ratio, for example 230 × 100
						// = 23000; it is added only for voltage channels and only when a config
						// exists.
						series.add(pqdif_const.tagSeriesBaseQuantity,new Double(cfg.config.vDeclaredAtTerminal * cfg.config.vtRatio));
					}
				}
	
				hasData = true;
			}
		}
	}
}
