/*
 * Drives a Provo recorder over a Transport through one CommsPacketDispatcher, with one
 * synchronized method per request. Each request writes its arguments into the dispatcher's shared
 * outgoing payload and sends a message ID with targetedTxRx or retriedTxRx. It then reads the
 * answer from the shared reply payload, and the locking stops one request's bytes mixing with
 * another's. refreshInfo sends GetID, checks that the replying instrument is of the Provo type,
 * and calls onlyTalkTo with that instrument's ID and serial number. requestStorageSection reads
 * recorded memory in slices and updates the caller's status with the recorder's live memory
 * position.
 */
package com.melvanix.recorders.provo2;

import com.melvanix.comms.transports.Transport;

import java.io.IOException;
import java.util.Date;

public class ProvoProtocol {

    /**
     * Owns the outgoing and reply payload buffers and the header of the latest reply, and every
     * request below works through it.
     */
    private CommsPacketDispatcher comms;

    public ProvoProtocol(Transport transport, int retries) {
        comms = new CommsPacketDispatcher(transport);
        // The retry count is stored straight on the dispatcher, and the single-argument
        // constructor passes 2.
        comms.retries = retries;
    }
    
    public ProvoProtocol(Transport transport) {
        this(transport, 2);
    }
    
    /**
     * Reads the serial number from the header of whatever reply arrived last, without taking the
     * lock.
     */
    public int getLatestSerialNumber() {
        return comms.latestReply.serialNumber;
    }
    
    public synchronized void refreshInfo() throws IOException {
        // The five identity fields are read in the order the reply carries them, before the
        // instrument type is checked, so they are overwritten even when the exception below is
        // thrown.
        comms.retriedTxRx(MESSAGEID_GetID);
        hwVersion = comms.returnPayload.readByte();
        u1CodeVersion = comms.returnPayload.readByte();
        xilinxOK = comms.returnPayload.readBoolean();
        xilinxStatus = comms.returnPayload.readByte();
        u2Reset = comms.returnPayload.readBoolean();
        if (comms.latestReply.instrumentID != PROTOCOLID_PROVO) {
            throw new IOException("Invalid recorder type");
        }
        // From here on the dispatcher is told to address only the unit that answered.
        comms.onlyTalkTo(comms.latestReply.instrumentID, comms.latestReply.serialNumber);
    }
    
    
    public synchronized byte readLevelOfPassword(String password) throws IOException {
        // The password goes out as a null-terminated string, and the single reply byte is returned
        // unchanged as the level.
        comms.outGoingPayload.writeNullTerminatedString(password);
        comms.targetedTxRx(MESSAGEID_U2CheckPassword);
        return comms.returnPayload.readByte();
    }

    
    public synchronized void readCalibration(ProvoCalib calib) throws IOException {
        comms.targetedTxRx(MESSAGEID_U2GetCalib);
        calib.read(comms.returnPayload);
    }
    
    public synchronized void readConfiguration(ProvoConfig config, ProvoCalib calib) throws IOException {
        comms.targetedTxRx(MESSAGEID_U2GetConfig);
        config.readConfig(comms.returnPayload, calib);
    }
    
    public synchronized void applyConfiguration(ProvoConfig config, ProvoCalib calib) throws IOException {
        config.writeConfig(comms.outGoingPayload, calib);
        comms.targetedTxRx(MESSAGEID_U2SetConfig);
    }
    
    public synchronized void applyScratch(ProvoConfig config, ProvoCalib calib) throws IOException {
        config.writeScratch(comms.outGoingPayload, calib);
        comms.targetedTxRx(MESSAGEID_U2SetScratch);
    }
    
    public synchronized void readScratch(ProvoConfig config, ProvoCalib calib) throws IOException {
        comms.targetedTxRx(MESSAGEID_U2GetScratch);
        config.readScratch(comms.returnPayload, calib);
    }
    
    public synchronized void readStatus(ProvoStatus status, ProvoCalib calib, ProvoConfig config) throws IOException {
        long sentAt = System.currentTimeMillis();
        comms.targetedTxRx(MESSAGEID_U2GetStatus);
        long receivedAt = System.currentTimeMillis();
        // Estimates when the recorder answered as the midpoint of the round trip: sent at 1000 ms
        // and received at 1400 ms gives 1200 ms.
        Date timeOfReply = new Date(sentAt + (receivedAt-sentAt)/2); 
        status.read(comms.returnPayload, calib, config, timeOfReply);
    }
    
    public synchronized boolean syncClock(int dSeconds) throws IOException {
        // The correction in seconds goes out as an int, and the returned flag is the recorder's
        // boolean reply.
        comms.outGoingPayload.writeInt(dSeconds);
        comms.targetedTxRx(MESSAGEID_U2TimeSync);
        return comms.returnPayload.readBoolean();
    }
    
    
    public synchronized void applyCalibration(ProvoCalib calib) throws IOException {
        calib.write(comms.outGoingPayload);
        comms.targetedTxRx(MESSAGEID_U2SetCalib);
    }

    public void abortRetrieval() {
        // Only sets the public flag below; no message is sent to the recorder.
        abortASAP = true;
    }
    public boolean abortASAP = false;
    
    /**
     * Filled by refreshInfo from the GetID reply.
     */
    boolean xilinxOK;
    int xilinxStatus;
    int u1CodeVersion;
    int hwVersion;
    boolean u2Reset;
    
    public static final int PROTOCOLID_PROVO = 104;
    
    public static final int NUM_V_INPUTS = 3;
    public static final int NUM_PASSWORD_SLOTS = 8;
    
    
    public static final int NUM_SAMPLES_PER_CYCLE = 16;
    
    
    /**
     * Storage slot numbers as carried by stored records; ProvoRepFactory matches record slots
     * against them to choose how each record is decoded.
     */
    public static final int STORAGE_SLOT_DIP0 = 0;
    public static final int STORAGE_SLOT_DIP1 = 1;
    public static final int STORAGE_SLOT_DIP2 = 2;    
    public static final int STORAGE_SLOT_TREND = 3;
    public static final int STORAGE_SLOT_DETAILTREND = 4;    
    public static final int STORAGE_SLOT_SYSTEM = 5;

    /**
     * Message IDs handed to the dispatcher to select the request.
     */
    public static final int MESSAGEID_GetID = 0;
    
    public static final int MESSAGEID_PutXilinxCode = 10;
    public static final int MESSAGEID_ProgramXilinx = 11;
    
    public static final int MESSAGEID_WriteU2Mem = 30;
    public static final int MESSAGEID_U2Reset = 32;
    public static final int MESSAGEID_ReadU2Mem = 33;
    public static final int MESSAGEID_U2CommsTest = 50;
    
    public static final int MESSAGEID_U2GetStatus = 60;
    public static final int MESSAGEID_U2SetConfig = 61;
    public static final int MESSAGEID_U2GetConfig = 62;
    public static final int MESSAGEID_U2GetCalib = 63;
    public static final int MESSAGEID_U2SetCalib = 64;
    public static final int MESSAGEID_U2GetScratch = 65;
    public static final int MESSAGEID_U2SetScratch = 66;
    public static final int MESSAGEID_U2Retrieve = 67;       
    
    public static final int MESSAGEID_U2SetStatus = 68;
    public static final int MESSAGEID_U2TimeSync = 69;    
    public static final int MESSAGEID_U2CheckPassword = 70;
    public static final int MESSAGEID_U2ChangePassword = 71;
    
    

    public synchronized int[] requestStorageSection(long from, ProvoStatus status) throws IOException {
        // from is an absolute storage position, and its remainder by memSize is the circular
        // memory address sent as a short; for example, from 2990 with memSize 1000 asks for
        // address 990.
        int moddedFrom = (int)(from % status.memSize); 
        comms.outGoingPayload.writeShort(moddedFrom);
        // Unlike most requests here, this one goes through retriedTxRx.
        comms.retriedTxRx(MESSAGEID_U2Retrieve);
        int sliceStartPos = comms.returnPayload.readShort();
        // The reply must echo the requested start address, otherwise the slice is rejected.
        if (sliceStartPos != moddedFrom) {
            throw new IOException("Recorder returned wrong recordings");
        }
        
        int sliceEndPos = comms.returnPayload.readShort();
        // status is updated from the reply before the clipping below, because getStoragePosition
        // is read from it afterwards.
        status.memPosition = comms.returnPayload.readShort();        
        status.memWrapCount = comms.returnPayload.readShort();

        // Slice length includes both ends: start 990 and end 999 give 10 words.
        int dataWords = sliceEndPos - sliceStartPos + 1;
        
        // Never go beyond expected data according to live storage position
        if (from + dataWords >= status.getStoragePosition()) {
            // For example, from 2990 with a live storage position of 2995 cuts 10 words down to 5.
            dataWords = (int)(status.getStoragePosition() - from);
        }
                
        // Hit wrap point?
        if (moddedFrom + dataWords >= status.memSize) {
            // With memSize 1000 and moddedFrom 990, at most 10 words are taken, so reading stops
            // at the end of memory.
            dataWords = status.memSize - moddedFrom; 
        }
        
        
        int[] readBuffer = new int[dataWords];
        // Words are read as unsigned 16-bit values; any words beyond the clipped count stay unread
        // in the reply.
        for (int i = 0; i < readBuffer.length; i++) {
            readBuffer[i] = comms.returnPayload.readUnsignedShort();
        }
        return readBuffer;
    }
    
    public synchronized void enableCycleTrender(boolean onoff) throws IOException {
        comms.outGoingPayload.writeBoolean(onoff);
        comms.targetedTxRx(MESSAGEID_U2SetStatus);
    }


    public synchronized boolean changePassword(String existingPassword, int newSlot, String newPassword) throws IOException {
        // Payload layout is the slot byte, then the current password lowercased in a fixed 16-byte
        // field, then the new password lowercased and null-terminated.
        comms.outGoingPayload.writeByte(newSlot);

        writeFixedLengthString(existingPassword.toLowerCase(), 16);
        comms.outGoingPayload.writeNullTerminatedString(newPassword.toLowerCase());
        comms.targetedTxRx(MESSAGEID_U2ChangePassword);
        return comms.returnPayload.readBoolean();
    }


    public synchronized int sendXilinxCode(int xilSegmentStart, byte[] xilSegmentData) throws IOException {
        // The segment's start offset goes first as a short, followed by the raw bytes; the reply
        // short is returned as-is.
        comms.outGoingPayload.writeShort(xilSegmentStart);
        comms.outGoingPayload.write(xilSegmentData);
        comms.targetedTxRx(MESSAGEID_PutXilinxCode);
        return comms.returnPayload.readShort();
    }
    
    
    public synchronized void programXilinx() throws IOException {
        comms.targetedTxRx(MESSAGEID_ProgramXilinx);
    }
    
    
    public synchronized void disable251(boolean reset) throws IOException {
        // The flag is sent under the U2Reset message ID.
        comms.outGoingPayload.writeBoolean(reset);
        comms.targetedTxRx(MESSAGEID_U2Reset);
    }
    
    
    
    public synchronized int send251Data(boolean dataSegment, int address, byte[] packetData) throws IOException {
        // Layout is the segment flag, a 16-bit address, then the raw bytes, sent as a WriteU2Mem
        // request; the reply short is returned.
        comms.outGoingPayload.writeBoolean(dataSegment);
        comms.outGoingPayload.writeShort(address);
        comms.outGoingPayload.write(packetData);
        comms.targetedTxRx(MESSAGEID_WriteU2Mem);
        return comms.returnPayload.readShort();
    }
    
    
    // Writes len-1 bytes of the string (zero padded) followed by a terminating zero
    private void writeFixedLengthString(String s, int len) throws IOException {
        // getBytes uses the platform default charset, and bytes past len-1 are dropped. With len
        // 16, the string "abc" gives 3 bytes, then 12 zeros, then the terminating zero.
        byte[] b = s.getBytes();
        for (int i = 0; i < len-1; i++) {
            comms.outGoingPayload.writeByte(i < b.length ? b[i] : 0);            
        }
        comms.outGoingPayload.writeByte(0);    
    }
    
}
