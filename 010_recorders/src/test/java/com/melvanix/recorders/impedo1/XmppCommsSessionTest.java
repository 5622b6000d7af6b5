/*
 * Runs the meter and retrieval jobs over XMPP instead of TCP, and is skipped rather than failed
 * when nothing accepts connections on local port 5222. An XmppRecorderLink logs in on the recorder
 * side and forwards to an ImpedoRecorder. A second XMPP connection logs in as the PC side, and an
 * XMPPTransport addresses the recorder's account through it.
 */
package com.melvanix.recorders.impedo1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvanix.comms.transports.xmpp.XMPPTransport;
import com.melvanix.ctdatstore.DefaultDataSource;

import java.io.IOException;
import java.net.Socket;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ImpedoRecorder;
import standin.XmppRecorderLink;

/**
 * An Impedo recorder online over XMPP (prosody from stubs/xmpp/start.sh), its session joined as
 * the Online Recorders window's ImpedoCommsController joins it: the XMPP transport to the
 * recorder's account, whose link hands the protocol on to the Impedo stand-in.
 */
public class XmppCommsSessionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void metersAndDownloadOverXmpp() throws Exception {
		try {
			// A plain socket connect probes for the server; Assume turns a refusal into a skipped
			// test.
			new Socket("127.0.0.1", 5222).close();
		} catch (IOException e) {
			Assume.assumeNoException("no XMPP server on 127.0.0.1:5222", e);
		}
		ImpedoRecorder recorder = new ImpedoRecorder(0);
		XmppRecorderLink link = new XmppRecorderLink("imp0001", "recorder", recorder.start(), "127.0.0.1", "localhost");
		link.connect();
		XMPPConnection pqrm = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
		pqrm.connect();
		pqrm.login("pqrm", "pqrm", "test");
		DefaultDataSource store = CommsSessionTest.openStore(tmp.newFolder("data"));
		XMPPTransport transport = new XMPPTransport();
		transport.setDestination(pqrm, "imp0001@localhost", true);
		// The session calls are wrapped so that the finally block tears everything down even when
		// an assertion fails.
		try {
			transport.connect();
			CommsSession session = new CommsSession(store, transport, new ImpedoProtocol(transport));
			session.protocol.refreshInfo();
			// Retrieval needs at least RETRIEVE access, and the settings are saved to the store
			// before retrieveAll, just as in CommsSessionTest.
			assertTrue(session.doLogin("", CommsSession.ACCESS_RETRIEVE));
			session.retrieveSettings();
			store.saveConfig(session.protocol.recorderName, session.settings);

			session.readAllRealtimeMeters();
			session.realtimeFacade.refresh();
			assertEquals(230, session.realtimeFacade.vRMS[0], 15);

			session.refreshRecordingsInfo();
			assertTrue(session.retriever.retrieveAll(session.recordingsInfo.getTotalRetrievableBytes()));
			assertFalse(store.findCtdats("Lab", "Storer.Trend.AveParams", null, null).isEmpty());
			session.protocol.endSession();
		} finally {
			// Teardown runs in reverse order of setup: transport, PC connection, recorder link,
			// recorder, store.
			transport.disconnect();
			pqrm.disconnect();
			link.disconnect();
			recorder.stop();
			store.close();
		}
	}
}
