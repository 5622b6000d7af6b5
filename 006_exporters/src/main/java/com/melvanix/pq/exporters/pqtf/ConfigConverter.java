/*
 * Turns a recorder's configuration Properties into a sequence of PQTF records and puts them onto a
 * caller-supplied blocking queue. convert stores the properties, parses the configuration and
 * calibration settings and builds a PropertiesReader; all do* methods then read this shared state,
 * so they work only after convert has set it. Records are queued in the fixed order of the calls
 * in convert, and the recorder name's prefix decides which records are made. Each activation
 * record is filled by an ActivationHelper, and commit stamps every record with its context before
 * it is queued.
 */
package com.melvanix.pq.exporters.pqtf;

import com.melvanix.pq.exporters.pqtf.exporters.AbstractCtdatExporter;
import com.melvanix.pq.exporters.pqtf.records.BasePqtfRecord;
import com.melvanix.pq.exporters.pqtf.records.Record1000;
import com.melvanix.pq.exporters.pqtf.records.Record1010;
import com.melvanix.pq.exporters.pqtf.records.Record1020;
import com.melvanix.pq.exporters.pqtf.records.Record1030;
import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.query.configs.CalibSettingsParser;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.configs.PropertiesReader;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;

/**
 * Given CTDat configuration parses it into pqtf records and sends them into the
 * queue.
 * 
 */
public class ConfigConverter {

	/**
	 * Stamped onto every record as its format version by commit.
	 */
	public static double FORMAT_VERSION = 1.11;
	/**
	 * Records are only ever added to this queue; commit blocks while it is full.
	 */
	private BlockingQueue<BasePqtfRecord> destination;

	private PropertiesReader reader;
	private ConfigSettingsParser configSettings;
	private Properties configProperties;
	/**
	 * Created once per converter, so each convert call refills the same calibration parser rather
	 * than a new one.
	 */
	private CalibSettingsParser calibSettings = new CalibSettingsParser();

	public ConfigConverter(
			BlockingQueue<BasePqtfRecord> destination) {
		this.destination = destination;
	}

	/**
	 * The four fields are replaced on each call, so one converter can convert several
	 * configurations in turn, but never two at once.
	 */
	public void convert(String recorderName, Properties configProperties) {
		this.configProperties = configProperties;
		configSettings = new ConfigSettingsParser(recorderName);
		configSettings.readFrom(configProperties);
		calibSettings.readFrom(configProperties, true);
		reader = new PropertiesReader(configProperties);

		
		// Consumers see the records in this order: configuration, instrument, sensor calibrations,
		// voltage element, then activations.
		doConfiguration();
		doInstrumentConfig();
		doSensorCalibs();
		doVoltageElement();
		doDipActivation();
		doVoltageTransientActivation();
		
		// Only names starting with "imp", in any letter case, get the current element and these
		// extra activations.
		if (isImpedo()) {
			doImpedoCurrentElement();
			doTimerEventActivation();
			doRVCActivation();
			doRCCActivation();
			doInrushActivation();
			doFrequencyActivation();
			doDigitalActivation();
			do3SecTrendActivation();
		}
		doHarmonicActivation();
		doManualActivation();
		do10MinTrendActivation();
	}

	private double getVdeclared() {
		// Example: 230 at the terminal with a ratio of 100 gives 23000.
		return configSettings.vDeclaredAtTerminal * configSettings.vtRatio;
	}

	/**
	 * put blocks while the queue is full. An interruption stops the conversion. extractSerialNumber
	 * throws for names without a digit group after a non-digit prefix.
	 */
	private void commit(BasePqtfRecord r) {
		try {
			// The serial is the second piece after splitting the name on non-digit runs, so
			// "IMP-123" splits into "" and "123" and gives 123.
			r.setContext(FORMAT_VERSION,
					AbstractCtdatExporter.getRecorderType(configSettings.recorderName),
					CtdatContent.extractSerialNumber(configSettings.recorderName), configSettings.sessionID);
			destination.put(r);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before wrapping, so code further up the stack can
			// still see the interruption.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	// there are a lot of prefilled fields for different activations. set them
	// once
	private Record2000 createActivationRecord(int elementId, int type, String param0Description) {
		// elementId is cast to byte, so -128, 0 and 1 as used here are stored unchanged.
		Record2000 r = new Record2000();

		r.activationDate = configSettings.configDate;
		r.elementId = (byte) elementId;
		r.eventType = type;
		r.paramDescription0 = param0Description;

		return r;
	}

	private ActivationHelper annotationHelper(Record2000 r, String trigger) {
		// The helper reads all four fields it is given, so each must be set before any annotate
		// method runs.
		ActivationHelper helper = new ActivationHelper(trigger);
		helper.r = r;
		helper.reader = reader;
		helper.configProperties = configProperties;
		helper.configSettings = configSettings;
		return helper;
	}

	public void doDipActivation() {
		Record2000 r = createActivationRecord(0, Record2000.EVENTTYPE_Voltage_Interruption_Dip_Swell, "Vrms");

		r.declared0 = getVdeclared();
		// Both dip thresholds scale the declared voltage, for example 1.1 times 230 gives 253.
		r.upperThreshold0 = configSettings.getUpperDipThreshold() * getVdeclared();
		r.lowerThreshold0 = configSettings.getLowerDipThreshold() * getVdeclared();

		// 0 when useNominal is true, 1 when it is false or missing.
		r.moving0 = (byte) (reader.getBoolean("Event.Dip.0/useNominal", false) ? 0 : 1);
		// Frequency is truncated to an int, so 50.0 gives 50; names starting with "imp" get 0.
		r.movingWindowSize0 = isImpedo() ? 0 : (int) configSettings.frequency;

		// Example: a top limit of 1000 on 230 gives 230 times 1.1, which is 253; a missing key
		// yields NaN, which carries into the limit.
		r.movingUpperLimit0 = getVdeclared()
				* (1 + reader.getDouble("Event.Dip.0/Va_limit_top", Double.NaN) / 10000);
		r.movingLowerLimit0 = getVdeclared()
				* (1 - reader.getDouble("Event.Dip.0/Va_limit_bot", Double.NaN) / 10000);

		annotationHelper(r, "Event.Dip.0").annotateTriggeredTrends();
		commit(r);
	}

	public void doVoltageTransientActivation() {
		Record2000 r = createActivationRecord(0, Record2000.EVENTTYPE_Voltage_Transient, "Vpeak");

		r.declared0 = getVdeclared();
		// Unlike the other limits, VabsLimit multiplies the declared voltage directly, with no
		// division.
		r.upperThreshold0 = getVdeclared() * reader.getDouble("Event.Impulse.0/VabsLimit", Double.NaN);

		annotationHelper(r, "Event.Impulse.0").annotateTriggeredTrends();
		commit(r);
	}

	public void doTimerEventActivation() {
		Record2000 r = createActivationRecord(-128, Record2000.EVENTTYPE_Internal_Clock_Trigger, null);

		annotationHelper(r, "Event.Timer").annotateTriggeredTrends();
		commit(r);
	}

	public void doRVCActivation() {
		Record2000 r = createActivationRecord(0, Record2000.EVENTTYPE_Rapid_Voltage_Change, "Vrms");
		// Only a deviation, not an offset from the declared value: 23000 times 500 divided by
		// 10000 gives 1150.
		r.upperThreshold0 = getVdeclared() * reader.getDouble("Event.RVC.0/minDeviation", Double.NaN) / 10000;

		annotationHelper(r, "Event.RVC.0").annotateTriggeredTrends();
		commit(r);

	}

	public void doRCCActivation() {
		Record2000 r = createActivationRecord(1, Record2000.EVENTTYPE_Rapid_Current_Change, "Irms");
		r.upperThreshold0 = getIDeclared() * reader.getDouble("Event.RCC.0/minDeviation", Double.NaN) / 10000;

		annotationHelper(r, "Event.RCC.0").annotateTriggeredTrends();
		commit(r);

	}

	private double getIDeclared() {
		// Example: 5 rated at the terminal with a ratio of 200 gives 1000.
		return configSettings.iRatedAtTerminal * configSettings.ctRatio;
	}

	public void doInrushActivation() {
		Record2000 r = createActivationRecord(1, Record2000.EVENTTYPE_Current_Inrush, "Irms");
		r.declared0 = getIDeclared();
		// Example: a topIstart of 2000 on 1000 gives 1000 times 1.2, which is 1200.
		r.upperThreshold0 = getIDeclared()
				* (1 + reader.getDouble("Event.CurrentInrush.0/topIstart", Double.NaN) / 10000);
		r.lowerThreshold0 = getIDeclared()
				* (1 - reader.getDouble("Event.CurrentInrush.0/botIstart", Double.NaN) / 10000);

		annotationHelper(r, "Event.CurrentInrush.0").annotateTriggeredTrends();
		commit(r);

	}

	public void doHarmonicActivation() {
		Record2000 r = createActivationRecord(-128, Record2000.EVENTTYPE_Harmonic_Distortions, "Vthd");
		// Divided by 100, so a stored 800 becomes 8.0.
		r.upperThreshold0 = reader.getDouble("Event.THD.0/VTHDstart", Double.NaN) / 100;
		r.paramDescription1 = "Ithd";
		r.upperThreshold1 = reader.getDouble("Event.THD.0/ITHDstart", Double.NaN) / 100;

		annotationHelper(r, "Event.THD.0").annotateTriggeredTrends();
		commit(r);

	}

	public void doFrequencyActivation() {
		Record2000 r = createActivationRecord(0, Record2000.EVENTTYPE_Under_Frequency, "Frequency");
		// Example: a stored 4950 becomes 49.5.
		r.lowerThreshold0 = reader.getDouble("Event.Frequency/Freqlimit_start", Double.NaN) / 100;

		annotationHelper(r, "Event.Frequency").annotateTriggeredTrends();
		commit(r);
	}

	public void doManualActivation() {
		Record2000 r = createActivationRecord(-128, Record2000.EVENTTYPE_Manual_Trigger, null);

		annotationHelper(r, "Event.Manual").annotateTriggeredTrends();
		commit(r);
	}

	public void doDigitalActivation() {
		// All eight records are built the same way with the same trigger; only the instances
		// differ.
		for (int i = 0; i < 8; i++) {
			Record2000 r = createActivationRecord(1, Record2000.EVENTTYPE_Breaker_Status_Change, null);
			annotationHelper(r, "Event.Digital").annotateTriggeredTrends();
			commit(r);
		}

	}

	public void do10MinTrendActivation() {
		Record2000 r = createActivationRecord(-128, Record2000.EVENTTYPE_10_Min_Trend_Activation, null);
		// Trend activations use no trigger: only alwaysOn flags and enabled harmonics are read.
		annotationHelper(r, null).annotateTrended10Min();
		commit(r);

	}

	public void do3SecTrendActivation() {
		Record2000 r = createActivationRecord(-128, Record2000.EVENTTYPE_3_Sec_Trend_Activation, null);
		annotationHelper(r, null).annotateTrended3Sec();
		commit(r);

	}

	public void doInstrumentConfig() {
		Record1000 r = new Record1000();
		r.date = configSettings.configDate;
		r.manufacturer = "CT Lab";
		r.firmwareVersion = configSettings.firmwareVersion;

		// Names that match no known prefix fall into the non-"imp" branches, so they get three
		// voltage inputs and three positive peak inputs.
		r.numVInputs = (byte) (isImpedo() ? 4 : 3);
		r.numPosPeakInputs = (byte) (isProvo() ? 0 : (isImpedo() ? 4 : 3));
		r.numNegPeakInputs = (byte) (isImpedo() ? 4 : 0);
		r.numITInputs = r.numIInputs = (byte) (isImpedo() ? 4 : 0);
		r.numSInputs = (byte) (isImpedo() ? 8 : 0);

		r.calibDate = calibSettings.calibrationDate;
		r.calibCertificateId = calibSettings.calibrationCertificate;

		commit(r);
	}

	/**
	 * Sensor ids run from firstId to firstId+num-1, and the gain and offset arrays must hold at
	 * least num entries.
	 */
	private void commitSensorGroup(CalibSettingsParser.InputCalibrationSettings settings, int firstId, int num,
			int samplesPerCycle, int sensorType, int sensorUnit) {
		for (byte i = 0; i < num; i++) {
			Record1010 r = new Record1010();

			r.sensorId = (byte) (i + firstId);
			r.date = calibSettings.calibrationDate;

			r.calibGain = settings.balancingGain[i] * settings.rangingGain;
			r.calibOffset = settings.offset[i];

			r.samplesPerCycle = samplesPerCycle;
			r.sensorType = sensorType;
			r.inputUnits = sensorUnit;

			commit(r);

		}

	}

	public void doSensorCalibs() {
		// The "imp" layout is ids 0-3 voltage, 4-7 positive peak, 8-11 negative peak, 12-15
		// current transducer, 16-19 current and 20-27 breaker status; names matching no prefix get
		// no sensor records.
		if (isImpedo()) {
			commitSensorGroup(calibSettings.voltageInputs, 0, 4, 128, Record1010.SENSOR_TYPE_VOLTAGE, Record1010.UNIT_VOLTAGE);
			commitSensorGroup(calibSettings.peakInputsPositive, 4, 4, 1, Record1010.SENSOR_TYPE_POSPEAK, Record1010.UNIT_VOLTAGE);
			commitSensorGroup(calibSettings.peakInputsNegative, 8, 4, 1, Record1010.SENSOR_TYPE_NEGPEAK, Record1010.UNIT_VOLTAGE);
			commitSensorGroup(calibSettings.currentInputsV, 12, 4, 128, Record1010.SENSOR_TYPE_CURRENTTRANSDUCER, Record1010.UNIT_VOLTAGE);
			commitSensorGroup(calibSettings.currentInputsI, 16, 4, 128, Record1010.SENSOR_TYPE_CURRENT, Record1010.UNIT_CURRENT);
			
			for (byte i = 0; i < 8; i++) {
				// Breaker status sensors carry only status names, with no gain or offset set.
				Record1010 r = new Record1010();
				r.sensorId = (byte) (20 + i);
				r.date = calibSettings.calibrationDate;
				
				r.samplesPerCycle = 128;
				r.sensorType = Record1010.SENSOR_TYPE_BREAKERSTATUS;
				r.inputUnits = Record1010.UNIT_LOGIC;
				
				r.statusLowName = "Low";
				r.statusHighName = "High";
				
				commit(r);
			}			
		} else if (isVecto()) {
			commitSensorGroup(calibSettings.voltageInputs, 0, 3, 128, Record1010.SENSOR_TYPE_VOLTAGE, Record1010.UNIT_VOLTAGE);
			commitSensorGroup(calibSettings.peakInputsPositive, 3, 3, 1, Record1010.SENSOR_TYPE_POSPEAK, Record1010.UNIT_VOLTAGE);
		} else if (isProvo()) {
			commitSensorGroup(calibSettings.voltageInputs, 0, 3, 16, Record1010.SENSOR_TYPE_VOLTAGE, Record1010.UNIT_VOLTAGE);			
		}

	}

	public void doConfiguration() {
		Record1020 r = new Record1020();
		r.date = configSettings.configDate;
		r.configTemplate = configSettings.configTemplateName;
		r.configTemplateDescription = configSettings.configTemplateDescription;

		r.location = configSettings.meterpointName;
		r.locationDescription = configSettings.meterpointDescription;

		commit(r);
	}

	public void doVoltageElement() {
		Record1030 c = new Record1030();

		c.configDate = configSettings.configDate;
		c.elementType = 0;
		c.elementId = 0;
		// 1 for a delta connection, otherwise 0.
		c.topology = (byte) (configSettings.isDelta() ? 1 : 0);

		c.sensorRatio1 = configSettings.vtRatio;

		c.nominal = getVdeclared();
		c.frequency = configSettings.frequency;

		if (isImpedo()) {
			// Each channel lists the sensor ids that doSensorCalibs gave it, for example channel 2
			// uses 2, 6 and 10.
			for (byte i = 0; i < 4; i++) {
				c.channelSensorIds[i] = new byte[] { i, (byte) (4 + i), (byte) (8 + i) };
			}
		} else if (isVecto()) {
			// peak sensors of this recorder are numbered from 3, see doSensorCalibs
			for (byte i = 0; i < 3; i++) {
				c.channelSensorIds[i] = new byte[] { i, (byte) (3 + i) };
			}
		} else if (isProvo()) {
			for (byte i = 0; i < 3; i++) {
				c.channelSensorIds[i] = new byte[] { i };
			}
		}

		commit(c);
	}

	public void doImpedoCurrentElement() {
		if (!isImpedo())
			return;

		Record1030 c = new Record1030();

		c.configDate = configSettings.configDate;

		c.elementType = 1;
		c.elementId = 1;

		c.sensorRatio1 = configSettings.ctRatio;
		// Same product as getIDeclared.
		c.nominal = configSettings.iRatedAtTerminal * configSettings.ctRatio;
		for (int i = 0; i < 4; i++) {
			// Picks the transducer sensors 12-15 when voltage current inputs are used, otherwise
			// the current sensors 16-19, matching the ids from doSensorCalibs.
			c.channelSensorIds[i] = new byte[] { (byte) (i + (configSettings.useVoltageCurrentInputs ? 12 : 16)) };
		}

		c.associatedBB = 0;

		commit(c);
	}
	
	private boolean isImpedo() {
		// The match ignores letter case, so "IMP-123" and "imp-123" both count.
		return configSettings.recorderName.toLowerCase().startsWith("imp");
	}

	private boolean isVecto() {
		return configSettings.recorderName.toLowerCase().startsWith("vec");
	}
	
	private boolean isProvo() {
		return configSettings.recorderName.toLowerCase().startsWith("pro");
	}

}
