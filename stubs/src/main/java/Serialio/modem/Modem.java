// Stand-in for Serialio.modem.Modem of the commercial Serialio library: drives a Hayes (AT command)
// modem over the streams of a serial link. Requests run in order on a worker thread and end in
// events to the ModemStatusAcceptor.
package Serialio.modem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class Modem {
    /** Requests. */
    public static final int INIT = 1, DIAL = 3, HANG_UP = 5, WAIT = 6, STOP = 7;
    /** Event types. */
    public static final int EXCEPTION = 1, CONNECTED = 2, RINGING = 3, RESPONSE = 5;

    /** Quiet time before and after the "+++" escape. */
    private static final int GUARD_TIME = 1000;
    private static final String[] FAILURES = {"ERROR", "NO CARRIER", "BUSY", "NO DIALTONE", "NO ANSWER"};

    private final ModemInterfaceProvider provider;
    private final OutputStream out;
    private final InputStream in;
    private ModemStatusAcceptor acceptor;
    private String initCommand = "AT\r";
    private int initTime = 5000;
    private String phoneNumber = "";
    private int connectWaitTime = 60000;
    private boolean showStatus, showData, showStatusExpert, notifyBeforeEvent;

    private volatile boolean initialized;
    private volatile byte[] connectMsg = new byte[0];
    private final LinkedList<Integer> requests = new LinkedList<Integer>();
    private volatile Thread worker;
    private boolean busy;

    /** Starts the worker, ready for requests. */
    public Modem(ModemInterfaceProvider provider, OutputStream out, InputStream in) {
        this.provider = provider;
        this.out = out;
        this.in = in;
        start();
    }

    public void setInitTime(int millis) {
        initTime = millis;
    }

    /** Sent as given, so it carries its own carriage return. */
    public void setInitCommand(String command) {
        initCommand = command;
    }

    public void setModemStatusAcceptor(ModemStatusAcceptor acceptor) {
        this.acceptor = acceptor;
    }

    public void setShowModemStatus(boolean on) {
        showStatus = on;
    }

    /** Status messages include each line the modem sends. */
    public void setShowModemData(boolean on) {
        showData = on;
    }

    /** Status messages include each command sent. */
    public void setShowModemStatusExpert(boolean on) {
        showStatusExpert = on;
    }

    /** A status message announces each event before it is sent. */
    public void setNotifyBeforeModemEvent(boolean on) {
        notifyBeforeEvent = on;
    }

    public void setPhoneNumber(String number) {
        phoneNumber = number;
    }

    public void setConnectWaitTime(int millis) {
        connectWaitTime = millis;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The modem's last result line (e.g. "CONNECT 9600"). */
    public byte[] getConnectMsg() {
        return connectMsg;
    }

    /** Queues INIT, DIAL or HANG_UP; WAIT blocks until the queued requests are done. */
    public synchronized void request(int request) {
        if (request != WAIT) {
            requests.add(request);
            notifyAll();
            return;
        }
        try {
            while (worker != null && (busy || !requests.isEmpty()))
                wait();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void start() {
        if (worker != null)
            return;
        worker = new Thread(new Runnable() {
            public void run() {
                work();
            }
        }, "Modem");
        worker.setDaemon(true);
        worker.start();
    }

    /** Ends the worker, dropping queued requests; the streams are left to the link. */
    public void stop() {
        synchronized (this) {
            if (worker == null)
                return;
            worker = null;
            requests.clear();
            notifyAll();
        }
        event(RESPONSE, STOP, "stopped");
    }

    private void work() {
        while (true) {
            int request;
            synchronized (this) {
                busy = false;
                notifyAll();
                try {
                    while (worker == Thread.currentThread() && requests.isEmpty())
                        wait();
                } catch (InterruptedException ex) {
                    return;
                }
                if (worker != Thread.currentThread())
                    return;
                request = requests.removeFirst();
                busy = true;
            }
            try {
                String reply;
                if (request == INIT) {
                    initialized = false;
                    provider.setDTR(true);
                    status("DSR " + (provider.sigDSR() ? "on" : "off"));
                    reply = command(request, initCommand, initTime, "OK");
                    initialized = true;
                } else if (request == DIAL) {
                    reply = command(request, "ATD" + phoneNumber + "\r", connectWaitTime, "CONNECT");
                    event(CONNECTED, request, reply);
                } else if (request == HANG_UP) {
                    // Dropping DTR hangs up a modem set to do so (AT&D2); the escape and ATH hang up the rest.
                    provider.setDTR(false);
                    pause(GUARD_TIME);
                    provider.setDTR(true);
                    send("+++");
                    pause(GUARD_TIME);
                    reply = command(request, "ATH\r", initTime, "OK", "NO CARRIER");
                } else
                    throw new IOException("Unknown request " + request);
                event(RESPONSE, request, reply);
            } catch (IOException ex) {
                event(EXCEPTION, request, ex.getMessage());
            }
        }
    }

    /**
     * Sends the command and reads result lines until one starts with an expected result (returned),
     * or with a failure code or nothing comes within millis (IOException). Reading stops at the end
     * of that line, so data that follows CONNECT stays in the stream.
     */
    private String command(int request, String command, int millis, String... results) throws IOException {
        send(command);
        long deadline = System.currentTimeMillis() + millis;
        StringBuilder line = new StringBuilder();
        while (true) {
            if (worker != Thread.currentThread())
                throw new IOException("Stopped");
            if (in.available() == 0) {
                if (System.currentTimeMillis() > deadline)
                    throw new IOException("No reply to " + command.trim());
                pause(10);
                continue;
            }
            int c = in.read();
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            String text = line.toString().trim();
            line.setLength(0);
            if (text.length() == 0)
                continue;
            if (showData)
                status("< " + text);
            for (String result : results)
                if (text.startsWith(result)) {
                    connectMsg = text.getBytes();
                    return text;
                }
            for (String failure : FAILURES)
                if (text.startsWith(failure))
                    throw new IOException(text);
            if (text.startsWith("RING"))
                event(RINGING, request, text);
        }
    }

    private void send(String command) throws IOException {
        if (showStatusExpert)
            status("> " + command.trim());
        out.write(command.getBytes("ISO-8859-1"));
        out.flush();
    }

    private void status(String message) {
        if (showStatus && acceptor != null)
            acceptor.statusMsgEvent(message);
    }

    private void event(int type, int request, String message) {
        ModemEvent event = new ModemEvent(type, request, message);
        if (notifyBeforeEvent)
            status("Event " + event);
        if (acceptor != null)
            acceptor.modemEvent(event);
    }

    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
