/*
 * Frames commands to a recorder over a Transport and reads back and checks its replies. A caller
 * writes the payload into outGoingPayload, then calls a send method. dispatchPacket adds header
 * and checksum and flushes; ReplyDetails.receive reads one reply and publishes its payload in
 * returnPayload. The target and expected reply identity are shared fields set by onlyTalkTo, and
 * retries sets extra attempts for retriedTxRx and multiReplyTxRx. With emulateRecorder set the
 * roles flip: outgoing packets carry bit 0x80 and incoming ones must not.
 */
package com.melvanix.recorders.provo2;

import com.melvanix.comms.transports.Transport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CommsPacketDispatcher {
	private static final Logger LOG = Logger.getLogger(CommsPacketDispatcher.class);
	public CommsPacketDispatcher(Transport transport) {
		inBound = new LittleEndianDataInputStream(transport.getInBoundStream());
		outBound = new LittleEndianDataOutputStream(new BufferedOutputStream(transport.getOutBoundStream()));
	}
	private LittleEndianDataInputStream inBound = null;
	private LittleEndianDataOutputStream outBound = null;
	private ByteArrayOutputStream packetPayloadBytes = new ByteArrayOutputStream(240);
	public LittleEndianDataOutputStream outGoingPayload = new LittleEndianDataOutputStream(packetPayloadBytes);
	
	public int targetInstrumentID;
	public int targetSerialNumber;
	public LittleEndianDataInputStream returnPayload;
	public int expectedReturnInstrumentID;
	public int expectedReturnSerialNumber;
	
	
	public void dispatchPacket(int messageID) throws IOException {
		byte[] payloadBuffer = packetPayloadBytes.toByteArray();
		packetPayloadBytes.reset();
		// The frame length is one byte and counts six bytes of framing, so 249 is the largest
		// payload. The buffer is already reset, so a rejected payload is discarded.
		if (payloadBuffer.length>249) throw new IOException("Packet payload too large");
		// The checksum is the low eight bits of the sum of every frame byte except itself.
		// Example: payload {1,2}, instrument 3, serial 0x0102, message 5, no emulation:
		// 8+3+2+1+5+1+2 = 22. Payload bytes add as signed values, which leaves the same low byte
		// as adding them unsigned.
		long checkSum = 6+payloadBuffer.length+targetInstrumentID +(emulateRecorder?0x80:0)+ (targetSerialNumber & 0x0000ff)+((targetSerialNumber>>>8) & 0x0000ff) + messageID;
		for (int i=0;i<payloadBuffer.length;i++)
			checkSum+=payloadBuffer[i];
		checkSum = checkSum & 0x000000ff;
		
		
		
		outBound.writeByte(6+payloadBuffer.length);
		outBound.writeByte(targetInstrumentID + (emulateRecorder?0x80:0));
		
		outBound.writeShort(targetSerialNumber);
		outBound.writeByte(messageID);
		
		
		outBound.write(payloadBuffer);
		outBound.writeByte((byte) checkSum);
		
		outBound.flush();
	}
	


	public synchronized int txRx(int messageID) throws IOException {
		// Leftover bytes from an earlier exchange are dropped and this attempt fails, so a retry
		// starts with empty input.
		verifyNoUnreadData();
		
		dispatchPacket(messageID);
		return latestReply.receive();
	}
	public int retries = 0;

	// Returns array of replies that came
	// After the last retry, returns an empty array.
	// (Stops at the first bad packet and returns the received ones).
	public ReplyDetails[] multiReplyTxRx(int messageID) throws IOException {
		
		// retries counts extra attempts, so 0 means a single send.
		for (int tryNum = 0; tryNum<=retries; tryNum++) {
			// begin retry loop
			ArrayList<ReplyDetails> replies = new ArrayList<ReplyDetails>(); 
			// Clear out any old trash buffered
			while (inBound.available()>0) inBound.readByte();
			
			dispatchPacket(messageID);
			// begin receiving loop
			try {
				while (true) {
					// Replies are read until receive or the message-ID check throws; EOF ends the
					// whole call, and any other error ends this try's collection.
					latestReply.receive();
					latestReply.validateMessageID(messageID);
					replies.add(latestReply);
					// A fresh holder is needed because the list keeps a reference to the previous
					// one.
					latestReply = new ReplyDetails();
				}
			} catch (EOFException exx) {
				throw exx;
			} catch (IOException ex) {
				// Replies gathered before the failure are returned; with none, the packet is sent
				// again.
				if (replies.size()>0)
					return replies.toArray(new ReplyDetails[replies.size()]);
				// else just repeat another try...
			}
		}
		
		
		return new ReplyDetails[0];
	}


	// This is roughly the deserialized version of a packet header -- reply or originating.
	public class ReplyDetails {
		public int instrumentID;
		public int serialNumber;
		public int messageID;
		public byte[] payloadBuffer;
		
		public int getExpectedCheckSum(int size) {
					// Mirrors the sender's sum. instrumentID still carries the reply bit here,
					// because receive strips it only after this check.
					int expectedCheckSum = size+instrumentID + (serialNumber & 0x0000ff)+((serialNumber>>>8) & 0x0000ff) + messageID;
					for (int i=0;i<payloadBuffer.length;i++)
						expectedCheckSum+=payloadBuffer[i];
					expectedCheckSum = expectedCheckSum & 0x000000ff;
					return expectedCheckSum;		
		}
		public LittleEndianDataInputStream getPayload() {
			return new LittleEndianDataInputStream(new ByteArrayInputStream(payloadBuffer));
		}
		
		private boolean isReply() {
			return (instrumentID & 0x80)>0;
		}
		
		private int MINIMUM_PACKET_SIZE = 6;
		// Returns payload size
		public int receive() throws IOException {
			int size = inBound.readUnsignedByte();
			if (size<MINIMUM_PACKET_SIZE) throw new IOException("Invalid return packet - size too small");
			payloadBuffer = new byte[size-MINIMUM_PACKET_SIZE];
			instrumentID = inBound.readUnsignedByte();
			// When talking to a recorder, every reply must have bit 0x80 set; when emulating one,
			// incoming commands must not.
			if ((!emulateRecorder && !isReply())) throw new IOException("Invalid rx packet - reply bit not set");
			if ((emulateRecorder && isReply())) throw new IOException("Invalid rx packet - reply bit set");
			
			serialNumber = inBound.readShort();
			
			messageID = inBound.readUnsignedByte();
			
			inBound.readFully(payloadBuffer);
			
			int checkSum = inBound.readUnsignedByte();
			if (getExpectedCheckSum(size)!=checkSum)
				throw new IOException("Return packet checksum mismatch");
			returnPayload = getPayload();
			
			// Clearing the reply bit lets validate compare instrumentID with the plain ID given to
			// onlyTalkTo.
			instrumentID = instrumentID & 0x7f;
			return payloadBuffer.length;
		}
	
		
		public void validateMessageID(int expectedMessageID) throws IOException {
			if (messageID !=expectedMessageID)
				throw new IOException("Wrong message ID received, expected "+expectedMessageID+" got "+messageID);
		}
		public void validate(int expectedMessageID) throws IOException {
			validateMessageID(expectedMessageID);
			if (serialNumber!= expectedReturnSerialNumber)
				throw new IOException("Wrong recorder answered, expected "+ expectedReturnSerialNumber+" got "+ serialNumber);
			if (instrumentID!= expectedReturnInstrumentID)
				throw new IOException("Wrong instrument type answered, expected "+ expectedReturnInstrumentID+" got "+instrumentID);
			
		}
	}
	public ReplyDetails latestReply = new ReplyDetails();
	public boolean emulateRecorder = false;
	
	public void onlyTalkTo(int instrumentID, int instrumentSerialNumber) {
		expectedReturnSerialNumber = instrumentSerialNumber;
		targetSerialNumber= instrumentSerialNumber;
		expectedReturnInstrumentID = instrumentID;
		targetInstrumentID = instrumentID;
	}
	
	public int retriedTxRx(int messageID) throws IOException {
		IOException result = null;
		for (int i = 0;i<=retries;i++) {
			try {
				// EOF is rethrown at once; other IO errors are logged and retried, and the last
				// one is thrown when every try fails.
				return txRx(messageID);
			}
			catch (EOFException exx)
			{
				throw exx;
			}
			catch (IOException ex) {
				LOG.warn("Error sending message " + messageID + " on try "+   i + " " + ex.getMessage());
				result = ex;
			}
		}
		throw result;
	}
	public int targetedTxRx(int messageID) throws IOException  {
			int returnPayloadSize = retriedTxRx(messageID);
			// Identity is checked once, after the exchange succeeds, so a reply from the wrong
			// recorder fails without a retry.
			latestReply.validate(messageID);
			return returnPayloadSize;
	}




	private void verifyNoUnreadData() throws IOException {
		int available = inBound.available();
		if (available!=0) {
			drainInBound();
			throw new IOException("Unread data - "+available+" bytes");
		}
		
	}
	/**
	 * Skips whatever input is currently available and ignores read errors; the caller throws its
	 * own error afterwards.
	 */
	private void drainInBound() {
		int bytes = 0;
		try {
			while (inBound.available()>0)
				bytes += inBound.skip(inBound.available());
		} catch (IOException ex) {
		}
	}
}
