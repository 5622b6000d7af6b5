package com.melvanix.comms.transports.xmpp;

import java.io.IOException;
import java.io.OutputStream;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;

public class GenericXMPPOutputStream extends OutputStream {

	private Chat chatSession;
	
	public GenericXMPPOutputStream(Chat chatSession) {
		super();
		this.chatSession = chatSession;
	}
	
	/** here we collect bytes waiting for transfer */ 
	private byte[] partialPacketwaitingForTX = new byte[32800];
	/** this one points to position of next byte of the next packet*/
	private int nextBytePosition=0;
	
	/** buffers the byte; the buffer is sent as one message when it becomes full */
	@Override
	public void write(int dataByte) throws IOException {
	    if( nextBytePosition >= partialPacketwaitingForTX.length ){
	    	flush();
	    }
	    partialPacketwaitingForTX[nextBytePosition++]=(byte)dataByte;
	    // The buffer goes out as soon as its last slot is filled, so the index never passes the
	    // end of the array.
	    if( nextBytePosition >= partialPacketwaitingForTX.length ){
	    	flush();
	    }
	}

	@Override
	public void flush() throws IOException {
		super.flush();
		// A flush with nothing buffered sends no message.
		if( nextBytePosition == 0 ){
			return;
		}
		try {
			chatSession.sendMessage("vecto "+VectoProvoXMPPOutputStream.bytesToHex(getPayload()));
			// The position is reset only after a successful send, so bytes from a failed send stay
			// buffered.
			nextBytePosition =0;
		} catch (XMPPException e) {
			/** convert to io exception */
			throw new IOException(e.getLocalizedMessage()); 
		}
	}

	@Override
	public void close() throws IOException {
		flush();
		super.close();
	}
	
	/** returns a copy of the bytes buffered so far */
    private byte[] getPayload(){
	    byte [] payload = new byte[nextBytePosition];
	    System.arraycopy(partialPacketwaitingForTX, 0, payload, 0, payload.length);
	    return payload;
    }
	

}
