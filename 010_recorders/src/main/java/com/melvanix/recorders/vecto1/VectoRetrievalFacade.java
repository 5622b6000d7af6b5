/*
 * Adapts a VectoCommsSession to the IRecorderRetrievalFacade interface. search finds one recorder
 * over a Transport and takes its comms. init(password) checks firmware, logs in with retrieve
 * access, and loads the configuration and meters, after which the getters read from the session's
 * status and contents. getHeader builds a little-endian byte header from fixed bytes, session
 * fields and raw reply payloads. Most methods use the session, so search or
 * init(VectoCommsSession) must run before them.
 */
package com.melvanix.recorders.vecto1;

import com.melvanix.comms.transports.Transport;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.recorders.provo2.CommsPacketDispatcher;
import com.melvanix.recorders.provo2.IRecorderRetrievalFacade;
import com.melvanix.recorders.provo2.LittleEndianDataInputStream;
import com.melvanix.recorders.provo2.LittleEndianDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class VectoRetrievalFacade implements IRecorderRetrievalFacade {

	/**
	 * Reuses an existing session and caches its dispatcher for the header code.
	 */
	public void init(VectoCommsSession vectoCommsSession) {
		session = vectoCommsSession;
		comms = session.getProtocol().getCommsPacketDispatcher();
	}
	


	public void search(Transport t) throws IOException {
		
		// This search runs with zero retries, and grabComms is called on the session it finds.
		session = VectoCommsSession.searchForSingleVecto(new VectoProtocol(t, 0));
		session.grabComms();
		
	}



	public void init(String password) throws IOException {
		// The firmware check runs before login. A failed login throws instead of returning false,
		// and comms is refreshed only after a successful login.
		verifyT400Okay();
		if(session.login(VectoCommsSession.ACCESSLEVEL_RETRIEVE, password)) {
			session.getConfiguration();
			session.readMeters();
			comms = session.getProtocol().getCommsPacketDispatcher();
		} else {
			throw new IOException("Incorrect password");					
		}
	}
	
	
	
	private void verifyT400Okay() throws IOException {
		try {
			session.getProtocol().getT400Revision();
		} catch(IOException ex) {
			// Any IOException from the revision query is replaced by one carrying a fixed message.
			throw new IOException("Potential firmware problem");
		}
	}



	public long getCurrentStoragePosition() {
		return session.status.getStoragePosition();
	}



	public Date getConfigDate() {
		return session.contents.config.configDate;
	}



	public String getRecorderName() {
		return session.contents.getRecorderName();
	}



	public String getMeterPoint() {
		return session.contents.getMeterPointName();
	}



	public long getEarliestStoragePosition() {
		return session.status.getEarliestStoragePosition(200);
	}
	


	public long getClockLag() {
		// Integer division truncates, so a timeLag of 2500 gives 2.
		return session.status.timeLag/1000;
	}



	public String getREFileSuffix() {
		return ".rev";
	}



	public boolean syncClock() throws IOException {
    	// Returns true whenever syncClock completes; failures surface only as an IOException.
    	session.syncClock();
    	return true;
	}



	public int[] getRecordings(long from) throws IOException {
		return session.retrieveStorageSection(from);
	}




	public void importRe(ICtdatStore dataStore, InputStream is) throws IOException {
		VectoRevFactory factory = new VectoRevFactory();
		VectoRevFileContents contents;
		try {
			contents = factory.parseREV(is);
		} finally {
			is.close();
		}
		VectoCtdatWriter converter = new VectoCtdatWriter(dataStore, contents);
		converter.saveAll(contents.getMeterPointName(), contents.config.description);
	}



	public void refreshPosition() throws IOException {
		session.readMeters();
	}

	


	public byte[] getHeader() throws IOException
	{
		// This is only the initial buffer capacity, and the stream grows as needed. out is
		// replaced on each call, so the header helpers write into this call's buffer.
		final int HEADER_SIZE = 4000;
		
		ByteArrayOutputStream os = new ByteArrayOutputStream(HEADER_SIZE);
		out = new LittleEndianDataOutputStream(os);
		writeHeader();		
		return os.toByteArray();
	}



	private void writeHeader() throws IOException
	{
		// The order of writes is the header layout; moving a write changes the bytes produced.
		out.writeByte(VectoProtocol.PROTOCOLID_VECTO);
		out.write(new byte[]{0x0A, 0x00, 0x65,0x01, 0x08});
		
		out.writeShort(session.contents.serialNumber);
		out.writeDelphi16DateTime(session.contents.config.configDate);
		out.writeShort(VECTOFILETYPE_RETRIEVE);
		writePayload(VectoProtocol.MESSAGEID_GetRevision);		
		writePayload(VectoProtocol.MESSAGEID_GetCalib);

		out.writeDelphiLongString(getScratchString(100, 100));
		out.writeDelphiLongString(getScratchString(200, 200));
		out.writeDelphiLongString(getScratchString(400, 200));
		
		// The raw reply for 200 bytes at position 0 is copied whole, including its leading flag
		// and echo bytes.
		out.write(getScratch(0, 200).payloadBuffer);

		out.write(new byte[]{0x01,0x02});
				
		out.write(ALL_VRS.length);
		out.write(ALL_VRS);
		writePayload(VectoProtocol.MESSAGEID_GetVRSlotContents);
		for(int vrId: ALL_VRS) {
			// Each ID byte is written to the outgoing payload before its GetVRConfig request, and
			// each reply is padded to 250 bytes.
			comms.outGoingPayload.write(vrId);
			writePayload(VectoProtocol.MESSAGEID_GetVRConfig, 250);
		}

		writePayload(VectoProtocol.MESSAGEID_GetInstant, 240);
		
		// The earliest position is split into a wrap count and an offset; for example, 2950 with
		// memEnd 1000 writes 2 and then 950.
		out.writeInt((int)(session.status.getEarliestStoragePosition(200) / session.status.memEnd));
		out.writeInt((int)(session.status.getEarliestStoragePosition(200) % session.status.memEnd));
		out.writeDelphi16DateTime(new Date(630720000000L + session.contents.config.configDate.getTime()));
	}



	/**
	 * Returns the whole reply details, raw payload included, and uses the retried exchange.
	 */
	private CommsPacketDispatcher.ReplyDetails getScratch(int start, int len) throws IOException {
		comms.outGoingPayload.writeInt(start);
		comms.outGoingPayload.writeByte(len);
		comms.retriedTxRx(VectoProtocol.MESSAGEID_GetScratch);
		return comms.latestReply;
	}
	

	
	private String getScratchString(int position, int maxLen) throws IOException
	{
		LittleEndianDataInputStream rd = getScratch(position, maxLen).getPayload();
		// Skips the 6 leading reply bytes: the 1-byte flag, the 4-byte position and the 1-byte
		// length echo.
		rd.skip(6);
		return rd.readNullTerminatedString(maxLen);
	}
	
	// Writes the reply payload, zero padded to len bytes
	private void writePayload(int messageId, int len) throws IOException {
		comms.retriedTxRx(messageId);
		out.write(comms.latestReply.payloadBuffer);
		// A reply longer than len makes the pad size negative, and new byte[] then throws
		// NegativeArraySizeException.
		out.write(new byte[len-comms.latestReply.payloadBuffer.length]);
	}
	

	
	private void writePayload(int messageId) throws IOException {
		comms.retriedTxRx(messageId);
		out.write(comms.latestReply.payloadBuffer);
	}
	


	private VectoCommsSession session;
	private LittleEndianDataOutputStream out;
	private CommsPacketDispatcher comms;

	
    
	private static int VECTOFILETYPE_RETRIEVE    = 11;
	/**
	 * These are the IDs whose configs are copied into the header, in this order.
	 */
	private static byte[] ALL_VRS = new byte[]{3,4,5,6,7,2};
}
