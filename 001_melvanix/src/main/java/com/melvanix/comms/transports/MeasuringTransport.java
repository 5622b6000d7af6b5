/*
 * Wraps another transport so that bytes read from and written to it are counted. Connect,
 * disconnect, connection state and timeouts pass straight through to the wrapped transport. Each
 * stream getter wraps its stream once, on the first call, and later calls return that same
 * counting wrapper, so counts keep adding up.
 */
package com.melvanix.comms.transports;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.io.output.CountingOutputStream;

/**
 * Counts the number of bytes transfered to and from the decorated transport
 * layer.
 */
public class MeasuringTransport implements Transport {
    private Transport transport;

    public MeasuringTransport(Transport decoratee) {
        transport = decoratee;
    }

    /**
     * Stays null until the matching getter first runs.
     */
    private CountingInputStream inBound = null;
    private CountingOutputStream outBound = null;

    public void connect() throws IOException {
        transport.connect();
    }

    public void disconnect() {
        transport.disconnect();
    }

    public OutputStream getOutBoundStream() {
        if (outBound == null)
            outBound = new CountingOutputStream(transport.getOutBoundStream());

        return outBound;
    }

    public InputStream getInBoundStream() {
        if (inBound == null)
            inBound = new CountingInputStream(transport.getInBoundStream());

        return inBound;
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    public void setReadTimeout(int millis) {
        transport.setReadTimeout(millis);
    }

    public int getReadTimeout() {
        return transport.getReadTimeout();
    }

    public void setWriteTimeout(int millis) {
        transport.setWriteTimeout(millis);
    }

    public int getWriteTimeout() {
        return transport.getWriteTimeout();
    }

    /**
     * Gets the total bytes transferred through both counting streams.
     * 
     * @return Total transfer count.
     */
    public double getTotalBytesTransferred() {
        // Both stream getters must have run first, because each field stays null until then; for
        // example, 10 bytes read and 5 written give 15.
        return inBound.getCount() + outBound.getCount();
    }
}
