// Stand-in for Serialio.modem.ModemInterfaceProvider of the commercial Serialio library: the modem
// control lines of the link a Modem talks over.
package Serialio.modem;

public interface ModemInterfaceProvider {
    void setDTR(boolean on);

    boolean sigDSR();
}
