/*
 * Calibrates the inputs of an IMPEDO recorder by rewriting the calibration settings shared with a
 * CommsSession, pushing them to the device, waiting, and reading its realtime meters. connect must
 * run first: it loads the settings and wraps five input groups in SingleInputCalibrator objects
 * that edit those settings objects in place. Each step (offsets, voltage gains, current gains, the
 * two-step peak calibration) resets the values it will derive, calls applyTestConfig so the device
 * runs with them, and then computes new values from per-channel readings. finish stamps the
 * certificate and uploads the result.
 */
package com.melvanix.recorders.impedo1;

import com.melvanix.comms.transports.Transport;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.pq.query.configs.CalibSettingsParser;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * IMPEDO input calibrator
 * 
 */
public class Calibrator {
	private static final Logger LOG = Logger.getLogger(Calibrator.class);

	private ImpedoProtocol protocol;
	private CommsSession commsSession;

	/**
	 * Null until connect runs; each wraps the settings object held by commsSession.calibSettings,
	 * so its edits reach asProperties directly.
	 */
	public SingleInputCalibrator voltageCalibrator;
	public SingleInputCalibrator currentICalibrator;
	public SingleInputCalibrator currentVCalibrator;
	public SingleInputCalibrator posPeakCalibrator;
	public SingleInputCalibrator negPeakCalibrator;

	public void connect(ICtdatStore dataSource, Transport transport, ImpedoProtocol protocol) throws IOException {
		this.protocol = protocol;
		commsSession = new CommsSession(dataSource, transport, protocol);		
		// Settings must be retrieved before the calibrators are built, since they hold references
		// to these settings objects.
		commsSession.retrieveSettings();

		voltageCalibrator = new SingleInputCalibrator(commsSession.calibSettings.voltageInputs);					
		currentICalibrator = new SingleInputCalibrator(commsSession.calibSettings.currentInputsI);
		currentVCalibrator = new SingleInputCalibrator(commsSession.calibSettings.currentInputsV);
		posPeakCalibrator = new SingleInputCalibrator(commsSession.calibSettings.peakInputsPositive);
		negPeakCalibrator = new SingleInputCalibrator(commsSession.calibSettings.peakInputsNegative);				
	}

	public void uncalibrateAll(boolean peaksToo) throws IOException 
	{		
		// Marks the calibration as void until finish supplies a certificate name.
		commsSession.calibSettings.calibrationCertificate = "Invalid";
		commsSession.calibSettings.calibrationDate = new java.util.Date();

		voltageCalibrator.uncalibrate();
		currentICalibrator.uncalibrate();
		currentVCalibrator.uncalibrate();

		// Passing false keeps the peak detector calibration, which calibrateAllOffsets relies on.
		if (peaksToo) {
			posPeakCalibrator.uncalibrate();
			negPeakCalibrator.uncalibrate();
		}

		commsSession.configSettings.iOffsetCompensate = false;
		commsSession.configSettings.vOffsetCompensate = false;

		LOG.debug("Setting all offsets to zero and all gains to unity");
		applyTestConfig();		
	}

	public void calibrateAllOffsets() throws Exception 
	{
		// Read current with V inputs to get V offsets
		commsSession.configSettings.useVoltageCurrentInputs = true;
		// The uncalibrated configuration is uploaded here with voltage-current inputs selected, so
		// one reading gives both voltage and V-current offsets.
		uncalibrateAll(false);
		readMetersAfter(20);
		voltageCalibrator.calcOffsets(calcAverages(commsSession.waveformMeter.getReading("V.ALL.MAG.INST")));
		currentVCalibrator.calcOffsets(calcAverages(commsSession.waveformMeter.getReading("I.ALL.MAG.INST")));

		// Read current with I inputs to get I offsets
		commsSession.configSettings.useVoltageCurrentInputs = false;
		// The input switch only reaches the device through this upload, so it must come before the
		// second reading.
		applyTestConfig();
		readMetersAfter(20);
		currentICalibrator.calcOffsets(calcAverages(commsSession.waveformMeter.getReading("I.ALL.MAG.INST")));			

		applyTestConfig();

		LOG.debug("Setting voltages to " + voltageCalibrator);
		LOG.debug("Setting I currents to " + currentICalibrator);
		LOG.debug("Setting V currents to " + currentVCalibrator);
	}

	public void calibrateVoltageInputGains(double vInputV, boolean useAC) throws Exception 
	{
		LOG.info("Calibrating voltage gains");
		calibrateInputGain(voltageCalibrator, vInputV, "V.ALL.MAG.INST", useAC);
		LOG.debug("Setting voltages to " + voltageCalibrator);
	}

	public void calibrateCurrentVoltageInputGains(double iInputV, boolean useAC) throws Exception 
	{
		LOG.info("Calibrating voltage-current gains");

		commsSession.configSettings.useVoltageCurrentInputs = true;
		calibrateInputGain(currentVCalibrator, iInputV, "I.ALL.MAG.INST", useAC);
		LOG.debug("Setting voltage Currents to " + currentVCalibrator);			
	}

	public boolean calibrateCurrentCurrentInputGainsWithAC(double iInputIRMS) throws Exception
	{
		LOG.info("Calibrating current-current gains");

		commsSession.configSettings.useVoltageCurrentInputs = false;			
		calibrateInputGain(currentICalibrator, iInputIRMS, "I.ALL.MAG.INST", true);
		LOG.debug("Setting current Currents to " + currentICalibrator);
		return true;
	}

	public void calibratePeakDetectorsWithLowV(double vInputPeakVoltage, boolean positiveDetectors) throws Exception 
	{
		LOG.info("Calibrating peak detector gains, step 1");

		// The low and high steps must use the same polarity, because the high step pairs its
		// reading with the point stored here.
		SingleInputCalibrator peakCalibrator = positiveDetectors ? posPeakCalibrator : negPeakCalibrator;
		String parameter =  positiveDetectors ? "VPOSPEAK..MAG.INST" : "VNEGPEAK..MAG.INST";
		peakCalibrator.uncalibrate();
		applyTestConfig();		
		readMetersAfter(10);

		// Only the first point is stored; nothing is written to the device until
		// calibratePeakDetectorsWithHighV completes the line.
		peakCalibrator.firstLinearCalibrationPoint(getSingleReading(commsSession.transientMeter, parameter), vInputPeakVoltage);
		LOG.info("Peak detector readings saved");
	}

	public void calibratePeakDetectorsWithHighV(double vInputPeakVoltage2, boolean positiveDetectors) throws Exception 
	{
		LOG.info("Calibrating peak detector gains, step 2");

		SingleInputCalibrator peakCalibrator = positiveDetectors ? posPeakCalibrator : negPeakCalibrator;
		String parameter =  positiveDetectors ? "VPOSPEAK..MAG.INST" : "VNEGPEAK..MAG.INST";
		readMetersAfter(3);
		peakCalibrator.secondLinearCalibrationPoint(getSingleReading(commsSession.transientMeter,parameter), vInputPeakVoltage2);

		commsSession.calibSettings.calibrationDate = new java.util.Date();
		applyTestConfig();
	}

	public void finish(String certificateName) throws IOException {
		commsSession.calibSettings.calibrationDate = new java.util.Date();
		commsSession.calibSettings.calibrationCertificate = certificateName;
		applyTestConfig();
		// Writes to current.calib once more, so the new certificate name and date are included.
		protocol.uploadPropertiesToFile(commsSession.calibSettings.asProperties(false), "current.calib");
	}

	/**
	 * Keeps only the first sample of each channel row, giving one value per channel.
	 */
	private double[] getSingleReading(RealtimeMeter meter, String parameter) throws Exception {
		double[][] samples = meter.getReading(parameter);
		double[] readings = new double[samples.length];
		for (int i=0;i<readings.length;i++) {
			readings[i] = samples[i][0];
		}
		return readings;
	}
	
	/**
	 * Unity gain is restored but offsets are kept, so readings are offset-corrected but unscaled;
	 * calcFullScale must run before calcGains because calcGains reads fullScale.
	 */
	private void calibrateInputGain(SingleInputCalibrator calibrator, double injectedValue, String waveName, boolean useAC) throws Exception
	{
		calibrator.setUnityGain();
		applyTestConfig();
		readMetersAfter(10);		

		double[][] waves = commsSession.waveformMeter.getReading(waveName);
		double[] effectiveReading = useAC ? calcRMSs(waves) : calcAverages(waves); 
		
		calibrator.calcFullScale(effectiveReading, injectedValue);
		calibrator.calcGains(effectiveReading, injectedValue);
		commsSession.calibSettings.calibrationDate = new java.util.Date();

		applyTestConfig();
	}

	/**
	 * Uploads the calibration as both test.calib and current.calib, resets the configuration to
	 * nominal values (ratios 1, 50 frequency, 230 declared voltage, no delta, no derived current)
	 * and applies it.
	 */
	public void applyTestConfig() throws IOException
	{
		protocol.uploadPropertiesToFile(commsSession.calibSettings.asProperties(false), "test.calib"); 
		protocol.uploadPropertiesToFile(commsSession.calibSettings.asProperties(false), "current.calib");

		// Reset ratios and nominal values for the test configuration
		for (int c=0;c<4;c++)
		{
			commsSession.configSettings.vtRatio=1;
			commsSession.configSettings.ctRatio=1;
		}
		commsSession.configSettings.frequency=50;
		commsSession.configSettings.vDeclaredAtTerminal=230;
		commsSession.configSettings.setDelta(false);			
		commsSession.configSettings.setDerivedCurrent(false,0);			
		protocol.uploadPropertiesToFile(commsSession.configSettings.asProperties(), "test.config");

		// Apply test config
		protocol.applyConfigMode();
		protocol.applyTestConfiguration();
	}

	private void readMetersAfter(int delaySeconds) throws IOException  {
		delayFor(delaySeconds);
		commsSession.readAllRealtimeMeters();		
	}

	/**
	 * Arithmetic mean of each channel row; e.g. samples 10, 14, 12 give 12.
	 */
	private double[] calcAverages(double[][] waves)	
	{
		double [] averages = new double[waves.length];
		for (int c=0;c<waves.length;c++)
		{
			averages[c] = 0;
			for (int s=0;s<waves[c].length;s++)
				averages[c] += waves[c][s];
			averages[c] /= waves[c].length;
		}
		return averages;
	}
	
	/**
	 * Root mean square of each channel row; e.g. samples 3, -3 give 3.
	 */
	private double[] calcRMSs(double[][] waves)	
	{
		double [] averages = new double[4];
		for (int c=0;c<waves.length;c++)
		{
			averages[c] = 0;
			for (int s=0;s<waves[c].length;s++)
				averages[c] += Math.pow(waves[c][s], 2);
			averages[c] = Math.sqrt(averages[c] / waves[c].length);
		}
		return averages;
	}

	class SingleInputCalibrator
	{
		public CalibSettingsParser.InputCalibrationSettings inputSettings;

		/**
		 * Balancing gain 16384 means a factor of one; toString divides by it to show the factor.
		 */
		private final int UNITY_BALANCINGGAIN = 16384;
		private final double ADC_FULLSCALE = 32767.0;
		public double fullScale;

		// Store first point for linear calibration
		private double firstInput;
		private double[] firstMeasured;

		public SingleInputCalibrator(CalibSettingsParser.InputCalibrationSettings inputSettings)
		{
			this.inputSettings = inputSettings;
		}

		public void uncalibrate()
		{
			for (int c=0;c<4;c++)
			{
				inputSettings.offset[c]=0; 
			}
			setUnityGain();
		}

		public void setUnityGain()
		{
			for (int c=0;c<4;c++)
			{
				inputSettings.balancingGain[c]=UNITY_BALANCINGGAIN;
			}
			inputSettings.rangingGain = 1.0;
		}

		/**
		 * Negates the zero-input average and rounds it; e.g. an average of 12.4 gives offset -12.
		 */
		public void calcOffsets(double[] zeroInputAverages)
		{
			for (int c=0;c<4;c++)
			{
				inputSettings.offset[c] = (int)Math.round(-zeroInputAverages[c]);
			}
		}

		/**
		 * Channels are balanced against the common ranging gain. E.g. input 230 read as 20000 and
		 * 19000: fullScale is 396.66, rangingGain 230/19000, so the 19000 channel gets 16384 and
		 * the 20000 channel gets 16384*19000/20000, rounded to 15565.
		 */
		public void calcGains(double[] measured, double input)
		{
			inputSettings.rangingGain = fullScale / ADC_FULLSCALE;
			for (int c=0;c<4;c++)
			{
				int dspGain = (int)Math.round((input * UNITY_BALANCINGGAIN) / measured[c] / inputSettings.rangingGain); 
				inputSettings.balancingGain[c] = Math.abs(dspGain); 
			}
		}

		/**
		 * Takes the largest per-channel full scale, so the least sensitive channel sets the range;
		 * e.g. input 230 read as 20000 gives 230*32767/20000 = 376.82.
		 */
		public void calcFullScale(double measuredADC[], double input)
		{
			fullScale = 0;
			for (int i=0;i < measuredADC.length;i++)
			{
				final double channelFullScale = Math.abs(input * ADC_FULLSCALE / measuredADC[i]);
				LOG.debug("Chan " + i  + ": ADC=" + measuredADC[i] + " Fullscale=" + channelFullScale);
				fullScale = Math.max(fullScale, channelFullScale);
			}
		}

		/**
		 * The array is kept by reference, not copied.
		 */
		public void firstLinearCalibrationPoint(double[] measured, double input)
		{
			firstInput = input;
			firstMeasured = measured;	
			LOG.debug("Measured peaks " + measured[0] + "  " + measured[1] + "  " + measured[2]  + "  " + measured[3]);
		}

		/**
		 * Fits a line through the two points per channel. E.g. (10, 1000) and (110, 11000) give
		 * gain 0.01 and offset 0; full scale 0.01*32767 = 327.67 is rounded up to 328, rangingGain
		 * is 328/32767, and balancing gain is 163.84*32767/328, rounded to 16368.
		 */
		public void secondLinearCalibrationPoint(double[] measured, double input)
		{

			double[] fullScales = new double[4];			
			double[] gains = new double[4];
			double[] offsets = new double[4];

			for (int c=0;c<4;c++)
			{				
				gains[c] = (input - firstInput) / (measured[c] - firstMeasured[c]);
				offsets[c] = firstMeasured[c] * gains[c] - firstInput;
				fullScales[c] = Math.abs(gains[c] * (ADC_FULLSCALE + Math.abs(offsets[c])));
			}

			fullScale = Math.ceil(getMax(fullScales));
			// A negative slope on channel 0 makes the ranging gain negative, which keeps the
			// balancing gains positive.
			inputSettings.rangingGain = (gains[0] < 0 ? -1.0 : 1.0 ) *  fullScale / ADC_FULLSCALE;			
			for (int c=0;c<4;c++)
			{
				inputSettings.offset[c] = (int)Math.round(offsets[c]);				
				inputSettings.balancingGain[c] = (int)Math.round(gains[c] * UNITY_BALANCINGGAIN / inputSettings.rangingGain);
			}

			LOG.debug("Peak fullScale = " + fullScale);
			LOG.debug("Resolution = " + inputSettings.rangingGain);
		}

		/**
		 * Derived from rangingGain rather than the fullScale field, so after the peak step it
		 * carries the sign of the ranging gain.
		 */
		public double getFullScale()
		{
			return inputSettings.rangingGain * ADC_FULLSCALE;
		}

		// Return largest of list of values
		private double getMax(double[] vals)
		{
			// Assumes at least one value; the loop starts from the second.
			double m = vals[0];
			for (int i=1;i<vals.length;i++)
				if (vals[i] > m) m = vals[i];
			return m;				
		}
		
		@Override
		public String toString()
		{
			String offsets = "Offsets:";
			String gains = "Balances:";
			// Offsets show raw; balances show as factors of unity gain, e.g. 15565 shows as about
			// 0.95.
			for (int c=0; c<4; c++) {
				offsets += " " + inputSettings.offset[c];
				gains += " " + inputSettings.balancingGain[c] /  (double) UNITY_BALANCINGGAIN;
			}
			return "Analog full scale: " + fullScale  + "\n" +			
			offsets + "\n" +
			gains + "\n" +
			"Gain/Resolution: " + inputSettings.rangingGain;
		}
	}

	/**
	 * Blocks the calling thread while the device settles before meters are read.
	 */
	public static void delayFor(int seconds) {
		try { Thread.sleep(1000 * seconds); } catch (Exception e) {}
	}
}
