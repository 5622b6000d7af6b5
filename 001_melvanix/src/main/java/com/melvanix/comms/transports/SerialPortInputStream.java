package com.melvanix.comms.transports;

import Serialio.SerialPort;

import java.io.IOException;
import java.io.InputStream;

/**
 Serial port receive buffer and REceive Ready threshold setting
 comes from the ComPort object defined when the Serialport obj is passed
 to the constructor
 */
class SerialPortInputStream extends InputStream {
    // Receive timeout in ms (0==wait forever)
    private int tmo = 0;

    // How many bytes have to be in the rx queue before we attempt to read one
    private int threshold = 1;

    // Sleep time between polls for input
    private int napTime = 10;

    /**
     * Creates a new input stream reading from the given open serial port.
     *
     * @param sp Associated serial port
     *
     * @throws IOException If the port is not open
     */
    public SerialPortInputStream(SerialPort sp) throws IOException {
        // A negative port number is taken to mean the port is not open.
        if (sp.getPortNum()<0)
            throw new IOException("Port not open");

        this.sp = sp;

        // Default to zero timeout
        sp.setTimeoutRx(0);
    }

    /**
     * Disconnection is detected only when handshaking is nonzero. A dropped CTS then raises
     * IOException.
     */
    private void testForDisconnection() throws IOException {
        if (sp.getConfig().getHandshake()==0)
            return;   // Hardware handshaking mode only
        if (!sp.sigCTS())
            throw new IOException("Disconnected");
    }

    /**
     * Reads a single byte from the buffer, or blocks until one is available.
     *
     * @return Extracted value
     * @throws IOException
     */
    @Override
    public int read() throws IOException {
        if (sp.getPortNum()<0)
            throw new IOException("Port not open");
        // When tmo is 0, tmoTime stays 0 and the timeout branch never runs, so the loop waits
        // indefinitely.
        long tmoTime = 0;
        if (tmo>0)
            // Compute absolute timer value to exit on
            tmoTime = System.currentTimeMillis()+tmo;

        // Wait for the threshold or greater count (or a timeout)
        while (true) {
            int cnt;
            // Waits for threshold bytes, not just one, but settles for any pending byte once the
            // timeout passes. Example: threshold 4 and tmo 500 with 2 bytes pending returns the
            // first byte after about 500 ms.
            if ((cnt = sp.rxReadyCount()) >= threshold)
                break;
            if ((tmo>0) && (System.currentTimeMillis()>tmoTime))
                if (cnt>0)
                    break;
                else throw new IOException("Timeout on read()");
            try {
                Thread.sleep(napTime);
            } catch (InterruptedException ex) {
                throw new IOException(ex.getMessage());
            }
            // CTS is tested after each nap, not before the first poll.
            testForDisconnection();
        }
        return sp.getByte();
    }

    /**
     Reads up to <code>len</code> bytes once the {@link #threshold} count is pending,
     or whatever is available when the timeout expires.
     */
    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // Rejects an off/len range that runs past the end of buf.
        if (off+len > buf.length)
            throw new IOException("buf[] will not accomidate the off/len request");
        if (sp.getPortNum()<0)
            throw new IOException("Port not open");
        int cnt;
        long tmoTime = 0;
        if (tmo>0) tmoTime = System.currentTimeMillis()+tmo;

        while (true) {
            cnt = sp.rxReadyCount();
            if (cnt >= threshold)
                break;
            if ((tmo>0) && (System.currentTimeMillis()>tmoTime))
                if (cnt==0)
                     // Timed out but no data was available
                    throw new IOException("Timeout on read(,,)");
                else break;
            try {
                Thread.sleep(napTime);
            } catch (InterruptedException ex) {
                throw new IOException(ex.getMessage());
            }
        }
        // In this method disconnection is tested once, after the wait loop and before copying.
        testForDisconnection();

        // With off 0 the data goes straight into buf. Otherwise it goes into a temporary len-byte
        // array and is copied to off. The count may be less than len.
        if (off==0)
            cnt = sp.getData(buf, 0, len);
        else {
            byte[] rdBuf = new byte[len];
            // Have offset statement
            cnt = sp.getData(rdBuf, 0, len);
            if (cnt>0)
                System.arraycopy(rdBuf, 0, buf, off, cnt);
        }
        return cnt;
    }

    /**
     * Reads the buffer to the given size and returns the number of bytes copied successfully.
     *
     * @param buf Fixed length byte buffer
     *
     * @return Number of successfully copied bytes.
     * @throws IOException
     */
    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Returns number of bytes available in the input buffer.
     *
     * @throws IOException
     */
    @Override
    public int available() throws IOException {
        // Reports the port's pending count, ignoring the threshold.
        return sp.rxReadyCount();
    }

    /**
     * Close input stream
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        // Closes the serial port itself, not just this stream.
        sp.close();
    }

    /**
     Sets the number of characters which must be pending in the receive buffer for
     an actual read to be performed.  The value is clamped between 1 and the
     serial port receive buffer length.  */
    public void setRcvThreshold(int thresh) {
        // Amount we may set to is limited by the buffer length
        int rxBufLen = sp.getConfig().getRxLen();
        // Clamped to the buffer length first, then raised to at least 1. Example: with a 4096-byte
        // buffer, 10000 becomes 4096 and 0 or a negative value becomes 1.
        if (thresh > rxBufLen)
            thresh = rxBufLen;
        if (thresh<1)
            thresh = 1;
        threshold = thresh;
    }
    /** Returns current number of characters which must be pending in the receive buffer for
     an actual read to be performed. */
    public int getRcvThreshold() {
        return threshold;
    }
    
    /**
     Sets the number of milliseconds for the serial read timeout.
     The default setting is no timeout at all so the read operation may never terminate.  */
    public void setRcvTimeout(int timeout) {
        // Only values above 0 arm the timer, so 0 or negative waits forever.
        tmo = timeout;
    }
    /** Returns the number of milliseconds for the serial read timeout.
     @see #setRcvTimeout
     */
    public int getRcvTimeout() {
        return tmo;
    }

    /**
     * Set the number of milliseconds to sleep between loops when a blocking read is performed but not
     * data is immediately available in the receive buffer.  Defaults to 10ms
     */
    public void setNapTime(int time) {
        // The timeout is checked once per nap, so a read can overrun its timeout by about one
        // napTime.
        napTime = time;
    }
    /** Get the current number of milliseconds to sleep between loops) */
    public int getNapTime() {
        return napTime;
    }

    // Field is accessible to user program since it provides access
    // to the COM port settings configuration for dynamic changes
    protected SerialPort sp;
}
