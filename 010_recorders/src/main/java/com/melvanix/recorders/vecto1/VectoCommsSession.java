package com.melvanix.recorders.vecto1;

import com.melvanix.recorders.provo2.CommsPacketDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A condensation of a comms session with one VectoGraph, built on VectoProtocol.
 */
public class VectoCommsSession {

    private VectoProtocol protocol;

    private VectoCommsSession(VectoProtocol vectoProtocol) {
        protocol = vectoProtocol;
    }

    public VectoRevFileContents contents = new VectoRevFileContents();
    public VectoStatus status = new VectoStatus();

    public static final byte ACCESSLEVEL_ADMIN = 0;
    public static final byte ACCESSLEVEL_CONFIG = 1;
    public static final byte ACCESSLEVEL_RETRIEVE = 2;
    public static final byte ACCESSLEVEL_VIEW = 3;

    public static String[] ACCESS_DESCRIPTIONS = new String[]{
        "Administration",
        "Configuration",
        "Retrieval",
        "View"
    };

    /**
     * Link data goes out in packets of at most 248 bytes, the payload limit less the leading byte.
     */
    private static final int LINK_PACKET_SIZE = 248;

    /**
     * @return a session with the VectoGraph that answered, or null if what answered is not one
     */
    public static VectoCommsSession searchForSingleVecto(VectoProtocol protocol) throws IOException {
        CommsPacketDispatcher.ReplyDetails reply = protocol.search();
        if (reply == null)
            return null;
        VectoCommsSession session = new VectoCommsSession(protocol);
        session.contents.serialNumber = reply.serialNumber;
        return session;
    }

    public VectoProtocol getProtocol() {
        return protocol;
    }

    /**
     * From here on only the recorder found by the search is addressed and listened to.
     */
    public void grabComms() {
        protocol.onlyTalkTo(contents.serialNumber);
    }

    /**
     * A lower level number grants more access (ADMIN is 0), so login succeeds when the password's
     * level is numerically at or below the one requested.
     */
    public boolean login(byte accessLevel, String password) throws IOException {
        return protocol.readLevelOfPassword(password) <= accessLevel;
    }

    public void changePassword(byte accessLevel, String existingPassword, String newPassword) throws IOException {
        if (!protocol.changePassword(existingPassword, accessLevel, newPassword))
            throw new IOException("Password change refused");
    }

    public void getConfiguration() throws IOException {
        contents.occamVersion = protocol.getT400Revision();
        protocol.readCalibration(contents.calib);
        protocol.readVRConfigs(contents.config, contents.calib);
        protocol.readScratch(contents.config);
    }

    public void readMeters() throws IOException {
        protocol.readStatus(status, contents.calib, contents.config);
    }

    public void readWaveforms() throws IOException {
        protocol.readWaveforms(status, contents.calib, contents.config);
    }

    public int[] retrieveStorageSection(long from) throws IOException {
        return protocol.requestStorageSection(from, status);
    }

    /**
     * timeLag is how far the recorder's clock is behind, so it is added to the recorder's clock
     * in whole seconds, e.g. a lag of 2500 ms adds 2.
     */
    public void syncClock() throws IOException {
        protocol.adjustClock((int) (status.timeLag / 1000));
    }

    /**
     * Recording is halted while the slots, VR configs and scratch are sent, and restarts at
     * configDate, which becomes the new config date.
     */
    public void configure(Date configDate) throws IOException {
        contents.config.configDate = configDate;
        contents.config.populateVRSlots();
        protocol.haltRecording(true, configDate);
        protocol.setVRSlotConfiguration(contents.config.vrSlotContents);
        protocol.applyConfiguration(contents.config, contents.calib);
        protocol.applyScratch(contents.config);
        protocol.haltRecording(false, configDate);
    }

    /**
     * Sends the firmware over the link to the T400 booting from it, with its auto reset inhibited
     * meanwhile, and then configures it again, as the new firmware starts with no recordings.
     */
    public void upgrade(InputStream source, Date configDate) throws IOException {
        protocol.enableT400Watchdog(false);
        try {
            if (!protocol.resetT400(true))
                throw new IOException("Cannot reset to boot from link");
            byte[] data = new byte[LINK_PACKET_SIZE];
            int len;
            while ((len = source.read(data)) > 0) {
                protocol.sendToLink(data, len);
            }
        } finally {
            protocol.enableT400Watchdog(true);
        }
        configure(configDate);
    }
}
