// Stand-in for Serialio.SerialConfig of the commercial Serialio serial-port library: the settings a
// SerialPortLocal opens its port with.
package Serialio;

public class SerialConfig {
    /** Bit rates by code, as setBitRate takes them. */
    private static final int[] BIT_RATES = {110, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200};

    private String portName;
    private int bitRate = 7;
    private int handshake = 0;
    private int rxLen = 4096;

    public void setPortName(String name) {
        portName = name;
    }

    public String getPortNameString() {
        return portName;
    }

    /** Takes a code: index into 110, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 baud. */
    public void setBitRate(int code) {
        bitRate = code;
    }

    int getBaudRate() {
        return BIT_RATES[bitRate];
    }

    /** 0 for none; any other value (48) for RTS/CTS hardware handshake. */
    public void setHandshake(int handshake) {
        this.handshake = handshake;
    }

    public int getHandshake() {
        return handshake;
    }

    public int getRxLen() {
        return rxLen;
    }
}
