package com.melvanix.comms.transports.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import standin.XmppRecorderLink;

/** Requests and replies through prosody (stubs/xmpp/start.sh) and a recorder's XMPP link. */
public class XMPPTransportTest {

    private XMPPConnection pqrm;
    private ServerSocket recorder;

    @Before
    public void logIn() throws Exception {
        try {
            new Socket("127.0.0.1", 5222).close();
        } catch (IOException e) {
            Assume.assumeNoException("no XMPP server on 127.0.0.1:5222", e);
        }
        // the recorder stand-in: answers every request with its bytes
        recorder = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try (Socket s = recorder.accept()) {
                    // Copies until the link closes its side. The exception from accept after
                    // logOut closes the socket is ignored, which ends the thread.
                    IOUtils.copy(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                }
            }
        }.start();
        pqrm = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
        pqrm.connect();
        pqrm.login("pqrm", "pqrm", "test");
    }

    @After
    public void logOut() throws IOException {
        if (pqrm != null) pqrm.disconnect();
        if (recorder != null) recorder.close();
    }

    /**
     * The recorder account chooses which roster contact is addressed. impedoProtocol selects how
     * XMPPTransport frames the bytes.
     */
    private byte[] exchange(String recorderAccount, boolean impedoProtocol, byte[] request) throws Exception {
        XmppRecorderLink link = new XmppRecorderLink(recorderAccount, "recorder", recorder.getLocalPort(), "127.0.0.1", "localhost");
        link.connect();
        XMPPTransport transport = new XMPPTransport();
        try {
            transport.setDestination(pqrm, recorderAccount + "@localhost", impedoProtocol);
            transport.connect();
            transport.getOutBoundStream().write(request);
            // For a Vecto packet, VectoProvoXMPPOutputStream has already sent the message on the
            // packet's last byte (its length byte is 6). For Impedo, the test name says the flush
            // sends it.
            transport.getOutBoundStream().flush();
            // The echo returns the request byte for byte, so the reply is sized to it. readFully
            // blocks until every byte arrives, or throws EOFException if the stream ends first.
            byte[] reply = new byte[request.length];
            new DataInputStream(transport.getInBoundStream()).readFully(reply);
            // the Impedo client fails on bytes left after a reply
            assertEquals(0, transport.getInBoundStream().available());
            return reply;
        } finally {
            // Both are disconnected even when an assertion fails, so the next test's link and
            // login do not meet this one's sessions.
            transport.disconnect();
            link.disconnect();
        }
    }

    @Test
    public void impedoRequestIsSentOnFlushAndItsReplyRead() throws Exception {
        // BODM, length 2, RecorderInfo (257)
        byte[] request = {(byte) 0xB0, (byte) 0xFD, (byte) 0x90, 0x0D, 0, 0, 0, 2, 1, 1};
        assertArrayEquals(request, exchange("imp0001", true, request));
    }

    @Test
    public void vectoPacketIsSentWhenCompleteAndItsReplyRead() throws Exception {
        // length 6, Vecto, serial 1, GetID, checksum
        byte[] request = {6, 0x66, 1, 0, 0, 0x6D};
        assertArrayEquals(request, exchange("vec0001", false, request));
    }
}
