package com.melvanix.comms.transports;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Provides access to the useful methods of a <code>SerialTransport</code> using the underlying Serialio
 * implementation for stream I/O access to serial COM ports.
 * <p/>
 * A typical example would be:
 * <p/>
 * <code>
 * SerialTransport st = new SerialTransport();<br>
 * st.setPortName("COM2");
 * st.connect();<br>
 * OutputStream os = st.getOutBoundStream();<br>
 * os.write(...);<br>
 * InputStream is = st.getInBoundStream();<br>
 * int data = is.read();<br>
 * st.disconnect();<br>
 * </code>
 * <p/>
 * The serial port object can be (re)configured while connected, but
 * changing bitrate or settings will not have immediate effect.
 * In this basic class there is no support for modem commands
 */
public class SerialTransport implements Transport {
    private static final Logger LOG = Logger.getLogger(SerialTransport.class);

    /**
     * Creates a new serial port object with default config and no handshake
     */
    public SerialTransport() {
        serialConfig.setBitRate(7);
        // A handshake of 0 makes SerialPortInputStream skip its CTS disconnection check.
        serialConfig.setHandshake(0);
    }

    /**
     * Creates a new serial port object with default config using the specified port name.
     *
     * @param portName Port name
     */
    public SerialTransport(String portName) {
        this();
        // Defaults are applied first, then the port name.
        setPortName(portName);
    }

    public void setHardwareHandshake(boolean onOff) {
        // Any nonzero handshake value turns on the CTS disconnection check in
        // SerialPortInputStream.
        serialConfig.setHandshake(onOff ? 48 : 0);
    }

    public void setPortName(String name) {
        serialConfig.setPortName(name);
    }

    public String getPortName() {
        return serialConfig.getPortNameString();
    }

    public void setBitrate(int rate) {
        serialConfig.setBitRate(rate);
    }

    @Override
    public String toString() {
        return "Serial port transport via " + serialConfig.getPortNameString();
    }

    /**
     * Returns a list of of available (installed) COM ports discovered on this system.
     * Returns empty list if no DLL is available of exception occurs
     */
    public static String[] getAvailablePorts() {
        try {
            // possible NPE, UnsatisfiedLink or other Throwables
            String[] ports = SerialPortLocal.getPortList();
            // Ports come back sorted. Any failure, including a missing native library, yields an
            // empty array.
            Arrays.sort(ports);
            return ports;
        } catch (Throwable e) {
            return new String[0];
        }
    }

    /**
     * Pause in milliseconds after connection (i.e. in case there is garbage left in the receive buffer or line)
     */
    private int pauseAfterConnect = 200;

    /**
     * Spread over 3 open attempts. Example: 3000 gives 1000 ms between tries, so two sleeps of
     * 1000 ms.
     */
    private int connectTimeout = 3000;

    /**
     * Stream to read incoming data from
     */
    private SerialPortInputStream inBound = null;

    /**
     * Stream to write outgoing work to
     */
    private SerialPortOutputStream outBound = null;

    private SerialPortLocal serialPort = new SerialPortLocal();
    /**
     * Settings for the serial port.
     */
    public SerialConfig serialConfig = new SerialConfig();

    /**
     * Try to connect to serial port and if no error is received optionally
     * wait for the specified milliseconds before exiting the method
     *
     * @throws java.io.IOException When open error is encountered
     */
    public void connect() throws IOException {
        try {
            // The config is applied before opening, so the port opens with the current settings.
            serialPort.setConfig(serialConfig);
            openPort(3, connectTimeout / 3);
        } catch (IOException ex) {
            // Every open failure, after all retries, is reported as the port being in use.
            throw new IOException("Port already in use");
        }

        boolean ready = false;
        try {
            // Timeouts are copied into the port and streams here. The setters push later changes only
            // while the port is open.
            serialPort.setTimeoutTx(writeTimeout);

            // New stream objects are created on each connect. Streams obtained before a reconnect are
            // not the ones in use after it.
            inBound = new SerialPortInputStream(serialPort);
            inBound.setRcvTimeout(readTimeout);

            outBound = new SerialPortOutputStream(serialPort);
            outBound.setWriteDrain(false);
            outBound.setWriteTimeout(writeTimeout);

            // Discard anything in the queue
            drainRxQueue();

            // Pause (sleep) before starting main use of the link
            try {
                // The pause follows the drain, so bytes arriving during it stay queued for the first
                // read.
                Thread.sleep(pauseAfterConnect);
            } catch (InterruptedException ex) {
                throw new IOException("Error during wait");
            }
            ready = true;
        } finally {
            // Close the port again if setup did not complete.
            if (!ready) disconnect();
        }
    }

    /**
     * Discard anything left in the RX queue.
     *
     * @throws java.io.IOException
     */
    public void drainRxQueue() throws IOException {
        while (serialPort.rxReadyCount() > 0) serialPort.getByte();
    }

    /**
     * Number of millis to block before an input stream read aborts with exception
     */
    private int readTimeout = 20000;

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
        // Applied immediately only while open. Otherwise it takes effect at the next connect.
        if (isConnected()) inBound.setRcvTimeout(readTimeout);
    }

    /**
     * Write timeout in milliseconds.
     */
    private int writeTimeout = 5000;

    public void setWriteTimeout(int millis) {
        writeTimeout = millis;
        if (isConnected()) {
            try {
                // A failure is logged and ignored, and the stored value is still used at the next
                // connect.
                outBound.setWriteTimeout(writeTimeout);
            } catch (IOException ex) {
                LOG.warn("Cannot set write timeout " + ex.getMessage());
                // Ignore this error
            }
        }
    }

    /**
     * Opens the port trying muliple times if busy.
     *
     * @throws java.io.IOException If there is an error, even after all retries
     */
    private void openPort(int tries, int delayBetweenTries) throws IOException {
        // Try multiple times because the port may be open in another program
        for (int i = 0; i < tries - 1; i++) {
            // Try to open the port again
            try {
                // The loop makes tries-1 attempts, and the final attempt below lets its
                // IOException propagate. Example: tries 3 means up to two caught failures, each
                // followed by a sleep, then a third attempt that throws.
                serialPort.open();
                return;
            } catch (IOException x) {
                LOG.warn("Could not open " + serialConfig.getPortNameString() + " - retrying");
                // The port is closed after a failed open, before retrying.
                serialPort.close();
            }
            // Sleep before we try again
            try {
                // Interruption is ignored so the remaining tries still run.
                Thread.sleep(delayBetweenTries);
            } catch (InterruptedException xx) {
                // Ignore
            }
        }
        serialPort.open();
    }

    @Override
    protected void finalize() throws Throwable {
        // Disconnects if the object is collected while the port is still open.
        disconnect();
        super.finalize();
    }

    public void disconnect() {
        LOG.debug("Disconnecting serial transport");
        try {
            LOG.debug("Closing serial port");
            serialPort.close();
        } catch (IOException ex) {
            LOG.warn("Cannot close port ", ex);
        }
        // The streams are dropped, so the getters return null until the next connect.
        inBound = null;
        outBound = null;
    }

    public OutputStream getOutBoundStream() {
        // The assert is enforced only with assertions enabled. Otherwise this may return null when
        // not connected.
        assert (isConnected());
        return outBound;
    }

    public InputStream getInBoundStream() {
        assert (isConnected());
        return inBound;
    }

    public boolean isConnected() {
        // Connected state comes from the port, not from the streams.
        return serialPort.isOpen();
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public SerialConfig getSerialConfig() {
        return serialConfig;
    }

    public void setSerialConfig(SerialConfig serialConfig) {
        // A replaced config takes effect at the next connect, where it is applied to the port.
        this.serialConfig = serialConfig;
    }

    public void setDTR(boolean onOff) {
        try {
            serialPort.setDTR(onOff);
        } catch (IOException ex) {
            // When there is no modem attached this isn't an error condition so just log
            LOG.debug("Cannot set DTR " + ex.getMessage());
        }
    }

    public boolean sigDSR() {
        try {
            return serialPort.sigDSR();
        } catch (IOException ex) {
            // When there is no modem attached this isn't an error condition so just log
            LOG.debug("Cannot sense DSR " + ex.getMessage());
            // Returns false both when DSR is low and when it cannot be read.
            return false;
        }
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getPauseAfterConnect() {
        return pauseAfterConnect;
    }

    public void setPauseAfterConnect(int pauseAfterConnect) {
        this.pauseAfterConnect = pauseAfterConnect;
    }
}
