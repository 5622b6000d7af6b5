package com.melvanix.pq.exporters.pqtf;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.configs.PropertiesReader;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * activation annotation helper class
 *
 */
public class ActivationHelper {

	/**
	 * r, reader, configSettings and configProperties must all be assigned before any annotate
	 * method runs; ConfigConverter.annotationHelper does this.
	 */
	public Record2000 r;
	public PropertiesReader reader;
	public ConfigSettingsParser configSettings;
	public Properties configProperties;
	private String trigger;

	/**
	 * trigger is the property-name prefix of one event, such as "Event.Dip.0". Only
	 * annotateTriggeredTrends reads it, so a helper built with null may call only the
	 * annotateTrended methods.
	 */
	public ActivationHelper(String trigger) {
		this.trigger = trigger;
	}

	/**
	 * Sets Trended* flags in event for CTDatStorer.<Cycle/Wave>.*Params
	 */
	public void annotateTriggeredTrends() {
		// One lookup sets both the current and the voltage waveform flags.
		r.waveEnableI = r.waveEnableV = triggersStorer("Storer.Cycle.AnalogWave");
		String id = getTriggeredStorerId("Storer.Cycle.AnalogWave");

		// pre/post/limit settings are given in cycles, converted here by the frequency
		if (id != null) {
			// trigger + id rebuilds the name of the property that named the storer, so these keys
			// are that name followed by "pre", "post" or "cycleLimit". Example: pre = 5 at 50 Hz
			// gives 0.1. A missing cycleLimit stays NaN after division, while missing pre or post
			// give 0. When no trigger names the storer, these fields keep the record's defaults.
			r.wavePre = reader.getDouble(trigger + id + "pre", 0) / configSettings.frequency;
			r.wavePost = reader.getDouble(trigger + id + "post", 0) / configSettings.frequency;
			r.waveMax = reader.getDouble(trigger + id + "cycleLimit", Double.NaN) / configSettings.frequency;
		}

		r.cycleEnableI1 = r.cycleEnableV1 = r.cycleEnableIrms = r.cycleEnableVrms = triggersStorer("Storer.Cycle.RMS");
		r.cycleEnablePeaks = triggersStorer("Storer.Cycle.PeakInfo");
		id = getTriggeredStorerId("Storer.Cycle.RMS");

		if (id != null) {
			r.cyclePre = reader.getDouble(trigger + id + "pre", 0) / configSettings.frequency;
			r.cyclePost = reader.getDouble(trigger + id + "post", 0) / configSettings.frequency;
			r.cycleMax = reader.getDouble(trigger + id + "cycleLimit", Double.NaN) / configSettings.frequency;
		}

		r.sec10EnableFreq = triggersStorer("Storer.Sec10.Frequency");
		r.sec3EnableIrms = r.sec3EnableVrms = triggersStorer("Storer.Sec3.AveParams");

		if (triggersStorer("Storer.Sec3.AveVHarms"))
			r.sec3VHarms = getHarmonicsArray("Storer.Sec3.AveVHarms");

		if (triggersStorer("Storer.Sec3.AveIHarms"))
			r.sec3IHarms = getHarmonicsArray("Storer.Sec3.AveIHarms");
	}

	/**
	 * Reads from activation description which trended data is enabled.
	 * 
	 */
	public void annotateTrended3Sec() {
		r.sec3EnableIrms = r.sec3EnableVrms = isStorerEnabled("Storer.Sec3.AveParams");

		if (isStorerEnabled("Storer.Sec3.AveVHarms")) {
			r.sec3VHarms = getHarmonicsArray("Storer.Sec3.AveVHarms");
		}

		if (isStorerEnabled("Storer.Sec3.AveIHarms")) {
			r.sec3IHarms = getHarmonicsArray("Storer.Sec3.AveIHarms");
		}
	}

	/**
	 * Setting flags of trended data with 10mins periodicity
	 */
	public void annotateTrended10Min() {
		// These storers are switched by their "alwaysOn" flag, not by an event trigger.
		r.min10EnableVrms = r.min10EnableIrms = isStorerEnabled("Storer.Trend.AveParams");
		r.min10EnableVrmsMinMax = r.min10EnableIrmsMinMax = isStorerEnabled("Storer.Trend.MinmaxParams");

		if (isStorerEnabled("Storer.Trend.AveVHarms"))
			r.min10VHarms = getHarmonicsArray("Storer.Trend.AveVHarms");

		if (isStorerEnabled("Storer.Trend.AveIHarms"))
			r.min10IHarms = getHarmonicsArray("Storer.Trend.AveIHarms");

		if (isStorerEnabled("Storer.Trend.MinmaxVHarms"))
			r.min10VHarmsMinMax = getHarmonicsArray("Storer.Trend.MinmaxVHarms");

		if (isStorerEnabled("Storer.Trend.MinmaxIHarms"))
			r.min10IHarmsMinMax = getHarmonicsArray("Storer.Trend.MinmaxIHarms");
	}

	// check if any of the activations triggers given storer
	private boolean triggersStorer(String storer) {
		return getTriggeredStorerId(storer) != null;
	}

	// returns storer settings 'always on' flag
	private boolean isStorerEnabled(String storer) {
		// An absent key counts as disabled.
		return reader.getBoolean(storer + "/alwaysOn", false);
	}

	// make a list of activated harmonics for given storer
	private double[] getHarmonicsArray(String storer) {
		// Only properties named storer + "/h" + number whose value is exactly "TRUE"
		// (case-sensitive) are picked. "Storer.Trend.AveVHarms/h5" = TRUE adds 5.0. A non-numeric
		// suffix throws NumberFormatException. The order follows property enumeration, not
		// harmonic number. With no matches the result is an empty array.
		List<Double> harms = new ArrayList<Double>();

		// iterate over properties
		@SuppressWarnings("unchecked")
		Enumeration<Object> e = (Enumeration<Object>) configProperties.propertyNames();

		while (e.hasMoreElements()) {
			String propName = e.nextElement().toString();
			String propValue = configProperties.getProperty(propName);

			// if harmonic is enabled add it to the list
			if (propValue.equals("TRUE") && propName.startsWith(storer + "/h"))
				harms.add(Double.parseDouble(propName.substring(storer.length() + 2)));

		}

		// create result array
		double[] hh = new double[harms.size()];

		for (int i = 0; i < hh.length; i++)
			hh[i] = harms.get(i);

		return hh;
	}

	// returns the part of the trigger property name after the trigger prefix, for the given storer
	private String getTriggeredStorerId(String storer) {
		// Returns the first property whose name starts with trigger and whose value equals storer,
		// or null. Properties enumerate in no fixed order, so when several match, which one wins
		// is not fixed. A plain prefix test also matches names that merely begin with trigger.
		@SuppressWarnings("unchecked")
		Enumeration<Object> e = (Enumeration<Object>) configProperties.propertyNames();

		while (e.hasMoreElements()) {
			String propName = e.nextElement().toString();
			String propValue = configProperties.getProperty(propName);

			if (propValue.equals(storer) && propName.startsWith(trigger)) {

				return propName.substring(trigger.length());
			}
		}

		return null;
	}

}
