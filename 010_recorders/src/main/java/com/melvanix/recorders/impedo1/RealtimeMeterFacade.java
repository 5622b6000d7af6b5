package com.melvanix.recorders.impedo1;

import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.util.math.Complex;

/** Contains the results of several realtime meter queries, formatting the results into typed variables. */
public class RealtimeMeterFacade
{
	/**
	 * These thresholds are compared with the 3-second vRMS and iRMS filled by refresh().
	 */
	public double 	insignificantVrmsThreshold = 20.0;	// volts, used to decide if a signal is significant
	public double 	insignificantIrmsThreshold = 0.01;	// amps, used to decide if a signal is significant
	private RealtimeMeter cycleRMSMeter;
	private RealtimeMeter sec3Meter;
	private RealtimeMeter waveMeter;
	private RealtimeMeter vHarmonicsMeter;
	private RealtimeMeter iHarmonicsMeter;
	private ConfigSettingsParser config;

	public RealtimeMeterFacade( 
			ConfigSettingsParser 	configSettings
			,RealtimeMeter 	cycle
			,RealtimeMeter 	sec3
			,RealtimeMeter 	waves
			,RealtimeMeter 	vHarms
			,RealtimeMeter 	iHarms
	)
	{
		this.config				= configSettings;
		this.cycleRMSMeter 		= cycle;
		this.sec3Meter 			= sec3;
		this.waveMeter			= waves;
		this.vHarmonicsMeter	= vHarms;
		this.iHarmonicsMeter	= iHarms;
	}

	// NB the CYCLE queries for angle measurements (eg V.1.RE.RMS) return complex conjugates, so we undo this
	// by negating the imaginary part
	public Complex[] 	vFund 		= new Complex[ 4 ];		// fundamental voltage phasor
	public Complex[] 	iFund 		= new Complex[ 4 ];		// fundamental current phasor
	public double[]		vAngleRelative = new double[ 4 ];	// [deg] (1 is always zero) Angle w.r.t. reference voltage (ie V1, phase a).
	public double[]		iAngleRelative = new double[ 4 ];	// [deg] Angle w.r.t. reference voltage (ie V1, phase a).
	public double[]		iLagAngle	= new double[ 4 ];		// [deg] Angle w.r.t. voltage. Positive value meaning the current lags the voltage...
	public double[] 	vRMS 		= new double[ 4 ];		// [V]
	public double[] 	vAsRatio	= new double[ 4 ];		// [ratio e.g. 0.9 = 10% sag] as a ratio of the declared terminal voltage
	public double[] 	iRMS		= new double[ 4 ];		// [A]
	public double[]		flickerPerceptability = new double[ 4 ];
	
	/* The wave form, accessed as wave[ channelIdx ][ sampleIdx ] */
	public double[][] vWaveform, iWaveform;
	public double frequency;
	
	public double vUnbalance, iUnbalance;

	// Totals from the 3 second meter
	public double[]		vTHDOdd		= new double[ 4 ];	// [V] total harmonic voltage from odd harmonics
	public double[]		vTHDEven	= new double[ 4 ];	// [V] total harmonic from even harmonics
	public double[]		vTHDInter	= new double[ 4 ];	// [V] total harmonic from interharmonics 
	public double[]		vTHD		= new double[ 4 ];	// [V] total harmonic voltage

	public double[]		iTHDOdd		= new double[ 4 ];	// [A] total harmonic current from odd harmonics
	public double[]		iTHDEven	= new double[ 4 ];	// [A] total harmonic from even harmonics
	public double[]		iTHDInter	= new double[ 4 ];	// [A] total harmonic from interharmonics 
	public double[]		iTHD		= new double[ 4 ];	// [A] total harmonic current

	public Complex[] 	sRMS 		= new Complex[ 4 ];		// [VA] volt-amps
	public Complex[] 	sFund 		= new Complex[ 4 ];		// [VA]
	public double[] 	pfRMS 		= new double[ 4 ];		// [0..1] power factor for the sRMS above, ranged 0 and 1
	public String[]		powerChannelCurrentSource = new String[ 4 ]; // the current channel used for power, eg "I1" or "-I2"; empty if none

	public Complex			sRMSTotal; 						// [VA]
	public double			pfTotalRMS;						// [0..1]
	
	/** Returns true if RMS voltage is insignificant given the user parameter. Uses the 3 second RMS value. */
	public boolean voltageIsInsignificant( int channel )
	{
		return vRMS[ channel ] < insignificantVrmsThreshold;
	}
	/** Returns true if RMS current is insignificant given the user parameter. Uses the 3 second RMS value. */
	public boolean currentIsInsignificant( int channel )
	{
		return iRMS[ channel ] < insignificantIrmsThreshold;
	}
	/** Returns true if RMS power will be insignificant given the user parameter, the channel is invalid, or one of the
	 * channels will be insignificant given the user parameters. Uses the 3 second RMS value. */
	public boolean powerIsInsignificant( int channel )
	{
		// A power channel may take its current from another channel, so current significance is
		// tested on pChan, not on channel.
		int pChan = config.getIChannelForPowerChannel( channel );
		if( pChan < 0 ) return true; // no valid current channel found
		return vRMS[ channel ] < insignificantVrmsThreshold 
			|| iRMS[ pChan ] < insignificantIrmsThreshold;
	}
	/** Returns true if the channel is the configured derived current channel */
	public boolean currentIsDerived( int channel )
	{
		return config.getDerivedCurrent() == channel;
	}
	
	/** Harmonic voltage magnitude */
	public double[][] 	harmVMag 			= new double[ 64 ][ 4 ]; 	// [V]
	/** as earlier but as a percentage of the fundamental voltage magnitude */
	public double[][] 	harmVPerc 			= new double[ 64 ][ 4 ]; 	// [%]
	/** Harmonic current magnitude */
	public double[][] 	harmIMag 			= new double[ 64 ][ 4 ]; 	// [A]
	/** as earlier but with fundamental current */
	public double[][] 	harmIPerc 			= new double[ 64 ][ 4 ]; 	// [%]
	/** [VA] HARMONIC ONLY */
	public Complex[][]	sHarmonic 			= new Complex[ 64 ][ 4 ]; 
	
	/** Interharmonic voltage magnitude */
	public double[][] 	iHarmVMag 		= new double[ 64 ][ 4 ]; 	// [V]
	/** as earlier but as a percentage of the fundamental voltage magnitude */
	public double[][] 	iHarmVPerc 		= new double[ 64 ][ 4 ]; 	// [%]
	/** Interharmonic current magnitude */
	public double[][] 	iHarmIMag 		= new double[ 64 ][ 4 ]; 	// [A]
	/** as earlier but with fundamental current */
	public double[][] 	iHarmIPerc 		= new double[ 64 ][ 4 ]; 	// [%]
	/** [VA] INTERHARMONIC ONLY */
	public Complex[][] 	sInterHarmonic 	= new Complex[ 64 ][ 4 ]; 
	
	public double[]		harmMaxVPerc		= new double[ 4 ];
	public double[] 	harmMaxIPerc		= new double[ 4 ];
	public double[] 	harmMaxWatt			= new double[ 4 ];

	public void refreshHarmonics() throws Exception
	{
		// The maxima are reset on each call because they accumulate over every harmonic and
		// interharmonic below.
		for( int c = 0; c < 4; c++ )
		{
			harmMaxVPerc[ c ] = 0.0;
			harmMaxIPerc[ c ] = 0.0;
			harmMaxWatt[ c ] = 0.0;
		}

		// Harmonic 1 is the base for every percentage. A fundamental under 1 V or 0.01 A gives 0%
		// rather than a division by a near-zero value.
		double[][] raw_V1 = vHarmonicsMeter.getReading( "V.1.MAG.RMS" );
		double[][] raw_I1 = iHarmonicsMeter.getReading( "I.1.MAG.RMS" );
		for( int harmon = 0; harmon < 64; harmon++ )
		{
			double[][] raw_V = vHarmonicsMeter.getReading( "V."+ harmon +".MAG.RMS" ) ;
			double[][] raw_I = iHarmonicsMeter.getReading( "I."+ harmon +".MAG.RMS" ) ;
			double[][] raw_Watt = iHarmonicsMeter.getReading( "S."+ harmon +".RE.AVE" ) ;
			double[][] raw_Vars = iHarmonicsMeter.getReading( "S."+ harmon +".IM.AVE" ) ;
			for( int i = 0; i < 4; i++ )
			{
				harmVMag[ harmon ][ i ] = raw_V[ i ][ 0 ];
				// For example, a harmonic of 12 V over a 240 V fundamental gives 5%.
				harmVPerc[ harmon ][ i ] = raw_V1[ i ][ 0 ] < 1.0 ? 0 : 100.0 * harmVMag[ harmon ][ i ] / raw_V1[ i ][ 0 ]; // ASPOLLY
				harmIMag[ harmon ][ i ] = raw_I[ i ][ 0 ];
				harmIPerc[ harmon ][ i ] = raw_I1[ i ][ 0 ] < 0.01 ? 0 : 100.0 * harmIMag[ harmon ][ i ] / raw_I1[ i ][ 0 ]; // ASPOLLY but not as fully-kitted out
				sHarmonic[ harmon ][ i ] = new Complex( raw_Watt[ i ][ 0 ], raw_Vars[ i ][ 0 ] );
				// The fundamental is left out of the maxima, since its own percentage is 100
				// whenever its base passes the threshold. Harmonic 0 is still included.
				if( harmon != 1 )
				{
					harmMaxVPerc[ i ] = Math.max( harmMaxVPerc[ i ] , harmVPerc[ harmon ][ i ] );
					harmMaxIPerc[ i ] = Math.max( harmMaxIPerc[ i ] , harmIPerc[ harmon ][ i ] );
					harmMaxWatt[ i ] = Math.max( harmMaxWatt[ i ] , Math.abs( sHarmonic[ harmon ][ i ].getReal() ) );
				}
			}
			
			raw_V = vHarmonicsMeter.getReading( "V.I"+ harmon +".MAG.RMS" ) ;
			raw_I = iHarmonicsMeter.getReading( "I.I"+ harmon +".MAG.RMS" ) ;
			raw_Watt = iHarmonicsMeter.getReading( "S.I"+ harmon +".RE.AVE" ) ;
			raw_Vars = iHarmonicsMeter.getReading( "S.I"+ harmon +".IM.AVE" ) ;
			for( int i = 0; i < 4; i++ )
			{
				iHarmVMag[ harmon ][ i ] = raw_V[ i ][ 0 ];
				iHarmVPerc[ harmon ][ i ] = raw_V1[ i ][ 0 ] < 1.0 ? 0 : 100.0 * iHarmVMag[ harmon ][ i ] / raw_V1[ i ][ 0 ];
				iHarmIMag[ harmon ][ i ] = raw_I[ i ][ 0 ];
				iHarmIPerc[ harmon ][ i ] = raw_I1[ i ][ 0 ] < 0.01 ? 0 : 100.0 * iHarmIMag[ harmon ][ i ] / raw_I1[ i ][ 0 ]; // ASPOLLY but not as fully-kitted out
				sInterHarmonic[ harmon ][ i ] = new Complex( raw_Watt[ i ][ 0 ], raw_Vars[ i ][ 0 ] );
				harmMaxVPerc[ i ] = Math.max( harmMaxVPerc[ i ] , iHarmVPerc[ harmon ][ i ] );
				harmMaxIPerc[ i ] = Math.max( harmMaxIPerc[ i ] , iHarmIPerc[ harmon ][ i ] );
				harmMaxWatt[ i ] = Math.max( harmMaxWatt[ i ] , Math.abs( sInterHarmonic[ harmon ][ i ].getReal() ) );
			}
		}
	}
	
	public void refresh() throws Exception
	{
		double[][] raw_vRe = cycleRMSMeter.getReading( "V.1.RE.RMS" );
		double[][] raw_vIm = cycleRMSMeter.getReading( "V.1.IM.RMS" );
		double[][] raw_iRe = cycleRMSMeter.getReading( "I.1.RE.RMS" );
		double[][] raw_iIm = cycleRMSMeter.getReading( "I.1.IM.RMS" );
		
		double[][] raw_vRMS = sec3Meter.getReading( "V.ALL.MAG.RMS" );
		double[][] raw_pRMS = sec3Meter.getReading( "P.ALL.MAG.AVE" );
		double[][] raw_iRMS = sec3Meter.getReading( "I.ALL.MAG.RMS" );

		double[][] raw_sFundRe = sec3Meter.getReading( "S.1.RE.AVE" );
		double[][] raw_sFundIm = sec3Meter.getReading( "S.1.IM.AVE" );

		double[][] raw_vTHDOdd = sec3Meter.getReading( "VTHD.ODD.MAG.RMS" );
		double[][] raw_vTHDEven = sec3Meter.getReading( "VTHD.EVEN.MAG.RMS" );
		double[][] raw_vTHDInter = sec3Meter.getReading( "VTHD.INTER.MAG.RMS" );

		double[][] raw_iTHDOdd = sec3Meter.getReading( "ITHD.ODD.MAG.RMS" );
		double[][] raw_iTHDEven = sec3Meter.getReading( "ITHD.EVEN.MAG.RMS" );
		double[][] raw_iTHDInter = sec3Meter.getReading( "ITHD.INTER.MAG.RMS" );
		double[][] raw_flickerPerceptability  = sec3Meter.getReading( "VFLICKER.ALL.MAG.INST" );
		if( raw_flickerPerceptability == null )
		{
			// When the flicker reading is absent, all four channels report zero.
			raw_flickerPerceptability = new double[][]{ {0}, {0}, {0}, {0} };
		}

		double[][] raw_period = sec3Meter.getReading( "PERIOD..MAG.ACCUM" );
		double[][] raw_cycles = sec3Meter.getReading( "CYCLECOUNT..MAG.ACCUM" );
		vUnbalance = sec3Meter.getReading( "VUNBALANCE.1.MAG.RMS" )[0][0];
		iUnbalance = sec3Meter.getReading( "IUNBALANCE.1.MAG.RMS" )[0][0];
		// Cycles counted divided by the accumulated period. For example, 150 cycles over a period
		// total of 3.0 gives 50.
		frequency = raw_cycles[ 0 ][ 0 ] / raw_period[ 0 ][ 0 ];

		for( int i = 0; i < 4; i++ )
		{
			vFund[ i ] = new Complex( raw_vRe[ i ][ 0 ], -raw_vIm[ i ][ 0 ] );
			iFund[ i ] = new Complex( raw_iRe[ i ][ 0 ], -raw_iIm[ i ][ 0 ] );
			vRMS[ i ] = raw_vRMS[ i ][ 0 ];
			iRMS[ i ] = raw_iRMS[ i ][ 0 ];
			flickerPerceptability[ i ] = raw_flickerPerceptability[ i ][ 0 ];
			vTHDOdd[ i ] = raw_vTHDOdd[ i ][ 0 ];
			vTHDEven[ i ] = raw_vTHDEven[ i ][ 0 ];
			vTHDInter[ i ] = raw_vTHDInter[ i ][ 0 ];
			iTHDOdd[ i ] = raw_iTHDOdd[ i ][ 0 ];
			iTHDEven[ i ] = raw_iTHDEven[ i ][ 0 ];
			iTHDInter[ i ] = raw_iTHDInter[ i ][ 0 ];
			sFund[ i ] = new Complex( raw_sFundRe[ i ][ 0 ], raw_sFundIm[ i ][ 0 ] );
		}

		for( int i = 0; i < 4; i++ )
		{
			// For example, 216 V with a declared 230 V and vtRatio 1 gives about 0.94.
			vAsRatio[ i ] = vRMS[ i ] / ( config.vDeclaredAtTerminal * config.vtRatio );
			// Angles are taken against channel 0's fundamental voltage, so vAngleRelative[0] is
			// always 0.
			vAngleRelative[ i ] = normaliseAngle( vFund[ i ].getAngle() - vFund[ 0 ].getAngle() );
			iAngleRelative[ i ] = normaliseAngle( iFund[ i ].getAngle() - vFund[ 0 ].getAngle() );
			// Voltage angle minus current angle, so the value is positive when the current lags.
			iLagAngle[ i ] = normaliseAngle( vFund[ i ].getAngle() - iFund[ i ].getAngle() );
			// The components combine as a root of squares. For example, 3, 4 and 0 give 5.
			vTHD[ i ] = rootOfSquares( new double[]{ vTHDOdd[ i ], vTHDEven[ i ], vTHDInter[ i ] } );
			iTHD[ i ] = rootOfSquares( new double[]{ iTHDOdd[ i ], iTHDEven[ i ], iTHDInter[ i ] } );
			int iChan = config.getIChannelForPowerChannel( i ); 
			// For example, current channel index 1 inverted gives "-I2". No channel gives "".
			powerChannelCurrentSource[ i ] = iChan < 0 ? "" :
				( config.isSourceIChannelInverted( i ) ? "-I" : "I" ) 
					+ (iChan+1); 
			// With no current channel the apparent power falls back to the real power, so the
			// phasor carries no reactive part.
			sRMS[ i ] = estimateRMSPhasor( vRMS[ i ], iChan < 0 ? 0.0 : iRMS[ iChan ], raw_pRMS[ i ][ 0 ], sFund[ i ] );
			pfRMS[ i ] = calcPF( sRMS[ i ] );
		}

		vWaveform = waveMeter.getReading("V.ALL.MAG.INST" );
		iWaveform = waveMeter.getReading("I.ALL.MAG.INST" );

		// The total sums channels 0 to 2 only. The fourth channel is not included.
		sRMSTotal = sRMS[ 0 ].add( sRMS[ 1 ].add( sRMS[ 2 ] ) );
		pfTotalRMS = calcPF( sRMSTotal );
	}

	/**
	 * The real part is the measured average power. The magnitude is V*I, raised to P if smaller,
	 * and the reactive sign follows the fundamental's. For example, 230 V, 10 A and 2000 W give
	 * |S| 2300 and Q about 1136.
	 */
	private static Complex estimateRMSPhasor( double vRMS, double iRMS, double pRMS, Complex s )
	{
		double re = pRMS;
		double va = Math.max( vRMS * iRMS, pRMS );
		double im = Math.sqrt( Math.abs( va*va - re*re ) );
		if( s.getImaginary() < 0 ) im = -im;
		return new Complex( re, im );
	}

	private static double rootOfSquares( double [] a )
	{
		double 	accum = 0;
		for( int i = 0; i < a.length; i++ ) accum += a[ i ] * a[ i ];
		return Math.sqrt(  accum );
	}

	private static double calcPF( Complex power )
	{
		// Zero apparent power is reported as a power factor of 1.0.
		if( power.abs() == 0.0 ) return 1.0; // no power flowing
		double pf = Math.abs( power.getReal() / power.abs() );
		return pf > 1.0 ? 1.0 : pf;
	}

	/**
	 * Given an angle in radians, return a normalised angle (in degrees), so that it is between -180 degrees 
	 * and 180 degrees.
	 * @param radians angle in radians
	 * @return angle in degrees between -180 and +180
	 */
	private static double normaliseAngle( double radians )
	{
		// The result lies in -180..180 inclusive. For example, -200 becomes 160 and 540 becomes
		// 180.
		double degrees = Math.toDegrees( radians );
		while( degrees < -180 ) degrees += 360.0;
		while( degrees >  180 ) degrees -= 360.0;
		return degrees;
	}

}
