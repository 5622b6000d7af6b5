/*
 * Base for jobs that talk to one recorder over a transport: run connects, passes the transport to
 * the subclass's doRecorderStuff, then always disconnects and finishes the status in its finally
 * block. The transport is an XMPP link when the schedule entry comes from the Jabber roster;
 * otherwise it is whatever the address store holds under the schedule's name. stop records a
 * message, raises a cancel flag and closes the transport even while run is still using it. For
 * that reason the field is volatile, closeTransport is synchronized, and the field is nulled so a
 * second close returns at once.
 */
package com.melvanix.autoretriever.model;

import com.melvanix.autoretriever.model.pqrm.PqrmContext;
import com.melvanix.autoretriever.model.pqrm.PropertiesStore;
import com.melvanix.comms.transports.Transport;
import com.melvanix.comms.transports.xmpp.XMPPTransport;
import com.melvanix.ctdatstore.ICtdatStore;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.XMPPException;

public abstract class RecorderCommsJob extends Job {
    protected static Logger LOG = Logger.getLogger(RecorderCommsJob.class);
    private volatile Transport t;
    protected ICtdatStore data = PqrmContext.singleton.dataSource;
    protected PropertiesStore state = PqrmContext.singleton.recorderStateStore;

    protected abstract void doRecorderStuff(Transport t) throws Exception;

    @Override
    public void run() {
        status.start("Connecting");
        boolean success = false;
        String msg = "";
        try {
            t = createTransport();
            t.connect();
            doRecorderStuff(t);
            // A cancelled job counts as failed even if doRecorderStuff returned normally, and it
            // reports the stop message rather than "Success".
            success = !isCancelled();
            msg = success ? "Success" : cancelMessage;
        } catch (Throwable ex) {
            LOG.warn("Retrieving " + status.getRecorder() + " at "
                    + status.getSchedule().getName(), ex);
            // Errors raised because stop closed the transport are reported with the cancel
            // message, not as "Error: ...".
            msg = isCancelled() ? cancelMessage : "Error: " + ex.getLocalizedMessage();
            success = false;
        } finally {
            status.setStatus("Disconnecting");
            closeTransport();
            status.finish(success, msg);
            status = null;
        }
    }

    protected synchronized void closeTransport() {
        if (t == null) {
            return;
        }
        try {
            // Disconnect is attempted once per transport; only RuntimeException is caught here.
            t.disconnect();
        } catch (RuntimeException ex) {
            // A shell login or modem whose connect failed early has no streams to hang up on; the
            // job still finishes.
            LOG.debug("Disconnecting " + t, ex);
        }
        try {
            // The two-second pause follows every disconnect attempt, including one that threw, and
            // an interrupt only cuts it short.
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            // ignored
        }
        t = null;
    }

    private Transport createTransport() throws XMPPException, IOException {
        if (status.getSchedule().isFromJabberRoster()) {
            return createJabberTransport();
        }
        return PqrmContext.singleton.addressStore.loadAddress(status.getSchedule().getName()).getTransport();
    }

    private Transport createJabberTransport() throws XMPPException, IOException {

        if (!PqrmContext.singleton.isOnline(status.getSchedule().getAddress())) {
            throw new IOException("Modem not logged into XMPP server");
        }
        XMPPTransport jt = new XMPPTransport();
        // 3 * 60 * 1000 = 180000 ms.
        jt.setReadTimeout(3 * 60 * 1000);// 3 minutes
        jt.setDestination(PqrmContext.singleton.getXMPPConnection(),
                status.getSchedule().getAddress(),
                status.getSchedule().getRecorderType().equalsIgnoreCase("ImpedoGraph"));
        return jt;
    }
    private volatile boolean cancel = false;
    private String cancelMessage = "";

    @Override
    public void stop(String msg) {
        cancelMessage = msg;
        cancel = true;
        closeTransport();
    }

    protected boolean isCancelled() {
        return cancel;
    }
}
