/*
 * Decodes a live status packet into raw readings and derived values using the given calibration
 * and configuration. read must run before any getter that relies on its fields. calcHarmonics
 * works on the waveform array and also needs vRms from read to suppress harmonics on phases with
 * low voltage.
 */
package com.melvanix.recorders.vecto1;

import com.melvanix.recorders.provo2.LittleEndianDataInputStream;
import com.melvanix.util.math.Fourier;

import java.io.IOException;
import java.util.Date;

public class VectoStatus {	
	/*
	 * Raw status packet variables
	 */
	public double[] vRmsPrimary=new double[3];
	public double[] vRmsPercentageOfDeclared=new double[3];
	public double[] vAngleRelative=new double[3];
	public double frequency;
	public double vUnbalance;
	public double[] vRms=new double[3];
	public double[] vPeak=new double[3];
	public double[] vTHD =new double[3];
	public double[] vMag =new double[3];
	public double[] vAngle =new double[3];
	public int secondsSinceUnHalt;
	public int memIndex;
	public int memEnd;
	public int memWrapCount;
	public boolean saturated;
	public boolean freqLocked;
	public boolean halted;
	public double cyclePeriod;

	public int eventInfoArrayStart;
	public boolean[] vrInTrigger=new boolean[8];
	public int[] vrNumEventsRecorded=new int[8];
	public int[] vrSlotMemUsed=new int[8];
	public int badShutdownCount;
	
	/*
	 * Processed variables
	 */
	public double[][] waveform=new double[3][VectoProtocol.NUM_SAMPLES_PER_CYCLE];
	public double[][] harmonicsVolt=new double[3][64];
	public double[][] harmonicsMag =new double[3][2*64];
	public long timeLag;

	/**
	 * memEnd is cast to long before the multiplication so large wrap counts do not overflow int.
	 * For example, index 300, end 1000 and 2 wraps give 2300.
	 */
	public long getStoragePosition() {
		return memIndex+(long)memEnd*memWrapCount;
	}
	public double getVfundRealPart(int phase){
		return vMag[phase]*Math.cos(vAngle[phase]*Math.PI/180.0);
	}
	public double getVfundImagPart(int phase){
		return vMag[phase]*Math.sin(vAngle[phase]*Math.PI/180.0);
	}
	
	
	/**
	 * Assumes input stream is positioned at start of status packet
	 */	
	public void read(LittleEndianDataInputStream in, VectoCalib calib, VectoConfig config, Date replyTimestamp) throws IOException {
		// Fields are read in the packet's fixed order, and every read advances the stream, so this
		// order must match the packet layout.
		for(int i=0;i<vPeak.length;i++){
			vPeak[i]=calib.calibrateImpulse(i,in.readInt());			
		}
		for(int i=0;i<vRms.length;i++){
			vRms[i]=calib.calibrateAdc(i,in.readInt());
			vRmsPrimary[i]=vRms[i]*config.vtRatio;	
			vRmsPercentageOfDeclared[i]=100.0*vRms[i]/config.declaredV;
		}
		for(int i=0;i<vMag.length;i++){
			vMag[i]=config.vtRatio*calib.calibrateAdc(i,in.readInt());			
		}
		for(int i=0;i<vAngle.length;i++){			
			vAngle[i]=in.readInt()/10.0;
			// vAngle[0] is set earlier in the same pass, so phase 0 is always relative 0.
			vAngleRelative[i]=vAngle[i]-vAngle[0];
		}
		
		
		
		secondsSinceUnHalt=in.readInt();
		// Time the status reply lags behind the recorder clock. For example, a reply 10,000 ms
		// after configDate with 8 seconds since unhalt gives 2000 ms.
		timeLag=replyTimestamp.getTime()-config.configDate.getTime()-secondsSinceUnHalt*1000L;
		
		memIndex=in.readInt();
		memEnd=in.readInt();
		memWrapCount=in.readInt();
		
		saturated=in.readBoolean();
		freqLocked=in.readBoolean();
		halted=in.readBoolean();
		
		// The period is read in nanoseconds, so a raw 20,000,000 gives 0.02 s and 50 Hz. A zero
		// period gives infinite frequency.
		cyclePeriod=in.readInt()/1e9;
		frequency=1.0/cyclePeriod;
		
		vUnbalance = 100.0f*in.readFloat();
		
		for(int i=0;i<vTHD.length;i++){
			vTHD[i] = 100.0f*in.readFloat()*Math.sqrt(2);
		}		
		
		eventInfoArrayStart=in.readUnsignedByte();
		// The packet must report 8 event slots to match the arrays below; any other count throws.
		if(in.readUnsignedByte()!=8){
			throw new IOException("Bad config");
		}
				
		for(int i=0;i<vrInTrigger.length;i++){
			vrInTrigger[i]=in.readBoolean();
		}

		for(int i=0;i<vrNumEventsRecorded.length;i++){
			vrNumEventsRecorded[i]=in.readInt();
		}
		for(int i=0;i<vrSlotMemUsed.length;i++){
			vrSlotMemUsed[i]=in.readInt();
		}
		
		badShutdownCount=in.readInt();
		
	}
	/**
	 * One memory length before the current position, plus the buffer, clamped at 0. For example,
	 * 2300 - 1000 + 50 gives 1350.
	 */
	public long getEarliestStoragePosition(int safetyBuffer) {
		return Math.max(0,getStoragePosition()-memEnd+safetyBuffer);
	}
	/**
	 * The slot is the ID offset by eventInfoArrayStart, and IDs outside the 8 slots report false.
	 */
	public boolean isInTrigger(byte vrId){
		int slot=vrId-eventInfoArrayStart;
		if(slot>=0 && slot<vrInTrigger.length){
			return vrInTrigger[slot];			
		}else{
			return false;
		}
	}
	public int getNumEventsRecorded(byte vrId){
		int slot=vrId-eventInfoArrayStart;		
		if(slot>=0 && slot<vrNumEventsRecorded.length){
			return vrNumEventsRecorded[slot];			
		}else{
			return 0;
		}		
	}
	/**
	 * Unlike the two methods above, the slot comes from config.getSlotOf.
	 */
	public int getEventsSize(VectoConfig config, byte vrId){
		int slot=config.getSlotOf(vrId);
		if(slot>=0 && slot<vrSlotMemUsed.length){
			return vrSlotMemUsed[slot];			
		}else{
			return 0;
		}
	}	

	/**
	 * For each phase, the first 64 FFT outputs are divided by sqrt(2) and expressed as a
	 * percentage of index 1, the fundamental.
	 */
	public void calcHarmonics() {
		for(int i=0;i<waveform.length;i++){
			double[] copy=new double[waveform[i].length];
			System.arraycopy(waveform[i],0,copy,0,waveform[i].length);
			double[] result = Fourier.realFFT(copy, 7);
			
			for(int j=0;j<harmonicsVolt[i].length;j++){
				harmonicsVolt[i][j]=result[j]/Math.sqrt(2);
			}
			
			for(int j=0;j<harmonicsVolt[i].length;j++){
				harmonicsMag[i][j]=100.0*harmonicsVolt[i][j]/harmonicsVolt[i][1];
			}
		}
		
		suppressHarmonisOnLowFundamental(10);
	}

	/**
	 * Phases below the threshold have all 128 entries zeroed, and the fundamental is then set to
	 * 100.
	 */
	private void suppressHarmonisOnLowFundamental(double thresholdV) {
		for(int phase=0;phase<waveform.length;phase++){
			if(vRms[phase]<thresholdV){
				for(int h=0;h<harmonicsMag[phase].length;h++){
					harmonicsMag[phase][h]=0;
				}
				harmonicsMag[phase][1]=100; //Fundamental
			}
		}			
	}
}
