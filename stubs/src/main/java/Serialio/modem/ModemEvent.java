// Stand-in for Serialio.modem.ModemEvent of the commercial Serialio library: what a Modem reports
// to its ModemStatusAcceptor.
package Serialio.modem;

public class ModemEvent {
    private final int eventType;
    private final int eventRequest;
    private final String eventMessage;

    /**
     * @param eventType 1 exception, 2 connected, 3 ringing, 5 response to a request
     * @param eventRequest the request it belongs to: 1 init, 3 dial, 5 hang-up, 7 stop
     */
    public ModemEvent(int eventType, int eventRequest, String eventMessage) {
        this.eventType = eventType;
        this.eventRequest = eventRequest;
        this.eventMessage = eventMessage;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventRequest() {
        return eventRequest;
    }

    public String getEventMessage() {
        return eventMessage;
    }

    public String toString() {
        return "type " + eventType + ", request " + eventRequest + ": " + eventMessage;
    }
}
