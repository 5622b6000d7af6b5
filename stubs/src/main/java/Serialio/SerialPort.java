// Stand-in for Serialio.SerialPort of the commercial Serialio serial-port library: the operations
// on a serial port, implemented by SerialPortLocal.
package Serialio;

import java.io.IOException;

public abstract class SerialPort {
    /** Below 0 while the port is closed. */
    public abstract int getPortNum();

    public abstract SerialConfig getConfig();

    public abstract boolean sigCTS() throws IOException;

    public abstract boolean sigDSR() throws IOException;

    public abstract void setDTR(boolean on) throws IOException;

    /** Bytes waiting in the receive queue. */
    public abstract int rxReadyCount() throws IOException;

    /** Next received byte (0-255), or -1 if none came within the receive timeout. */
    public abstract int getByte() throws IOException;

    public int getData(byte[] buf) throws IOException {
        return getData(buf, 0, buf.length);
    }

    /** Reads up to len received bytes, waiting at most the receive timeout for the first; returns the count. */
    public abstract int getData(byte[] buf, int off, int len) throws IOException;

    /** Milliseconds a read waits for data; 0 returns at once. */
    public abstract void setTimeoutRx(int millis) throws IOException;

    /** Milliseconds a write may take; 0 waits as long as it takes. */
    public abstract void setTimeoutTx(int millis) throws IOException;

    public abstract void putString(String s) throws IOException;

    public abstract void close() throws IOException;
}
