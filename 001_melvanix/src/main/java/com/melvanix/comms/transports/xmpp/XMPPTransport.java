/*
 * Adapts an XMPP chat with one jabber id to the Transport interface. setDestination must run
 * before connect. connect opens a chat and wraps it in an XMPPInputStream and an output stream
 * whose type is chosen by the flag. disconnect closes both streams and clears them. The read
 * timeout is stored here and passed on to the live input stream.
 */
package com.melvanix.comms.transports.xmpp;

import com.melvanix.comms.transports.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;

public class XMPPTransport implements Transport {

	private boolean impedoProtocol;
	private XMPPConnection jabberConnection;

	public void setDestination(XMPPConnection connection, String jabberId, boolean impedoProtocol) {
		this.jabberConnection = connection;
		this.destinationJabberId = jabberId;
		this.impedoProtocol = impedoProtocol;
	}
	
	/**
	 * In milliseconds; connect hands this value to each new input stream.
	 */
	private int replyTimeout=10000;
    private String destinationJabberId;
    private XMPPInputStream is;
    private OutputStream os;
    
    public void connect() throws IOException {
		Chat chatSession = jabberConnection.getChatManager().createChat(destinationJabberId,null);
		is =new  XMPPInputStream(chatSession,replyTimeout);
		// true selects the buffered hex sender, false the VectoProvo one.
		os = impedoProtocol? new GenericXMPPOutputStream(chatSession) : new VectoProvoXMPPOutputStream(chatSession);		
	}
	
	public void disconnect(){
	    // Close errors are ignored, but the finally block still clears both streams, so
	    // isConnected then returns false.
	    try {
	    	is.close();
	    	os.close();
	    } catch (IOException e) {
	    } finally {
	    	is = null;
	    	os = null;
	    }
	}
	
	public String toString() {
	    return "XMPP connection to "+destinationJabberId;
	};

	public OutputStream getOutBoundStream() {
	    return os;
	}

	public InputStream getInBoundStream() {
	    return is;
	}

	public boolean isConnected() {
	    // This is true between connect and disconnect, the only places is gets set.
	    return is != null;
	}

	public void setReadTimeout(int millisecond) {
		replyTimeout = millisecond;
		// Before connect there is no stream, so only the stored value changes.
		if( is != null ){
			is.setReplyTimeout(replyTimeout);
		}
	}

	public int getReadTimeout() {
	    return replyTimeout;
	}

	public void setWriteTimeout(int millisecond) {
	}

	public int getWriteTimeout() {
	    return 0;
	}

}
