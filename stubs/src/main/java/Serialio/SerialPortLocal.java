// Stand-in for Serialio.SerialPortLocal of the commercial Serialio serial-port library: a local
// serial port, handing on to jSerialComm (com.fazecast.jSerialComm).
package Serialio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortLocal extends SerialPort {
    /** Extra ports (comma-separated paths) that getPortList lists by file name, e.g. a pty made by socat. */
    public static final String PORTS_PROPERTY = "serialio.ports";

    private SerialConfig config = new SerialConfig();
    private com.fazecast.jSerialComm.SerialPort port;
    private int timeoutRx = 0;
    private int timeoutTx = 0;

    public SerialPortLocal() {
    }

    /** Opens the port the config names. */
    public SerialPortLocal(SerialConfig config) throws IOException {
        this.config = config;
        open();
    }

    /** The system's serial ports, then those in the serialio.ports system property, each by its file name. */
    public static String[] getPortList() {
        List<String> names = new ArrayList<String>();
        for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
            names.add(p.getSystemPortName());
        for (String name : System.getProperty(PORTS_PROPERTY, "").split(","))
            if (name.trim().length() > 0)
                names.add(new java.io.File(name.trim()).getName());
        return names.toArray(new String[names.size()]);
    }

    public void setConfig(SerialConfig config) throws IOException {
        this.config = config;
        if (isOpen())
            configure();
    }

    public SerialConfig getConfig() {
        return config;
    }

    public void open() throws IOException {
        if (isOpen())
            return;
        String path = config.getPortNameString();
        for (String name : System.getProperty(PORTS_PROPERTY, "").split(","))
            if (new java.io.File(name.trim()).getName().equals(path))
                path = name.trim();
        try {
            port = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
        } catch (RuntimeException ex) {
            throw new IOException("No port " + config.getPortNameString(), ex);
        }
        if (!port.openPort()) {
            port = null;
            throw new IOException("Cannot open " + config.getPortNameString());
        }
        configure();
    }

    /** Applies the config and timeouts to the open port. */
    public void configure() throws IOException {
        openedPort().setBaudRate(config.getBaudRate());
        port.setNumDataBits(8);
        port.setNumStopBits(com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT);
        port.setParity(com.fazecast.jSerialComm.SerialPort.NO_PARITY);
        port.setFlowControl(config.getHandshake() == 0 ? com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED
                : com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED | com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED);
        setTimeouts();
    }

    public boolean isOpen() {
        return port != null && port.isOpen();
    }

    public int getPortNum() {
        return isOpen() ? 0 : -1;
    }

    public boolean sigCTS() throws IOException {
        return openedPort().getCTS();
    }

    public boolean sigDSR() throws IOException {
        return openedPort().getDSR();
    }

    /** A port without modem lines (a pty) ignores this. */
    public void setDTR(boolean on) throws IOException {
        if (on)
            openedPort().setDTR();
        else
            openedPort().clearDTR();
    }

    public int rxReadyCount() throws IOException {
        int n = openedPort().bytesAvailable();
        if (n < 0)
            throw new IOException("Cannot read " + config.getPortNameString());
        return n;
    }

    public int getByte() throws IOException {
        byte[] b = new byte[1];
        return getData(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    public int getData(byte[] buf, int off, int len) throws IOException {
        int n = openedPort().readBytes(buf, len, off);
        if (n < 0)
            throw new IOException("Cannot read " + config.getPortNameString());
        return n;
    }

    public void setTimeoutRx(int millis) throws IOException {
        timeoutRx = millis;
        if (isOpen())
            setTimeouts();
    }

    public void setTimeoutTx(int millis) throws IOException {
        timeoutTx = millis;
        if (isOpen())
            setTimeouts();
    }

    public void putString(String s) throws IOException {
        byte[] data = s.getBytes("ISO-8859-1");
        if (openedPort().writeBytes(data, data.length) != data.length)
            throw new IOException("Cannot write to " + config.getPortNameString());
    }

    public void close() throws IOException {
        if (port != null)
            port.closePort();
        port = null;
    }

    private com.fazecast.jSerialComm.SerialPort openedPort() throws IOException {
        if (!isOpen())
            throw new IOException("Port not open");
        return port;
    }

    private void setTimeouts() {
        int mode = (timeoutRx > 0 ? com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
                : com.fazecast.jSerialComm.SerialPort.TIMEOUT_NONBLOCKING)
                | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING;
        port.setComPortTimeouts(mode, timeoutRx, timeoutTx);
    }
}
