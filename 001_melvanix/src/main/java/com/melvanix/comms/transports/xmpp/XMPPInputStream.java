/*
 * Turns incoming chat messages into a byte stream. A listener registered in the constructor
 * hex-decodes each non-empty message body and queues the bytes as one chunk. read waits until the
 * queue has data, then hands out bytes from the head chunk. The chat listener thread and the
 * reader share the queue and lock on it.
 */
package com.melvanix.comms.transports.xmpp;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

/**
 * xmpp input stream
 *
 */
public class XMPPInputStream extends InputStream {

	private Chat chatSession;
	
	public XMPPInputStream(Chat chatSession,long timeout) {
		this.chatSession = chatSession;
		this.chatSession.addMessageListener(this.messageListener);
		replyTimeout =timeout;
	}

    private MessageListener messageListener = new MessageListener(){
		@Override
		public void processMessage(Chat chat, Message message) {
			String body = message.getBody();
			if( body == null || body.length() == 0 ){
				return;
			}
			// Bodies that decode to null or to no bytes are dropped, so the queue never holds an
			// empty chunk.
			byte data[] = VectoProvoXMPPOutputStream.hexToBytes(message.getBody());
			if( data != null && data.length > 0 ) synchronized( queue ){
				queue.addLast(data);    				
			}
		}
	};
	
	/** incoming packets queue */
	private LinkedList<byte []> queue = new LinkedList<byte[]>();
	/** byte being read */
	private int pos = 0;
	private long replyTimeout;
	
	@Override
	public int available() {
		synchronized( queue ){
		int s= 0;
		for( byte[] b : queue ){
			s+=b.length;
		}
		// pos counts bytes already taken from the head chunk, so it is subtracted from the total.
		return s-pos;
		}
	}
	
	private void waitForData() throws IOException{
	 	// Polls every 50 ms, so a replyTimeout of 10000 gives 200 checks before the timeout
	 	// IOException. An interrupt is only printed, and polling goes on.
	 	for( int i=0; i<replyTimeout ; i+=50 ){
		 synchronized( queue ){
			 if( !queue.isEmpty() ){
				 return;
			 }
		 }
		 try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		    		
	 	}
	 	throw new IOException("timeout");
	}
	
	@Override
	public int read() throws IOException {
		waitForData();
		synchronized( queue ){
		byte[] data =  queue.getFirst();
		// Returning the last byte of a chunk also removes that chunk and resets pos, so pos always
		// indexes the current head chunk.
		if( pos == data.length-1 ){
			queue.removeFirst();
			pos=0;
			return data[data.length-1] & 0xff;
		}
		return data[pos++] & 0xff;
		}
		
	}
	
	/** sets how long read waits for incoming data before failing with a timeout */
	public void setReplyTimeout(long timeout){
		replyTimeout = timeout;
	}
	
	public void close() throws IOException {
		chatSession.removeMessageListener(messageListener);
		synchronized( queue ){
			queue.clear();
		}
		super.close();
	};		

}
