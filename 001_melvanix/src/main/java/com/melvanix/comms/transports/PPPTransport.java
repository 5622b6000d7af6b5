package com.melvanix.comms.transports;

import com.melvanix.util.win32.RAS;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Encapsulates a PPP network connection over TCP. The class capable
 * of making multiple simultaneous connections, but only one per physical
 * device at a time.
 *
 */
public class PPPTransport extends TCPTransport {
    private static final Logger LOG = Logger.getLogger(PPPTransport.class);

    // Devices of open PPP connections
    private static Set<String> ACTIVE_CONNECTIONS = new HashSet<String>();

    private String numberToDial;
    private String device;
    private String userName;
    private String password;

    /**
     * Creates a new PPP connection record which must be populated and later connected.
     */
    public PPPTransport() {
        // Sets a 30000 ms default read timeout for the TCP connection made after dialing.
        setReadTimeout(30000);
    }

    // Handle
    private int rasHandle = 0;

    @Override
    public String toString() {
        return "PPP dial-up connection to " + numberToDial +
               " with " + device + "(" + getIp() + ":" + getPort() + ")";
    }

    /**
     * Attempts to dial the RAS connection and if it succeeds make initial connection
     * to the remote device endpoint (using the server IP address only - no details of
     * the DNS name used on the local network are used).
     */
    @Override
    public synchronized void connect() throws IOException {
        // Checked before any RAS call, so nothing is dialed without the native library.
        if ( ! RAS.dllLoaded ) {
            throw new IOException("Modem driver not available");
        }
        // The set is static and keyed by device name, so it covers all instances. A second
        // connection on the same device is refused while the first is up.
        synchronized (ACTIVE_CONNECTIONS) {
            if ( ! ACTIVE_CONNECTIONS.add(device) ) {
                throw new IOException("Busy with another connection");
            }
        }

        // Actually dial and (possibly) block for a long time until connected
        LOG.debug("Dialing " + numberToDial + " on " + device);
        // A zero handle means the dial failed, and the device is released from the active set.
        try {
            rasHandle = RAS.dial(device, numberToDial, userName, password);
        } finally {
            if (rasHandle == 0) {
                synchronized (ACTIVE_CONNECTIONS) {
                    ACTIVE_CONNECTIONS.remove(device);
                }
            }
        }

        // Hopefully we're connected, but the IP address may not be correctly allocated by the
        // RAS server yet - so get the server IP first (OK even if there is no DNS)
        if (rasHandle == 0) {
            throw new IOException("PPP connection error");
        }
        // The device stays recorded with a nonzero handle. From here on, every failure path
        // must pass through hangup() so the entry is removed.

        LOG.debug("Connected: rasHandle=" + rasHandle);
        String serverIP = RAS.getServerIPaddress(rasHandle);

        // An empty server IP means the network layer did not come up
        if (serverIP.length()==0) {
            // Hangs up and releases the device before throwing, so a retry on the same device is
            // not reported as busy.
            hangup();
            throw new IOException("PPP network error");
        }
        LOG.debug("Remote (server) IP=" + serverIP);
        // Connects by the server's IP address, not a name, so no DNS is needed.
        try {
            super.connect(serverIP);
        } catch (IOException ex) {
            hangup();
            throw ex;
        }
    }

    /**
     * Disconnects the TCP connection and hangs up the dial-up link if there is one.
     */
    @Override
    public synchronized void disconnect() {
        // Disconnect the local socked connection, and if a RAS connection exists, hang it up
        super.disconnect();
        // The TCP socket is closed first, then the dial-up link is dropped.
        hangup();
        LOG.debug("PPP link gone");
    }

    /**
     * Can be called repeatedly. With a zero handle it does nothing.
     */
    private void hangup() {
        if (rasHandle != 0) {
            RAS.hangup(rasHandle);
            LOG.info("Hanging up RAS connection " + rasHandle);
            rasHandle = 0;
            synchronized (ACTIVE_CONNECTIONS) {
                ACTIVE_CONNECTIONS.remove(device);
            }
        }
        rasHandle = 0;
    }


    /**
     * Detects if the dial-up connection is available for traffic.
     *
     * @return True if the dial-up has been established.
     */
    @Override
    public boolean isConnected() {
        // Both the dial-up link and the TCP connection must be up.
        return rasHandle != 0 && super.isConnected();
    }

    /**
     * Finds all RAS devices on the system (by user-friendly name when
     * configured in the Windows control panel.  If there are no RAS
     * devices an empty list will be returned.  If no DLL is available
     * then always return an empty list.  Also return empty list in case of any other exception.
     *
     * @return Array of RAS names
     */
    public static String[] getAvailableDevices() {
        if ( ! RAS.dllLoaded ) {
            return new String[]{};
        } else {
            try {
                // Throwable is caught, so a native linkage error also yields an empty array
                // instead of propagating.
                return RAS.listConnectionNames();
            } catch (Throwable ex) {
                LOG.warn("Cannot enumerate PPP devices ", ex);
                return new String[]{};
            }
        }
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }

    /**
     * An empty number is stored as "1". A null number throws NullPointerException from length().
     */
    public void setNumberToDial(String number) {
        // An empty number is often invalid, so translate to 1
        numberToDial = number.length() == 0 ? "1" : number;
    }

    public String getNumberToDial() {
        return numberToDial;
    }

    public void setUserName(String user) {
        this.userName = user;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

}
