/*
 * Converts stored ctdat files into pqtf records and has a separate writer thread write them to
 * files. A map from lowercase storer names to exporter instances decides which exporter handles
 * each ctdat. Every exporter and the config converter share one record queue. export starts a
 * PqtfFileWriter on that queue, converts each distinct configuration and then each ctdat, queues a
 * Record1000 and joins the writer, rethrowing any failure the writer recorded. A ctdat with an
 * unknown storer is reported and skipped and does not fail the export.
 */
package com.melvanix.pq.exporters.pqtf;

import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.pq.exporters.pqtf.exporters.AbstractCtdatExporter;
import com.melvanix.pq.exporters.pqtf.exporters.EventCurrentInrushExporter;
import com.melvanix.pq.exporters.pqtf.exporters.EventDigitalExporter;
import com.melvanix.pq.exporters.pqtf.exporters.EventDipExporter;
import com.melvanix.pq.exporters.pqtf.exporters.EventFrequencyExporter;
import com.melvanix.pq.exporters.pqtf.exporters.EventImpulseExporter;
import com.melvanix.pq.exporters.pqtf.exporters.EventManualExporter;
import com.melvanix.pq.exporters.pqtf.exporters.EventSystemExporter;
import com.melvanix.pq.exporters.pqtf.exporters.EventTHDExporter;
import com.melvanix.pq.exporters.pqtf.exporters.EventTimerExporter;
import com.melvanix.pq.exporters.pqtf.exporters.EventVectoPhasor;
import com.melvanix.pq.exporters.pqtf.exporters.StorerCycleAnalogWaveExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerCycleDigitalWaveExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerCycleEssentialExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerCyclePeakInfoExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerCycleRMSExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerCycleVectoPhasor;
import com.melvanix.pq.exporters.pqtf.exporters.StorerSec10FrequencyExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerSec3AveIHarmsExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerSec3AveParamsExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerSec3AveVHarmsExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerTrendAveIHarmsExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerTrendAveParamsExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerTrendAveVHarmsExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerTrendMinmaxIHarmsExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerTrendMinmaxParamsExporter;
import com.melvanix.pq.exporters.pqtf.exporters.StorerTrendMinmaxVHarmsExporter;
import com.melvanix.pq.exporters.pqtf.records.BasePqtfRecord;
import com.melvanix.pq.exporters.pqtf.records.Record1000;
import com.melvanix.pq.query.trends.IntervalAtPosition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PqtfExporter {

	/**
	 * Supplies ctdat lists, their contents and their configurations. main passes null and uses
	 * only the content-based exportCtdat, which does not touch it.
	 */
	private ICtdatStore dataSource;

	public PqtfExporter(ICtdatStore ds) {
		dataSource = ds;
		// Field initializers have already run at this point, so recordQueue exists and every
		// exporter is bound to the queue the writer and config converter use.
		storerExporters = createExporterMap(recordQueue);
	}

	/**
	 * Builds fresh exporter instances on every call, keyed by lowercase storer names. Numbered
	 * families get one entry per index, for example "event.dip.0" to "event.dip.2" and
	 * "event.impulse.0" to "event.impulse.3".
	 */
	public static Map<String, AbstractCtdatExporter> createExporterMap() {
		Map<String, AbstractCtdatExporter> exporters = new HashMap<>();
		exporters.put("event.system",  new EventSystemExporter());
		
		for (byte i=0; i<3; i++)
			exporters.put("event.dip."+i, new EventDipExporter(i));

		exporters.put("event.digital", new EventDigitalExporter());
		exporters.put("event.frequency", new EventFrequencyExporter());
		
		for (byte i=0; i<4; i++)
			exporters.put("event.impulse."+i, new EventImpulseExporter(i));

		for (byte i=0; i<3; i++)
			exporters.put("event.thd."+i, new EventTHDExporter(i));

		for (byte i=0; i<4; i++)
			exporters.put("event.currentinrush."+i, new EventCurrentInrushExporter(i));
		
		exporters.put("event.timer", new EventTimerExporter());
		exporters.put("event.manual", new EventManualExporter());
		exporters.put("storer.cycle.analogwave",  new StorerCycleAnalogWaveExporter());
		exporters.put("storer.cycle.digitalwave",  new StorerCycleDigitalWaveExporter());
		exporters.put("storer.cycle.rms",  new StorerCycleRMSExporter());
		exporters.put("storer.cycle.essential",  new StorerCycleEssentialExporter());
		exporters.put("storer.cycle.peakinfo",  new StorerCyclePeakInfoExporter());
		exporters.put("storer.sec3.aveparams",  new StorerSec3AveParamsExporter());
		exporters.put("storer.sec3.avevharms",  new StorerSec3AveVHarmsExporter());
		exporters.put("storer.sec10.frequency",  new StorerSec10FrequencyExporter());
		exporters.put("storer.sec3.aveiharms",  new StorerSec3AveIHarmsExporter());
		exporters.put("storer.trend.aveparams",  new StorerTrendAveParamsExporter());
		exporters.put("storer.trend.minmaxparams",  new StorerTrendMinmaxParamsExporter());
		exporters.put("storer.trend.avevharms",  new StorerTrendAveVHarmsExporter());
		exporters.put("storer.trend.minmaxvharms",  new StorerTrendMinmaxVHarmsExporter());
		exporters.put("storer.trend.aveiharms",  new StorerTrendAveIHarmsExporter());
		exporters.put("storer.trend.minmaxiharms",  new StorerTrendMinmaxIHarmsExporter());
		exporters.put("event.vectophasor", new EventVectoPhasor());
		exporters.put("storer.cycle.vectophasor", new StorerCycleVectoPhasor());
		return exporters;		
	}

	/**
	 * Returns the same map, with every exporter's output set to q so that all their records end up
	 * in one queue.
	 */
	public static Map<String, AbstractCtdatExporter> createExporterMap(BlockingQueue<BasePqtfRecord> q) {
		Map<String, AbstractCtdatExporter> exporters = createExporterMap();
		for (AbstractCtdatExporter exporter : exporters.values()) {
			exporter.setOutputQueue(q);
		}
		return exporters;		
	}


	/**
	 * This single queue is shared by the config converter, all exporters and the writer thread. It
	 * is unbounded, so producers never block on add.
	 */
	private BlockingQueue<BasePqtfRecord> recordQueue = new LinkedBlockingQueue<>();
	private ConfigConverter configConverter = new ConfigConverter(recordQueue);

	public void export(IntervalAtPosition setup, File dir) throws Exception {
		// Looks up the ctdats recorded at the setup's position between its start and end dates and
		// exports them as one batch.
		export(dataSource.findCtdats(setup.getPosition(), setup.getStartDate(), setup.getEndDate()), dir);
	}

	/**
	 * The writer thread starts first so it drains the queue while records are produced. Config
	 * records are queued before any ctdat records. Returns once the writer has closed the files,
	 * and throws what stopped the writer.
	 */
	public void export(Collection<CtdatFileRef> ctdats, File dir) throws Exception {
		PqtfFileWriter writer = new PqtfFileWriter(recordQueue, dir);
		Thread writerThread = new Thread(null,
				writer,
				"pqtf file writer");
		writerThread.start();
		try {
			// Configuration records are queued ahead of every ctdat record.
			for (ConfigFileRef config : extractConfigs(ctdats)) {
				configConverter.convert(config.getRecorderName(), dataSource.loadConfig(config));
			}
			for (CtdatFileRef ctdat : ctdats)
				exportCtdat(ctdat, dir);
		} finally {
			// The end record is added in finally so the writer stops even when a conversion
			// throws, and join does not wait forever.
			recordQueue.add(new Record1000());
			writerThread.join();
		}
		// failure is read only after join, which makes the writer thread's write visible here.
		if (writer.failure != null) {
			throw writer.failure;
		}
	}


	/**
	 * A set, so a configuration shared by many ctdats is converted once. Duplicates are judged by
	 * ConfigFileRef's equals and hashCode.
	 */
	private Set<ConfigFileRef> extractConfigs(Collection<CtdatFileRef> ctdats) {
		Set<ConfigFileRef> configs = new HashSet<>();
		for (CtdatFileRef ctdat : ctdats)
			configs.add(ctdat.getConfiguration());
		return configs;
	}
	
	private Map<String, AbstractCtdatExporter> storerExporters = new HashMap<>();

	public void exportCtdat(CtdatFileRef ctdat, File dir) throws IOException {
		// The content is read before the exporter lookup, so a ctdat with no exporter is still
		// loaded in full.
		CtdatContent content = getContent(ctdat);
		// Lower-casing makes the lookup case-insensitive against the lowercase keys, so
		// "Storer.Cycle.RMS" finds "storer.cycle.rms".
		AbstractCtdatExporter exporter = storerExporters.get(ctdat.getStorerName().toLowerCase());
		if (exporter == null) {
			// A missing exporter is only printed, and the caller's loop carries on with the next
			// ctdat.
			System.out.println("No exporter for "+ctdat);
			return;
		}
		exporter.convert(content, 0);
	}

	/**
	 * Same dispatch for content already in memory, keyed by its sourceStorer.
	 */
	public void exportCtdat(CtdatContent content, File dir) throws IOException {
		AbstractCtdatExporter exporter = storerExporters.get(content.sourceStorer.toLowerCase());
		if (exporter == null) {
			System.out.println("No exporter for "+content);
			return;
		}
		exporter.convert(content, 0);
	}

	private CtdatContent getContent(CtdatFileRef ctdat) throws IOException {
		CtdatContent content = new CtdatContent(ctdat.getFileName(), ctdat.getStorerName());
		InputStream is = dataSource.loadCtdat(ctdat);
		// The stream is closed even when reading fails, and the read error still propagates.
		try { 
			content.read(is);
		} finally {
			is.close();
		}
		return content;
	}

	/**
	 * Command-line entry that reads the ctdat file named by the first argument and writes pqtf
	 * files into that file's directory.
	 */
	public static void main(String[] args) {
		try {
			File f = new File(args[0]);
			// The file's parent path is passed as the storer name, so the exporter lookup uses
			// that path lower-cased.
			CtdatContent ctdat = new CtdatContent(f.getName(), f.getParent()); 
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(f));
			try { 
				ctdat.read(is);
			} finally {
				is.close();
			}
			PqtfExporter exporter = new PqtfExporter(null);
			new Thread(null, new PqtfFileWriter(exporter.recordQueue, f.getParentFile()), "pqtf file writer").start();
			try {
				exporter.exportCtdat(ctdat, f.getParentFile());
			} finally {
				// The end record is put after the exporter's records, so the writer writes them
				// before stopping.
				exporter.recordQueue.put(new Record1000());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


}
