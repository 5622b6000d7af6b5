package com.melvanix.recorders.impedo1;

import com.melvanix.comms.transports.Transport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 *
 * Object for simple protocol communication with the Impedo recorder. This class does not decide how or if
 * multiple comms are routed to the impedo recorder, this is the job of whatever uses this class
 *
 * Methods throw IOException on bad packets, unexpected responses, unread data or unsupported commands
 */
public class ImpedoProtocol {



    private static final Logger LOG = Logger.getLogger(ImpedoProtocol.class);
    /**
     * All date strings sent to the recorder use this pattern in GMT, whatever the local zone is.
     * The formatter is shared by every instance.
     */
    private static final SimpleDateFormat impedoClockformatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    static {
        impedoClockformatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    
    /**
     * Communicates over the in/outbound streams of the transport. Output is buffered.
     *
     * @param transport
     */
    public ImpedoProtocol(Transport transport) {
        inBound = new DataInputStream(transport.getInBoundStream());
        // Output is buffered here, so it leaves only at the flush in readReplyHeader or
        // runScriptAsync.
        outBound = new DataOutputStream(new BufferedOutputStream(transport.getOutBoundStream()));
    }

    public ImpedoProtocol(InputStream in, OutputStream out) {
        inBound = new DataInputStream(in);
        // Output is not wrapped in a buffer here, but the same flush points still apply.
        outBound = new DataOutputStream(out);
    }
    
    /** An interface that knows how to process a batch of bytes */
    public interface DownloadDestination {
        public void process(int numBytes, byte[] data) throws IOException;
    }

    private DataInputStream inBound = null;
    private DataOutputStream outBound = null;

    /** Updated whenever refreshInfo is called */
    public String recorderName;
    /** Firmwareversion string formatted QNXMajor.QNXMinor.DSPMajor.DSPMinor.FPGAMajor.FPGAMinor */
    public String firmwareVersion;
    /** Recorder type as reported by the recorder */
    public int recorderType;
    /** Start of the data available on the recorder, updated by refreshInfo */
    public Date dataAvailableFrom = new Date(0);
    /** End of the data available on the recorder, updated by refreshInfo */
    public Date dataAvailableTo = new Date(0);

    public int fpgaMajorVersion;
    public int fpgaMinorVersion;
    public int dspMajorVersion;
    public int dspMinorVersion;
    public int qnxMajorVersion;
    public int qnxMinorVersion;

    public boolean statusDiskFull;
    public boolean statusDSPError;
    public boolean statusFPGAError;
    public boolean statusStoragePaused;
    public short recorderStatus;
    
    /**
     * Rewrites the info values of this object. Can be called whenever
     *
     * @throws IOException
     */
    public synchronized void refreshInfo() throws IOException {
        verifyNoUnreadData();
        sendMessageHeader(MESSAGEID_REQUEST_RECORDERINFO, 0);
        readReplyHeader(MESSAGEID_REPLY_RECORDERINFO);

        // readByte is signed, so a version byte of 0x80 or above comes out negative in these
        // fields and in firmwareVersion.
        recorderType = inBound.readByte();
        fpgaMajorVersion = inBound.readByte();
        fpgaMinorVersion = inBound.readByte();
        dspMajorVersion = inBound.readByte();
        dspMinorVersion = inBound.readByte();
        qnxMajorVersion = inBound.readByte();
        qnxMinorVersion = inBound.readByte();
        firmwareVersion = qnxMajorVersion + "." + qnxMinorVersion + "." + dspMajorVersion + "." + dspMinorVersion + "." + fpgaMajorVersion + "." + fpgaMinorVersion;

        // Bits 0 to 3 of the status word hold the four flags below. Other bits are kept only in
        // recorderStatus.
        recorderStatus = inBound.readShort();
        statusDiskFull = (recorderStatus & 1) != 0;
        statusDSPError = (recorderStatus & 2) != 0;
        statusFPGAError = (recorderStatus & 4) != 0;
        statusStoragePaused = (recorderStatus & 8) != 0;

        recorderName = inBound.readUTF();

        // The Date objects are updated in place, so callers holding a reference to them see the
        // new range.
        dataAvailableFrom.setTime(inBound.readLong());
        dataAvailableTo.setTime(inBound.readLong());

        LOG.debug("Getinfo command done: Status=" + Integer.toHexString(recorderStatus) + " Version=" + firmwareVersion);
        if (statusStoragePaused) {
            LOG.debug("Impedo in PAUSE mode");
        }

        verifyNoUnreadData();
    }

    private byte accessRights = ACCESS_NOACCESS;

    /**
     * No Access at all
     */
    public static final byte ACCESS_NOACCESS = 0x00;
    /**
     * Basic Viewing access only
     */
    public static final byte ACCESS_VIEW = 0x01;
    /**
     * Access to retrieving data from the recorder
     */
    public static final byte ACCESS_RETRIEVE = 0x02;
    /**
     * Access to configuring the recorder
     */
    public static final byte ACCESS_CONFIG = 0x04;
    /**
     * Admin access, for example changing passwords
     */
    public static final byte ACCESS_ADMIN = 0x10;

    /**
     * Logs in with the given credentials, requesting the given access
     *
     * @param userName
     * @param password
     * @param requestedAccess
     * @return the access rights granted
     * @throws IOException Thrown if communications fails
     */
    public synchronized byte login(String userName, String password, byte requestedAccess) throws IOException {
        verifyNoUnreadData();
        // The payload is the access byte plus both strings with their 2-byte prefixes.
        sendMessageHeader(MESSAGEID_REQUEST_LOGIN, 1 + this.getUTF8Length(userName) + this.getUTF8Length(password));
        outBound.writeByte(requestedAccess);
        outBound.writeUTF(userName);
        outBound.writeUTF(password);
        readReplyHeader(MESSAGEID_REPLY_LOGIN, 1);
        accessRights = inBound.readByte();
        LOG.debug("Login: requested=0x" + Integer.toHexString(requestedAccess) + " granted=0x" + Integer.toHexString(accessRights) + " passlen=" + password.length());
        verifyNoUnreadData();
        return accessRights;
    }

    /**
     * Tries to log in. If it fails then only then try again with the backup set
     *
     * @return byte bitmask of what access was granted
     * @throws IOException
     */
    public synchronized byte safeLogin(String userName1, String password1, byte requestedAccess, String userName2, String password2, byte access2) throws IOException {
        // This compares access values as numbers, not as bits. Since ACCESS_ADMIN (0x10) is the
        // largest value, admin counts as covering every lower request. If the first login grants
        // less than requested, the backup credentials are tried.
        if (login(userName1, password1, requestedAccess) >= requestedAccess) {
            return accessRights;
        } else {
            return login(userName2, password2, access2);
        }
    }

    /**
     *
     * @param accessQuery
     * @return boolean true if the result of the last login is equal or exceeds the requested access
     */
    public boolean hasRightsFor(byte accessQuery) {
        // This is the same numeric ordering as in safeLogin. A grant of ACCESS_CONFIG (0x04)
        // satisfies a query for ACCESS_RETRIEVE (0x02).
        return accessRights >= accessQuery;
    }

    /**
     *
     * Adds a user login to the recorder with the given password and access rights
     *
     * @param username
     * @param password
     * @param userAccessRights the Access rights to associate with this user
     * @return whether it is a success or not
     */
    public synchronized boolean addUserLogin(String username, String password, byte userAccessRights) throws IOException {
        LOG.debug("Changing password for user " + username + " with rights=0x" + Integer.toHexString(userAccessRights));
        verifyNoUnreadData();
        sendMessageHeader(MESSAGEID_REQUEST_ADDUSERLOGIN, 1 + this.getUTF8Length(username) + this.getUTF8Length(password));
        outBound.writeByte(userAccessRights);
        outBound.writeUTF(username);
        outBound.writeUTF(password);

        readReplyHeader(MESSAGEID_REPLY_ADDUSERLOGIN, 1);
        final boolean success = inBound.readByte() == 1;
        verifyNoUnreadData();
        return success;
    }

    /**
     * Deletes the logins of the specified user from the impedo.
     *
     * @param username
     * @return whether the deletion is a success or not
     */
    public synchronized boolean deleteUserLogin(String username) throws IOException {
        verifyNoUnreadData();
        sendMessageHeader(MESSAGEID_REQUEST_DELETEUSERLOGIN, this.getUTF8Length(username));
        outBound.writeUTF(username);

        readReplyHeader(MESSAGEID_REPLY_DELETEUSERLOGIN, 1);
        final boolean success = inBound.readByte() == 1;
        verifyNoUnreadData();
        LOG.debug("Logins deleted for " + username);
        return success;
    }
    
    /**
     * Deletes all user logins on the impedo.
     *
     * @return True for a complete success
     */
    public synchronized boolean deleteAllUserLogins() throws IOException {
        verifyNoUnreadData();
        sendMessageHeader(MESSAGEID_REQUEST_CLEARALLLOGINS, 0);

        readReplyHeader(MESSAGEID_REPLY_CLEARALLLOGINS, 1);
        final boolean success = inBound.readByte() == 1;
        verifyNoUnreadData();
        LOG.debug("All logins deleted");
        return success;
    }

    private byte[] realtimeData = new byte[32 * 1024];

    public int realtimeDataSize;

    /**
     * The realtime data can be any of REALTIME_CYCLEINFO, REALTIME_AWAVES, REALTIME_DWAVES, REALTIME_PEAKS, REALTIME_CYCLERMS,REALTIME_3SEC ,
     * REALTIME_VHARMS and REALTIME_IHARMS
     *
     * @param thisDataID int data ID
     * @return byte[] buffer containing the data.
     * @throws IOException If anything goes wrong or if dataID is wrong
     */
    public synchronized byte[] getRealtimeReadings(int thisDataID) throws IOException {
        // The payload is the 2-byte data ID followed by two single bytes, 4 in all.
        sendMessageHeader(MESSAGEID_REQUEST_REALTIME, 4);

        outBound.writeShort(thisDataID);
        outBound.writeByte(0);
        outBound.writeByte(1);

        readReplyHeader(MESSAGEID_REPLY_REALTIME);
        final int thisReceivedDataID = inBound.readShort();
        if (thisReceivedDataID != thisDataID) {
            throw new IOException("Bad return DataID");
        }

        inBound.readByte();
        inBound.readByte();

        // The reply echoes the 2-byte data ID and the two single bytes sent with the request.
        // Everything after them is the reading.
        final int dataToRead = replyPayloadBytes - 2 - 1 - 1;
        if (dataToRead < 0) {
            drainInBound();
            throw new IOException("Realtime data size invalid id=" + thisDataID + " size=" + dataToRead);
        }
        // The returned buffer has a 9-byte header followed by the data. A reply payload of 104
        // gives 100 data bytes and a size of 109. With the 32 KB buffer, at most 32759 data bytes
        // fit.
        realtimeDataSize = 4 + 4 + 1 + dataToRead;  //9 byte header followed by the data

        if (realtimeData.length < realtimeDataSize) {
            throw new IOException("Realtime data too big id=" + thisDataID + " size=" + realtimeDataSize);
        }

        realtimeData[0] = (byte) 0x90; //BODM marker bytes followed by zeroes
        realtimeData[1] = (byte) 0x0d;
        realtimeData[2] = (byte) 0xb0;
        realtimeData[3] = (byte) 0xfd;
        realtimeData[4] = (byte) 0;
        realtimeData[5] = (byte) 0;
        realtimeData[6] = (byte) 0;
        realtimeData[7] = (byte) 0;
        realtimeData[8] = (byte) 0;

        inBound.readFully(realtimeData, 9, dataToRead); //Read the rest of the data directly into the return buffer
        verifyNoUnreadData();
        // This is the same array on every call and is overwritten by the next call. Only the first
        // realtimeDataSize bytes are meaningful, not realtimeData.length.
        return realtimeData;
    }
    //IDs for use with realtime data. These will work with above getRealtimeReadings

    public static final int REALTIME_CYCLEINFO = 0x0042;
    public static final int REALTIME_AWAVES = 0x0043;
    public static final int REALTIME_DWAVES = 0x0044;
    public static final int REALTIME_PEAKS = 0x0045;
    public static final int REALTIME_CYCLERMS = 0x0046;
    public static final int REALTIME_3SEC = 0x0047;
    public static final int REALTIME_VHARMS = 0x0048;
    public static final int REALTIME_IHARMS = 0x0049;

    public int totalEventsRecorded = 0;
    public String[] triggerNames = null;
    public int[] triggerEventCount = null;
    public boolean[] triggerEnabled = null;
    public boolean[] triggering = null;

    /**
     * Populates totalEventsRecorded, triggerNames, triggerEventCount, triggerEnabled and triggering arrays
     *
     * @throws IOException
     */
    public synchronized void getTriggersStatus() throws IOException {
        verifyNoUnreadData();
        sendMessageHeader(MESSAGEID_REQUEST_TRIGGERSTATUS, 0);
        readReplyHeader(MESSAGEID_REPLY_TRIGGERSTATUS);
        // 12 bytes is the minimum accepted body. It holds the two leading shorts plus at least one
        // trigger entry.
        if (replyPayloadBytes < 12) {
            throw new IOException("Reply too short");
        }

        totalEventsRecorded = inBound.readShort();
        final short numTriggers = inBound.readShort();
        if (numTriggers < 0) {
            drainInBound();
            throw new IOException("Bad trigger count " + numTriggers);
        }

        // Reallocate arrays if necessary
        if (triggerNames == null || triggerNames.length != numTriggers) {
            triggerNames = new String[numTriggers];
            triggerEventCount = new int[numTriggers];
            triggerEnabled = new boolean[numTriggers];
            triggering = new boolean[numTriggers];
        }

        for (int t = 0; t < numTriggers; t++) {
            // Each trigger entry is an event-count short, a triggering byte, an enabled byte and a
            // UTF name. Only a value of 1 counts as true.
            triggerEventCount[t] = inBound.readShort();
            triggering[t] = inBound.readByte() == 1;
            triggerEnabled[t] = inBound.readByte() == 1;
            triggerNames[t] = inBound.readUTF();
        }

        verifyNoUnreadData();
    }

    public Date gpsTime = new Date(0);
    public Date impedoTime = new Date(0);
    public long lastSync = 0;
    public int secsTillSyncDone = 0;
    public Date systemTime = new Date();

    /**
     * Reads the impedo and gps clocks and the time since the last sync. systemTime is set to the local time midway between
     * sending the request and receiving the reply.
     *
     * @throws IOException
     */
    public synchronized void getClocks() throws IOException {
        final long sendTime = System.currentTimeMillis();

        sendMessageHeader(MESSAGEID_REQUEST_READCLOCK, 0);

        // The 26 bytes are three longs (the recorder clock, the last sync time and the GPS clock)
        // plus a short.
        readReplyHeader(MESSAGEID_REPLY_READCLOCK, 26);
        final long receiveTime = System.currentTimeMillis();
        // systemTime is the midpoint of the two timestamps taken around the request and reply. For
        // example, 1000 and 1004 give 1002.
        systemTime.setTime(sendTime + (receiveTime - sendTime) / 2);
        impedoTime.setTime(inBound.readLong());
        final long lastSyncTime = inBound.readLong();
        gpsTime.setTime(inBound.readLong());
        secsTillSyncDone = inBound.readShort();
        // This is the number of milliseconds between the last sync and the recorder's current
        // clock.
        lastSync = impedoTime.getTime() - lastSyncTime;
        verifyNoUnreadData();
        LOG.debug("Impedo clocks have just been read");

    }

    /**
     * Sets the impedo clock to the local clock.
     *
     * @param incremental whether the clock should be adjusted incrementally
     * @return whether sync successful or not
     */
    public synchronized boolean syncClock(boolean incremental) throws IOException {
        final String dateString;
        synchronized (impedoClockformatter) {
            dateString = impedoClockformatter.format(new Date());
        }
        LOG.debug("Trying to set impedo clock to " + dateString + (incremental ? " (incrementally)" : ""));
        sendMessageHeader(MESSAGEID_REQUEST_SYNCCLOCK, this.getUTF8Length(dateString) + 1);
        outBound.writeUTF(dateString);
        // The mode byte is 1 for incremental adjustment and 2 otherwise.
        outBound.writeByte(incremental ? 1 : 2);
        readReplyHeader(MESSAGEID_REPLY_SYNCCLOCK, 1);

        LOG.debug("Impedo clock synced to local clock");
        final boolean okay = inBound.readByte() == 1;
        verifyNoUnreadData();
        return okay;
    }

    /**
     * Reconfigures the clocks of the recorder. This method does not do anything with the date, just reconfigures
     */
    public synchronized void configClocks() throws IOException {
        sendMessageHeader(MESSAGEID_REQUEST_CONFIGCLOCK, 0);
        readReplyHeader(MESSAGEID_REPLY_CONFIGCLOCK, 0);
        verifyNoUnreadData();
        LOG.debug("Clocks reconfigured");

    }

        
    public synchronized void applyConfigMode() throws IOException {
        sendMessageHeader(MESSAGEID_REQUEST_CONFIGMODE, 0);
        readReplyHeader(MESSAGEID_REPLY_CONFIGMODE, 0);
        verifyNoUnreadData();
        LOG.debug("Entered Config Mode");
    }

        
    public synchronized void deleteAllRecordings() throws IOException {
        sendMessageHeader(MESSAGEID_REQUEST_DELETERECORDINGS, 0);
        readReplyHeader(MESSAGEID_REPLY_DELETERECORDINGS, 0);
        verifyNoUnreadData();
        LOG.debug("All recordings on Impedo Deleted");
    }

    
    /**
     * Applies the test configuration and waits a second.
     */
    public synchronized void applyTestConfiguration() throws IOException {
        sendMessageHeader(MESSAGEID_REQUEST_TESTCONFIG, 0);
        readReplyHeader(MESSAGEID_REPLY_TESTCONFIG, 0);
        verifyNoUnreadData();
        sleep(1000);
        LOG.debug("Test Config Applied");
    }

    
    /**
     * Applies the configuration and waits for the recorder storage to leave pause mode.
     *
     * @return - whether it was successful or not
     */
    public synchronized boolean applyConfiguration() throws IOException {
        sendMessageHeader(MESSAGEID_REQUEST_APPLYCONFIG, 0);
        readReplyHeader(MESSAGEID_REPLY_APPLYCONFIG, 1);
        final boolean okay = inBound.readByte() == 1;
        verifyNoUnreadData();
        LOG.debug("Reconfigure command issued. Waiting for qnx to apply this");
        if (okay) {
            // This polls at most 5 times, 2 s apart, so it gives the recorder about 10 s to leave
            // pause mode before reporting failure.
            for (int retry = 0; retry < 5; retry++) {
                sleep(2000);
                refreshInfo();
                if (!statusStoragePaused) {
                    return true;
                }
            }
        }

        LOG.error("Cannot apply config");
        return false;
    }

    
    /**
     * Sets the memory full date on the recorder.
     *
     * @param d The date to set
     * @throws IOException
     */
    public synchronized void setMemFullDate(Date d) throws IOException {
        final String dateString;
        synchronized (impedoClockformatter) {
            dateString = impedoClockformatter.format(d);
        }
        sendMessageHeader(MESSAGEID_REQUEST_SETDOWNLOADSTATUS, this.getUTF8Length(dateString));
        outBound.writeUTF(dateString);
        readReplyHeader(MESSAGEID_REPLY_SETDOWNLOADSTATUS, 0);
        verifyNoUnreadData();
        LOG.debug("Memfull date on Impedo changed");
    }

    public synchronized void endSession() throws IOException {
        sendMessageHeader(MESSAGEID_REQUEST_ENDSESSION, 0);
        readReplyHeader(MESSAGEID_REPLY_ENDSESSION, 0);
        verifyNoUnreadData();
        LOG.debug("Session ended");
    }
    
    /**
     * A way to tell the impedo to capture a manual trigger by software.
     * @throws IOException
     */
    public synchronized void setManualTrigger(int durationInSeconds) throws IOException {
        sendMessageHeader(MESSAGEID_REQUEST_MANUALTRIGGER, 4);
        outBound.writeInt(durationInSeconds);
        readReplyHeader(MESSAGEID_REPLY_MANUALTRIGGER, 0);
        verifyNoUnreadData();
        LOG.debug("Manual Trigger set");
    }

    private static final String SCRIPT_OUTPUT_FILENAME = "script.output";
    private static final String SCRIPT_OUTPUT_FILEPATH = "/home/xxx/" + SCRIPT_OUTPUT_FILENAME;

    /**
     * Sends the message off to the impedo, but doesn't wait for a response.
     *
     * @param command script to execute on the impedo
     * @throws IOException
     */
    public synchronized void runScriptAsync(String command) throws IOException {
        LOG.debug("Running script " + command);
        // The request is the command, followed by the path that the recorder writes the command's
        // output to.
        sendMessageHeader(MESSAGEID_REQUEST_RUNSCRIPT, this.getUTF8Length(command) + this.getUTF8Length(SCRIPT_OUTPUT_FILEPATH));
        outBound.writeUTF(command);
        outBound.writeUTF(SCRIPT_OUTPUT_FILEPATH);
        // This flushes explicitly because no reply is read here, and the request would otherwise
        // stay in the buffer.
        outBound.flush();
    }

    /**
     * Runs a command on the impedo and waits for a result, this is a BLOCKING call. The output is then downloaded
     * from the script output file.
     *
     * @param command, for example "echo hello" or "ls".
     * @return An InputStream for the resultant output
     * @throws IOException
     */
    public synchronized InputStream runScript(String command) throws IOException {
        runScriptAsync(command);
        readReplyHeader(MESSAGEID_REPLY_RUNSCRIPT, 1);
        // Only result code 0 counts as success. The output file is downloaded only after that
        // check passes.
        final int resultCode = inBound.readByte();
        final boolean okay = resultCode == 0;
        if (!okay) {
            throw new IOException("Error executing " + command + " Error=" + resultCode);
        }
        verifyNoUnreadData();

        //Download the file
        return new ByteArrayInputStream(downloadFileAsBytes(SCRIPT_OUTPUT_FILENAME));
    }

    /**
     * Run a script and has the result compressed for transmission back to the caller who automatically decompresses it. A " | gzip -c" will be added
     * automatically
     *
     * @param command
     */
    public InputStream runScriptWithCompressedResult(String command) throws IOException {
        // The GZIPInputStream constructor reads the gzip header straight away, so output that is
        // not gzip fails here with an IOException.
        return new GZIPInputStream(runScript(command + " | gzip -c"));
    }

    private byte[] downloadBuffer = new byte[32 * 1024];

    /**
     * Downloads from recorder to server, starting from startPosition in the file. Each received packet is passed to the
     * destination and acknowledged.
     *
     *
     * @param remoteName - The file on the recorder
     * @param startPosition - The position in the file to start from
     * @param destination - The destination that processes the received data
     * @throws IOException
     */
    public synchronized void downloadFile(String remoteName, int startPosition, DownloadDestination destination) throws IOException {
        // Leftover bytes from an earlier exchange would otherwise be read as the first reply
        // header.
        drainInBound(); //Discard any stale input
        LOG.debug("Requesting file " + remoteName);
        sendMessageHeader(MESSAGEID_REQUEST_DOWNLOADFILE, this.getUTF8Length(remoteName) + 4);
        outBound.writeUTF(remoteName);
        outBound.writeInt(startPosition);
        outBound.flush();
        int dataPacketNum = 0;
        while (true) {
            readReplyHeader();
            switch (replyMessageID) {

                case ImpedoProtocol.MESSAGEID_REPLY_DOWNLOADDATA:
                    if (!remoteName.equals(inBound.readUTF())) {
                        throw new IOException("Bad filename");
                    }
                    final int receivedPacketNum = inBound.readShort();
                    // Packet numbers must arrive as 0, 1, 2 and so on. Any gap or repeat ends the
                    // download.
                    if (dataPacketNum != receivedPacketNum) {
                        throw new IOException("Data Packets out of order: Expected " + dataPacketNum + " got " + receivedPacketNum + " for file " + remoteName);
                    }

                    final int firstFilePos = inBound.readInt();
                    final int lastFilePos = inBound.readInt();
                    if (firstFilePos < 0 || lastFilePos < 0) {
                        throw new IOException("File download position weirdness in packet:" + dataPacketNum + ": (" + startPosition + ") " + firstFilePos + " - " + lastFilePos);
                    } else {
                        // The body is the filename (UTF bytes plus 2), a 2-byte packet number and
                        // two 4-byte positions, then the data. For "script.output" (13 bytes, so
                        // 15) and a payload of 1055, that leaves 1030 data bytes. The data must
                        // fit in the 32 KB downloadBuffer.
                        final int payloadSize = replyPayloadBytes - 4 - 4 - 2 - getUTF8Length(remoteName);
                        if (payloadSize < 0 || payloadSize > downloadBuffer.length) {
                            drainInBound();
                            throw new IOException("Bad download packet size in packet:" + dataPacketNum + " size=" + payloadSize + " for file " + remoteName);
                        }
                        inBound.readFully(downloadBuffer, 0, payloadSize);
                        // The same downloadBuffer is passed for every packet, so only the first
                        // payloadSize bytes are valid, and the next packet overwrites them. Copy
                        // them before returning if they are needed later.
                        destination.process(payloadSize, downloadBuffer);
                        //Acknowledge the download, ask for next bit (or receive done)
                        sendMessageHeader(ImpedoProtocol.MESSAGEID_REQUEST_DOWNLOADACKNOWLEDGE, 3);
                        // The ack echoes the packet number just received and then moves on to the
                        // next one. It is sent out by the flush in the next readReplyHeader, which
                        // also waits for the next packet or the final status.
                        outBound.writeShort(dataPacketNum++);
                        outBound.writeByte(1);
                    }
                    break;
                case ImpedoProtocol.MESSAGEID_REPLY_DOWNLOADSTATUS:
                    if (!remoteName.equals(inBound.readUTF())) {
                        throw new IOException("Bad filename");
                    }
                    final int statusCode = inBound.readShort();
                    verifyNoUnreadData();
                    // A status of 17 means the file is missing and raises FileNotFoundException,
                    // which downloadFileAsProperties relies on. Only 1 and 2 count as success.
                    if (statusCode == 17) {
                        throw new FileNotFoundException("File does not exist on the Impedo: " + remoteName);
                    } else if (statusCode == 1 || statusCode == 2) {
                        LOG.debug("Success downloading file from " + remoteName);
                        return;
                    } else {
                        throw new IOException("Error during file download of " + remoteName + " = " + statusCode);
                    }
                default:
                    throw new IOException("Bad reply MessageID of " + replyMessageID);
            }
        }
    }

    private byte[] uploadBuffer = new byte[32 * 1024];
    /**
     * Uploads the data to the given file on the recorder and closes the data source.
     *
     * @param dataSource
     * @param remoteFilename
     * @throws IOException
     */
    public synchronized void uploadFile(InputStream dataSource, String remoteFilename) throws IOException {
        try {
            // Zero available bytes is treated as an empty file and rejected. The loop also stops
            // as soon as available() reports 0.
            if (dataSource.available() == 0) {
                throw new IOException("Cannot upload an empty file");
            }
            int dataPacketNum = 0;

            long currentFilePosition = 0;
            // Cancel the entire upload if any one part fails
            while (dataSource.available() > 0) {
                final int payloadSize = dataSource.read(uploadBuffer);
                // The payload is the filename, the packet number, two 4-byte positions and the
                // chunk.
                sendMessageHeader(MESSAGEID_REQUEST_UPLOADDATA, 2 + 4 + 4 + getUTF8Length(remoteFilename) + payloadSize);
                outBound.writeUTF(remoteFilename);
                outBound.writeShort(dataPacketNum);
                outBound.writeInt((int) currentFilePosition);
                // The end position is inclusive, so a first chunk of 32768 bytes is sent as 0 to
                // 32767.
                outBound.writeInt((int) currentFilePosition + payloadSize - 1);
                outBound.write(uploadBuffer, 0, payloadSize);
                currentFilePosition += payloadSize;

                // Check the acknowledgement
                readReplyHeader(MESSAGEID_REPLY_UPLOADDATA);
                inBound.readShort(); // acknowledged chunk number
                final int ackStatus = inBound.readByte();
                // Any ack status other than 1 aborts the whole upload. The done message is then
                // never sent.
                if (ackStatus != 1) {
                    throw new IOException("Bad data ack");
                }
                verifyNoUnreadData();

                dataPacketNum++;
            }

            // Done
            sendMessageHeader(MESSAGEID_REQUEST_UPLOADDONE, 2 + getUTF8Length(remoteFilename));
            outBound.writeUTF(remoteFilename);
            outBound.writeShort(3);

            // Wait for Done reply
            readReplyHeader(MESSAGEID_REPLY_UPLOADDONE);
            // The body of the done reply is skipped unread.
            inBound.skipBytes(replyPayloadBytes);
            verifyNoUnreadData();
            LOG.debug("File uploaded to " + remoteFilename);
        } finally {
            // The source is closed whether the upload succeeds or fails.
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /**
     * Downloads a whole file from the recorder into memory
     * @param remoteName
     * @return the file contents
     */
    private byte[] downloadFileAsBytes(String remoteName) throws IOException {
        final ByteArrayOutputStream results = new ByteArrayOutputStream();
        DownloadDestination dest = new DownloadDestination() {

            @Override
            public void process(int size, byte[] data) {
                results.write(data, 0, size);
            }
        };
            
        downloadFile(remoteName, 0, dest);
        return results.toByteArray();
    }

    public Properties downloadFileAsProperties(String remoteName) throws IOException {
        Properties prop = new Properties();
        try {
        prop.load(new ByteArrayInputStream(downloadFileAsBytes(remoteName)));
        }
        catch(FileNotFoundException ex) {
            
        }
        return prop;
    }        

    public void uploadPropertiesToFile(Properties props, String remoteName) throws IOException {
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        // store always writes a date comment line, so the stream is never empty and passes the
        // empty-file check in uploadFile, even when there are no properties.
        props.store(outBytes,"");
        uploadFile(new ByteArrayInputStream(outBytes.toByteArray()), remoteName);
    }
    
    
    
    private void sleep(long millisecs) {
        try {
            // This uses wait rather than Thread.sleep, so the monitor is released while waiting
            // and other synchronized calls on this object can run in the gap. It must be called
            // while holding the monitor, which the synchronized callers do. An interrupt or an
            // early wake-up ends the wait early.
            wait(millisecs);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
    private static int getUTF8Length(String s) {
        try {
            // This matches the 2-byte length prefix that writeUTF puts before the bytes, so "ls"
            // counts as 4. If the encoding is missing it returns 0, and the length in the header
            // will then be too short.
            return s.getBytes("UTF-8").length + 2; //+2 because the strings are prefixed with a length anyway
        } catch (UnsupportedEncodingException ex) {
            LOG.fatal("Cannot encode UTF-8", ex);
            return 0;
        }
    }
    /**
     * Marker that starts every message header.
     */
    private static final int BODM = 0xB0FD900D;
    private int replyPayloadBytes, replyMessageID;
    //Reply ID signalling an unsupported message
    private static final int MESSAGEID_REPLY_BAD = -1;

    private static final int MESSAGEID_REQUEST_RECORDERINFO = 257;
    private static final int MESSAGEID_REPLY_RECORDERINFO = 258;

    private static final int MESSAGEID_REQUEST_LOGIN = 259;
    private static final int MESSAGEID_REPLY_LOGIN = 260;

    private static final int MESSAGEID_REQUEST_ADDUSERLOGIN = 261;
    private static final int MESSAGEID_REPLY_ADDUSERLOGIN = 262;

    private static final int MESSAGEID_REQUEST_DELETEUSERLOGIN = 263;
    private static final int MESSAGEID_REPLY_DELETEUSERLOGIN = 264;
    
    private static final int MESSAGEID_REQUEST_CLEARALLLOGINS = 265;
    private static final int MESSAGEID_REPLY_CLEARALLLOGINS = 266;

    private static final int MESSAGEID_REQUEST_REALTIME = 288;
    private static final int MESSAGEID_REPLY_REALTIME = 289;

    private static final int MESSAGEID_REQUEST_DOWNLOADFILE = 305; // File download request
    private static final int MESSAGEID_REPLY_DOWNLOADDATA = 306;
    private static final int MESSAGEID_REPLY_DOWNLOADSTATUS = 307;
    private static final int MESSAGEID_REQUEST_DOWNLOADACKNOWLEDGE = 309; // Acknowledge a download was successful so send the next packet

    private static final int MESSAGEID_REQUEST_UPLOADDATA = 323;
    private static final int MESSAGEID_REPLY_UPLOADDATA = 324;

    private static final int MESSAGEID_REQUEST_UPLOADDONE = 325;
    private static final int MESSAGEID_REPLY_UPLOADDONE = 326;

    private static final int MESSAGEID_REQUEST_APPLYCONFIG = 327;
    private static final int MESSAGEID_REPLY_APPLYCONFIG = 328;

    private static final int MESSAGEID_REQUEST_DELETERECORDINGS = 329;
    private static final int MESSAGEID_REPLY_DELETERECORDINGS = 336;

    private static final int MESSAGEID_REQUEST_SETDOWNLOADSTATUS = 337;
    private static final int MESSAGEID_REPLY_SETDOWNLOADSTATUS = 338;

    private static final int MESSAGEID_REQUEST_SYNCCLOCK = 339;
    private static final int MESSAGEID_REPLY_SYNCCLOCK = 340;

    private static final int MESSAGEID_REQUEST_RUNSCRIPT = 341;
    private static final int MESSAGEID_REPLY_RUNSCRIPT = 342;

    private static final int MESSAGEID_REQUEST_TESTCONFIG = 343;
    private static final int MESSAGEID_REPLY_TESTCONFIG = 344;

    private static final int MESSAGEID_REQUEST_CONFIGMODE = 345;
    private static final int MESSAGEID_REPLY_CONFIGMODE = 352;

    private static final int MESSAGEID_REQUEST_ENDSESSION = 353;
    private static final int MESSAGEID_REPLY_ENDSESSION = 354;

    private static final int MESSAGEID_REQUEST_TRIGGERSTATUS = 355;
    private static final int MESSAGEID_REPLY_TRIGGERSTATUS = 356;

    private static final int MESSAGEID_REQUEST_READCLOCK = 357;
    private static final int MESSAGEID_REPLY_READCLOCK = 358;

    private static final int MESSAGEID_REQUEST_CONFIGCLOCK = 359;
    private static final int MESSAGEID_REPLY_CONFIGCLOCK = 360;
    
    private static final int MESSAGEID_REQUEST_MANUALTRIGGER = 361;
    private static final int MESSAGEID_REPLY_MANUALTRIGGER = 362;

    /**
     * Writes the header of a message: marker, length including the message ID, and message ID
     */
    private void sendMessageHeader(int messageID, int payloadBytes) throws IOException {
        outBound.writeInt(BODM);
        // The length field counts the 2-byte message ID as well as the payload, so a request with
        // no payload carries a length of 2.
        outBound.writeInt(payloadBytes + 2);
        outBound.writeShort(messageID);
    }

    /**
     * Blocks and waits for message, checks that one was received and returns all necessary details about it.
     */
    private void readReplyHeader() throws IOException {
        // Flushing here is what actually sends every request, because the transport constructor
        // buffers output; without it the read below would block with the request still sitting in
        // the buffer. Request methods that read no reply, such as runScriptAsync, flush on their
        // own.
        outBound.flush();
        final int readBODM = inBound.readInt();
        if (readBODM != BODM) {
            drainInBound();
            throw new IOException("Bad BODM: Expected " + Integer.toHexString(BODM) + " got " + Integer.toHexString(readBODM));
        }
        // This undoes the +2 that the length field adds for the message ID, so replyPayloadBytes
        // is the body only. A length of 5 gives 3 payload bytes.
        replyPayloadBytes = inBound.readInt() - 2;
        replyMessageID = inBound.readShort();
        //Handle special case of an unsupported message
        if (replyMessageID == MESSAGEID_REPLY_BAD) {
            final int errorCode = inBound.readByte();
            drainInBound();
            throw new IOException("Unsupported message with errorcode " + errorCode);
        }
    }

    /**
     *
     * @param expectedReplyID
     * @return length of contents of expected message
     * @throws IOException
     */
    private int readReplyHeader(int expectedReplyID) throws IOException {
        readReplyHeader();
        if (replyMessageID != expectedReplyID) {
            drainInBound();
            throw new IOException("Unexpected Reply Message ID: Expected " + expectedReplyID + " got " + replyMessageID);
        }
        return replyPayloadBytes;
    }

    /**
     *
     * @param expectedReplyID
     * @param expectedPayloadBytes
     * @throws IOException
     */
    private void readReplyHeader(int expectedReplyID, int expectedPayloadBytes) throws IOException {
        final int returnedReplyPayloadBytes = readReplyHeader(expectedReplyID);
        // This check rejects a reply whose body size differs from what the caller expects to read,
        // before any field is parsed.
        if (returnedReplyPayloadBytes != expectedPayloadBytes) {
            drainInBound();
            throw new IOException("Unexpected reply message size. Expected " + expectedPayloadBytes + " got " + replyPayloadBytes);
        }
    }

    /**
     * This helps catch communications errors. Every packet sent off should generate one response.
     */
    private void verifyNoUnreadData() throws IOException {
        // available() only sees bytes that have already arrived, so data still in transit is not
        // detected here.
        final int available = inBound.available();
        if (available != 0) {
            drainInBound();
            throw new IOException("Unread data - " + available + " bytes");
        }
    }

    /**
     * This discards only what is already available. An IOException during the drain is swallowed,
     * so the caller's own exception is the one reported.
     */
    private void drainInBound() {
        int bytes = 0;
        try {
            while (inBound.available() > 0) {
                bytes += inBound.skip(inBound.available());
            }
        } catch (IOException ex) {
        }
        if (bytes > 0) {
            LOG.debug("Drained " + bytes + " bytes from input");
        }
    }
}
