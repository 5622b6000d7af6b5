package com.melvanix.comms.transports;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Uses the standard java io pipes utility to create a virtual connection
 * over a dual pipe.  In this class connect is a no-op, and the link
 * is <b>NOT</b> connected when it is created.  Rather it is connected to
 * an existing PipedTransport after creation using {@link #attachAndConnect(PipedTransport)}.
 */
public class PipedTransport implements Transport {

    /**
     * Connect (link) the new transport object to an existing one.
     * Typically the original <b>client</b> transport is created in a server context, but
     * is linked to the real <b>server</b> protocol in the server context.
     *
     * @param ptl Another PipedTransport (usually one held by test client)
     *
     * @throws IOException Cannot make link
     */
    public void attachAndConnect(PipedTransport ptl) throws IOException {
        // Cross-wires the pair: this side reads what the other writes, and the other way round.
        // Only this instance's flag becomes true. Calling it a second time throws IOException
        // because the pipes are already connected.
        in.connect(ptl.out);
        out.connect(ptl.in);
        connected = true;
    }

    PipedOutputStream out = new PipedOutputStream();
    PipedInputStream in = new PipedInputStream();

    public void connect() {
        // DO NOTHING
    }

    public void disconnect() {
        // Close errors are swallowed so both streams are always attempted and the flag is always
        // cleared.
        try { out.close(); } catch (IOException ex) {}
        try { in.close(); } catch (IOException ex) {}
        connected = false;
    }

    private boolean connected = false;

    public OutputStream getOutBoundStream() {
        return out;
    }

    public InputStream getInBoundStream() {
        return in;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Timeouts are ignored here, and both getters report 0 whatever was set.
     */
    public void setReadTimeout(int millis) {
        // Ignored
    }

    public void setWriteTimeout(int millis) {
		// Ignored
    }

    public int getReadTimeout() {
        return 0;
    }

    public int getWriteTimeout() {
        return 0;
    }

}
