/*
 * Holds ADC calibration for three phases and reads or writes it as a fixed binary record. Offsets
 * are signed bytes and gains are doubles; readings are converted by gain alone.
 */
package com.melvanix.recorders.provo2;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class ProvoCalib {
		public boolean calibValid = false;
		public Date calibDate = new Date(0);
		public int adcOffset[] = new int[3];
		public double adcGain[] = new double[3];
		public String calibrator = "";
		public String location = "";
		
		/**
		 * Whether the values are valid (reasonable) - used for detecting corrupted calibrations.
		 */
		public boolean isValid() {
			// Calendar months are zero-based, so both bounds fall on the first of February. Fields
			// not set here keep the current time's values.
			Calendar testTime = Calendar.getInstance();
			testTime.set(1994, 1, 1);
			if (calibDate.before(testTime.getTime())) return false;
			testTime.set(2100, 1, 1);
			if (calibDate.after(testTime.getTime())) return false;

			for (int p = 0; p < adcGain.length; p++) {	
				// Gains must lie in 0.1 to 0.5 and offsets in -20 to 20, both inclusive.
				if ((adcGain[p] < 0.1) || (adcGain[p] > 0.5)) return false;
				if ((adcOffset[p] < -20) || (adcOffset[p] > 20)) return false;
			}
			
			return true;
		}
		
		public double calibrateAdc(int phase, int adcReading)
		{
			return adcReading * adcGain[phase];
		}
		
		public int unCalibrateAdc(int phase, double reading)
		{
			// Truncates toward zero: reading 1.0 with gain 0.3 gives 3.33, stored as 3.
			return (int) (reading / adcGain[phase]);
		}
		
		public void read(LittleEndianDataInputStream in) throws IOException {
			for (int p = 0; p < adcOffset.length;p++)
				adcOffset[p] = in.readByte();
			calibValid = in.readBoolean();
			
			for (int p = 0; p < adcGain.length;p++)
				adcGain[p] = in.readDouble();
			in.read(unusedDoublesBuffer);
			
			calibrator = in.readDelphiShortString(21);
			location = in.readDelphiShortString(21);
			calibDate = in.readDelphi32DateTime();
		}
		/**
		 * read fills this static buffer, which every instance shares, and write emits it. The
		 * written bytes are what the last read left, or zeros before any read.
		 */
		private static byte[] unusedDoublesBuffer = new byte[24];
		public void write(LittleEndianDataOutputStream out) throws IOException {
			for (int p = 0; p < adcOffset.length;p++)
				out.writeByte( adcOffset[p]);
			out.writeBoolean(calibValid);
			
			for (int p = 0; p < adcGain.length;p++)
				out.writeDouble(adcGain[p]);
			out.write(unusedDoublesBuffer);
			
			out.writeDelphiShortString(calibrator, 21);
			out.writeDelphiShortString(location, 21);
			out.writeDelphi32DateTime( calibDate);
		}
		
		// Pads the written calibration with zeros up to the given size.
		public void write(LittleEndianDataOutputStream out, int size) throws IOException {
			this.write(out);
			// Padding assumes a 102-byte record: 3 offsets, the flag, 3 gains, 24 spare bytes, two
			// 21-byte strings and an 8-byte date. A size under 102 throws
			// NegativeArraySizeException.
			out.write(new byte[size-(3*1+1+3*8+24+42+8)]);
		}
}
