package com.melvanix.comms.transports;

import Serialio.SerialPort;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write side of SerialPortInputStream: bytes go out through the serial port's transmit queue,
 * which is given up on after the port's TX timeout.
 */
class SerialPortOutputStream extends OutputStream {

    /**
     * Whether each write should wait until the transmit queue has drained.
     */
    private boolean writeDrain = false;

    /**
     * @param sp Associated serial port
     *
     * @throws IOException If the port is not open
     */
    public SerialPortOutputStream(SerialPort sp) throws IOException {
        if (sp.getPortNum()<0)
            throw new IOException("Port not open");
        this.sp = sp;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    /**
     * Each byte becomes one character of the string handed to the port.
     */
    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        if (sp.getPortNum()<0)
            throw new IOException("Port not open");
        sp.putString(new String(buf, off, len, "ISO-8859-1"));
    }

    public void setWriteDrain(boolean drain) {
        writeDrain = drain;
    }

    /**
     * Sets the number of milliseconds the port waits for room in its transmit queue.
     */
    public void setWriteTimeout(int timeout) throws IOException {
        sp.setTimeoutTx(timeout);
    }

    protected SerialPort sp;
}
