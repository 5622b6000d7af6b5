/*
 * Holds one status reply from the recorder and converts it to and from its little-endian wire
 * form. read decodes fields in a fixed order, calibrating ADC readings per phase through
 * ProvoCalib and deriving the clock lag from the config date. write emits the same order with
 * uncalibrated values, so both methods must change together. The storage-position methods turn the
 * circular memory counters into a linear, ever-increasing position.
 */
package com.melvanix.recorders.provo2;

import java.io.IOException;
import java.util.Date;

public class ProvoStatus
{
    public double[] vRms = new double[3];
    public int memSize, memPosition, memWrapCount;
    public boolean memFull;
    public long secondCount;
    public boolean activeHSProfile;
    public int[] eventsSinceConfig = new int[3];
    public long activeSeconds;
    public int period, lowestBatteryV, highestBatteryV;
    public double[][] waveform = new double[3][ProvoProtocol.NUM_SAMPLES_PER_CYCLE];
    /**
     * Milliseconds of recorder time minus PC time at the reply; derived in read and never written.
     */
    public long timeLag;

    public long getStoragePosition()
    {
        // Casting memSize to long before multiplying avoids int overflow; memSize 4000, wrap count
        // 2 and position 300 give 8300.
        return memPosition + (long)memSize * memWrapCount;
    }

    /**
     * Returns position of earliest event, or {@code 0} if storage buffer has not yet wrapped.
     * @param safetyBuffer  from first saved event to include an estimate of unsaved events
     */
    public long getEarliestStoragePosition(int safetyBuffer)
    {
    	// Before the first wrap the result is negative and clamps to 0, e.g. 1000 - 4000 + 20.
    	return Math.max(0, getStoragePosition() - memSize + safetyBuffer);
    }
    
    public int getTotalEventsSinceConfig()
    {
        int total = 0;
    	for (int i=0; i<eventsSinceConfig.length; i++)
            total += eventsSinceConfig[i];
        return total;
    }

    public void read(LittleEndianDataInputStream in, ProvoCalib calib,
    		ProvoConfig config, Date replyTimestamp) throws IOException {
    	for (int i=0; i<3; i++)
            vRms[i] = calib.calibrateAdc(i, in.readShort());

        // Unsigned shorts, so these lie in 0..65535.
        memSize = in.readUnsignedShort();
        memPosition = in.readUnsignedShort();
        memWrapCount = in.readUnsignedShort();

        memFull = in.readBoolean();

        // secondCount is long, so secondCount * 1000 below is computed in long; config must
        // already hold a non-null configDate.
        secondCount = in.readInt();

        // timeLag = recorderTime - pcTime
        // recorderTime = configDate + secondCount * 1000
        timeLag = config.configDate.getTime() + secondCount * 1000 - replyTimestamp.getTime();

        activeHSProfile = in.readBoolean();
        for (int i=0; i<3; i++)
            eventsSinceConfig[i] = in.readUnsignedShort();
        activeSeconds = in.readInt();

        period = in.readUnsignedShort();
        lowestBatteryV = in.readShort();
        highestBatteryV = in.readShort();

        // The first index is the phase, and it selects the calibration channel.
        for (int p=0; p<waveform.length; p++)
        	for (int s=0; s<waveform[p].length; s++)
        		waveform[p][s] = calib.calibrateAdc(p, in.readShort());
    }

    public void write(LittleEndianDataOutputStream out, ProvoCalib calib) throws IOException {
    	for (int i=0; i<3; i++)
            out.writeShort(calib.unCalibrateAdc(i, vRms[i]));

        out.writeShort(memSize);
        out.writeShort(memPosition);
        out.writeShort(memWrapCount);

        out.writeBoolean(memFull);

        // Only the low 32 bits are written, matching the readInt in read.
        out.writeInt((int)secondCount);

        out.writeBoolean(activeHSProfile);
        for (int i: eventsSinceConfig) out.writeShort(i);
        out.writeInt((int)activeSeconds);

        out.writeShort(period);
        out.writeShort(lowestBatteryV);
        out.writeShort(highestBatteryV);

        for (int p=0; p<waveform.length; p++)
        	for (int s=0; s<waveform[p].length; s++)
                out.writeShort(calib.unCalibrateAdc(p, waveform[p][s]));
    }

    /**
     * The fixed fields take 34 bytes, and the padding assumes the whole record, waveform included,
     * takes 130. Example: size 250 gives 120 zero bytes; size below 130 makes the array size
     * negative and throws.
     */
    public void write(LittleEndianDataOutputStream out, ProvoCalib calib, int size) throws IOException {
        write(out, calib);
    	out.write(new byte[size-130]);
    }
}
