// Stand-in for Serialio.modem.ModemStatusAcceptor of the commercial Serialio library: receives a
// Modem's events and status messages.
package Serialio.modem;

public interface ModemStatusAcceptor {
    void modemEvent(ModemEvent event);

    void statusMsgEvent(String message);
}
