/*
 * Speaks the Vecto message protocol through one CommsPacketDispatcher built on a Transport. Each
 * operation writes its request into the dispatcher's outgoing payload and sends one message id. It
 * then parses the dispatcher's reply payload into calibration, configuration, scratch text,
 * status, waveform or storage data. Every public method that exchanges messages is synchronized,
 * so one request's writes and its reply reads are never interleaved with another's. abortRetrieval
 * is deliberately unsynchronized so that another thread can stop a running retrieve. Static
 * helpers convert between Java dates and the recorder's second counts.
 */
package com.melvanix.recorders.vecto1;

import com.melvanix.comms.transports.Transport;
import com.melvanix.recorders.provo2.CommsPacketDispatcher;
import com.melvanix.recorders.provo2.LittleEndianDataInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class VectoProtocol
{
	private static final Logger LOG = Logger.getLogger(VectoProtocol.class);

	
	public VectoProtocol(Transport transport) {
		this(transport, 2);
	}


	/**
	 * The retry count is stored on the dispatcher, which every exchange made through this object
	 * shares.
	 */
	public VectoProtocol(Transport transport, int retries) {
		comms = new CommsPacketDispatcher(transport);
		comms.retries = retries;
	}

	
	public CommsPacketDispatcher getCommsPacketDispatcher() {
		return comms;
	}


	/**
	 * Sends GetID and keeps the reply only when its instrument ID equals PROTOCOLID_VECTO; any
	 * other instrument yields null, not an exception.
	 */
	public synchronized CommsPacketDispatcher.ReplyDetails search() throws IOException
	{
		comms.retriedTxRx(MESSAGEID_GetID);
		if (comms.latestReply.instrumentID != PROTOCOLID_VECTO)
			return null;
		else
			return comms.latestReply;
	}
	

	/**
	 * This is the multi-reply form of search. Only the first reply's instrument ID is checked, and
	 * no replies or a mismatch give an empty array, never null.
	 */
	public synchronized CommsPacketDispatcher.ReplyDetails[] searchForVectoGraphs() throws IOException {
		CommsPacketDispatcher.ReplyDetails[] replies = comms.multiReplyTxRx(MESSAGEID_GetID);
		if(replies.length==0 || replies[0].instrumentID != PROTOCOLID_VECTO)
			return new CommsPacketDispatcher.ReplyDetails[0];
		return replies;
	}

	
	public synchronized void onlyTalkTo(int serialNumber) {
		comms.onlyTalkTo(PROTOCOLID_VECTO, serialNumber);
	}


	/**
	 * The reply holds a float revision followed by a validity flag; a false flag makes the result
	 * 0.0.
	 */
	public synchronized double getT400Revision() throws IOException {
		comms.targetedTxRx(MESSAGEID_GetRevision);
		double version = comms.returnPayload.readFloat();
		boolean valid = comms.returnPayload.readBoolean();
		return valid ? version : 0.0;
	}
	

	/**
	 * The password goes out as at most 16 bytes, and the single reply byte is returned unchanged.
	 */
	public synchronized byte readLevelOfPassword(String password) throws IOException {
    	writeMaxLengthString(password, 16);
		comms.targetedTxRx(MESSAGEID_CheckPassword);
		return comms.returnPayload.readByte();
	}


	public synchronized void ping8052() throws IOException {
		comms.targetedTxRx(MESSAGEID_SimpleEcho);
	}

	
	public synchronized void readCalibration(VectoCalib calib) throws IOException {
		comms.targetedTxRx(MESSAGEID_GetCalib);
		calib.read(comms.returnPayload);
	}


	public synchronized byte[] readVRSlotContents() throws IOException
	{
		comms.targetedTxRx(MESSAGEID_GetVRSlotContents);
		// A leading reply byte is skipped; exactly NUM_VR_SLOTS bytes follow.
		comms.returnPayload.readByte();
		byte[] slotContents = new byte[VectoConfig.NUM_VR_SLOTS];
		for(int i=0;i<slotContents.length;i++) slotContents[i] = comms.returnPayload.readByte();
		return slotContents;
	}

	
	/**
	 * Slot contents are stored on the config first. Each loop pass writes one ID byte, requests
	 * that ID's config and lets the config parse the reply. consolidateVRConfigs runs once, after
	 * every ID in ALL_VR_IDS has been read.
	 */
	public synchronized void readVRConfigs(VectoConfig config, VectoCalib calib) throws IOException {
		config.setVRSlots(readVRSlotContents());				
		for(int i=0;i<VectoConfig.ALL_VR_IDS.length;i++) {
			comms.outGoingPayload.writeByte(VectoConfig.ALL_VR_IDS[i]);
			comms.targetedTxRx(MESSAGEID_GetVRConfig);
			config.readVRConfig(comms.returnPayload, calib);
		}
		config.consolidateVRConfigs();
	}


	public synchronized void setVRSlotConfiguration(byte[] vrSlots) throws IOException {
		// The assert checks the length only when assertions are enabled; the count byte sent is
		// always the actual array length.
		assert(vrSlots.length==VectoConfig.NUM_VR_SLOTS);
		comms.outGoingPayload.writeByte(vrSlots.length);
		comms.outGoingPayload.write(vrSlots);
		comms.targetedTxRx(MESSAGEID_AssignVRSlots);
	}
	
	
	public synchronized void applyConfiguration(VectoConfig config, VectoCalib calib) throws IOException {
		// For each ID the ID byte is written before the config body, so the recorder gets one
		// SetVRConfig message per ID, in ALL_VR_IDS order.
		for(int i=0;i<VectoConfig.ALL_VR_IDS.length;i++) {			
	    	comms.outGoingPayload.writeByte(VectoConfig.ALL_VR_IDS[i]);
	    	config.writeVRConfig(comms.outGoingPayload, calib, VectoConfig.ALL_VR_IDS[i]);
	    	comms.targetedTxRx(MESSAGEID_SetVRConfig);
		}			
	}

	
	/**
	 * The request is a 4-byte position and a 1-byte length, and the reply starts with an accept
	 * flag followed by echoes of both. A denied request is only logged, and the stream returned is
	 * positioned just past the echoes either way.
	 */
	public synchronized LittleEndianDataInputStream getScratchPayload(int pos, int len) throws IOException {
		comms.outGoingPayload.writeInt(pos);
		comms.outGoingPayload.writeByte(len);
		comms.targetedTxRx(MESSAGEID_GetScratch);
		if(!comms.returnPayload.readBoolean()) LOG.warn("Bad scratch request denied by Vecto");
		// skip the echoed position and length
		comms.returnPayload.readInt();
		comms.returnPayload.readByte();		
    	return comms.returnPayload;
	}
	

	public synchronized void readScratch(VectoConfig config) throws IOException {
    	// Four scratch regions are read in turn: 32 bytes at 20, 100 bytes at 100, then two
    	// 200-byte text blocks at 200 and 400. The two blocks are passed together to setFields.
    	config.configTemplateTitle = getScratchPayload(20, 32).readDelphiShortString();
    	config.description = getScratchPayload(100, 100).readNullTerminatedString(100);
    	String titles = getScratchPayload(200, 200).readNullTerminatedString(200);
    	String values = getScratchPayload(400, 200).readNullTerminatedString(200);
    	config.setFields(titles, values);		
	}


	/**
	 * Each SetScratch header is a true flag, the start position, and the length cast to one byte.
	 */
	private void sendSetScratchHeader(int pos, int length) throws IOException {
    	comms.outGoingPayload.writeBoolean(true);
    	comms.outGoingPayload.writeInt(pos);
    	comms.outGoingPayload.writeByte((byte)length);
	}
	
	/**
	 * Writes the same four regions that readScratch reads. Each header and body pair goes out as
	 * its own SetScratch message before the next header is written.
	 */
	public synchronized void applyScratch(VectoConfig config) throws IOException {
    	sendSetScratchHeader(20, 32);
    	comms.outGoingPayload.writeDelphiShortString(config.configTemplateTitle, 32);
    	comms.targetedTxRx(MESSAGEID_SetScratch);
    	sendSetScratchHeader(100, 100);
    	comms.outGoingPayload.writeNullTerminatedString(config.description);
    	comms.targetedTxRx(MESSAGEID_SetScratch);
    	sendSetScratchHeader(200, 200);
    	comms.outGoingPayload.writeNullTerminatedString(config.getMetaFieldTitlesAsString());
    	comms.targetedTxRx(MESSAGEID_SetScratch);
    	sendSetScratchHeader(400, 200);
    	comms.outGoingPayload.writeNullTerminatedString(config.getMetaFieldValuesAsString());
    	comms.targetedTxRx(MESSAGEID_SetScratch);
	}



	public synchronized void readStatus(VectoStatus status, VectoCalib calib, VectoConfig config) throws IOException {
		long sentAt = System.currentTimeMillis();
		comms.targetedTxRx(MESSAGEID_GetInstant);
		long receivedAt = System.currentTimeMillis();
		// assume the reply was taken halfway through the round trip
		Date timeOfReply=new Date(sentAt+(receivedAt-sentAt)/2);
		status.read(comms.returnPayload, calib, config, timeOfReply);
	}


	public synchronized void readWaveforms(VectoStatus status, VectoCalib calib, VectoConfig config) throws IOException {
		// Waveforms are latched once, then each input's cycle is fetched in two GetWaveForm parts.
		// Part index p*2+part selects the part, so input 1 part 1 is index 3.
		comms.targetedTxRx(MESSAGEID_LatchWaveforms);
		for(int p=0;p<VectoProtocol.NUM_V_INPUTS;p++) {
			int partsPerPhase = 2;
			for(int part=0;part<partsPerPhase;part++) {
				comms.outGoingPayload.writeByte(p*partsPerPhase+part);
				comms.targetedTxRx(MESSAGEID_GetWaveForm);
				// A leading byte and an int are skipped; NUM_SAMPLES_PER_CYCLE/2 shorts follow.
				comms.returnPayload.readByte();
				comms.returnPayload.readInt();
				for(int i=0;i<VectoProtocol.NUM_SAMPLES_PER_CYCLE/partsPerPhase;i++) {
					// Part 0 fills samples 0 to 63 and part 1 fills 64 to 127. Each raw short is
					// calibrated for its input, multiplied by vtRatio and negated.
					status.waveform[p][VectoProtocol.NUM_SAMPLES_PER_CYCLE/partsPerPhase*part+i] = -calib.calibrateAdc(p, comms.returnPayload.readShort())*config.vtRatio;
				}
			}
		}		
	}


	
    public synchronized void adjustClock(int dSeconds) throws IOException {
    	// dSeconds is a signed offset sent as a single int.
    	comms.outGoingPayload.writeInt(dSeconds);
    	comms.targetedTxRx(MESSAGEID_TimeSync);
    }



	public synchronized void applyCalibration(VectoCalib calib) throws IOException {
		calib.write(comms.outGoingPayload);
		comms.targetedTxRx(MESSAGEID_SetCalib);
	}



	public void abortRetrieval() {
		abortASAP=true;
	}



	/**
	 * abortASAP is volatile, so a write from another thread is seen by the retrieve loop at its
	 * next check, between slices.
	 */
	public volatile boolean abortASAP = false;
	/**
	 * This is the fraction of the requested range fetched so far, updated after each slice; it
	 * reaches 1.0 when the loop ends normally.
	 */
	public double retrieveProgress;


	/**
	 * Fetches words from position from up to status.getStoragePosition(), one
	 * requestStorageSection slice at a time, re-reading that end on every pass. The abort flag is
	 * cleared on entry, so an abortRetrieval issued before the call has no effect. If from is
	 * already at or past the end, an empty array results. For example, from=1000 with end 1250 and
	 * a large memEnd gives slices of 110, 110 and 30 words; progress after the first slice is
	 * 110/250 = 0.44.
	 */
	public synchronized int[] retrieve(long from, VectoStatus status) throws IOException {
   		abortASAP=false;
    	retrieveProgress=0;
    	ArrayList<Integer> result = new ArrayList<Integer>();
    	long sliceStart = from;
    	while(!abortASAP && sliceStart<status.getStoragePosition()) {
    		int[] readBuffer = requestStorageSection(sliceStart, status);
    		int validWordsRetrieved = readBuffer.length;
    		// Any words beyond the storage position are dropped rather than appended.
    		if(sliceStart+validWordsRetrieved>status.getStoragePosition()) {
    			validWordsRetrieved=(int)(status.getStoragePosition()-sliceStart);
    		}
        	for(int i=0; i<validWordsRetrieved;i++) {
        		result.add(readBuffer[i]);
        	}
        	sliceStart += validWordsRetrieved;
        	retrieveProgress=(double)(sliceStart-from)/(status.getStoragePosition()-from);
    	}
    	return fromIntegerCollection(result);
	}


    
    /**
     * Reads one slice of the recorder's circular memory. The absolute position is reduced modulo
     * memEnd and the size is capped at 110 words and at the room left before memEnd. Only the
     * position is sent. The reply header updates memIndex, memWrapCount and secondsSinceUnHalt on
     * status. For example, memEnd=1000 and from=2950 request position 950 with a size of 50.
     */
    public synchronized int[] requestStorageSection(long from, VectoStatus status) throws IOException {
    	int requestPosition = (int)(from % status.memEnd);
    	int requestSize = 110;
    	if(status.memEnd-requestPosition < requestSize) requestSize = status.memEnd-requestPosition;
    	comms.outGoingPayload.writeInt(requestPosition);
    	comms.retriedTxRx(MESSAGEID_GetMemory);
    	status.memIndex = comms.returnPayload.readInt();
    	status.memWrapCount = comms.returnPayload.readInt();
    	status.secondsSinceUnHalt = comms.returnPayload.readInt();
    	int startPos = comms.returnPayload.readInt();
    	// A reply for any other start position is rejected with an IOException instead of being
    	// returned as data.
    	if(startPos!=requestPosition)
    		throw new IOException("Recorder returned wrong recordings");
    	// The size is trimmed again after the header is read, first so the slice ends at the
    	// storage position as status now reports it, then so it does not run past memEnd.
    	if(from+requestSize >= status.getStoragePosition())
    		requestSize = (int)(status.getStoragePosition() - from);
    	if((requestPosition + requestSize) >= status.memEnd) requestSize = status.memEnd-requestPosition;
    	int[] readBuffer = new int[requestSize];
    	for(int i=0; i<readBuffer.length;i++)
    		readBuffer[i] = comms.returnPayload.readUnsignedShort();
    	return readBuffer;
    }


   

    /**
     * Unboxes the elements in iteration order; a null element throws NullPointerException when
     * unboxed.
     */
    public static int[] fromIntegerCollection(Collection<Integer> c) {
        int[] result = new int[c.size()];
        int i=0;
        for(Integer element : c) {
        	result[i++]=element;
        }
        return result;
    }     

    
    public synchronized boolean changePassword(String existingPassword, int slotToChange, String newPassword) throws IOException {
    	// The request is the slot byte, then the old and new passwords, each capped at 16 bytes;
    	// the reply flag is returned.
    	comms.outGoingPayload.writeByte(slotToChange);
    	writeMaxLengthString(existingPassword, 16);
    	writeMaxLengthString(newPassword, 16);
    	comms.targetedTxRx(MESSAGEID_ChangePassword);
    	return comms.returnPayload.readBoolean();
    }
    

    public synchronized boolean enableT400Watchdog(boolean enable) throws IOException {
    	// The flag is inverted for the inhibit message, so enable=true sends false.
    	comms.outGoingPayload.writeBoolean(!enable);
    	comms.targetedTxRx(MESSAGEID_InhibitT400AutoReset);
    	return comms.returnPayload.readBoolean();
    }
    
    
    public synchronized boolean resetT400(boolean bootFromLink) throws IOException {
    	// The flag is also inverted here: bootFromLink=true sends false.
    	comms.outGoingPayload.writeBoolean(!bootFromLink);
    	comms.targetedTxRx(MESSAGEID_T400ResetNow);
    	return comms.returnPayload.readBoolean();
    }
    
    
    public synchronized void sendToLink(byte[] data, int size) throws IOException {
    	// A size of zero sends nothing. Otherwise a zero byte precedes the first size bytes of
    	// data, sent with plain txRx rather than the targeted or retried forms.
    	if(size==0) return;
    	comms.outGoingPayload.writeByte(0);
    	comms.outGoingPayload.write(data, 0, size);
    	comms.txRx(MESSAGEID_WriteLink);
    }


    // Vecto timestamps are seconds of local standard time
    public static int convertDateToVectoFormat(Date date) {
        // For example, with a raw offset of +1 hour, the epoch instant becomes 3600. getRawOffset
        // leaves out daylight saving, so the offset is the same all year.
        return (int) ((date.getTime() + TimeZone.getDefault().getRawOffset()) / 1000);
    }
    

    
    /**
     * Inverse of convertDateToVectoFormat. It updates the given Date in place, and 1000L keeps the
     * multiplication in long so large second counts do not overflow int.
     */
    public static void convertDateFromVectoFormat(int i, Date date)
	{
	     date.setTime(1000L * i - TimeZone.getDefault().getRawOffset());
	}


   public synchronized boolean haltRecording(boolean halt, Date date) throws IOException {
	   comms.outGoingPayload.writeBoolean(halt);
	   // A null date means the current time; the halt flag and the converted time go out in one
	   // message.
	   if(date==null) date = new Date();
	   comms.outGoingPayload.writeInt(VectoProtocol.convertDateToVectoFormat(date));
	   comms.targetedTxRx(MESSAGEID_SetHalt);
	   return comms.returnPayload.readBoolean();    
    }


    // Writes at most len bytes; shorter strings are null terminated
    private void writeMaxLengthString(String s, int len) throws IOException {
    	// A string of len or more chars is cut to exactly len chars and gets no terminator.
    	if(s.length()>=len) comms.outGoingPayload.write(s.substring(0, len).getBytes());
    	else comms.outGoingPayload.writeNullTerminatedString(s);   	
    }

    
	/**
	 * The single dispatcher shared by every call; its outgoing and reply payloads carry state
	 * between writing a request and reading its reply.
	 */
	private CommsPacketDispatcher comms;

	
	public static final int PROTOCOLID_VECTO = 0x66;	
	
	/**
	 * NUM_V_INPUTS sizes the per-input arrays in the event classes and bounds the waveform loop.
	 */
	public static final int NUM_V_INPUTS = 3;	  
	public static final int NUM_PASSWORD_SLOTS = 8;	  
	/**
	 * readWaveforms fetches each cycle as two halves of NUM_SAMPLES_PER_CYCLE/2 samples.
	 */
	public static final int NUM_SAMPLES_PER_CYCLE = 128;

    
	  
    /**
     * These are the message ids passed to the dispatcher's exchange calls.
     */
    public static final int MESSAGEID_GetID = 0;
    public static final int MESSAGEID_WriteLink = 201;
    public static final int MESSAGEID_8052Write = 203;
    public static final int MESSAGEID_SimpleEcho = 204;
    public static final int MESSAGEID_ForcePowerDown = 205;
    public static final int MESSAGEID_InhibitT400AutoReset = 206;
    public static final int MESSAGEID_T400ResetNow = 208;
    
	public static final int MESSAGEID_GetAvailableVRs = 20;
	public static final int MESSAGEID_GetVRSlotContents = 21;
	public static final int MESSAGEID_GetVRConfig = 22;
	public static final int MESSAGEID_GetScratch  = 23;
	public static final int MESSAGEID_GetCalib  = 24;
	
	public static final int MESSAGEID_SetHalt  = 30;
	public static final int MESSAGEID_AssignVRSlots  = 31;
	public static final int MESSAGEID_SetVRConfig  = 32;
	public static final int MESSAGEID_SetScratch = 33;
	public static final int MESSAGEID_SetCalib = 34;
	public static final int MESSAGEID_Authenticate = 36;
	
	public static final int MESSAGEID_LatchWaveforms  = 40;
	public static final int MESSAGEID_GetWaveForm = 41;
	public static final int MESSAGEID_GetInstant = 42;
	public static final int MESSAGEID_TimeSync  = 43;
	public static final int MESSAGEID_CheckPassword  = 44;	
	public static final int MESSAGEID_ChangePassword  = 45;

	public static final int MESSAGEID_GetMemory  = 50;
	public static final int MESSAGEID_GetRevision = 52;
	public static final int MESSAGEID_OldGetRevision = 51;

	
}
